/* Stand-in for Facebook SDK 3's Request: answers the Graph paths the app asks (me,
 * me/ids_for_business) from the StandInAccount on the main looper. As the SDK sends a call from a
 * background task, the session is read after executeAsync has returned. */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds every response locally from StandInAccount and sends nothing, whereas the SDK's
 * executeAsync sends the call to the Graph API; the parameters Bundle is ignored, and any method
 * but GET, any path but me or me/ids_for_business, or an unopened session yields an error
 * response.
 */
public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final String graphPath;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, null, new Callback() {
			@Override
			public void onCompleted(Response response) {
				if (callback != null) {
					callback.onCompleted(response.getGraphObjectAs(GraphUser.class), response);
				}
			}
		});
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Response response = execute();
				if (callback != null) {
					callback.onCompleted(response);
				}
			}
		});
	}

	private Response execute() {
		if (session == null || !session.isOpened()) {
			return error(); // no open session
		}
		String path = graphPath == null ? "" : graphPath.replaceAll("^/+|/+$", "");
		if (httpMethod != HttpMethod.GET) {
			return error();
		}
		try {
			if (path.equals("me")) {
				JSONObject me = new JSONObject();
				me.put("id", StandInAccount.id);
				me.put("name", StandInAccount.name);
				// the e-mail only with its permission, as Graph answers
				if (session.getPermissions().contains("email") && StandInAccount.email != null) {
					me.put("email", StandInAccount.email);
				}
				return new Response(GraphObject.Factory.create(me, GraphObject.class), null);
			}
			if (path.equals("me/ids_for_business") && !StandInAccount.refuseBusinessIds) {
				JSONObject app = new JSONObject();
				app.put("id", StandInAccount.appId);
				JSONObject entry = new JSONObject();
				entry.put("id", StandInAccount.id);
				entry.put("app", app);
				JSONObject answer = new JSONObject();
				answer.put("data", new JSONArray().put(entry));
				return new Response(GraphObject.Factory.create(answer, GraphObject.class), null);
			}
		} catch (JSONException e) {
			return error();
		}
		return error(); // unknown path
	}

	private static Response error() {
		return new Response(null, new FacebookRequestError());
	}
}
