/*
 * Holds every BaseDrawable under an int id and builds photo and sticker drawables on AsyncTask
 * threads. Each BaseDrawable registers itself from its constructor, taking the next id counting up
 * from 1, and Recycle removes it. The map methods are synchronized, so ids stay unique across
 * threads. Loaders show the progress bar when built and decode in doInBackground. Then, on the
 * main thread, they hide the bar and either toast a load error for a null bitmap or make the
 * drawable and pass it to the callback.
 */
package pritanor;

import SerializableCore.stickerInfo;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import interfaces.IDrawableCreationCallBack;

import java.io.InputStream;
import java.util.HashMap;

import tortevan.es.hd.R;

/**
 * Keeps every drawable by its id and makes photo and sticker drawables off the main thread.
 */
public class DrawableManager
{
	/**
	 * The holder class is initialised on the first getInstance call, so the single instance is
	 * created lazily and thread-safely by class initialisation.
	 */
	private static class SingletonHolder
	{
		private static final DrawableManager instance = new DrawableManager();
	}

	public static DrawableManager getInstance()
	{
		return SingletonHolder.instance;
	}

	private HashMap<Integer, BaseDrawable> objects = new HashMap<Integer, BaseDrawable>();
	/**
	 * Ids only count up and are never reused, even after unregister.
	 */
	private int nextID = 1;

	private DrawableManager()
	{
	}

	synchronized int register(BaseDrawable obj)
	{
		int id = nextID++;
		objects.put(id, obj);
		return id;
	}

	synchronized void unregister(int id)
	{
		objects.remove(id);
	}

	/**
	 * @return the drawable with this id, or null when there is none
	 */
	public synchronized BaseDrawable getObject(int id)
	{
		return objects.get(id);
	}

	/**
	 * Decodes the picture at uri so that it just covers a size x size square (never enlarged),
	 * turned upright by its EXIF orientation, and hands back a PhotoObject.
	 */
	public void loadPhotoObj(Context context, ProgressBar progress, Uri uri, float size, IDrawableCreationCallBack cb, float fScale)
	{
		// The string passed to execute is ignored by doInBackground.
		new LoadPhotoThread(context, progress, uri, size, cb, fScale).execute("");
	}

	/**
	 * Makes a StickerObject from the sticker's image in assets (its name is the asset path).
	 */
	public void createSticker(Context context, ProgressBar progress, stickerInfo info, IDrawableCreationCallBack cb, float fScale)
	{
		new LoadStickerThread(context, progress, info, cb, fScale).execute("");
	}

