package layouts;

import BillingUtils.SkuDetails;

import DataHelpers.GoodsHelper;

import Requests.RequestAddPurchase;
import Requests.RequestPurchases;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.android.vending.billing.BillingStandIn;

import core.Core;

import data.ErrorResponse;
import data.PPurchaseList;

import interfaces.BaseRequestData;
import interfaces.IRequestCallback;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pritanor.GoodsInfo;

/**
 * Base of the screens that show what the user owns. Asks Play billing for the owned items and
 * their details and, when signed in, the back end for its purchases; hands both to GoodsHelper
 * and then calls updateOwned().
 */
public abstract class BillingV3Activity extends Activity {
	/**
	 * In-app billing API version; every billing call here passes it.
	 */
	protected static final int BILLING_API_VERSION = 3;
	protected BillingStandIn mService;
	/**
	 * Set once in onCreate. When false, the background query returns at once and GoodsHelper keeps
	 * its Play data.
	 */
	private boolean billingSupported = false;

	/**
	 * Called on the UI thread after each refresh of the purchases.
	 * @return true if the screen changed
	 */
	protected abstract boolean updateOwned();

	protected abstract void setBillingSupported(boolean supp);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mService = BillingStandIn.getInstance();
		billingSupported = mService.isBillingSupported(BILLING_API_VERSION, getPackageName(),
				BillingStandIn.ITEM_TYPE_INAPP) == BillingStandIn.BILLING_RESPONSE_RESULT_OK;
		setBillingSupported(billingSupported);
		// Must follow the billingSupported check, because the query reads that flag.
		refreshPurchases();
	}

	/**
	 * Re-reads the purchases in the background; updateOwned() follows on the UI thread.
	 */
	public void refreshPurchases() {
		// Builds the goods (and GoodsInfo.goods_keys) before the background query reads them.
		GoodsHelper.getInstance(this);
		new QueryInventory().execute();
	}

	private class QueryInventory extends AsyncTask<Void, Void, Boolean> {
		private HashMap<String, String> owned = new HashMap<String, String>();
		private HashMap<String, SkuDetails> details = new HashMap<String, SkuDetails>();
		private String pkg = getPackageName();

		@Override
		protected Boolean doInBackground(Void... params) {
			if (!billingSupported) return false;
			Bundle purch = mService.getPurchases(BILLING_API_VERSION, pkg, BillingStandIn.ITEM_TYPE_INAPP, null);
			if (purch.getInt(BillingStandIn.RESPONSE_CODE) != BillingStandIn.BILLING_RESPONSE_RESULT_OK) return false;
			ArrayList<String> items = purch.getStringArrayList(BillingStandIn.INAPP_PURCHASE_ITEM_LIST);
			ArrayList<String> data = purch.getStringArrayList(BillingStandIn.INAPP_PURCHASE_DATA_LIST);
			try {
				// The item list and data list are parallel: index i of each describes one
				// purchase. A purchase without a token maps to "".
				for (int i = 0; i < items.size(); i++) {
					owned.put(items.get(i), new JSONObject(data.get(i)).optString("purchaseToken"));
				}

				ArrayList<String> skus = new ArrayList<String>();
				// Null keys are left out of the details query.
				for (String key : GoodsInfo.goods_keys) if (key != null) skus.add(key);
				Bundle query = new Bundle();
				query.putStringArrayList(BillingStandIn.ITEM_ID_LIST, skus);
				Bundle det = mService.getSkuDetails(BILLING_API_VERSION, pkg, BillingStandIn.ITEM_TYPE_INAPP, query);
				// If the details call fails, ownership is still reported and details stays empty.
				if (det.getInt(BillingStandIn.RESPONSE_CODE) == BillingStandIn.BILLING_RESPONSE_RESULT_OK) {
					for (String json : det.getStringArrayList(BillingStandIn.DETAILS_LIST)) {
						SkuDetails sd = new SkuDetails(json);
						details.put(sd.getSku(), sd);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			final GoodsHelper goods = GoodsHelper.getInstance(BillingV3Activity.this);
			// On failure GoodsHelper keeps what it had before; only the back-end step below still
			// runs.
			if (ok) {
				goods.setOwned(owned);
				goods.setGoodsInfo(details);
			}
			// When signed out, back-end data is cleared and updateOwned runs without any request.
			if (!Core.getInstance().isSigned()) {
				goods.clearServerInfo();
				done();
				return;
			}
			RequestPurchases req = new RequestPurchases();
			req.addOnOkCallback(new IRequestCallback() {
				@Override
				public void onRequestOk(BaseRequestData data) {
					goods.setOwnedByServr(((PPurchaseList) data).purchases);
					// Items owned on Play but not yet on the back end are recorded there.
					for (GoodsInfo g : goods.getGoodsArray()) {
						String token = owned.get(g.goodsKey);
						// A Play token is needed to record the purchase, so items without one are
						// skipped.
						if (g.purchased && token != null && !goods.isGoodOnServer(g.goodsID)) {
							// No callbacks are attached, so done() does not wait for these
							// records.
							new RequestAddPurchase().Request(g.goodsKey, token);
						}
					}
					done();
				}

				@Override
				public void onRequestFail(ErrorResponse badAnsw) {
				}

				@Override
				public void onNewItems(BaseRequestData data) {
				}
			});
			// Either outcome ends in done(), so the screen is refreshed whether or not the back
			// end answers.
			req.addOnFailCallback(new IRequestCallback() {
				@Override
				public void onRequestOk(BaseRequestData data) {
				}

				@Override
				public void onRequestFail(ErrorResponse badAnsw) {
					done();
				}

				@Override
				public void onNewItems(BaseRequestData data) {
				}
			});
			req.Request();
		}

		private void done() {
			// An answer can arrive after the screen has closed; a finishing activity is not
			// updated.
			if (!isFinishing()) updateOwned();
		}
	}
}
