package Requests;

import core.Core;

import interfaces.BaseRequestData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in with a VK account, creating the user when new; answers PUser and stores the session.
 */
public class RequestLoginVK extends BaseRequest {

	public RequestLoginVK() {
		super(Core.REQUEST_LOGIN_VK);
	}

	public void Request(String vkId, String name, String photo) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("vkid", vkId);
		params.put("name", name);
		params.put("photo", photo == null ? "" : photo);
		post("api/vk/login", params);
	}

	@Override
	protected BaseRequestData parse(JSONObject json) throws JSONException {
		return signedIn(json);
	}
}
