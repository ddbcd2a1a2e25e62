/*
 * Loads an image for an ImageView, either from a cache folder on external storage where each file
 * is named by the MD5 hex of its URL, or by downloading it into that folder. The static file_list
 * of cached names is filled by Init, by completed downloads and by addToCache, and it decides
 * whether a URL counts as cached. Each task follows the AsyncTask order: onPreExecute saves the
 * view's background and scale type and shows a stub, doInBackground loads, onProgressUpdate shows
 * kilobytes, then onPostExecute or onCancelled restores the view. Views are held weakly, so a
 * discarded view is skipped.
 */
package tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import core.Core;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import tortevan.es.core.R;

public class ImageStorage extends AsyncTask<String, Integer, Bitmap> {
	
	private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER;
	Drawable backgroung;
	/**
	 * Becomes true once a download arrived at its full length; onCancelled and the error path
	 * delete filePath only while it is false.
	 */
	private boolean correctFinish=false;
	/**
	 * Written on the worker thread and read by onCancelled on the UI thread.
	 */
	private volatile String filePath;
	private Context contex;
	private WeakReference<ImageView> bmImage;
	private WeakReference<ProgressBar> progressBar;
	private static boolean bInited = false;
	int bgColor;
	/**
	 * Holds cache entry names, which are MD5 hex strings of URLs. It is shared by every task, on
	 * their worker threads too.
	 */
	private static Set<String> file_list=Collections.synchronizedSet(new HashSet<String>());
	private String folderName;
	private boolean userChache = true; 

	public ImageStorage(Context cont, ImageView bmImage, ProgressBar progress, boolean useCache) {
		contex = cont;
		this.bmImage = new WeakReference<ImageView>(bmImage);
		this.progressBar = new WeakReference<ProgressBar>(progress);
		this.userChache = useCache;
		folderName = Core.FOLDER_NAME;
		Init(contex);
	}
	
	static public void PushFIleToList(String name) {
		file_list.add(name);
	}
	
	/**
	 * Works only on the first call: it creates the cache folder, adds a .nomedia file and records
	 * every name already there. bInited is set before the work, so a failed scan is not retried.
	 */
	static public void Init(Context cont) {		
		if ( !bInited ) {
			bInited = true;
			try{
				File path = new File( Environment.getExternalStorageDirectory() + File.separator + Core.FOLDER_NAME + File.separator + "Downloads" + File.separator + "Cache" + File.separator);
				path.mkdirs();
				File nomedia = new File(path, ".nomedia");
				if ( !nomedia.exists() ) nomedia.createNewFile();
				File[] filss = path.listFiles();
				if ( filss != null )
				 for (int i=0; i<filss.length; i++) file_list.add(filss[i].getName());
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each byte maps to two lowercase hex digits. (b & 0xff) + 0x100 lies in 256..511, whose hex
	 * has three digits, and substring(1) drops the leading 1; for example, 0x0a gives 266, then
	 * "10a", then "0a". Returns "" if MD5 is unavailable.
	 */
	private static String md5Calc(String str) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(str.getBytes());
			byte byteData[] = md.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < byteData.length; i++) {
				sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16)
						.substring(1));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
	}
	
	private static boolean isExist(String url) {
		return file_list.contains( md5Calc(url) );
	}

	/**
	 * Returns the cache path only when the URL's name is in file_list; the disk itself is not
	 * checked.
	 */
	public static String getFileName(String url, Context cont) {
		if ( file_list.contains( md5Calc(url) ) )
			return Environment.getExternalStorageDirectory() + File.separator + Core.FOLDER_NAME + File.separator + "Downloads" + File.separator + "Cache" + File.separator + md5Calc(url);
		else
			return null;
	}

	/**
	 * prePath must be the external storage root plus Core.FOLDER_NAME with a trailing separator,
	 * so that getFileName and the task find the moved file.
	 */
	public static void addToCache(String prePath, String url, String path) {
		File fiSrc = new File(path);
		File dstFolder = new File(prePath+"Downloads" + File.separator + "Cache" + File.separator);
		dstFolder.mkdirs();
		File fiDst = new File(prePath+"Downloads" + File.separator + "Cache" + File.separator + md5Calc(url));
		fiSrc.renameTo(fiDst);
		PushFIleToList( md5Calc(url) );
	}
	
