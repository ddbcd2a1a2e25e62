package Requests;

import core.Core;

import interfaces.BaseRequestData;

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
		// mail and pass go in the POST body, not in the url.
		post("api/signin", form("mail", mail, "pass", pass));
	}

	@Override
	protected BaseRequestData parse(JSONObject json) throws JSONException {
		return signedIn(json);
	}
}
