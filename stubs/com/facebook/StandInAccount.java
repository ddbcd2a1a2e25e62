/* Stand-in setting for the Facebook SDK stand-in: the one local account its Session signs in and
 * its Graph calls answer with. Set these fields before a sign-in to change the account. */
package com.facebook;

public class StandInAccount {
	public static String id = "100000000000001";
	public static String name = "Fiona Standin";
	public static String email = "fiona.standin@example.com";
	// the app's id, as /me/ids_for_business names it
	public static String appId = "200000000000002";
	// true: the user cancels the login dialog
	public static boolean refuse = false;
	// true: Graph answers /me/ids_for_business with an error
	public static boolean refuseBusinessIds = false;
}
