package pritanor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import interfaces.IEffectCallBack;

import java.util.ArrayList;
import java.util.WeakHashMap;

import tortevan.es.hd.R;

/**
 * Colour effects for photo objects (a colour matrix run over the pixels) and the bokeh blur.
 */
public class EffectManager
{
	/**
	 * The original picture: no effect pass runs for it.
	 */
	public static final int EFFECT_ORIGINAL = 1700;
	public static final int EFFECT_GRAYSCALE = 1710;
	public static final int EFFECT_SEPIA = 1711;
	public static final int EFFECT_INVERT = 1712;
	public static final int EFFECT_BRIGHT = 1713;
	public static final int EFFECT_CONTRAST = 1714;
	public static final int EFFECT_WARM = 1715;
	/**
	 * Not in the list: BokehActivity sets it up with prepareBokeh and applies it to the photo.
	 */
	public static final int EFFECT_BOKEH = 1750;

	private static class SingletonHolder
	{
		private static final EffectManager instance = new EffectManager();
	}

	/**
	 * Every call passes the caller's context on, so the singleton keeps the application context
	 * rather than the activity when there is one.
	 */
	public static EffectManager getInstance(Context cont)
	{
		SingletonHolder.instance.setContext(cont);
		return SingletonHolder.instance;
	}

	private Context contex;
	private ArrayList<EffectInfo> effects = new ArrayList<EffectInfo>();
	// bokeh point and sharp radius, as fractions of the picture
	private float bokehX = 0.5f;
	private float bokehY = 0.5f;
	private float bokehR = 0.25f;
	/**
	 * Colour effect the next bokeh pass applies again before blurring.
	 */
	private int bokehBaseEffect = EFFECT_ORIGINAL;
	// the colour effect in each bitmap this class made, next to the cached original
	private WeakHashMap<Bitmap,Integer> madeWith = new WeakHashMap<Bitmap,Integer>();

	private EffectManager()
	{
		effects.add(new EffectInfo(EFFECT_ORIGINAL, R.string.effect_original_txt));
		effects.add(new EffectInfo(EFFECT_GRAYSCALE, R.string.effect_grayscale_txt));
		effects.add(new EffectInfo(EFFECT_SEPIA, R.string.effect_sepia_txt));
		effects.add(new EffectInfo(EFFECT_INVERT, R.string.effect_invert_txt));
		effects.add(new EffectInfo(EFFECT_BRIGHT, R.string.effect_bright_txt));
		effects.add(new EffectInfo(EFFECT_CONTRAST, R.string.effect_contrast_txt));
		effects.add(new EffectInfo(EFFECT_WARM, R.string.effect_warm_txt));
	}

	private void setContext(Context cont)
	{
		Context app = cont.getApplicationContext();
		contex = (app!=null) ? app : cont;
	}

	public ArrayList<EffectInfo> getEffectsList()
	{
		return effects;
	}

	/**
	 * Puts the object's preview with the effect applied on the button as its top icon, then shows
	 * the button.
	 * @param btn - effect button
	 * @param obj - object whose preview is used
	 * @param size - preview size in pixels
	 * @param effectID - effect id
	 */
	public void createPreview(Button btn,BaseDrawable obj,int size,int effectID)
	{
		// A null preview leaves the button shown without an icon.
		Bitmap thumb = obj.getPreview(size);
		if(thumb==null)
		{
			btn.setVisibility(View.VISIBLE);
			return;
		}
		PreviewThread thread = new PreviewThread(btn,thumb,effectID);
		thread.execute("");
	}

	/**
	 * Applies the effect to the bitmap on a background thread; the callback gets the new bitmap on
	 * the main thread, and the source bitmap is recycled when a new one was made.
	 */
	public void useEffectInBackground(ProgressBar progress,Bitmap bmp,int effectID,IEffectCallBack cb)
	{
		EffectThread thread = new EffectThread(progress,bmp,effectID,cb);
		thread.execute("");
	}

	/**
	 * Sets up the next EFFECT_BOKEH pass for this object. Every effect starts from the cached
	 * original, so the colour effect the object shows now is run again before the blur.
	 * @param x - sharp point, fraction of the width
	 * @param y - sharp point, fraction of the height
	 * @param radius - sharp circle radius, fraction of the shorter side
	 */
	public void prepareBokeh(BaseDrawable obj,float x,float y,float radius)
	{
		// Looked up by the bitmap the object shows now; a bitmap not made here counts as the
		// original.
		Integer base = madeWith.get(obj.getBitmap());
		bokehBaseEffect = (base!=null) ? base : EFFECT_ORIGINAL;
		bokehX = x;
		bokehY = y;
		bokehR = radius;
	}

