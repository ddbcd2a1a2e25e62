package Requests;

import android.content.Context;

import core.Core;

import interfaces.BaseRequestData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers an e-mail account; answers the new user (PUser) and stores the session.
 */
public class RequestRegister extends BaseRequest {

	public RequestRegister() {
		super(Core.REQUEST_REGISTER);
	}

	public void Request(Context context, String mail, String pass, String name, String device) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("mail", mail);
		params.put("pass", pass);
		params.put("name", name);
		params.put("device", device == null ? "" : device);
		post("api/register", params);
	}

	@Override
	protected BaseRequestData parse(JSONObject json) throws JSONException {
		return signedIn(json);
	}
}
