package pritanor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ProgressBar;

import interfaces.ITouchCallBack;

/**
 * An object on the frame canvas: a bitmap of width x height placed in frame coordinates with its
 * centre at (focusX, focusY), scaled by scale and turned by rotation degrees.
 */
public abstract class BaseDrawable
{
	public static enum DrawableType
	{
		FRAME_PIC,
		FRAME_PIC_LOCK,
		TEXT,
		TEXT_LOCK,
		STICKER,
		STICKER_LOCK
	}

	/**
	 * Id under which DrawableManager keeps this object.
	 */
	public int ID;
	protected DrawableType objType;
	protected Context contex;
	/**
	 * Working field scale (screen pixels per frame pixel) when the object was made.
	 */
	protected float frScale;
	protected int width;
	protected int height;
	protected float focusX;
	protected float focusY;
	protected float scale = 1;
	/**
	 * Degrees, -180..180.
	 */
	protected float rotation = 0;
	/**
	 * The unrotated bounds of the scaled object in frame coordinates.
	 */
	protected RectF bundleRect = new RectF();
	/**
	 * Name of the cached copy of the bitmap in the Temp folder, null when there is none.
	 */
	protected String cacheName = null;
	protected int effectID = EffectManager.EFFECT_ORIGINAL;
	/**
	 * Object bitmap to frame coordinates.
	 */
	protected Matrix mtrx = new Matrix();
	protected Paint mainPaint;

	/**
	 * Registers on creation, so the object can be found by ID until Recycle; a frScale of zero or
	 * less becomes 1.
	 */
	public BaseDrawable(Context context, DrawableType type, float frScale)
	{
		contex = context;
		objType = type;
		this.frScale = (frScale > 0) ? frScale : 1;
		mainPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		ID = DrawableManager.getInstance().register(this);
	}

	public abstract Bitmap getBitmap();

	/**
	 * Decodes a drawable resource into a bitmap.
	 */
	protected Bitmap loadFromRes(int imageID, Context context)
	{
		return BitmapFactory.decodeResource(context.getResources(), imageID);
	}

	public abstract void Draw(Canvas canv);

	public int getID()
	{
		return ID;
	}

	public DrawableType getType()
	{
		return objType;
	}

	public float getScale()
	{
		return scale;
	}

	public void setScale(float scale)
	{
		// Zero or negative scales are ignored, which keeps the matrix invertible for hit tests.
		if (scale > 0)
		{
			this.scale = scale;
			updateMatrix();
		}
	}

	public float getRotation()
	{
		return rotation;
	}

	public void setRotation(float rotation)
	{
		// keep the angle in -180..180, as the rotate slider shows it
		rotation = rotation % 360;
		// Java's % keeps the sign: 370 gives 10, -190 stays -190 and becomes 170; 180 and -180 are
		// kept as they are.
		if (rotation > 180) rotation -= 360;
		if (rotation < -180) rotation += 360;
		this.rotation = rotation;
		updateMatrix();
	}

	void setFocus(float x, float y)
	{
		focusX = x;
		focusY = y;
		updateMatrix();
	}

	void setContext(Context context)
	{
		contex = context;
	}

	public boolean isLocked()
	{
		return objType == DrawableType.FRAME_PIC_LOCK || objType == DrawableType.TEXT_LOCK || objType == DrawableType.STICKER_LOCK;
	}

	public void setLocked(boolean lock)
	{
		// Changes only the lock state and keeps the kind of object.
		switch (objType)
		{
		case FRAME_PIC:
		case FRAME_PIC_LOCK:
			objType = lock ? DrawableType.FRAME_PIC_LOCK : DrawableType.FRAME_PIC;
			break;
		case TEXT:
		case TEXT_LOCK:
			objType = lock ? DrawableType.TEXT_LOCK : DrawableType.TEXT;
			break;
		case STICKER:
		case STICKER_LOCK:
			objType = lock ? DrawableType.STICKER_LOCK : DrawableType.STICKER;
			break;
		}
	}

	/**
	 * Rebuilds mtrx and bundleRect from size, focus, scale and rotation.
	 */
	protected void updateMatrix()
	{
		mtrx.reset();
		// Order matters: centre the bitmap on the origin, scale, rotate about that centre, then
		// move the centre to the focus.
		mtrx.postTranslate(-width/2f, -height/2f);
		mtrx.postScale(scale, scale);
		mtrx.postRotate(rotation);
		mtrx.postTranslate(focusX, focusY);
		float hw = scale*width/2;
		float hh = scale*height/2;
		// bundleRect ignores rotation, so for a turned object it does not match the drawn corners.
		bundleRect.set(focusX-hw, focusY-hh, focusX+hw, focusY+hh);
	}

	/**
	 * Tells whether a touch at (xNorm, yNorm), in frame coordinates, falls on the object.
	 * @param scaleDelRect - widen the hit area by a finger's slop, so small objects can be caught
	 */
	public boolean onTouch(MotionEvent event, float xNorm, float yNorm, boolean scaleDelRect)
	{
		// Rebuilt first so the test uses the current focus, scale and rotation.
		updateMatrix();
		Matrix inv = new Matrix();
		if (!mtrx.invert(inv)) return false;
		float[] pt = {xNorm, yNorm};
		// The touch is mapped back into bitmap pixels, so the test below is a plain box against
		// width x height.
		inv.mapPoints(pt);
		float slop = 0;
		if (scaleDelRect && contex != null)
			slop = 12*contex.getResources().getDisplayMetrics().density/(frScale*scale);
		return pt[0] >= -slop && pt[0] <= width+slop && pt[1] >= -slop && pt[1] <= height+slop;
	}

	/**
	 * Mirrors the object left to right; objects that can't be flipped ignore it.
	 */
	public void flip()
	{
	}

	/**
	 * Square preview of the object's bitmap, fitted and centred.
	 */
	public Bitmap getPreview(int size)
	{
		Bitmap src = getBitmap();
		Bitmap thumb = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		// Without a bitmap the preview is an empty transparent square.
		if (src == null) return thumb;
		Canvas canvas = new Canvas(thumb);
		// Fits the longer side: a 400x200 bitmap at size 100 gets k 0.25 and sits 25 pixels down.
		float k = Math.min((float)size/src.getWidth(), (float)size/src.getHeight());
		Matrix matrix = new Matrix();
		matrix.setScale(k, k);
		matrix.postTranslate((size-src.getWidth()*k)/2, (size-src.getHeight()*k)/2);
		canvas.drawColor(Color.TRANSPARENT);
		canvas.drawBitmap(src, matrix, mainPaint);
		return thumb;
	}

	/**
	 * Objects without effects answer at once.
	 */
	public void applyEffect(ProgressBar progress, int effectID, ITouchCallBack callback)
	{
		if (callback != null) callback.onTouch(0);
	}

	public void clearEffect(ProgressBar progress, ITouchCallBack callback)
	{
		if (callback != null) callback.onTouch(0);
	}

	/**
	 * Forgets the object; subclasses free their bitmaps after calling this.
	 */
	public void Recycle()
	{
		DrawableManager.getInstance().unregister(ID);
	}
}
