/*
 * Posts the GCM registration key together with the session fields. The answer's content is not
 * read; any JSON object counts as success and yields an empty BaseRequestData.
 */
package Requests;

import core.Core;

import interfaces.BaseRequestData;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives the back end the signed user's GCM registration id.
 */
public class RequestSetGCMKey extends BaseRequest {

	public RequestSetGCMKey() {
		super(Core.REQUEST_SET_GCM_KEY);
	}

	public void Request(String key) {
		Map<String, String> params = session();
		params.put("key", key);
		post("api/gcmkey", params);
	}

	@Override
	protected BaseRequestData parse(JSONObject json) throws JSONException {
		return new BaseRequestData();
	}
}
