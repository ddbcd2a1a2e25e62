package Adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.ProgressBar;

import tools.ImageStorage;

/**
 * Loads a preview into a (possibly recycled) list cell through ImageStorage, cancelling the
 * load still running for the cell's previous url.
 */
class PreviewLoader {
	private String url;
	private ImageStorage task;

	static void load(Context cont, ImageView img, ProgressBar progress, String url) {
		Object tag = img.getTag();
		PreviewLoader loader = (tag instanceof PreviewLoader) ? (PreviewLoader) tag : new PreviewLoader();
		// The same url with its load still live is left alone, so rebinding a shown cell does not
		// restart it.
		if (url.equals(loader.url) && loader.task != null && !loader.task.isCancelled()) return;
		// A recycled cell's unfinished load for its old url is cancelled so its image cannot land
		// on the new frame.
		if (loader.task != null && loader.task.getStatus() != AsyncTask.Status.FINISHED) loader.task.cancel(true);
		loader.url = url;
		loader.task = new ImageStorage(cont, img, progress, true);
		// The loader rides on the view's tag, so the next bind of this view finds it.
		img.setTag(loader);
		loader.task.execute(url);
	}
}
