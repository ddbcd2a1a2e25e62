package Requests;

import core.Core;

import data.PExist;

import interfaces.BaseRequestData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Whether the back end knows any of a Facebook account's ids (CSocUserInfo.getIDSJson);
 * answers PExist.
 */
public class RequestIsFbExist2 extends BaseRequest {

	public RequestIsFbExist2() {
		super(Core.REQUEST_IS_FB_EXIST_MULTY);
	}

	public void Request(String idsJson) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("ids", idsJson);
		post("api/fb/exists", params);
	}

	@Override
	protected BaseRequestData parse(JSONObject json) throws JSONException {
		PExist exist = new PExist();
		exist.isExist = json.getBoolean("exists");
		return exist;
	}
}
