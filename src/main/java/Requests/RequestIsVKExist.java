package Requests;

import core.Core;

import data.PExist;

import interfaces.BaseRequestData;

import java.util.HashMap;
import java.util.Map;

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
		Map<String, String> params = new HashMap<String, String>();
		params.put("vkid", vkId);
		post("api/vk/exists", params);
	}

	@Override
	protected BaseRequestData parse(JSONObject json) throws JSONException {
		PExist exist = new PExist();
		exist.isExist = json.getBoolean("exists");
		return exist;
	}
}
