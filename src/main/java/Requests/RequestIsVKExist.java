package Requests;

import core.Core;

import interfaces.BaseRequestData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Whether the back end knows a VK account; answers PExist.
 */
public class RequestIsVKExist extends BaseRequest {

	public RequestIsVKExist() {
		super(Core.REQUEST_IS_VK_EXIST);
	}

	public void Request(String vkId) {
		// Sent as a form in the POST body.
		post("api/vk/exists", form("vkid", vkId));
	}

	@Override
	protected BaseRequestData parse(JSONObject json) throws JSONException {
		return exists(json);
	}
}
