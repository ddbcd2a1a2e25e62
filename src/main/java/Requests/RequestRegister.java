package Requests;

import android.content.Context;

import core.Core;

import interfaces.BaseRequestData;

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
		// A null device is sent as "". The form goes in the POST body.
		post("api/register", form("mail", mail, "pass", pass,
				"name", name, "device", device == null ? "" : device));
	}

	@Override
	protected BaseRequestData parse(JSONObject json) throws JSONException {
		return signedIn(json);
	}
}
