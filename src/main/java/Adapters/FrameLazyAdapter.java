/*
 * Feeds a grid with the frames of one type kept by FramesHelper, in reverse of their stored order.
 * Each cell shows a lock when its frame is paid and the matching good is not purchased. It also
 * starts the cell's preview download through PreviewLoader, which reuses or cancels the load tied
 * to a recycled cell.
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
import android.widget.ProgressBar;

import tortevan.es.hd.R;

/**
 * The frames of one type, newest (last in the list) first. Each item's id is the frame type;
 * previews load from the content server only when their cell is shown.
 */
public class FrameLazyAdapter extends BaseAdapter {
	private Context context;
	private int type;

	public FrameLazyAdapter(Context cont, int type) {
		context = cont;
		this.type = type;
	}

	@Override
	public int getCount() {
		return FramesHelper.getInstance(context).getFramesCount(type);
	}

	@Override
	public Object getItem(int position) {
		// Positions are mirrored: with 5 frames, position 0 reads index 4 and position 4 reads
		// index 0.
		return FramesHelper.getInstance(context).getFrame(type, getCount() - position - 1);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, the frame type, so ids do not tell rows of this adapter
		// apart.
		return type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) v = LayoutInflater.from(context).inflate(R.layout.frames_grid_item, parent, false);
		frameInfo inf = (frameInfo) getItem(position);

		// The good checked is the frame type plus one; for type 3 that is good 4.
		boolean locked = inf.ispaid && !GoodsHelper.getInstance(context).isPurchasedGood(inf.frameType + 1);
		v.findViewById(R.id.frames_item_lock).setVisibility(locked ? View.VISIBLE : View.INVISIBLE);

		ImageView img = (ImageView) v.findViewById(R.id.frames_item_img);
		ProgressBar progress = (ProgressBar) v.findViewById(R.id.frames_item_progress);
		// The url is the server, the type folder and the file name; type 2 with name "a.png" gives
		// server + "2/a.png".
		String url = ContentHelper.getInstance(context).getServer() + String.valueOf(inf.frameType) + "/" + inf.name;
		PreviewLoader.load(context, img, progress, url);
		return v;
	}
}
