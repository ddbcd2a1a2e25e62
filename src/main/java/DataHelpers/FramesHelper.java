package DataHelpers;

import SerializableCore.frameInfo;
import SerializableCore.framestab;

import android.content.Context;
import android.os.AsyncTask;

import interfaces.ICommandDoneCallback;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.util.Comparator;

/**
 * Serialized map of frames info.
 */
public class FramesHelper {
	
	private framestab framesMap = new framestab();
	private Context contex;
	private FramesHelper() {
    }
	
	private static class SingletonHolder {
		private static final FramesHelper instance = new FramesHelper();
	}
	
	/**
	 * Get actual instance of singlton FramesHelper.
	 * @param cont - actual context
	 * @return singleton
	 */
	static public FramesHelper getInstance(Context cont) {
		SingletonHolder.instance.setContext(cont);
		return SingletonHolder.instance;
	}
	
	/**
	 * Load data in new Thread and return back to callback function.
	 * @param cont - actual context
	 * @param callback - function who invoke after loading data
	 */
	static public void initInstance(Context cont, ICommandDoneCallback callback) {
		// Loading runs on the AsyncTask background thread; the callback fires on the UI thread
		// once frames.ser is read.
		BGFramesWorker worker = new BGFramesWorker(cont, callback); 
		worker.execute("");
	}
	
	/**
	 * Get actual instance of singlton FramesHelper.
	 * @return singleton or null if no context was set yet
	 */
	static public FramesHelper getInstance() {
		// Returns null until some getInstance(Context) or initInstance has set a context, so
		// callers must check it.
		return (SingletonHolder.instance.contex != null) ? SingletonHolder.instance : null;
	}
	
	/**
	 * Give number of frame types in map.
	 * @return number of frame types in map
	 */
	public int getFramesTypesCount() {
		return framesMap.frames.size();
	}
	
	/**
	 * Give number of frames in a type.
	 * @return number of frames of this type or 0 if type is absent
	 */
	public int getFramesCount(int type) {
		return ((framesMap.frames.containsKey(type)) &&
				(framesMap.frames.get(type) != null)) ? framesMap.frames.get(type).size() : 0;
	}
	
	/**
	 * Give frame info.
	 * @param type - category of frame
	 * @param id - id frame in category
	 * @return - frame if category exists or null if not
	 */
	public frameInfo getFrame(int type, int id) {
		// Only the type is checked; an id outside the type's list still throws.
		return ((framesMap.frames.containsKey(type)) &&
				(framesMap.frames.get(type) != null)) ? framesMap.frames.get(type).get(id) : null;
	}
	
	public String getTypeName(int type) {
		String resName = "frame_" + String.valueOf(type) + "_type";
		// Type names come from string resources "frame_<type>_type"; a missing resource gives id
		// 0, getString throws and "N/A" is returned.
		int resID = contex.getResources().getIdentifier(resName , "string", contex.getPackageName());
		String s = "N/A";
		try {
			s = contex.getResources().getString(resID);
		}
		catch (Exception e) {};
		return s;
	}

	/**
	 * Update singleton context.
	 * @param cont - actual context
	 */
	public void setContext(Context cont) {
		contex = cont;
		// Reloads only while the map is empty, so a failed or empty read is retried on each later
		// setContext call.
		if (framesMap.frames.size() == 0) {
			try{
				InputStream assetFile = contex.getAssets().open("frames.ser");
				InputStream buffer = new BufferedInputStream(assetFile);
				ObjectInput input = new ObjectInputStream (buffer);
				try{
				    framesMap = (framestab)input.readObject();
				}
				finally{
				    input.close();
				  }
			}
			catch(Exception e){e.printStackTrace();}
		}
	}
	
	public static class BGFramesWorker extends AsyncTask<String, Integer, Boolean> {
		private Context cont;
		ICommandDoneCallback callBack;

		public BGFramesWorker(Context contex, ICommandDoneCallback callb ){
			cont = contex;
			callBack = callb;
		}
		
	    @Override
		protected Boolean doInBackground(String... params) {
			// Same load as getInstance(Context), moved off the UI thread; a read error is only
			// printed and the callback still runs.
			SingletonHolder.instance.setContext(cont);
			return true;
		}
	    
	    @Override
	    protected void onPostExecute(Boolean res) {
	    	if (callBack != null) callBack.onCommandDone();
	    }
	}

    public class CustomComparator implements Comparator<frameInfo> {
        @Override
        public int compare(frameInfo o1, frameInfo o2) {
        	// Orders by the digits in the name, e.g. "frame12b" gives 12; a name with no digits
        	// makes parseInt throw.
        	String st1 =  o1.name.replaceAll("[^\\d]", "");
    		int i1 = Integer.parseInt(st1);
    		
    		String st2 =  o2.name.replaceAll("[^\\d]", "");
    		int i2 = Integer.parseInt(st2);
    		
            return i1-i2;
        }
    }
}
