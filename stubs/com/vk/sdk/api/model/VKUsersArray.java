/* Stand-in for the VK SDK's VKUsersArray: the users of a users.get answer. */
package com.vk.sdk.api.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKUsersArray extends ArrayList<VKApiUser> {
	private static final long serialVersionUID = 1L;

	// Reads {"response": [...]}.
	public VKUsersArray parse(JSONObject response) throws JSONException {
		JSONArray array = response.getJSONArray("response");
		for (int i = 0; i < array.length(); i++) {
			add(new VKApiUser().parse(array.getJSONObject(i)));
		}
		return this;
	}
}
