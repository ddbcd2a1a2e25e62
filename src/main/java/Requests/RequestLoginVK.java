package Requests;

import core.Core;

import interfaces.BaseRequestData;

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
		// A null photo is sent as "".
		post("api/vk/login", form("vkid", vkId, "name", name, "photo", photo == null ? "" : photo));
	}

	@Override
	protected BaseRequestData parse(JSONObject json) throws JSONException {
		return signedIn(json);
	}
}
