/*
 * Asks for one user's record by numeric id, sent as a GET query such as ?id=42, and reads the id
 * and name into a PUser. Unlike the sign-in requests, it stores no session.
 */
package Requests;

import core.Core;

import data.PUser;

import interfaces.BaseRequestData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's info by id; answers PUser.
 */
public class RequestUserInfo extends BaseRequest {

	public RequestUserInfo() {
		super(Core.REQUEST_USER_INFO);
	}

	public void Request(int pid) {
		get("api/user", form("id", String.valueOf(pid)));
	}

	@Override
	protected BaseRequestData parse(JSONObject json) throws JSONException {
		PUser user = new PUser();
		user.id = json.getInt("id");
		user.name = json.getString("name");
		return user;
	}
}
