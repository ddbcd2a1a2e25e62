package Requests;

import core.Core;

import interfaces.BaseRequestData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * E-mail sign-in; answers the signed user (PUser) and stores the session.
 */
public class RequestSignIn extends BaseRequest {

	public RequestSignIn() {
		super(Core.REQUEST_SIGNIN);
	}

	public void Request(String mail, String pass) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("mail", mail);
		params.put("pass", pass);
		post("api/signin", params);
	}

	@Override
	protected BaseRequestData parse(JSONObject json) throws JSONException {
		return signedIn(json);
	}
}
