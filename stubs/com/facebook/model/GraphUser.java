/* Stand-in for Facebook SDK 3's GraphUser: the Graph user (/me) as a GraphObject. */
package com.facebook.model;

public interface GraphUser extends GraphObject {

	String getId();

	String getName();
}
