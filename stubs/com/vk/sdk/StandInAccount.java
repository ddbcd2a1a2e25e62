/* Stand-in setting for the VK SDK stand-in: the one local account VKSdk.authorize signs in and
 * users.get answers with. Set these fields before a sign-in to change the account. */
package com.vk.sdk;

public class StandInAccount {
	public static int id = 300000003;
	public static String firstName = "Vera";
	public static String lastName = "Standin";
	// true: the user cancels the authorization
	public static boolean refuse = false;
}
