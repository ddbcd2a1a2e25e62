/*
 * Holds a picture bitmap as a drawable frame, draws it through the inherited matrix and paint, and
 * can mirror it, build a square preview and apply or clear effects. saveBitmap writes the main
 * bitmap as a JPEG into a Temp folder on external storage and records the file in cacheName only
 * after the write succeeds. applyEffect and clearEffect do nothing until that name exists; they
 * reload the cached file on a background task and, for applyEffect, run EffectManager on it, so
 * effects start from the cached picture rather than from an earlier effect. Flipping and recycling
 * delete the cache file on another background task.
 */
package pritanor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import interfaces.IEffectCallBack;
import interfaces.ITouchCallBack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import tortevan.es2.R;

/**
 * Class represent frag frame whit backgound picture
 * @see BaseDrawable
 */
public class PhotoObject extends BaseDrawable
{
	/**
	 * Main bitmap
	 */
	private Bitmap bmp;
	/**
	 * Preview bitmap 
	 */
	private Bitmap thumb;
	/**
	 * Creates photo object from bitmap
	 * @param bitm - bitmap
	 * @param context - application context
	 * @param frScale - working field scale (1 - default value)
	 */
	public PhotoObject(Bitmap bitm,Context context,float frScale)
	{
		super(context,DrawableType.FRAME_PIC,frScale);
		bmp = bitm;
		height = bmp.getHeight();
		width = bmp.getWidth();	
		focusX = width/2;
		focusY = height/2;
		// The bundle rectangle is the bitmap scaled by the inherited scale and centred on the
		// focus point; for a 200x100 bitmap with scale 0.5 the focus is (100,50), the half extents
		// are 50 and 25, and the rectangle is (50,25,150,75).
		float imageCenter_BundleCoordX = (scale*width)/2;
		float imageCenter_BundleCoordY = (scale*height)/2;	
		bundleRect.set(focusX-imageCenter_BundleCoordX,focusY-imageCenter_BundleCoordY,focusX+imageCenter_BundleCoordX,focusY+imageCenter_BundleCoordY);
	}
	@Override
	public void flip()
	{		
		Matrix m = new Matrix(); 
		// A horizontal scale of -1 mirrors the image left to right, and createBitmap applies the
		// matrix about the bitmap's own bounds, so the result keeps the original size.
		m.preScale(-1, 1); 
		Bitmap newBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, false); 
		bmp.recycle();
		// The mirrored copy is copied once more before the intermediate is recycled, so bmp never
		// refers to a recycled bitmap.
		bmp = Bitmap.createBitmap(newBmp);
		newBmp.recycle();
		if(thumb!=null)
		{
			// The preview shows the unflipped image, so it is dropped to make the next getPreview
			// rebuild it.
			thumb.recycle();
			thumb = null;
		}
		
