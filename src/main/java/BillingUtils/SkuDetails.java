/*
 * Reads one store item's JSON into its product id, price, title and description. optString yields
 * an empty string for a missing field rather than throwing, so only text that is not a JSON object
 * raises JSONException.
 */
package BillingUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One store item as the billing service describes it (a DETAILS_LIST entry).
 */
public class SkuDetails {
	String mSku;
	String mPrice;
	String mTitle;
	String mDescription;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}
}
