/*
 * Keeps track of frame PNGs stored on external storage in a Downloads folder with one subfolder
 * per frame type. It decides whether a frame must be fetched by comparing the MD5 of the stored
 * file with the expected one. Init must run first: it sets the shared context and base folder,
 * moves files from per-type folders and a cache folder into this layout, then scans the type
 * subfolders to fill file_list. IsExist and PushFile build paths in the same form as that scan, so
 * entries from either source match.
 */
package tools;

import SerializableCore.frameInfo;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashSet;

import tortevan.es2.R;

public class FileChecker {
	/**
	 * Set by Init so that moveFiles can read the app folder name resource.
	 */
	private static Context contex;
	private static boolean _inited = false; 
	private static String folderName;
	/**
	 * Holds full paths in the form base folder + type + separator + name.
	 */
	private static HashSet<String> file_list=new HashSet<String>();
	
	public static boolean IsExist(frameInfo _file) {
		String path = folderName + String.valueOf(_file.frameType)+File.separator+ _file.name;
	    return file_list.contains(path);	    
	}
	
	public static void PushFile(frameInfo _file){    
		String path = folderName + String.valueOf(_file.frameType)+File.separator+ _file.name;
		file_list.add(path);
	}
	
	/**
	 * Deletes depth first, children before the directory, because File.delete removes only an
	 * empty directory; a plain file is deleted directly.
	 */
	private static void deleteFolder(String path) {
	   File root = new File(path);
	   if ( root.isDirectory() ) {
	       String list[] = root.list();
	       for( String string : list ) {
		       deleteFolder( path + File.separator + string );
		   }
	   }
	   root.delete(); 
	}
	
	/**
	 * Moves PNGs from the folder's Downloads subfolder into the subfolder for type, dropping the
	 * first character of each name ("x12.png" becomes "12.png"). Moves JPGs from the folder root
	 * to the app folder root, then deletes the whole old folder with anything left in it.
	 */
	private static void moveFiles(String folder, int type){
		File inFolder = new File(Environment.getExternalStorageDirectory()+File.separator+folder+File.separator+"Downloads"+File.separator);
		File[] fifi = inFolder.listFiles(new FilenameFilter() {
		    public boolean accept(File dir, String name) {
		        return name.endsWith(".png");
		    }
		});		
		if ( fifi!=null ) {
			// The target directory is created first because renameTo fails when it is missing.
			new File(folderName+String.valueOf(type)+File.separator).mkdirs();
			for (File file : fifi) {
		        file.renameTo(new File(folderName+String.valueOf(type)+File.separator+file.getName().substring(1)));
		    }
		}
		
		File inFolder2 = new File(Environment.getExternalStorageDirectory()+File.separator+folder+File.separator);
		fifi = inFolder2.listFiles(new FilenameFilter() {
		    public boolean accept(File dir, String name) {
		        return name.endsWith(".jpg");
		    }
		});		
		if ( fifi!=null ) {
			for (File file : fifi) {
		        file.renameTo(new File(Environment.getExternalStorageDirectory()+File.separator+contex.getString(R.string.folder_name)+File.separator+file.getName()));
		    }
		}
		deleteFolder(Environment.getExternalStorageDirectory()+File.separator+folder);
	}
	
