/* Stand-in for Facebook SDK 3's HttpMethod: the Graph request methods. */
package com.facebook;

public enum HttpMethod {
	GET,
	POST,
	DELETE
}
