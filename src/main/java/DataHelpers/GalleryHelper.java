package DataHelpers;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

import tortevan.es2.R;

/**
 * Keep array with files content in gallery folder. 
 */
public class GalleryHelper {

	private File[] fileArray;
	private Context contex;
	static public GalleryHelper getInstance(Context cont) {
		SingletonHolder.instance.setContext(cont);
		return SingletonHolder.instance;
	}
	
	/**
	 * Get actual instance of singlton GalleryHelper.
	 * @return singleton or null if no context was set yet
	 */
	static public GalleryHelper getInstance() {
		return (SingletonHolder.instance.contex != null) ? SingletonHolder.instance : null;
	}
	
	private static class SingletonHolder {
			private static final GalleryHelper instance = new GalleryHelper();
	}
		
	private GalleryHelper() {
	}
	
	/**
	 * Get number of elements in gallery folder
	 * @return number of elements in gallery folder
	 */
	public int getFilesCount() {
		// fileArray is null when the folder is missing, so the count is 0 then.
		return (fileArray != null) ? fileArray.length : 0;
	}
	
	/**
	 * Return file path by id
	 * @param id - file id
	 * @return path of the file
	 */
	public String getFilePath(int id) {
		// No bounds or null check; callers must keep id below getFilesCount().
		return fileArray[id].getPath();
	}
	/**
	 * Return actual file from id
	 * @param id - file id 
	 * @return File with this id
	 */
	public File getFile(int id) {
		return fileArray[id];
	}

	/**
	 * Update singleton context.
	 * @param cont - actual context
	 */
	public void setContext(Context cont) {
		contex = cont;
		// Folder path is external storage plus the folder_name resource; the list is rebuilt on
		// every setContext call.
		String ppath = Environment.getExternalStorageDirectory() + File.separator +
				contex.getString(R.string.folder_name) + File.separator;
		File dir = new File(ppath);
		fileArray = dir.listFiles(new FilenameFilter() { 
		    public boolean accept(File dir, String filename)
		         { return filename.endsWith(".jpg"); }
		} );
		// listFiles gives null when the folder is missing
		if (fileArray != null)
		Arrays.sort( fileArray, new Comparator<File>()
		{
		    public int compare(File lhs, File rhs) {
		        // Oldest file first, by last-modified time.
		        return Long.compare(lhs.lastModified(), rhs.lastModified());
		    }
		});
	}

}
