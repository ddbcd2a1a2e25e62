/* Stand-in for the VK SDK's VKApiUser: a VK user as users.get answers it. */
package com.vk.sdk.api.model;

import org.json.JSONObject;

public class VKApiUser {
	public int id;
	public String first_name;
	public String last_name;
	public String photo_100;

	public VKApiUser parse(JSONObject from) {
		id = from.optInt("id");
		first_name = from.optString("first_name", "");
		last_name = from.optString("last_name", "");
		photo_100 = from.optString("photo_100", null);
		return this;
	}
}
