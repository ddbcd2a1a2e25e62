/*
 * Decodes a drawable resource on a background thread in two passes: a bounds-only pass picks a
 * power-of-two subsample, and a second pass decodes and then scales exactly. The optional progress
 * bar is shown in onPreExecute and hidden in onPostExecute. onPostExecute passes the bitmap to the
 * callback only when it is non-null.
 */
package tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import interfaces.IEffectCallBack;

/**
 * Decodes a drawable resource off the UI thread so that its longer side is about the given size,
 * then hands the bitmap to the callback.
 */
public class ResourceLoaderThread extends AsyncTask<String, Integer, Bitmap> {
	private Context contex;
	private ProgressBar progress;
	private int resID;
	private int size;
	private IEffectCallBack callBack;

	public ResourceLoaderThread(Context cont, ProgressBar progress, int resID, int size, IEffectCallBack callback) {
		this.contex = cont;
		this.progress = progress;
		this.resID = resID;
		this.size = size;
		this.callBack = callback;
	}

	@Override
	protected void onPreExecute() {
		if (progress != null) progress.setVisibility(View.VISIBLE);
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(contex.getResources(), resID, opts);
		int longer = Math.max(opts.outWidth, opts.outHeight);
		// A bounds-only decode returns no bitmap but fills outWidth and outHeight. A longer side
		// of zero or less means nothing could be read, so null is returned and the callback is
		// skipped.
		if (longer <= 0) return null;

		// Power-of-two subsampling first, then an exact scale to the wanted size.
		int sample = 1;
		while (size > 0 && longer / (sample * 2) >= size) sample *= 2;
		// Example: a longer side of 1000 with size 300 gives sample 2, because 1000/4 = 250 is
		// below 300. The 500 px decode is then scaled by 300/500 = 0.6.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap bmp = BitmapFactory.decodeResource(contex.getResources(), resID, opts);
		// With size 0 or less the loop never runs, so the full-size decode is returned unscaled.
		if (bmp == null || size <= 0) return bmp;

		float scale = (float) size / Math.max(bmp.getWidth(), bmp.getHeight());
		if (scale == 1f) return bmp;
		int w = Math.max(1, Math.round(bmp.getWidth() * scale));
		int h = Math.max(1, Math.round(bmp.getHeight() * scale));
		Bitmap scaled = Bitmap.createScaledBitmap(bmp, w, h, true);
		// createScaledBitmap can hand back its source. Only a distinct source is recycled, so the
		// returned bitmap stays usable.
		if (scaled != bmp) bmp.recycle();
		return scaled;
	}

	@Override
	protected void onPostExecute(Bitmap bmp) {
		if (progress != null) progress.setVisibility(View.INVISIBLE);
		if (callBack != null && bmp != null) callBack.onApply(bmp);
	}
}
