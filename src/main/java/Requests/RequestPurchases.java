/*
 * Fetches the signed user's purchases with a GET carrying the session fields and reads them into a
 * PPurchaseList. readPurchases is shared with RequestAddPurchase, whose answer has the same shape.
 */
package Requests;

import core.Core;

import data.PPurchase;
import data.PPurchaseList;

import interfaces.BaseRequestData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed user's purchases on the back end; answers PPurchaseList.
 */
public class RequestPurchases extends BaseRequest {

	public RequestPurchases() {
		super(Core.REQUEST_PURCHASES);
	}

	public void Request() {
		get("api/purchases", session());
	}

	@Override
	protected BaseRequestData parse(JSONObject json) throws JSONException {
		return readPurchases(json);
	}

	/**
	 * Expects {"purchases": [{"good": n}, ...]} and keeps only each entry's good id; a missing
	 * array or good field fails the whole answer as BAD_ANSWER.
	 */
	static PPurchaseList readPurchases(JSONObject json) throws JSONException {
		PPurchaseList list = new PPurchaseList();
		JSONArray arr = json.getJSONArray("purchases");
		for (int i = 0; i < arr.length(); i++) {
			JSONObject obj = arr.getJSONObject(i);
			PPurchase purch = new PPurchase();
			purch.good = obj.getInt("good");
			list.purchases.add(purch);
		}
		return list;
	}
}
