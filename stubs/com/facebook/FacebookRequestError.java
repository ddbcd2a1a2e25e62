/* Stand-in for Facebook SDK 3's FacebookRequestError: the error a Graph call answered with. */
package com.facebook;

public final class FacebookRequestError {
	FacebookRequestError() {
	}
}
