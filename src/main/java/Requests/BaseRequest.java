/*
 * A subclass builds its parameters, sends them with get, post or postBytes, and supplies parse to
 * turn the JSON answer into its data class. A Volley StringRequest carries the call through
 * Core.addRequest with no retries. A reply goes through parse and then to each ok callback. A
 * parse failure, a missing reply or an error reply goes to each fail callback as an ErrorResponse
 * tagged with the request type. Callbacks are read when the answer arrives, so they must be
 * registered before that happens.
 */
package Requests;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import core.Core;

import data.ErrorResponse;
import data.PExist;
import data.PUser;

import interfaces.BaseRequestData;
import interfaces.IRequestCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call to the back end (Core.HOST): sends through Core.addRequest, parses the JSON answer
 * into its data class and calls the ok callbacks, or the fail callbacks with an ErrorResponse
 * holding the back end's code ({"code": n, "message": "..."}).
 */
public abstract class BaseRequest {
	private ArrayList<IRequestCallback> okCallbacks = new ArrayList<IRequestCallback>();
	private ArrayList<IRequestCallback> failCallbacks = new ArrayList<IRequestCallback>();
	/**
	 * Tags both the data handed to ok callbacks and every ErrorResponse, so one callback shared by
	 * several requests can tell them apart.
	 */
	private int requestType;

	protected BaseRequest(int requestType) {
		this.requestType = requestType;
	}

	public void addOnOkCallback(IRequestCallback callback) {
		okCallbacks.add(callback);
	}

	public void addOnFailCallback(IRequestCallback callback) {
		failCallbacks.add(callback);
	}

	/** Reads the answer into this request's data class. */
	protected abstract BaseRequestData parse(JSONObject json) throws JSONException;

	/** A form from name, value pairs. */
	protected static Map<String, String> form(String... nameValue) {
		Map<String, String> params = new HashMap<String, String>();
		// Names and values are read two at a time, so nameValue needs an even length; an odd one
		// throws ArrayIndexOutOfBoundsException. A repeated name keeps its last value.
		for (int i = 0; i < nameValue.length; i += 2)
			params.put(nameValue[i], nameValue[i + 1]);
		return params;
	}

	/** The signed session, as the back end checks it. */
	protected static Map<String, String> session() {
		// Without a session the sid goes as an empty value; pid goes as its decimal string.
		return form("sid", Core.getSid() == null ? "" : Core.getSid(), "pid", String.valueOf(Core.getPid()));
	}

	/** Reads a sign-in answer {"sid", "id", "name"} and stores the session. */
	protected static PUser signedIn(JSONObject json) throws JSONException {
		PUser user = new PUser();
		String sid = json.getString("sid");
		user.id = json.getInt("id");
		user.name = json.optString("name");
		// The session is stored inside parse, before any ok callback runs, so callbacks can
		// already send session() requests.
		Core.setSid(sid, user.id);
		return user;
	}

	/** Reads an answer {"exists": bool}. */
	protected static PExist exists(JSONObject json) throws JSONException {
		PExist exist = new PExist();
		exist.isExist = json.getBoolean("exists");
		return exist;
	}

	protected void get(String path, Map<String, String> params) {
		// A GET has no body, so its parameters go into the URL.
		send(Method.GET, Core.HOST + path + query(params), null, null);
	}

	protected void post(String path, Map<String, String> params) {
		// The map is handed back by getParams, which Volley encodes as the form body.
		send(Method.POST, Core.HOST + path, params, null);
	}

	/** Posts raw bytes; params go in the query. */
	protected void postBytes(String path, Map<String, String> params, byte[] body) {
		// A raw byte body leaves no room for form fields, so they go in the query string.
		send(Method.POST, Core.HOST + path + query(params), null, body);
	}

	protected void fail(int code) {
		// Also called by subclasses, so a request that fails before sending, such as an unreadable
		// file, reports the same way.
		ErrorResponse err = new ErrorResponse(requestType, code);
		// Iterates over a copy, so a callback that registers more callbacks causes no
		// ConcurrentModificationException.
		for (IRequestCallback cb : new ArrayList<IRequestCallback>(failCallbacks))
			cb.onRequestFail(err);
	}

	private static String query(Map<String, String> params) {
		if (params == null || params.isEmpty())
			return "";
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			// The first pair opens with "?" and later ones with "&": {"id": "7"} becomes "?id=7".
			// Pair order follows the HashMap.
			sb.append(sb.length() == 0 ? "?" : "&");
			try {
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			} catch (UnsupportedEncodingException ex) {
				// Java requires UTF-8 support, so this branch is not expected to run.
				throw new RuntimeException(ex);
			}
		}
		return sb.toString();
	}

	private void send(int method, String url, final Map<String, String> form, final byte[] body) {
		StringRequest req = new StringRequest(method, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				answer(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				refused(error);
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return form;
			}

			@Override
			public String getBodyContentType() {
				// Raw uploads are labelled as octet-stream; other posts keep Volley's form content
				// type.
				if (body != null)
					return "application/octet-stream";
				return super.getBodyContentType();
			}

			@Override
			public byte[] getBody() throws AuthFailureError {
				if (body != null)
					return body;
				// With no raw bytes, Volley builds the body from getParams.
				return super.getBody();
			}
		};
		// Nothing is sent twice (register, upload and purchases are not repeatable).
		req.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
		// The policy set above gives a 10 second timeout, zero retries and a backoff multiplier of
		// 1.
		Core.addRequest(req);
	}

	private void answer(String response) {
		BaseRequestData data;
		try {
			// Non-JSON text, and missing or mistyped fields read with getX inside parse, both end
			// as BAD_ANSWER.
			data = parse(new JSONObject(response));
		} catch (JSONException e) {
			fail(ErrorResponse.BAD_ANSWER);
			return;
		}
		// Set after parse, so the data names this request whatever parse filled in.
		data.requestType = requestType;
		for (IRequestCallback cb : new ArrayList<IRequestCallback>(okCallbacks))
			cb.onRequestOk(data);
	}

	private void refused(VolleyError error) {
		// A failure with no HTTP response, such as a timeout or no connection, is reported as
		// NO_ANSWER.
		if (error.networkResponse == null || error.networkResponse.data == null) {
			fail(ErrorResponse.NO_ANSWER);
			return;
		}
		try {
			JSONObject json = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
			// The back end's own code from an error body such as {"code": 403, ...} is passed on
			// unchanged.
			fail(json.getInt("code"));
		} catch (JSONException e) {
			// An error body that is not JSON or lacks an integer code becomes BAD_ANSWER.
			fail(ErrorResponse.BAD_ANSWER);
		} catch (UnsupportedEncodingException e) {
			fail(ErrorResponse.BAD_ANSWER);
		}
	}
}
