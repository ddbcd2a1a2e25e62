/*
 * Fills a horizontal LinearLayout with one square image view per picture from RequestTopPictures,
 * sorted by likes; a tap opens that picture through Core. FillFilm binds the context, strip and
 * done callback and sends the first request. Refresh resends only while nothing is loading. A
 * generation counter, bumped by Clear, makes the answers of older requests drop. The ImageLoader
 * containers are kept so their downloads can be cancelled whenever the strip is rebuilt or
 * cleared.
 */
package core;

import Requests.RequestTopPictures;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.toolbox.ImageLoader;

import data.ErrorResponse;
import data.PPictureList;
import data.UPicture;

import interfaces.BaseRequestData;
import interfaces.ICommandDoneCallback;
import interfaces.IRequestCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import tortevan.es.hd.R;

/**
 * The start screen's film strip: the back end's pictures, most liked first; a tap opens the
 * picture (Core.openViewPic).
 */
public class UIHelper {
	private static final class SingletonHolder {
		private static final UIHelper instance = new UIHelper();
	}

	private Context context;
	private LinearLayout strip;
	private ICommandDoneCallback doneCallBack;

	// pictures of the last answer, kept for a refresh that fails
	private ArrayList<UPicture> pictures = new ArrayList<UPicture>();
	/**
	 * Pending image loads for the views now in the strip; they are cancelled before those views
	 * are removed.
	 */
	private ArrayList<ImageLoader.ImageContainer> loads = new ArrayList<ImageLoader.ImageContainer>();

	// answers of requests sent before the last Clear are dropped
	private int generation = 0;
	/**
	 * True from sending until fill runs; it stops Refresh from starting an overlapping request.
	 */
	private boolean loading = false;

	private UIHelper() {
	}

	public static UIHelper getInstance() {
		return SingletonHolder.instance;
	}

	public void FillFilm(Context cont, LinearLayout linearis, ICommandDoneCallback done) {
		// Clear runs before the new strip is stored, so the old strip is the one emptied and its
		// pending answer is dropped.
		Clear();
		context = cont;
		strip = linearis;
		doneCallBack = done;
		// A new strip starts with no pictures, so a failed first request draws an empty strip.
		pictures.clear();
		requestPictures();
	}

	/** Empties the strip and drops answers still on their way. */
	public void Clear() {
		// A request already in flight captured the old value and will ignore its answer.
		generation++;
		loading = false;
		for (ImageLoader.ImageContainer cont : loads)
			cont.cancelRequest();
		loads.clear();
		if (strip != null)
			strip.removeAllViews();
	}

	/** After the profile: a sign-out (needClear) forgets the pictures shown. */
	public void clear(boolean needClear) {
		if (needClear) {
			Clear();
			// Clear alone keeps the pictures so a failed refresh can redraw them; a sign-out drops
			// them as well.
			pictures.clear();
		}
	}

	/** Asks the back end again and refills the strip. */
	public void Refresh() {
		// Nothing is sent before FillFilm has given a strip, or while an answer is still pending.
		if (strip == null || loading)
			return;
		requestPictures();
	}

	private void requestPictures() {
		// Captured for the callbacks: a request sent at generation 3, followed by a Clear that
		// makes it 4, has its answer ignored.
		final int gen = generation;
		loading = true;
		RequestTopPictures req = new RequestTopPictures();
		IRequestCallback cb = new IRequestCallback() {
			@Override
			public void onRequestOk(BaseRequestData data) {
				if (gen != generation)
					return;
				// Copied so the sort in fill works on this class's own list.
				pictures = new ArrayList<UPicture>(((PPictureList) data).pictures);
				fill();
			}

			@Override
			public void onRequestFail(ErrorResponse badAnsw) {
				if (gen != generation)
					return;
				// A failed request redraws the pictures of the last good answer.
				fill();
			}

			@Override
			public void onNewItems(BaseRequestData data) {
			}
		};
		req.addOnOkCallback(cb);
		req.addOnFailCallback(cb);
		req.Request();
	}

	private void fill() {
		loading = false;
		for (ImageLoader.ImageContainer cont : loads)
			cont.cancelRequest();
		loads.clear();
		strip.removeAllViews();

		Collections.sort(pictures, new Comparator<UPicture>() {
			@Override
			public int compare(UPicture a, UPicture b) {
				// Descending by likes: 10, 3, 7 become 10, 7, 3.
				return b.likes - a.likes;
			}
		});

		int size = context.getResources().getDimensionPixelSize(R.dimen.film_item_size);
		int margin = context.getResources().getDimensionPixelSize(R.dimen.film_item_margin);
		ImageLoader loader = Core.getImageLoader();

		for (final UPicture pic : pictures) {
			ImageView img = new ImageView(context);
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			img.setBackgroundResource(R.color.film_item_bg);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.setMargins(margin, margin, margin, margin);
			img.setLayoutParams(lp);
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Core.getInstance().openViewPic(pic);
				}
			});
			strip.addView(img);

			// Each load is sized to the cell and its container kept for cancelling; with no loader
			// or no url, only the background color shows.
			if (loader != null && pic.url != null)
				loads.add(loader.get(pic.url, ImageLoader.getImageListener(img, 0, 0), size, size));
		}

		// Runs after every fill, whether the request succeeded or failed.
		if (doneCallBack != null)
			doneCallBack.onCommandDone();
	}
}
