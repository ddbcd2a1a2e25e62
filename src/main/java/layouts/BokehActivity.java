package layouts;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import interfaces.ITouchCallBack;

import pritanor.BaseDrawable;
import pritanor.DrawableManager;
import pritanor.EffectManager;
import pritanor.PhotoObject;

import tortevan.es.hd.R;

import tools.GAnalyticsHelper;

/**
 * Bokeh on a photo object (extra "id"): a tap picks the point that stays sharp, everything
 * outside a circle around it is blurred. OK applies it to the photo, back leaves the photo as it
 * was.
 */
public class BokehActivity extends Activity implements OnClickListener {

	/** sharp circle radius, a fraction of the picture's shorter side */
	private static final float SHARP_RADIUS = 0.2f;
	/** longest side of the picture worked on while choosing */
	private static final int PREVIEW_SIZE = 800;

	private ImageView imgView;
	private ProgressBar progress;
	private Button okBtn;
	private BaseDrawable curObject;
	private Bitmap source;
	private Bitmap shown;
	/**
	 * OK needs both a saved photo and a chosen point. Each event enables it only if the other is
	 * already in place.
	 */
	private boolean isSaved = false;
	private boolean isApplying = false;
	/**
	 * Stays -1 until a tap lands on the picture; afterwards it is a fraction 0..1 of the preview
	 * width and height.
	 */
	private float pointX = -1;
	private float pointY = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.bokeh_activity);

		Tracker t = GAnalyticsHelper.getInstance(this).getTracker();
		t.setScreenName(this.getClass().getName());
		t.send(new HitBuilders.AppViewBuilder().build());

		int id = getIntent().getIntExtra("id", -1);
		// A missing id, or an object that is not a photo, closes the screen as cancelled.
		curObject = (id == -1) ? null : DrawableManager.getInstance().getObject(id);
		if (!(curObject instanceof PhotoObject)) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		imgView = (ImageView) findViewById(R.id.bokeh_img);
		progress = (ProgressBar) findViewById(R.id.bokeh_progress);
		okBtn = (Button) findViewById(R.id.bokeh_ok);
		okBtn.setOnClickListener(this);
		okBtn.setEnabled(false);
		findViewById(R.id.bokeh_cancel).setOnClickListener(this);

		// a smaller copy keeps the blur quick while the point is chosen
		Bitmap bmp = curObject.getBitmap();
		// A 4000x3000 photo gives k = 0.2 and an 800x600 copy. A 600x400 photo keeps k = 1 and is
		// never enlarged. Math.max(1, ...) keeps both sides at least one pixel.
		float k = Math.min(1f, (float) PREVIEW_SIZE / Math.max(bmp.getWidth(), bmp.getHeight()));
		source = Bitmap.createScaledBitmap(bmp, Math.max(1, (int) (bmp.getWidth() * k)),
				Math.max(1, (int) (bmp.getHeight() * k)), true);
		// Only blurred results are recycled; source stays, because every tap blurs it again.
		shown = source;
		imgView.setImageBitmap(source);
		imgView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Taps are ignored once OK has started applying.
				if (event.getAction() == MotionEvent.ACTION_UP && !isApplying)
					pickPoint(event.getX(), event.getY());
				return true;
			}
		});

		// the photo is cached first, as for effects: applying starts from the cached picture
		((PhotoObject) curObject).saveBitmap(progress, new ITouchCallBack() {

			@Override
			public void onTouch(int ID) {
				if (ID == 0) {
					isSaved = true;
					okBtn.setEnabled(pointX >= 0);
				} else {
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		});
	}

	/**
	 * Maps a touch on the view to the picture and shows the blur around that point.
	 */
	private void pickPoint(float x, float y) {
		// The touch is in view coordinates. Removing the padding and inverting the image matrix
		// gives picture pixels: with a scale of 0.5, x = 100 maps to pixel 200. A matrix that
		// cannot be inverted leaves the point as it is.
		float[] pt = new float[] { x - imgView.getPaddingLeft(), y - imgView.getPaddingTop() };
		Matrix inv = new Matrix();
		if (imgView.getImageMatrix().invert(inv))
			inv.mapPoints(pt);
		// Taps outside the picture are ignored.
		if (pt[0] < 0 || pt[1] < 0 || pt[0] >= source.getWidth() || pt[1] >= source.getHeight())
			return;
		// Stored as fractions so the full-size photo can use the same point; x = 400 on an
		// 800-wide preview gives 0.5.
		pointX = pt[0] / source.getWidth();
		pointY = pt[1] / source.getHeight();
		okBtn.setEnabled(isSaved);
		new PreviewThread(pointX, pointY).execute("");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.bokeh_ok) {
			isApplying = true;
			okBtn.setEnabled(false);
			// The point and radius must be set before applyEffect runs EFFECT_BOKEH.
			EffectManager.getInstance(this).prepareBokeh(curObject, pointX, pointY, SHARP_RADIUS);
			curObject.applyEffect(progress, EffectManager.EFFECT_BOKEH, new ITouchCallBack() {

				@Override
				public void onTouch(int ID) {
					// The callback's ID is not checked; the screen always closes with RESULT_OK.
					setResult(RESULT_OK);
					finish();
				}
			});
		} else if (v.getId() == R.id.bokeh_cancel) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// back leaves the photo untouched, but waits once OK has started changing it
		if (keyCode == KeyEvent.KEYCODE_BACK && isApplying)
			return true;
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Blurs the working copy around the chosen point.
	 * @see AsyncTask
	 */
	private class PreviewThread extends AsyncTask<String, Integer, Bitmap> {
		private float x;
		private float y;

		public PreviewThread(float x, float y) {
			this.x = x;
			this.y = y;
			// The constructor runs on the UI thread, so the progress bar can be shown here.
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Bitmap doInBackground(String... url) {
			// Blurs the small preview copy, not the full photo.
			return EffectManager.bokeh(source, x, y, SHARP_RADIUS);
		}

		@Override
		protected void onPostExecute(Bitmap res) {
			progress.setVisibility(View.INVISIBLE);
			// an older tap's result is dropped
			if (x != pointX || y != pointY || isFinishing()) {
				// Stale results are recycled, so quick repeated taps do not pile up bitmaps.
				res.recycle();
				return;
			}
			imgView.setImageBitmap(res);
			// Frees the previous result, but never source.
			if (shown != source)
				shown.recycle();
			shown = res;
		}
	}
}
