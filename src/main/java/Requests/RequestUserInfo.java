package Requests;

import core.Core;

import data.PUser;

import interfaces.BaseRequestData;

import java.util.HashMap;
import java.util.Map;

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
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", String.valueOf(pid));
		get("api/user", params);
	}

	@Override
	protected BaseRequestData parse(JSONObject json) throws JSONException {
		PUser user = new PUser();
		user.id = json.getInt("id");
		user.name = json.getString("name");
		return user;
	}
}