	/**
	 * Runs only when the old Cache folder exists; it is renamed into the base folder as Cache, and
	 * its old root is then removed.
	 */
	private static void moveMy(){
		File inFolder = new File(Environment.getExternalStorageDirectory()+File.separator+"MyTortevan.es"+File.separator+"Downloads"+File.separator+"Cache"+File.separator);
		if ( inFolder.exists() ) {
			inFolder.renameTo(new File(folderName+"Cache"+File.separator));
			deleteFolder(Environment.getExternalStorageDirectory()+File.separator+"MyTortevan.es");
		}
	}
	
	
	public static void Init(Context cont){		
		if ( !_inited ) {
			contex = cont;
			folderName = Environment.getExternalStorageDirectory()+File.separator+cont.getString(R.string.folder_name)+File.separator+"Downloads"+File.separator;
			new File(folderName).mkdirs();
			// The app_type resource picks the single old folder to migrate, and the same number
			// names the target subfolder.
			int app_type = cont.getResources().getInteger(R.integer.app_type);
			switch (app_type) {
			case 0:
				moveFiles("FlowerFrame", app_type);
				break;
			case 1:
				moveFiles("Valentine", app_type);
				break;
			case 2:
				moveFiles("KidsFrames", app_type);
				break;
			case 3:
				moveFiles("WeddingFrames", app_type);
				break;
			case 4:
				moveFiles("ChristmasTortevan.es", app_type);
				break;
			case 5:
				moveFiles("VacationFrames", app_type);
				break;
			case 6:
				moveFiles("PhotoframesVintage", app_type);
				break;
			default: // any other type migrates every frame set
				moveFiles("FlowerFrame", 0);
				moveFiles("Valentine", 1);
				moveFiles("KidsFrames", 2);
				moveFiles("WeddingFrames", 3);
				moveFiles("ChristmasTortevan.es", 4);
				moveFiles("VacationFrames", 5);
				moveFiles("PhotoframesVintage", 6);
				break;
			}
			moveMy();
			
			// Every subdirectory of the base folder, the moved Cache included, is scanned, and its
			// PNGs are registered by full path.
			File dir = new File(folderName);
			String[] directories = dir.list(new FilenameFilter() {
			    public boolean accept(File dir, String name) {
			        return new File(dir, name).isDirectory();
			    }
			});
			if ( directories != null ) {
				for ( String cuDir : directories ) {					
					String ppath = folderName+cuDir;
					File cuDirFile = new File(ppath);
					File[] fifi = cuDirFile.listFiles(new FilenameFilter() {
					    public boolean accept(File dir, String name) {
					        return name.endsWith(".png");
					    }
					});
					for ( File curFiFi : fifi ) {
						file_list.add(curFiFi.getPath());
					}
				}
			}
			
			_inited = true;
		}
	}
	
	/**
	 * Returns true when the frame must be fetched: before Init, when the file is missing, when
	 * reading or hashing fails, or when the hash differs from info.md5. The comparison is case
	 * sensitive against getHash's lowercase output.
	 */
	public static boolean CheckFile(frameInfo info){
		if ( !_inited ) return true;
		
		File _file = new File( folderName + String.valueOf(info.frameType)+File.separator+ info.name );
		if ( !_file.exists() ) return true;
		
		byte[] buffer;
		String _fileHash;
		try {
			buffer = new byte[(int) _file.length()];			
			InputStream is = new FileInputStream(_file);
			is.read(buffer);
			is.close();
			
			_fileHash = getHash(buffer);
			
		} catch (Exception e) {
			return true;
		}		
		
		if ( (_fileHash != null) && (_fileHash.length()>0) && (_fileHash.compareTo(info.md5) == 0) ) return false;
		
		return true;
	}
	
	/**
	 * Returns the lowercase hex MD5, or null for a null or empty array or when MD5 is unavailable.
	 */
	public final static String getHash(byte[] array) {
		if ( (array == null) || (array.length == 0) ) return null;
		String s=null;
		try {
			MessageDigest mdEnc = MessageDigest.getInstance("MD5"); 
			mdEnc.update(array, 0, array.length);
			s=convertToHex( mdEnc.digest() );
		} catch (Exception e) {
		}
		return s;
	}
	private final static String convertToHex(byte[] data) {
		if ( (data == null) || (data.length == 0) ) return null;
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
		  // The shift and mask give the high nibble even for a negative byte: 0xAB widens to
		  // 0xFFFFFFAB, and >>> 4 & 0xf leaves 0xA. The loop runs twice, high nibble then low, so
		  // 0x3f becomes "3f".
		  int halfbyte = data[i] >>> 4 & 0xf;
		  int two_halfs = 0;
		      do {
		        if (0 <= halfbyte && halfbyte <= 9) buf.append( (char) (halfbyte + '0') );
		        else buf.append( (char) (halfbyte - 10 + 'a') );
		        halfbyte = data[i] & 0x0f;
		    	} while (two_halfs++ < 1);
		  }
		return buf.toString();
	}
	
};