		// The cache holds the unflipped image. Its file is deleted and dropping the name makes
		// getPreview and the effect methods use the flipped bmp.
		deleteCachedBitmap();
		cacheName=null;
	}
	/**
	 * Returns working bitmap 
	 * @return Bitmap
	 * @see Bitmap
	 */
	@Override
	public Bitmap getBitmap()
	{
		return bmp;
	}
	/**
	 * Create photo object with resource image
	 * @param imageID - resource ID
	 * @param context - application context
	 * @param frScale - working field scale (default value - 1)
	 */
	public PhotoObject(int imageID,Context context,float frScale)
	{
		super(context,DrawableType.FRAME_PIC,frScale);
		// Identical to the bitmap constructor after loading, so both place the bundle rectangle
		// the same way.
		bmp = loadFromRes(imageID, context);			
		height = bmp.getHeight();
		width = bmp.getWidth();	
		focusX = width/2;
		focusY = height/2;
		float imageCenter_BundleCoordX = (scale*width)/2;
		float imageCenter_BundleCoordY = (scale*height)/2;	
		bundleRect.set(focusX-imageCenter_BundleCoordX,focusY-imageCenter_BundleCoordY,focusX+imageCenter_BundleCoordX,focusY+imageCenter_BundleCoordY);
	}
	/**
	 * Returns preview bitmap, built from the cached file if there is one, otherwise from the main bitmap
	 * @param size - preview size in pixels 
	 * @return Preview bitmap
	 */
	@Override
	public Bitmap getPreview(int size)
	{
		// The preview is built once and reused; later calls return it whatever size they pass,
		// until flip clears it.
		if(thumb==null)
		{
			if(cacheName!=null)
			{
				// This local bmp shadows the field, so the preview shows the cached file rather
				// than the current, possibly effect-processed, bitmap.
				Bitmap bmp = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()+File.separator+contex.getString(R.string.folder_name)+File.separator+"Temp"+File.separator+cacheName);
				thumb = Bitmap.createBitmap(size,size,Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(thumb);
				float hScale = (float)size/(bmp.getWidth());
	        	float vScale = (float)size/(bmp.getHeight());
		        // Taking the larger ratio makes the shorter side fill the square and crops the
		        // longer one; for size 100 and a 400x200 bitmap, scale is 0.5, giving 200x100, and
		        // the translation (50-100, 50-50) = (-50, 0) centres it.
		        float scale = Math.max(hScale, vScale);
		        Matrix matrix = new Matrix();       
				matrix.setScale(scale, scale);
				matrix.postTranslate(size/2-(bmp.getWidth()/2*scale), size/2-(bmp.getHeight()/2*scale));		       
				// Black fills any corner the bitmap leaves uncovered, such as the rounding from
				// the integer halving in the translation.
				canvas.drawColor(Color.BLACK);
				canvas.drawBitmap(bmp, matrix,new Paint());
			}
			else
			{

				thumb = Bitmap.createBitmap(size,size,Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(thumb);
				float hScale = (float)size/(bmp.getWidth());
	        	float vScale = (float)size/(bmp.getHeight());
		        float scale = Math.max(hScale, vScale);
		        Matrix matrix = new Matrix();       
				matrix.setScale(scale, scale);
				matrix.postTranslate(size/2-(bmp.getWidth()/2*scale), size/2-(bmp.getHeight()/2*scale));		       
				canvas.drawColor(Color.BLACK);
				canvas.drawBitmap(bmp, matrix,new Paint());
			}
		}
		return thumb;
	}
	@Override
	public void Recycle()
	{		
		super.Recycle();
		// cacheName is left as it is, so the object is not meant to be used after this call.
		bmp.recycle();
		if(thumb!=null)
			thumb.recycle();
		deleteCachedBitmap();
	}
	@Override
	public boolean onTouch(MotionEvent event, float xNorm, float yNorm,boolean scaleDelRect)
	{
		return super.onTouch(event, xNorm, yNorm,scaleDelRect);
	}
	@Override
	public void Draw(Canvas canv)
	{
		// Clearing first keeps pixels from a previous draw from showing through transparent parts
		// of the bitmap.
		canv.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);
		canv.drawBitmap(bmp, mtrx,mainPaint);	
	}

	@Override
	public void applyEffect(final ProgressBar progress,final int effectID,final ITouchCallBack callback) 
	{	
		// Without a cached file there is no source to restore, so nothing happens and the callback
		// is not called; saveBitmap must finish first.
		if(cacheName!=null)
		{
			RestoreBitmapThread thread = new RestoreBitmapThread(progress,cacheName,new IEffectCallBack()
			{				
				@Override
				public void onApply(Bitmap bmp) 
				{
					// The restored picture replaces bmp before the effect runs, so the effect is
					// applied to the cached image and not on top of an earlier effect.
					PhotoObject.this.bmp = bmp;
					PhotoObject.this.effectID = effectID;
					// For EFFECT_ORIGINAL the restored bitmap is kept as is, and no effect pass runs.
					if(PhotoObject.this.effectID!=EffectManager.EFFECT_ORIGINAL)
					{	

						EffectManager.getInstance(contex).useEffectInBackground(progress,bmp,effectID,new IEffectCallBack()
						{						
							@Override
							public void onApply(Bitmap bmp) 
							{
								PhotoObject.this.bmp = bmp;
								// The callback is only reached from the effect's own callback, so
								// the caller hears back after both background steps have finished.
								callback.onTouch(0);								
							}
						});
					}
					else
						callback.onTouch(0);
				}
			});
			thread.execute("");	
		}
		

	}
	@Override
	public void clearEffect(ProgressBar progress,final ITouchCallBack callback) 
	{	
		if(cacheName!=null)
		{
			// Restoring the cached file undoes any effect; effectID is not changed here.
			RestoreBitmapThread thread = new RestoreBitmapThread(progress,cacheName,new IEffectCallBack()
			{				
				@Override
				public void onApply(Bitmap bmp) 
				{
					PhotoObject.this.bmp = bmp;
					callback.onTouch(0);								
				}
			});
			thread.execute("");		
		}
		
	}	
	/**Saves the main bitmap to cache.Should be used for saving memory for large bitmaps	
	 * 
	 * @param progress - view for showing progress of caching
	 * @param cb - callback object launching after caching
	 */
	public void saveBitmap(ProgressBar progress,ITouchCallBack cb)
	{
		if(cacheName == null)
		{
			// The current time in milliseconds makes the file name unique within the Temp folder
			// for saves made at different moments.
			String cname = "ca"+String.valueOf(System.currentTimeMillis());
			SaveBitmapThread thread = new SaveBitmapThread(bmp,progress,cname,cb);
			thread.execute("");
		}
		else
		{
			// An existing cache is reused, and the callback runs at once on the calling thread
			// with success code 0.
			cb.onTouch(0);
		}
	}
	
	private void deleteCachedBitmap()
	{
		if(cacheName!=null)
		{
			// The task receives its own copy of the name, so flip can clear cacheName straight
			// after this call and the file is still deleted.
			DeleteBitmapThread thread = new DeleteBitmapThread(cacheName);
			thread.execute("");
		}
	}
	/**
	 * Restores bitmap from file and passes it to the callback
	 * @see AsyncTask
	 */
	public class RestoreBitmapThread extends AsyncTask<String, Integer, Bitmap>
	{
		private String name;
		private IEffectCallBack callBack;
		private ProgressBar progress;
		public RestoreBitmapThread(ProgressBar progress,String name,IEffectCallBack cb) 
		{
			this.name=name;
			callBack=cb;
			this.progress = progress;
			if(progress!=null)
			{
				this.progress.setVisibility(View.VISIBLE);
				this.progress.setMax(100);
				// The bar is shown full because decoding reports no progress.
				this.progress.setProgress(100);
			}
		}
		@Override
		protected Bitmap doInBackground(String... url) 
		{
			String ppath = Environment.getExternalStorageDirectory()+File.separator+contex.getString(R.string.folder_name)+File.separator+"Temp"+File.separator;		
			// BitmapFactory.decodeFile returns null if the file is missing or cannot be decoded,
			// and that null is passed on to the callback.
			return BitmapFactory.decodeFile(ppath+name);
		}

		@Override
		protected void onPreExecute() 
		{
			
		}
		@Override
		protected void onProgressUpdate(Integer... progress) 
		{
			
		} 
		@Override
	    protected void onPostExecute(Bitmap res) 
		{
			// This runs on the UI thread, so the field is written where the object's other methods
			// read it.
			cacheName = name;	
			if(progress!=null)
				progress.setVisibility(View.INVISIBLE);
			if(callBack!=null)
				callBack.onApply(res);
	    }
	}
	/**
	 * Saves main bitmap to file
	 * @see AsyncTask
	 */
	public class SaveBitmapThread extends AsyncTask<String, Integer, Integer> 
	{

		private Bitmap bitmap;
		private String name;
		private ITouchCallBack callBack;
		private ProgressBar progress;
		
	
		public SaveBitmapThread(Bitmap bmp,ProgressBar progress,String name,ITouchCallBack cb) 
		{
			bitmap=bmp;
			this.name=name;
			callBack=cb;
			this.progress = progress;
			if(progress!=null)
			{
				this.progress.setVisibility(View.VISIBLE);
			}
			
		}
		@Override
		protected Integer doInBackground(String... url) 
		{

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Quality 100 keeps JPEG loss as low as the format allows; the image is encoded in
			// memory before any file is touched.
			bitmap.compress(Bitmap.CompressFormat.JPEG,100, bytes);
			String ppath = Environment.getExternalStorageDirectory()+File.separator+contex.getString(R.string.folder_name)+File.separator+"Temp"+File.separator;
			File dir = new File(ppath);
			dir.mkdirs();
			try 
			{
				// A .nomedia file tells the Android media scanner to skip the folder, so cached
				// images stay out of gallery apps.
				File nomedia = new File(ppath+".nomedia");
				if(!nomedia.exists())
				    nomedia.createNewFile();
				File f = new File(ppath+name);
				f.createNewFile();
				FileOutputStream fo = new FileOutputStream(f);
				try
				{
					fo.write(bytes.toByteArray());
				}
				finally
				{
					// Closing in finally releases the file handle even when the write throws.
					fo.close();
				}
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				return 1;
			}	
			return 0;
		}

		@Override
		protected void onPreExecute() 
		{
			
		}
		@Override
		protected void onProgressUpdate(Integer... progress) 
		{
			
		} 
		@Override
	    protected void onPostExecute(Integer res) 
		{
			// The callback receives 0 when the file was written and 1 after an IOException, which
			// leaves no cache to name.
			if(res == 0)
				cacheName = name;	
			if(progress!=null)
				progress.setVisibility(View.INVISIBLE);
			if(callBack!=null)
				callBack.onTouch(res);
	    }
	}
	public class DeleteBitmapThread extends AsyncTask<String, Integer, Integer> 
	{
		private String name;
		public DeleteBitmapThread(String name) 
		{
			this.name=name;
		}
		@Override
		protected Integer doInBackground(String... url) 
		{
			String ppath = Environment.getExternalStorageDirectory()+File.separator+contex.getString(R.string.folder_name)+File.separator+"Temp"+File.separator;		
			File file = new File(ppath+name);
			// A file that is already gone is not an error, and the result of delete is not
			// checked.
			if(file.exists())
				file.delete();
			
			return 0;
		}

		@Override
		protected void onPreExecute() 
		{
			
		}
		@Override
		protected void onProgressUpdate(Integer... progress) 
		{
			
		} 
		@Override
	    protected void onPostExecute(Integer res) 
		{
			
	    }
		
	}
}
