/*
 * Shows the store: a list of goods from GoodsHelper and a back button that closes the screen. Each
 * row shows the good's name and description, plus either its price and a Buy button or the owned
 * text. Tapping Buy calls buy, which asks the billing service inherited from BillingV3Activity for
 * the item. On an OK or already-owned answer it calls refreshPurchases, and any other answer shows
 * a failure toast. updateOwned redraws the list, and each row then reads its owned state from
 * GoodsHelper again. Each onCreate also reports one screen view to the analytics tracker.
 */
package layouts;

import DataHelpers.GoodsHelper;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.BillingStandIn;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import pritanor.GoodsInfo;

import tortevan.es.hd.R;

import tools.GAnalyticsHelper;

/**
 * The goods with their name, description and price, or their owned state; Buy goes through
 * Play billing.
 */
public class StoreActivity extends BillingV3Activity {
	private GoodsListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.store_layout);

		// Sends one screen-view hit, named after this class, each time the activity is created,
		// including when it is recreated.
		Tracker t = GAnalyticsHelper.getInstance(this).getTracker();
		t.setScreenName(this.getClass().getName());
		t.send(new HitBuilders.AppViewBuilder().build());

		// The adapter keeps the list from GoodsHelper as given; owned state is not stored in it
		// but is asked for again each time a row is bound.
		adapter = new GoodsListAdapter(this, GoodsHelper.getInstance(this).getGoodsArray());
		((ListView) findViewById(R.id.store_list)).setAdapter(adapter);

		((ImageButton) findViewById(R.id.store_back_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Runs the purchase of a good; an item Play reports as bought or owned is re-read as owned
	 * (and recorded on the back end when signed in), any other answer is told to the user.
	 */
	public void buy(GoodsInfo good) {
		// The response bundle's code decides the outcome. ITEM_ALREADY_OWNED is treated like
		// success, so an item bought earlier ends up shown as owned instead of as a failure.
		Bundle res = mService.buy(BILLING_API_VERSION, getPackageName(), good.goodsKey, BillingStandIn.ITEM_TYPE_INAPP);
		int code = res.getInt(BillingStandIn.RESPONSE_CODE);
		if (code == BillingStandIn.BILLING_RESPONSE_RESULT_OK
				|| code == BillingStandIn.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
			refreshPurchases();
		} else {
			Toast.makeText(this, getString(R.string.store_purchase_failed), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected boolean updateOwned() {
		// adapter is set only in onCreate, so a call that comes before that is skipped.
		// notifyDataSetChanged makes the visible rows run getView again and re-read
		// isPurchasedGood.
		if (adapter != null) adapter.notifyDataSetChanged();
		return true;
	}

	@Override
	protected void setBillingSupported(boolean supp) {
		// Only the unsupported case is reported; a supported answer changes nothing here.
		if (!supp) Toast.makeText(this, getString(R.string.store_unavailable), Toast.LENGTH_SHORT).show();
	}

	private class GoodsListAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<GoodsInfo> goods;

		public GoodsListAdapter(Context cont, ArrayList<GoodsInfo> goods) {
			context = cont;
			this.goods = goods;
		}

		@Override
		public int getCount() {
			return goods.size();
		}

		@Override
		public Object getItem(int position) {
			return goods.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The good's goodsID doubles as the row id.
			return goods.get(position).goodsID;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view still carries the texts and Buy listener of another good, so
			// every field and the listener below are set again for this position.
			View v = convertView;
			if (v == null) v = LayoutInflater.from(context).inflate(R.layout.store_item, parent, false);
			final GoodsInfo g = goods.get(position);
			boolean owned = GoodsHelper.getInstance(context).isPurchasedGood(g.goodsID);

			((TextView) v.findViewById(R.id.store_item_name)).setText(g.goodsName);
			((TextView) v.findViewById(R.id.store_item_desc)).setText(g.goodsDesc);
			((TextView) v.findViewById(R.id.store_item_price)).setText(owned ? getString(R.string.store_owned_txt) : g.goodsPrice);
			Button buyBtn = (Button) v.findViewById(R.id.store_item_buy);
			// GONE rather than INVISIBLE, so an owned row leaves no empty space where the button
			// was.
			buyBtn.setVisibility(owned ? View.GONE : View.VISIBLE);
			buyBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					buy(g);
				}
			});
			return v;
		}
	}
}