	/**
	 * Returns a new bitmap with the colour effect applied, or the source itself for the original
	 * picture and unknown ids.
	 */
	private static Bitmap makeEffect(Bitmap src,int effectID)
	{
		ColorMatrix cm = new ColorMatrix();
		switch(effectID)
		{
		case EFFECT_GRAYSCALE:
			cm.setSaturation(0);
			break;
		case EFFECT_SEPIA:
			cm.set(new float[]{
					0.393f, 0.769f, 0.189f, 0, 0,
					0.349f, 0.686f, 0.168f, 0, 0,
					0.272f, 0.534f, 0.131f, 0, 0,
					0, 0, 0, 1, 0});
			break;
		case EFFECT_INVERT:
			cm.set(new float[]{
					-1, 0, 0, 0, 255,
					0, -1, 0, 0, 255,
					0, 0, -1, 0, 255,
					0, 0, 0, 1, 0});
			break;
		case EFFECT_BRIGHT:
			cm.set(new float[]{
					1, 0, 0, 0, 50,
					0, 1, 0, 0, 50,
					0, 0, 1, 0, 50,
					0, 0, 0, 1, 0});
			break;
		case EFFECT_CONTRAST:
			cm.set(new float[]{
					1.5f, 0, 0, 0, -64,
					0, 1.5f, 0, 0, -64,
					0, 0, 1.5f, 0, -64,
					0, 0, 0, 1, 0});
			break;
		case EFFECT_WARM:
			cm.setScale(1.2f, 1.05f, 0.8f, 1);
			break;
		default:
			// No pass for the original or unknown ids: the caller gets the same bitmap back and
			// must not treat it as new.
			return src;
		}
		return applyMatrix(src,cm.getArray());
	}

	private static int clamp(float v)
	{
		if(v<0)
			return 0;
		if(v>255)
			return 255;
		// Truncates, so 127.9 becomes 127.
		return (int)v;
	}

	/**
	 * Runs a 4x5 colour matrix over every pixel, a row at a time.
	 */
	private static Bitmap applyMatrix(Bitmap src,float[] m)
	{
		int w = src.getWidth();
		int h = src.getHeight();
		Bitmap res = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
		int[] line = new int[w];
		for(int y=0;y<h;y++)
		{
			// Working a row at a time keeps the scratch array to one line of pixels.
			src.getPixels(line,0,w,0,y,w,1);
			for(int x=0;x<w;x++)
			{
				int c = line[x];
				// The unsigned shift keeps alpha in 0..255; a signed one would make it negative
				// for opaque pixels.
				int a = c>>>24;
				int r = (c>>16)&0xff;
				int g = (c>>8)&0xff;
				int b = c&0xff;
				// Row-major 4x5: each output channel is r, g, b and a times four weights plus the
				// fifth column as an offset in 0..255 units, so brightness adds 50 to each colour
				// channel.
				int nr = clamp(m[0]*r+m[1]*g+m[2]*b+m[3]*a+m[4]);
				int ng = clamp(m[5]*r+m[6]*g+m[7]*b+m[8]*a+m[9]);
				int nb = clamp(m[10]*r+m[11]*g+m[12]*b+m[13]*a+m[14]);
				int na = clamp(m[15]*r+m[16]*g+m[17]*b+m[18]*a+m[19]);
				// Every channel was clamped to 0..255, so none spills into its neighbour when
				// packed.
				line[x] = (na<<24)|(nr<<16)|(ng<<8)|nb;
			}
			res.setPixels(line,0,w,0,y,w,1);
		}
		return res;
	}

	/**
	 * Returns a new bitmap blurred outside a sharp circle, with a soft edge between the two.
	 * @param x - circle centre, fraction of the width
	 * @param y - circle centre, fraction of the height
	 * @param radius - circle radius, fraction of the shorter side
	 */
	public static Bitmap bokeh(Bitmap src,float x,float y,float radius)
	{
		int w = src.getWidth();
		int h = src.getHeight();
		int[] pix = new int[w*h];
		src.getPixels(pix,0,w,0,0,w,h);
		int[] soft = new int[w*h];
		int[] tmp = new int[w*h];
		// The blur radius grows with the picture: 1200 pixels on the long side give 20, and it
		// never goes below 2.
		int rad = Math.max(2,Math.max(w,h)/60);
		// two box passes each way come close to a gaussian blur
		System.arraycopy(pix,0,soft,0,pix.length);
		// Each pass blurs rows into tmp, then columns of tmp back into soft, so soft holds the
		// result.
		for(int pass=0;pass<2;pass++)
		{
			for(int row=0;row<h;row++)
				blurLine(soft,tmp,row*w,1,w,rad);
			for(int col=0;col<w;col++)
				blurLine(tmp,soft,col,w,h,rad);
		}
		float cx = x*w;
		float cy = y*h;
		float r = radius*Math.min(w,h);
		// Past edge a pixel is fully blurred; between r and edge it blends linearly. With r 100
		// the edge is 131, and d 115.5 gives half of each.
		float edge = r*1.3f+1;
		for(int j=0;j<h;j++)
			for(int i=0;i<w;i++)
			{
				float dx = i-cx;
				float dy = j-cy;
				float d = (float)Math.sqrt(dx*dx+dy*dy);
				int k = j*w+i;
				// Inside r the original pixel is left as it is.
				if(d>=edge)
					pix[k] = soft[k];
				else if(d>r)
					pix[k] = mix(pix[k],soft[k],(d-r)/(edge-r));
			}
		Bitmap res = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
		res.setPixels(pix,0,w,0,0,w,h);
		return res;
	}

