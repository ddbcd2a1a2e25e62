package Requests;

import core.Core;

import interfaces.BaseRequestData;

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
		// The ids JSON text is sent as one form value, not parsed here.
		post("api/fb/exists", form("ids", idsJson));
	}

	@Override
	protected BaseRequestData parse(JSONObject json) throws JSONException {
		return exists(json);
	}
}
