/*
 * Builds one button per sticker type from StickersHelper. A button stores its type index in
 * curType and refreshes the grid, whose adapter reads curType on every call. Paid stickers stay
 * locked until GoodsHelper reports the sticker purchase: tapping a locked one opens StoreActivity,
 * and the grid is refreshed when the store returns. Picking an unlocked sticker finishes with its
 * type index and position.
 */
package layouts;

import SerializableCore.stickerInfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import DataHelpers.GoodsHelper;
import DataHelpers.StickersHelper;

import pritanor.UIController;

import tortevan.es.hd.R;

import tools.AssetLoader;
import tools.GAnalyticsHelper;

/**
 * Sticker picker: a button per sticker type and a grid of that type's stickers. A tap returns the
 * sticker's "type" and "num"; a paid sticker not yet bought opens the store instead.
 */
public class StickerActivity extends Activity implements OnItemClickListener {

	/**
	 * Index of the type whose stickers the grid shows; it is the first type at start.
	 */
	private int curType = 0;
	private StickerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.sticker_activity);

		Tracker t = GAnalyticsHelper.getInstance(this).getTracker();
		t.setScreenName(this.getClass().getName());
		t.send(new HitBuilders.AppViewBuilder().build());

		StickersHelper helper = StickersHelper.getInstance(this);
		LinearLayout types = (LinearLayout) findViewById(R.id.sticker_types);
		for (int i = 0; i < helper.getStickTypesCount(); i++) {
			Button typeBtn = new Button(this);
			typeBtn.setText(helper.getTypeName(i));
			// The tag carries the type index back to the click handler.
			typeBtn.setTag(i);
			typeBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					curType = (Integer) v.getTag();
					adapter.notifyDataSetChanged();
				}
			});
			types.addView(typeBtn);
		}

		adapter = new StickerAdapter();
		GridView grid = (GridView) findViewById(R.id.sticker_grid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// a purchase in the store may have unlocked the paid stickers
		if (requestCode == UIController.ACTIVITY_STORE)
			adapter.notifyDataSetChanged();
	}

	private boolean isLocked(stickerInfo info) {
		// One purchase check covers every paid sticker, and a sticker whose paid value is 0 is
		// never locked.
		return info.paid != 0 && !GoodsHelper.getInstance(this).isPurchasedStickers();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		stickerInfo info = StickersHelper.getInstance(this).getSticker(curType, position);
		// A position with no sticker is ignored.
		if (info == null)
			return;
		if (isLocked(info)) {
			Intent wwIntent = new Intent(this, StoreActivity.class);
			// Returning from the store selects nothing; the user taps again once the sticker is
			// unlocked.
			startActivityForResult(wwIntent, UIController.ACTIVITY_STORE);
			return;
		}
		Intent resultData = new Intent();
		resultData.putExtra("type", curType);
		// The sticker's position within its type's grid, which is its number within that type.
		resultData.putExtra("num", position);
		setResult(RESULT_OK, resultData);
		finish();
	}

	/**
	 * The stickers of the current type, paid ones marked with a lock while not bought.
	 */
	private class StickerAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return StickersHelper.getInstance(StickerActivity.this).getStickersCount(curType);
		}

		@Override
		public Object getItem(int position) {
			return StickersHelper.getInstance(StickerActivity.this).getSticker(curType, position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row is reused, and a layout is inflated only when none is given.
			if (v == null)
				v = LayoutInflater.from(StickerActivity.this).inflate(R.layout.sticker_item, parent, false);
			stickerInfo info = (stickerInfo) getItem(position);
			ImageView img = (ImageView) v.findViewById(R.id.sticker_img);
			AssetLoader.getInstance(StickerActivity.this).loadImage(img, info.name);
			// Set on every call because a recycled row keeps the previous sticker's lock state;
			// INVISIBLE keeps the lock's space in the layout.
			v.findViewById(R.id.sticker_lock).setVisibility(isLocked(info) ? View.VISIBLE : View.INVISIBLE);
			return v;
		}
	}
}