	/**
	 * Returns null on any exception, an out-of-memory error or an image whose size can't be read;
	 * the loader turns that null into a toast.
	 */
	static Bitmap decodePhoto(Context context, Uri uri, float size)
	{
		ContentResolver cr = context.getContentResolver();
		InputStream in = null;
		try
		{
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// This first pass reads only the dimensions, so no pixels are allocated.
			opt.inJustDecodeBounds = true;
			in = cr.openInputStream(uri);
			BitmapFactory.decodeStream(in, null, opt);
			// The stream has been consumed, so a new one is opened for the real decode. in is set
			// to null after each close so that the finally block does not close it again.
			in.close();
			in = null;
			if (opt.outWidth <= 0 || opt.outHeight <= 0) return null;
			int minSide = Math.min(opt.outWidth, opt.outHeight);
			int sample = 1;
			// Doubles the sample while another doubling would still leave the shorter side at
			// least size. Example: 4000x3000 with size 700 gives 3000/2=1500 and 3000/4=750, both
			// of which pass, then 3000/8=375, which fails, so sample is 4 and the decode is about
			// 1000x750. A size of zero or less keeps sample 1.
			if (size > 0)
				while (minSide/(sample*2) >= size) sample *= 2;

			opt = new BitmapFactory.Options();
			opt.inSampleSize = sample;
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			in = cr.openInputStream(uri);
			Bitmap src = BitmapFactory.decodeStream(in, null, opt);
			in.close();
			in = null;
			if (src == null) return null;

			float k = 1;
			// Shrinks the shorter side to size and never enlarges. Continuing the example, k =
			// 700/750 ≈ 0.933, which gives about 933x700.
			if (size > 0) k = Math.min(1f, size/Math.min(src.getWidth(), src.getHeight()));
			Matrix m = new Matrix();
			m.setScale(k, k);
			// The rotation turns about the origin, so the mapped rectangle can land at negative
			// coordinates. Translating by its top-left brings it back to 0,0, and its size becomes
			// the output size; for example, 933x700 turned 90 degrees becomes 700x933.
			m.postRotate(readOrientation(cr, uri));
			RectF r = new RectF(0, 0, src.getWidth(), src.getHeight());
			m.mapRect(r);
			m.postTranslate(-r.left, -r.top);
			// a fresh mutable copy, so later tools may change its pixels
			Bitmap res = Bitmap.createBitmap(Math.max(1, Math.round(r.width())), Math.max(1, Math.round(r.height())), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(res);
			canvas.drawBitmap(src, m, new Paint(Paint.FILTER_BITMAP_FLAG));
			// The decoded source is only an intermediate step and is freed once drawn onto the
			// result.
			src.recycle();
			return res;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		catch (OutOfMemoryError e)
		{
			return null;
		}
		finally
		{
			try
			{
				if (in != null) in.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	private static int readOrientation(ContentResolver cr, Uri uri)
	{
		InputStream in = null;
		try
		{
			in = cr.openInputStream(uri);
			ExifInterface exif = new ExifInterface(in);
			// Only the three plain rotations are handled; mirrored orientations and read errors
			// give 0, which leaves the picture as stored.
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL))
			{
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		}
		catch (Exception e)
		{
			return 0;
		}
		finally
		{
			try
			{
				if (in != null) in.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Decodes off the main thread, then hands the drawable made from the bitmap to the callback;
	 * a bitmap that can't be had is told by a toast.
	 */
	private abstract class LoadThread extends AsyncTask<String, Integer, Bitmap>
	{
		protected Context context;
		private ProgressBar progress;
		private IDrawableCreationCallBack callBack;
		protected float fScale;

		LoadThread(Context context, ProgressBar progress, IDrawableCreationCallBack cb, float fScale)
		{
			this.context = context;
			this.progress = progress;
			callBack = cb;
			this.fScale = fScale;
			// Runs in the constructor, so on the thread that creates the task, before any work
			// starts.
			if (progress != null) progress.setVisibility(View.VISIBLE);
		}

		protected abstract BaseDrawable make(Bitmap res);

		@Override
		protected void onPostExecute(Bitmap res)
		{
			if (progress != null) progress.setVisibility(View.INVISIBLE);
			if (res == null)
			{
				Toast.makeText(context, R.string.editor_load_error, Toast.LENGTH_SHORT).show();
				return;
			}
			BaseDrawable obj = make(res);
			// make runs even when there is no callback, and the new object's BaseDrawable
			// constructor has already registered it.
			if (callBack != null) callBack.onCreate(obj);
		}
	}

	private class LoadPhotoThread extends LoadThread
	{
		private Uri uri;
		private float size;

		LoadPhotoThread(Context context, ProgressBar progress, Uri uri, float size, IDrawableCreationCallBack cb, float fScale)
		{
			super(context, progress, cb, fScale);
			this.uri = uri;
			this.size = size;
		}

		@Override
		protected Bitmap doInBackground(String... params)
		{
			// A null uri ends the same way as an unreadable one, with the load-error toast.
			if (uri == null) return null;
			return decodePhoto(context, uri, size);
		}

		@Override
		protected BaseDrawable make(Bitmap res)
		{
			return new PhotoObject(res, context, fScale);
		}
	}

	private class LoadStickerThread extends LoadThread
	{
		private stickerInfo info;

		LoadStickerThread(Context context, ProgressBar progress, stickerInfo info, IDrawableCreationCallBack cb, float fScale)
		{
			super(context, progress, cb, fScale);
			this.info = info;
		}

		@Override
		protected Bitmap doInBackground(String... params)
		{
			InputStream in = null;
			try
			{
				in = context.getAssets().open(info.name);
				return BitmapFactory.decodeStream(in);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
			finally
			{
				try
				{
					if (in != null) in.close();
				}
				catch (Exception e)
				{
				}
			}
		}

		@Override
		protected BaseDrawable make(Bitmap res)
		{
			return new StickerObject(res, context, fScale);
		}
	}
}
