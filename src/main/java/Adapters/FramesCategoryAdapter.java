/*
 * Builds a category list from the goods given. It keeps only goods whose frame type has at least
 * one frame in FramesHelper, and skips good 0 and the stick good. Each row shows the type's name,
 * a lock when any frame of the type is paid and its good is not purchased, and a preview of the
 * last stored frame. A tap on a row reports the frame type. A tap on the preview reports a
 * CVarContainer with the type and the frame index. clear and restore hide and rebuild the list,
 * and each notifies the list view.
 */
package Adapters;

import DataHelpers.ContentHelper;
import DataHelpers.FramesHelper;
import DataHelpers.GoodsHelper;

import SerializableCore.frameInfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import interfaces.ITouchCallBack;
import interfaces.ITouchObjCallBack;

import java.util.ArrayList;

import pritanor.GoodsInfo;

import tortevan.es.hd.R;

import tools.CVarContainer;

/**
 * The frame categories: the goods that unlock a frame type having frames. A tap on a row calls
 * the ITouchCallBack with the frame type; a tap on its preview (the newest frame) calls the
 * ITouchObjCallBack with "type" and "frame".
 */
public class FramesCategoryAdapter extends BaseAdapter {
	private Context context;
	private int layoutRes;
	private ArrayList<GoodsInfo> goods;
	/**
	 * The goods that passed the filter in fill; positions index this list, not goods.
	 */
	private ArrayList<GoodsInfo> shown = new ArrayList<GoodsInfo>();
	private ITouchCallBack categoryCallBack;
	private ITouchObjCallBack frameCallBack;

	public FramesCategoryAdapter(Context cont, int layoutRes, ArrayList<GoodsInfo> goods,
			ITouchCallBack categoryCallBack, ITouchObjCallBack frameCallBack) {
		context = cont;
		this.layoutRes = layoutRes;
		this.goods = goods;
		this.categoryCallBack = categoryCallBack;
		this.frameCallBack = frameCallBack;
		fill();
	}

	/**
	 * Rebuilds shown from scratch in the order of goods, so calling it again picks up types that
	 * gained or lost frames.
	 */
	private void fill() {
		shown.clear();
		int stickGood = context.getResources().getInteger(R.integer.stick_good_id);
		FramesHelper frames = FramesHelper.getInstance(context);
		for (GoodsInfo g : goods) {
			// Good 0 and the good whose id equals the stick_good_id resource are never listed.
			if (g.goodsID == 0 || g.goodsID == stickGood) continue;
			if (frames.getFramesCount(g.getFrameType()) > 0) shown.add(g);
		}
	}

	/** Empties the list (while the frames dialog is open). */
	public void clear() {
		shown.clear();
		notifyDataSetChanged();
	}

	/** Lists the categories again. */
	public void restore() {
		fill();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return shown.size();
	}

	@Override
	public Object getItem(int position) {
		return shown.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the frame type, so rows differ by type rather than by good id.
		return shown.get(position).getFrameType();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) v = LayoutInflater.from(context).inflate(layoutRes, parent, false);
		GoodsInfo g = shown.get(position);
		final int type = g.getFrameType();
		FramesHelper frames = FramesHelper.getInstance(context);
		// The count is read again at draw time, so a row reflects the frames present now, not
		// those counted in fill.
		final int count = frames.getFramesCount(type);

		TextView name = (TextView) v.findViewById(R.id.goods_name);
		if (name != null) name.setText(frames.getTypeName(type));

		ImageView lock = (ImageView) v.findViewById(R.id.goods_lock);
		if (lock != null) {
			boolean hasPaid = false;
			// The scan stops at the first paid frame; a type with no paid frames never shows a
			// lock, whatever was purchased.
			for (int i = 0; i < count; i++) {
				if (frames.getFrame(type, i).ispaid) {
					hasPaid = true;
					break;
				}
			}
			boolean locked = hasPaid && !GoodsHelper.getInstance(context).isPurchasedGood(g.goodsID);
			lock.setVisibility(locked ? View.VISIBLE : View.INVISIBLE);
		}

		ImageView img = (ImageView) v.findViewById(R.id.goods_img);
		// The count check keeps count - 1 from becoming -1 for a type that emptied after fill.
		if (img != null && count > 0) {
			frameInfo newest = frames.getFrame(type, count - 1);
			String url = ContentHelper.getInstance(context).getServer() + String.valueOf(type) + "/" + newest.name;
			PreviewLoader.load(context, img, null, url);
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					CVarContainer obj = new CVarContainer();
					obj.putInt("type", type);
					// count - 1 is the index of the last frame in FramesHelper order; with 4
					// frames the callback gets frame 3.
					obj.putInt("frame", count - 1);
					if (frameCallBack != null) frameCallBack.onTouch(obj);
				}
			});
		}

		// The listener is replaced on every bind, so a recycled row reports the type it shows now.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (categoryCallBack != null) categoryCallBack.onTouch(type);
			}
		});
		return v;
	}
}
