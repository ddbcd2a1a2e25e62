package pritanor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.TypedValue;

/**
 * A text over the frame, drawn from its TextParams into a bitmap. The bitmap is made at
 * renderScale pixels per frame pixel; REDRAWUpdate remakes it at the current scale so a zoomed
 * text stays crisp.
 * @see BaseDrawable
 */
public class TextObject extends BaseDrawable
{
	private static final int MAX_SIDE = 4096;

	private TextParams params;
	private Bitmap bmp;
	private float renderScale = 1;
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

	/**
	 * @param par - text, colour, size (sp, as shown on screen) and typeface
	 * @param context - application context
	 * @param frScale - working field scale, turns the size on screen into frame pixels
	 */
	public TextObject(TextParams par, Context context, float frScale)
	{
		super(context, DrawableType.TEXT, frScale);
		params = (par != null) ? par : new TextParams();
		render();
		focusX = width/2f;
		focusY = height/2f;
		updateMatrix();
	}

	public TextParams getParams()
	{
		return params;
	}

	public void updateParams(TextParams par)
	{
		if (par != null) params = par;
	}

	/**
	 * Redraws the text from its params, keeping its place, scale and rotation.
	 */
	public void Update()
	{
		render();
		updateMatrix();
	}

	/**
	 * Redraws the text at the current scale, so it is sharp after a zoom.
	 */
	public void REDRAWUpdate()
	{
		// The bitmap is remade at the object's current scale.
		renderScale = scale;
		render();
		updateMatrix();
	}

	private void render()
	{
		String text = (params.text != null) ? params.text : "";
		// The -1 limit keeps trailing empty lines, so "a\n" gives two lines.
		String[] lines = text.split("\n", -1);
		// Converts sp to screen pixels, then to frame pixels. For example, 40 sp at density 3 is
		// 120 px, which is 240 frame pixels at frScale 0.5.
		float fontPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, params.size, contex.getResources().getDisplayMetrics())/frScale;
		textPaint.setTypeface(TextParams.getTypeface(params.typeface));
		textPaint.setColor(params.color);

		int bw = 1;
		int bh = 1;
		float lineH = 0;
		float pad = 0;
		float maxW = 0;
		Paint.FontMetrics fm = null;
		// at most two passes: the second only when the bitmap would be too large
		for (int pass = 0; pass < 2; pass++)
		{
			// Bitmap pixels per line follow renderScale, with a floor of 1.
			textPaint.setTextSize(Math.max(1, fontPx*renderScale));
			fm = textPaint.getFontMetrics();
			lineH = fm.descent-fm.ascent;
			pad = lineH*0.1f+1;
			maxW = 0;
			for (String line : lines)
				maxW = Math.max(maxW, textPaint.measureText(line));
			bw = Math.max(1, (int)Math.ceil(maxW+2*pad));
			bh = Math.max(1, (int)Math.ceil(lineH*lines.length+2*pad));
			int side = Math.max(bw, bh);
			if (side <= MAX_SIDE) break;
			// The second pass shrinks renderScale so the longest side fits within 4096; the 0.99
			// leaves room for rounding.
			renderScale = renderScale*MAX_SIDE/side*0.99f;
		}

		Bitmap newBmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newBmp);
		for (int i = 0; i < lines.length; i++)
		{
			// lines are centred on the widest one
			float x = pad+(maxW-textPaint.measureText(lines[i]))/2;
			float y = pad-fm.ascent+i*lineH;
			canvas.drawText(lines[i], x, y, textPaint);
		}
		if (bmp != null) bmp.recycle();
		bmp = newBmp;
		// Size in frame units, whatever renderScale is. For example, bw 600 at renderScale 2 gives
		// 300.
		width = Math.max(1, Math.round(bw/renderScale));
		height = Math.max(1, Math.round(bh/renderScale));
	}

	@Override
	public Bitmap getBitmap()
	{
		return bmp;
	}

	@Override
	public void Draw(Canvas canv)
	{
		Matrix m = new Matrix();
		// The bitmap is scaled back to width x height before mtrx, so renderScale changes only
		// sharpness, not size.
		m.setScale((float)width/bmp.getWidth(), (float)height/bmp.getHeight());
		m.postConcat(mtrx);
		canv.drawBitmap(bmp, m, mainPaint);
	}

	@Override
	public void Recycle()
	{
		super.Recycle();
		if (bmp != null) bmp.recycle();
	}
}
