/* Stand-in for the VK SDK's VKRequest: answers users.get from the StandInAccount (read when the
 * request is executed), telling the listener on the main looper. */
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.StandInAccount;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers locally and contacts no VK server, unlike the SDK: only users.get succeeds, and only
 * when every requested id (or, with none given, the last token's user) is StandInAccount.id; other
 * methods fail with code 3, other ids with 113.
 */
public class VKRequest {

	public static abstract class VKRequestListener {

		public void onComplete(VKResponse response) {
		}

		public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
		}

		public void onError(VKError error) {
		}
	}

	private final String methodName;
	private final VKParameters parameters;

	public VKRequest(String method, VKParameters parameters) {
		this.methodName = method;
		this.parameters = parameters == null ? new VKParameters() : parameters;
	}

	public void executeWithListener(final VKRequestListener listener) {
		final VKResponse response = new VKResponse();
		VKError error = null;
		try {
			if ("users.get".equals(methodName)) {
				response.json = usersGet();
			} else {
				error = apiError(3, "Unknown method passed");
			}
		} catch (JSONException e) {
			error = apiError(VKError.VK_API_ERROR, e.getMessage());
		}
		if (error == null && response.json == null) {
			error = apiError(113, "Invalid user id");
		}
		final VKError failure = error;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (failure != null) {
					listener.onError(failure);
				} else {
					listener.onComplete(response);
				}
			}
		});
	}

	// {"response": [user...]}; null when an id is not a known user
	private JSONObject usersGet() throws JSONException {
		Object ids = parameters.get(VKApiConst.USER_IDS);
		String list;
		if (ids != null) {
			list = String.valueOf(ids);
		} else {
			VKAccessToken token = VKSdk.getAccessToken();
			list = token == null ? "" : token.userId;
		}
		JSONArray users = new JSONArray();
		for (String id : list.split(",")) {
			if (!id.trim().equals(String.valueOf(StandInAccount.id))) {
				return null;
			}
			JSONObject user = new JSONObject();
			user.put("id", StandInAccount.id);
			user.put("first_name", StandInAccount.firstName);
			user.put("last_name", StandInAccount.lastName);
			users.put(user);
		}
		return new JSONObject().put("response", users);
	}

	private static VKError apiError(int code, String message) {
		VKError error = new VKError(code);
		error.errorMessage = message;
		return error;
	}
}
