/*
 * STAND-IN for Google Play in-app billing v3 (the IInAppBillingService the app binds to).
 * Play cannot be had here. This keeps Play's catalogue of the app's items and answers like the
 * service: RESPONSE_CODE, DETAILS_LIST, INAPP_PURCHASE_ITEM_LIST / DATA_LIST.
 * Nobody pays here: nothing is owned and every purchase is refused, unless a test calls
 * markOwned(sku) itself.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingStandIn {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String ITEM_ID_LIST = "ITEM_ID_LIST";
	public static final String DETAILS_LIST = "DETAILS_LIST";
	public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String ITEM_TYPE_INAPP = "inapp";

	/** The items as they would be entered in the Play console: sku -> title, description, price. */
	private static final String[][] CATALOGUE = {
		{"goods_all", "All frames and stickers", "Unlocks every frame and sticker", "$2.99", "2990000"},
		{"goods_frames_0", "Classic frames", "Unlocks the Classic frames", "$0.99", "990000"},
		{"goods_frames_1", "Holiday frames", "Unlocks the Holiday frames", "$0.99", "990000"},
		{"goods_stickers", "Stickers", "Unlocks the paid stickers", "$0.99", "990000"},
	};

	/** sku -> purchase token of the items owned on this device's account. */
	private static final Map<String, String> owned = new LinkedHashMap<String, String>();

	private static final BillingStandIn instance = new BillingStandIn();

	private BillingStandIn() {
	}

	/** The bound service. */
	public static BillingStandIn getInstance() {
		return instance;
	}

	/** For tests only: the account now owns this item. */
	public static synchronized void markOwned(String sku) {
		if (!owned.containsKey(sku)) owned.put(sku, UUID.randomUUID().toString());
	}

	/** For tests only: the account owns nothing again. */
	public static synchronized void reset() {
		owned.clear();
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		if (apiVersion < 3 || !ITEM_TYPE_INAPP.equals(type)) return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
		return BILLING_RESPONSE_RESULT_OK;
	}

	/** Details of the requested items that the catalogue has; unknown ones are left out. */
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle ret = new Bundle();
		ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList(ITEM_ID_LIST);
		if (skus == null) {
			ret.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
			return ret;
		}
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skus) {
			String[] item = find(sku);
			if (item == null) continue;
			try {
				JSONObject o = new JSONObject();
				o.put("productId", item[0]);
				o.put("type", ITEM_TYPE_INAPP);
				o.put("price", item[3]);
				o.put("price_amount_micros", Long.parseLong(item[4]));
				o.put("price_currency_code", "USD");
				o.put("title", item[1]);
				o.put("description", item[2]);
				details.add(o.toString());
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}
		ret.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		ret.putStringArrayList(DETAILS_LIST, details);
		return ret;
	}

	/** The items the account owns, with their purchase data. */
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle ret = new Bundle();
		ArrayList<String> items = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		for (Map.Entry<String, String> e : owned.entrySet()) {
			try {
				JSONObject o = new JSONObject();
				o.put("packageName", packageName);
				o.put("productId", e.getKey());
				o.put("purchaseState", 0);
				o.put("purchaseToken", e.getValue());
				items.add(e.getKey());
				data.add(o.toString());
			} catch (JSONException ex) {
				throw new RuntimeException(ex);
			}
		}
		ret.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		ret.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, items);
		// No INAPP_DATA_SIGNATURE_LIST is put, unlike the service, which signs each purchase's
		// data.
		ret.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
		return ret;
	}

	/**
	 * The purchase flow's answer: an owned item answers ITEM_ALREADY_OWNED, an unknown one
	 * ITEM_UNAVAILABLE; any other is refused, as nobody pays here.
	 */
	public synchronized Bundle buy(int apiVersion, String packageName, String sku, String type) {
		Bundle ret = new Bundle();
		if (owned.containsKey(sku)) {
			ret.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
		} else if (find(sku) == null) {
			ret.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
		} else {
			ret.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
		}
		return ret;
	}

	private static String[] find(String sku) {
		for (String[] item : CATALOGUE)
			if (item[0].equals(sku)) return item;
		return null;
	}
}