	private static int mix(int c1,int c2,float t)
	{
		// t of 0 gives c1 and 1 gives c2; each channel, alpha too, blends on its own.
		int a = (int)((c1>>>24)*(1-t)+(c2>>>24)*t);
		int r = (int)(((c1>>16)&0xff)*(1-t)+((c2>>16)&0xff)*t);
		int g = (int)(((c1>>8)&0xff)*(1-t)+((c2>>8)&0xff)*t);
		int b = (int)((c1&0xff)*(1-t)+(c2&0xff)*t);
		return (a<<24)|(r<<16)|(g<<8)|b;
	}

	/**
	 * Box blur of one row or column (len pixels from start, step apart); edges repeat the last
	 * pixel.
	 */
	private static void blurLine(int[] in,int[] out,int start,int step,int len,int rad)
	{
		int div = rad*2+1;
		int sa = 0, sr = 0, sg = 0, sb = 0;
		// Primes the window sum for position 0; indexes below 0 read the first pixel.
		for(int i=-rad;i<=rad;i++)
		{
			int c = in[start+Math.min(Math.max(i,0),len-1)*step];
			sa += c>>>24;
			sr += (c>>16)&0xff;
			sg += (c>>8)&0xff;
			sb += c&0xff;
		}
		for(int i=0;i<len;i++)
		{
			// Integer division rounds each channel down.
			out[start+i*step] = ((sa/div)<<24)|((sr/div)<<16)|((sg/div)<<8)|(sb/div);
			// Slides the window one step: the pixel leaving on the left is dropped and the one
			// entering on the right added, both clamped to the line.
			int cOut = in[start+Math.max(i-rad,0)*step];
			int cIn = in[start+Math.min(i+rad+1,len-1)*step];
			sa += (cIn>>>24)-(cOut>>>24);
			sr += ((cIn>>16)&0xff)-((cOut>>16)&0xff);
			sg += ((cIn>>8)&0xff)-((cOut>>8)&0xff);
			sb += (cIn&0xff)-(cOut&0xff);
		}
	}

	/**
	 * Makes an effect button's icon
	 * @see AsyncTask
	 */
	private class PreviewThread extends AsyncTask<String, Integer, Bitmap>
	{
		private Button btn;
		private Bitmap thumb;
		private int effectID;

		public PreviewThread(Button btn,Bitmap thumb,int effectID)
		{
			this.btn = btn;
			this.thumb = thumb;
			this.effectID = effectID;
		}
		@Override
		protected Bitmap doInBackground(String... url)
		{
			Bitmap res = makeEffect(thumb,effectID);
			// the icon gets its own copy, the object may recycle its preview
			if(res==thumb)
				res = thumb.copy(Bitmap.Config.ARGB_8888,false);
			return res;
		}
		@Override
		protected void onPostExecute(Bitmap res)
		{
			if(res!=null)
				btn.setCompoundDrawablesWithIntrinsicBounds(null,new BitmapDrawable(contex.getResources(),res),null,null);
			btn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Applies an effect to a bitmap
	 * @see AsyncTask
	 */
	private class EffectThread extends AsyncTask<String, Integer, Bitmap>
	{
		private ProgressBar progress;
		private Bitmap src;
		private int effectID;
		private IEffectCallBack callBack;
		private float x, y, radius;
		private int baseEffect;

		public EffectThread(ProgressBar progress,Bitmap src,int effectID,IEffectCallBack cb)
		{
			this.progress = progress;
			this.src = src;
			this.effectID = effectID;
			callBack = cb;
			// The bokeh settings are copied when the task is made, so a later prepareBokeh cannot
			// change a pass already queued.
			x = bokehX;
			y = bokehY;
			radius = bokehR;
			baseEffect = bokehBaseEffect;
			if(progress!=null)
				progress.setVisibility(View.VISIBLE);
		}
		@Override
		protected Bitmap doInBackground(String... url)
		{
			if(src==null)
				return null;
			if(effectID!=EFFECT_BOKEH)
				return makeEffect(src,effectID);
			// Every pass starts from src; for bokeh the remembered colour effect comes first, and
			// that middle bitmap is freed unless it is src itself.
			Bitmap base = makeEffect(src,baseEffect);
			Bitmap res = bokeh(base,x,y,radius);
			if(base!=src)
				base.recycle();
			return res;
		}
		@Override
		protected void onPostExecute(Bitmap res)
		{
			if(progress!=null)
				progress.setVisibility(View.INVISIBLE);
			// With no result the callback gets src back unchanged.
			if(res==null)
				res = src;
			else if(res!=src)
			{
				// The source is recycled only when a new bitmap replaced it; callers must not use
				// it after this.
				src.recycle();
				// For bokeh the base colour effect is recorded, so a second bokeh keeps that
				// colour.
				madeWith.put(res,(effectID==EFFECT_BOKEH) ? baseEffect : effectID);
			}
			if(callBack!=null)
				callBack.onApply(res);
		}
	}
}
