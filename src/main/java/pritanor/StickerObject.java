/*
 * Shows one bitmap as a movable object; its width and height are the bitmap's pixel size and its
 * focus starts at its centre. It owns the bitmap: flip swaps in a mirrored copy and recycles the
 * old one, and Recycle frees it.
 */
package pritanor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * A sticker picture over the frame; moves, scales, rotates, flips, locks like a photo.
 * @see BaseDrawable
 */
public class StickerObject extends BaseDrawable
{
	private Bitmap bmp;

	public StickerObject(Bitmap bitm, Context context, float frScale)
	{
		super(context, DrawableType.STICKER, frScale);
		bmp = bitm;
		width = bmp.getWidth();
		height = bmp.getHeight();
		focusX = width/2f;
		focusY = height/2f;
		updateMatrix();
	}

	@Override
	public Bitmap getBitmap()
	{
		return bmp;
	}

	@Override
	public void flip()
	{
		Matrix m = new Matrix();
		m.preScale(-1, 1);
		Bitmap newBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, false);
		// createBitmap can return the source bitmap itself, which must then stay alive, so only a
		// distinct copy lets the old one be freed.
		if (newBmp != bmp) bmp.recycle();
		bmp = newBmp;
	}

	@Override
	public void Draw(Canvas canv)
	{
		canv.drawBitmap(bmp, mtrx, mainPaint);
	}

	@Override
	public void Recycle()
	{
		super.Recycle();
		bmp.recycle();
	}
}
