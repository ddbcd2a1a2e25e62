/*
 * Caches decoded bitmaps for Volley's ImageLoader in two layers: a map in memory and JPEG files in
 * a folder on external storage, each file named by the MD5 hex of the image URL. All state is
 * static, so every instance shares one memory map and one set of known file names, and the first
 * instance built fills that set by scanning the folder. getBitmap looks in memory and then on
 * disk, adding disk hits to memory; putBitmap adds to memory, writes the file, then records its
 * name.
 */
package tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.android.volley.toolbox.ImageLoader;

import core.Core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

public class MyDiskCache implements ImageLoader.ImageCache
{
	/**
	 * Key and byte size of one memory entry, kept in mem_cache_hlpr to order the entries by use.
	 */
	private class NameSizePair
	{
		public String	name;
		public long 	size;
		
		public NameSizePair(String nam, long siz)
		{
			name = nam;
			size = siz;
		}
	}
	
		/**
		 * MD5 names of files known to be in the cache folder; disk lookups consult only this set,
		 * never the file system.
		 */
		private static HashSet<String>				file_list;
	    private static HashMap<String, Bitmap>		mem_cache;
	    private static LinkedList<NameSizePair>		mem_cache_hlpr;
	    private static int							maxMemCachSize;
	    private static boolean						bInited = false;
	 
	static
	{
		file_list 			= new HashSet<String>();
	    mem_cache 			= new HashMap<String, Bitmap>();
	    mem_cache_hlpr 		= new LinkedList<MyDiskCache.NameSizePair>();
	    maxMemCachSize 		= 2 * 1024 * 1024; // in bytes
	}
	
	public MyDiskCache(Context cont)
	{
		if ( !bInited )
		{
			// Set before the scan so that a failed scan is not retried by later instances.
			bInited = true;
			try
			{
				File path = new File(Environment.getExternalStorageDirectory() + File.separator + Core.FOLDER_NAME + File.separator + "Downloads"  + File.separator + "Cache" + File.separator);
				path.mkdirs();
				
				File nomedia = new File(path, ".nomedia");
				if ( !nomedia.exists() )
					nomedia.createNewFile();
	
				// insert files to cache list
				File[] files = path.listFiles();
				if (files != null)
				{
					for (int i = 0; i < files.length; i++)
					{
						// Get filename of file or directory
						file_list.add( files[i].getName() );
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * An existing key is only moved to the front of the use list with its old size, so the passed
	 * bitmap does not replace the stored one. A new key is stored with its size taken as row bytes
	 * times height: an image 100 pixels high with 400-byte rows counts 40,000 bytes.
	 */
	private void pushMemCache(String name, Bitmap image)
	{
		long size = 0;
		
		if ( mem_cache.containsKey(name) )
		{
			synchronized (mem_cache_hlpr)
			{
				for( NameSizePair entry : mem_cache_hlpr )
				{
					if ( entry.name.equals(name) )
					{
						size = entry.size;
						// The break right after the removal ends the for-each loop before its
						// iterator would throw ConcurrentModificationException.
						mem_cache_hlpr.remove( entry );
						break;
					}
				}
				
				if( size != 0 )
					mem_cache_hlpr.add ( 0, new NameSizePair(name, size) ); // push front
			}
		}
		else
		{
			synchronized (mem_cache_hlpr)
			{
				mem_cache.put(name, image);
				long   imSize = image.getRowBytes() * image.getHeight();
				mem_cache_hlpr.add ( 0, new NameSizePair(name, imSize) ); // push front
			}
			trimMemCache();
		}
	}
	
	/**
	 * Returns the stored bitmap or null, and moves a hit to the back of the use list.
	 */
	private Bitmap popMemCache(String name)
	{
		Bitmap resBitmap = null;
		
		if ( mem_cache.containsKey(name) )
		{
			long   size = 0;
			synchronized (mem_cache_hlpr)
			{
				for( NameSizePair entry : mem_cache_hlpr )
				{
					if ( entry.name.equals(name) )
					{
						size = entry.size;
						mem_cache_hlpr.remove( entry );
						break;
					}
				}
				
				if( size != 0 )
					mem_cache_hlpr.add ( new NameSizePair(name, size) ); // push_back
			}
			
			resBitmap = mem_cache.get(name);
		}
		
		return resBitmap;
	}
	
	private void trimMemCache()
	{
	}
	
	public static void PushFIleToList(String name)
	{
		file_list.add( name );
	}
	
	private static String md5Calc(String str)
	{
		try 
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(str.getBytes());
			byte[] byteData = md.digest();

			StringBuffer sb = new StringBuffer();
			// Adding 0x100 makes each byte three hex digits, and substring(1) drops the leading 1
			// while keeping zero padding: 0x0a gives 266, then "10a", then "0a". The 16 digest
			// bytes give 32 characters.
			for (int i = 0; i < byteData.length; i++) 
				sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
			
			return sb.toString();
		} 
		catch (NoSuchAlgorithmException e) 
		{
			e.printStackTrace();
			return "";
		}
	}
	
	private static boolean isExist(String url)
	{
		return file_list.contains( md5Calc(url) );
	}
	
	public static String getFileName(String url)
	{
		if( file_list.contains( md5Calc(url) ) )
			return Environment.getExternalStorageDirectory()+File.separator+Core.FOLDER_NAME+File.separator+"Downloads"+File.separator+"Cache"+File.separator+md5Calc(url);
		else
			return null;
	}

	/**
	 * Volley's key prefix holds the requested maximum width and height, so all sizes of one URL
	 * share one entry. A key without "http" makes substring(-1) throw.
	 */
	@Override
	public Bitmap getBitmap(String url) 
	{
		Bitmap   result  = null;
		// drop the prefix that precedes the actual URL in the cache key
		String   eUrl    = url.substring( url.indexOf("http") );
				
		if ( popMemCache(eUrl) != null )
		{
			result = popMemCache(eUrl);
		}

		else if ( isExist( eUrl ) )
		{
			String filePath =  getFileName( eUrl );
			
			// decodeFile returns null on an unreadable file, which is not kept: the image is then
			// fetched again.
			Bitmap btm 	= BitmapFactory.decodeFile(filePath);
			
			if ( btm != null )
				pushMemCache(eUrl, btm);
			result = btm;
		}
		
		return result;
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap)
	{
		String eUrl = url.substring( url.indexOf("http") );
		try 
		{
			pushMemCache(eUrl, bitmap);
			
			OutputStream fOut = new FileOutputStream( Environment.getExternalStorageDirectory()+File.separator+Core.FOLDER_NAME+File.separator+"Downloads"+File.separator+"Cache"+File.separator+md5Calc(eUrl) );
			// Quality 100 is the highest JPEG setting, and JPEG drops any alpha channel.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.close();
			// Recorded only after the stream closes; an IOException skips this step, so
			// getFileName does not offer that file.
			PushFIleToList( md5Calc(eUrl) );
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
}