	public boolean isOnline() {
        ConnectivityManager cm =
            (ConnectivityManager) contex.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
            return true;
        }
        return false;
    }
	
	@Override
	protected Bitmap doInBackground(String... urls) {

		String name = urls[0];
		Bitmap bitmap = null;
		// A cached copy is used only when useCache was true; otherwise the URL is downloaded again
		// over the same cache file.
		if ( isExist(name) && userChache) {
			String path = Environment.getExternalStorageDirectory() + File.separator + folderName + File.separator + "Downloads" + File.separator + "Cache" + File.separator+ md5Calc(name);
			bitmap = BitmapFactory.decodeFile(path);
		} else {
			if(!isOnline()) return null;
			try {
				URL url = new URL(name);
				// This connection supplies only the content length; openStream makes a second
				// request for the data.
				URLConnection conexion = url.openConnection();
				conexion.connect();

				int lenghtOfFile = conexion.getContentLength();

				InputStream input = new BufferedInputStream(url.openStream());
				try {
					File path = new File( Environment.getExternalStorageDirectory() + File.separator + folderName + File.separator + "Downloads" + File.separator + "Cache" + File.separator);
					path.mkdirs();
						
					File file = new File(path, md5Calc(name));
					
					filePath= path+File.separator+md5Calc(name);
					OutputStream output = new FileOutputStream(file);

					byte data[] = new byte[1024];

					long total = 0;
					int count;
					try {
						while ((count = input.read(data)) != -1) {
							// A cancel stops the loop with total short of the length, so the size
							// check below deletes the file.
							if(this.isCancelled()) break;
							total += count;
							// publishing the progress....
							publishProgress((int) (total), lenghtOfFile);
							output.write(data, 0, count);
						}

						output.flush();
					} finally {
						output.close();
					}
					// Only a complete download is registered in file_list. A partial file is
					// deleted, or a later Init would register it.
					if (total == lenghtOfFile) {
						correctFinish=true;
						PushFIleToList( md5Calc(name) );
						String path2 = Environment.getExternalStorageDirectory()
								+ File.separator + folderName
								+ File.separator + "Downloads" + File.separator
								+ "Cache" + File.separator + md5Calc(name);
						bitmap = BitmapFactory.decodeFile(path2);
						
						return bitmap;
					} else {
						// A server that sends no length makes getContentLength return -1, so total
						// never matches and the file is deleted.
						file.delete();
						return null;
					}
				} finally {
					input.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// an error part way leaves a partial file
				if (filePath != null && !correctFinish) new File(filePath).delete();
			}
		}
		return bitmap;
	}

	protected void onPreExecute() {
		if (bmImage != null) {
			ImageView iv = bmImage.get();
			if (iv != null) {
				backgroung = iv.getBackground();
				iv.setBackgroundDrawable(null);
				iv.setImageResource(R.drawable.super_stub);
				scaleType = iv.getScaleType();
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
		}
		if (progressBar != null) {
			ProgressBar pb = progressBar.get();
			if (pb != null) {
				pb.setMax(100);
				pb.setVisibility(View.VISIBLE);
				pb.setProgress(0);
			}
		}
	}

	protected void onProgressUpdate(Integer... args) {
		if (progressBar != null) {
			ProgressBar pb = progressBar.get();
			if (pb != null) {
				// Example: a length of 50000 and a total of 10240 give max 48 and progress 10.
				pb.setMax((int) (args[1] / 1024f));
				pb.setProgress((int) (args[0] / 1024f));
			}
		}
	}

	/**
	 * A null result leaves the stub image in place but still restores the scale type and
	 * background.
	 */
	protected void onPostExecute(Bitmap res) {
		if (progressBar != null) {
			ProgressBar pb = progressBar.get();
			if (pb != null) {
				pb.setVisibility(View.INVISIBLE);
			}
		}
		if (bmImage != null) {
			ImageView iv = bmImage.get();
			if (iv != null) {
				if (res != null) {
					iv.setImageDrawable(new BitmapDrawable(contex.getResources(), res));
				}
				iv.setScaleType(scaleType);
				iv.setBackgroundDrawable(backgroung);
			}
		}
	}

	/**
	 * Runs in place of onPostExecute; it deletes a partial file and restores the view the same
	 * way.
	 */
	protected void onCancelled() {
		if(!correctFinish&&filePath!=null){
			File fifi=new File(filePath);
			if(fifi.exists()) fifi.delete();
		}
		if (progressBar != null) {
			ProgressBar pb = progressBar.get();
			if (pb != null) {
				pb.setVisibility(View.INVISIBLE);
			}
		}
		if (bmImage != null) {
			ImageView iv = bmImage.get();
			if (iv != null) {
				iv.setScaleType(scaleType);
				iv.setBackgroundDrawable(backgroung);
			}
		}
	}

}
