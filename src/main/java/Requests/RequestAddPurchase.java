package Requests;

import core.Core;

import interfaces.BaseRequestData;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records a Play purchase (its SKU and purchase token) for the signed user; answers the user's
 * purchases after it (PPurchaseList).
 */
public class RequestAddPurchase extends BaseRequest {

	public RequestAddPurchase() {
		super(Core.REQUEST_ADD_PURCH);
	}

	public void Request(String sku, String token) {
		Map<String, String> params = session();
		params.put("sku", sku);
		// A null token is sent as "".
		params.put("token", token == null ? "" : token);
		post("api/purchases/add", params);
	}

	@Override
	protected BaseRequestData parse(JSONObject json) throws JSONException {
		// The answer has the same shape as RequestPurchases, so the list is read the same way.
		return RequestPurchases.readPurchases(json);
	}
}
