package Requests;

import core.Core;

import interfaces.BaseRequestData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in with a Facebook account (its id, name, e-mail and ids_for_business JSON), creating
 * the user when new; answers PUser and stores the session.
 */
public class RequestLoginFacebook2 extends BaseRequest {

	public RequestLoginFacebook2() {
		super(Core.REQUEST_LOGIN_FB_2);
	}

	public void Request(String fbId, String name, String email, String idsJson) {
		// A null email is sent as "" and null ids as an empty JSON array.
		post("api/fb/login", form("fbid", fbId, "name", name,
				"email", email == null ? "" : email, "ids", idsJson == null ? "[]" : idsJson));
	}

	@Override
	protected BaseRequestData parse(JSONObject json) throws JSONException {
		return signedIn(json);
	}
}
