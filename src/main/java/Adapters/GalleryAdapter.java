/*
 * Shows the files held by the GalleryHelper singleton in reverse index order, as fixed-height,
 * center-cropped image cells. Thumbnails decode on an AsyncTask at a power-of-two sample size near
 * the cell size. They are kept in an LruCache keyed by file path. Each cell's tag holds the path
 * it should show, so a late result is not drawn into a cell that was recycled for another file.
 */
package Adapters;

import DataHelpers.GalleryHelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;

/**
 * The saved pictures of the app's folder, newest first, as square thumbnails loaded off the
 * main thread.
 */
public class GalleryAdapter extends BaseAdapter {

	private Context contex;
	private int cellSize;
	/**
	 * With the default sizeOf, LruCache counts entries, so at most 48 bitmaps are kept whatever
	 * their byte size.
	 */
	private LruCache<String, Bitmap> thumbs = new LruCache<String, Bitmap>(48);

	public GalleryAdapter(Context cont) {
		contex = cont;
		// 100 dp in pixels, rounded to nearest: at density 2.0 the cell is 200 px tall.
		cellSize = (int) (100 * cont.getResources().getDisplayMetrics().density + 0.5f);
		Refresh();
	}

	/**
	 * Lists the folder again.
	 */
	public void Refresh() {
		// Calls the context form of getInstance before getCount and getItem read the no-argument
		// form; emptying the cache makes every thumbnail decode again.
		GalleryHelper.getInstance(contex);
		thumbs.evictAll();
	}

	@Override
	public int getCount() {
		GalleryHelper h = helper();
		// The grid has zero rows while the helper returns null.
		return (h != null) ? h.getFilesCount() : 0;
	}

	private GalleryHelper helper() {
		return GalleryHelper.getInstance();
	}

	@Override
	public File getItem(int position) {
		// the helper keeps the oldest first
		return helper().getFile(helper().getFilesCount() - position - 1);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when the file list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView iv;
		if (convertView instanceof ImageView) {
			iv = (ImageView) convertView;
		} else {
			iv = new ImageView(contex);
			iv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, cellSize));
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		String path = getItem(position).getPath();
		// The tag is set before the cache lookup so onPostExecute can check that the cell still
		// wants this path.
		iv.setTag(path);
		Bitmap bmp = thumbs.get(path);
		// A null bitmap blanks a recycled cell's old picture while its thumbnail loads.
		iv.setImageBitmap(bmp);
		if (bmp == null) new ThumbThread(iv, path).execute("");
		return iv;
	}

	class ThumbThread extends AsyncTask<String, Integer, Bitmap> {
		private ImageView iv;
		private String path;

		ThumbThread(ImageView iv, String path) {
			this.iv = iv;
			this.path = path;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// The first pass reads only the dimensions and allocates no pixels.
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opt);
			if (opt.outWidth <= 0 || opt.outHeight <= 0) return null;
			// The sample doubles while the shorter side divided by the next sample still reaches
			// the cell size; for 1600x1200 and a 200 px cell, 600 and 300 pass, 150 stops, so the
			// sample is 4 and the thumbnail 400x300.
			int sample = 1;
			while (Math.min(opt.outWidth, opt.outHeight) / (sample * 2) >= cellSize) sample *= 2;
			opt = new BitmapFactory.Options();
			opt.inSampleSize = sample;
			return BitmapFactory.decodeFile(path, opt);
		}

		@Override
		protected void onPostExecute(Bitmap res) {
			// A file that fails to decode caches nothing, so it is tried again each time its cell
			// is drawn.
			if (res == null) return;
			thumbs.put(path, res);
			// the view may show another file by now
			if (path.equals(iv.getTag())) iv.setImageBitmap(res);
		}
	}
}
