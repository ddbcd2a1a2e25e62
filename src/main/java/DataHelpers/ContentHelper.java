/*
 * ContentHelper is a singleton that reads the server base paths from resources and starts with the
 * favourite index saved in settings. It then times a download from each server in a background
 * task and makes the quickest one the favourite. The servers list, the times map and favServer are
 * shared by the outer class and every Downloader. getServer returns null until setContext has run,
 * which getInstance does.
 */
package DataHelpers;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import tortevan.es2.R;

import tools.GAnalyticsHelper;
import tools.SettingsHolder;

/**
 * Keep informations about server to speedtest
 */
public class ContentHelper {

	private ArrayList<String>servers = new ArrayList<String>();
	private Context contex;
	/**
	 * Maps a server index to its measured milliseconds; the fastest server is chosen only once
	 * this holds one entry per server.
	 */
	private HashMap<Integer, Long> times = new HashMap<Integer, Long>();
	private String favServer;

	
	private ContentHelper() {
	}

	/**
	 * Get actual instance of singleton. 
	 * @param cont - actual context
	 * @return singleton
	 */
	static public ContentHelper getInstance(Context cont) {
		// The context is replaced on every call, but the list is loaded and the speed test started
		// only on the first call, while servers is still empty.
		SingletonHolder.instance.setContext(cont);
		return SingletonHolder.instance;
	}
	
	/**
	 * Return best server to user will service. 
	 * @return String - best server
	 */
	public String getServer() {
		return favServer;
	}
	
	private static class SingletonHolder {
		private static final ContentHelper instance = new ContentHelper();
	}
	
	/**
	 * Measure download time of every server to find the fastest one
	 */
	private void speedTest() {
		for(int i =0; i<servers.size(); i++) {
			Downloader d = new Downloader(contex, i);
			d.execute("");
		}
	}

	/**
	 * Update singleton context.
	 * @param cont - actual context
	 */
	public void setContext(Context cont) {
		contex = cont;
		
		if (servers.size() == 0) {
			int srvCont = contex.getResources().getInteger(R.integer.servers_cnt);
			for (int i = 0; i < srvCont; i++) {		
				servers.add(contex.getResources().getString(contex.getResources().getIdentifier("url_path_" + String.valueOf(i), "string", contex.getPackageName())));
			}
			
			int favI = SettingsHolder.getInstance(cont).getInt("favServer", 0);
			
			// A saved index outside the list, for example 5 with three servers, falls back to
			// server 0.
			if (favI > 0 && favI < servers.size()) {
				favServer = servers.get(favI);
				}
			else {
				favServer = servers.get(0);
				}

			speedTest();
		}
	}
	
	/**
	 * Helper class to speetest servers
	 */
	public class Downloader extends AsyncTask<String, Integer, Long> {
		Context contex;
		URL urlToTest;
		int sNum;

		public Downloader(Context cont, int servNum){
			contex = cont;
			sNum = servNum;
			try {
				// The file name is appended directly to the server string, so each stored path
				// must end where the file name should begin.
				urlToTest =new URL(servers.get(servNum)+"speedtest.file");
			} catch (MalformedURLException e) {
			}
		}
		
	    @Override
		protected Long doInBackground(String... url) {
			// A failed or incomplete download keeps this value; the selection also starts from it
			// and uses a strict less-than, so such a server never becomes the favourite.
			Long timeToRet = 999999999L;
			try {
				GregorianCalendar startTime = new GregorianCalendar();				
				URLConnection conexion = urlToTest.openConnection();
				conexion.connect();
				int lenghtOfFile = conexion.getContentLength();

				// the connection's own stream, so that closing it releases the connection
				InputStream input = new BufferedInputStream(conexion.getInputStream());
				try {
					byte data[] = new byte[1024];

			        long total = 0;
			        int count;
			        while ((count = input.read(data)) != -1) {
			            total += count;
			        }
				    GregorianCalendar finishTime = new GregorianCalendar();
			        
			        // The time counts only when the bytes read equal the reported length; if the
			        // length is unknown (-1), the default stays.
			        if (total == lenghtOfFile) {
			        	timeToRet = (finishTime.getTimeInMillis()-startTime.getTimeInMillis());
			        }
			        else 
			        	timeToRet = 999999999L;
				} finally {
			        input.close();
				}
			} catch (IOException e) {
			}
			return timeToRet;
		}
	    protected void onPreExecute() {	}

	    protected void onProgressUpdate(Integer... args) {
	    }

	    protected void onPostExecute(Long res) {
	    	
	    	times.put(sNum, res);
	    	// Example: times {0:800, 1:350, 2:999999999} picks index 1; if every server failed,
	    	// minID stays -1 and the favourite is left as it was.
	    	if (times.size() == servers.size()) {
	    		Long minTime = 999999999L;
	    		int minID = -1;
	            Iterator it = times.entrySet().iterator();
	            while (it.hasNext()) {
			        Map.Entry pairs = (Map.Entry)it.next();
			        if ((Long)pairs.getValue() < minTime) {
			        	minTime = (Long)pairs.getValue();
			        	minID = (Integer)pairs.getKey();
			        }
			    }	
	            if (minID != -1) {
	            	favServer = servers.get(minID);
	            	
					Tracker t = GAnalyticsHelper.getInstance(contex).getTracker();
					t.send(new HitBuilders.EventBuilder()
						.setCategory(contex.getResources().getString(R.string.ga_event_category_frame_engine))
						.setAction(contex.getResources().getString(R.string.ga_event_action_user_choose_server))
						.setLabel(favServer).build());
	            	
			    	SettingsHolder.getInstance(contex).putInt("favServer", minID);				
	            }
	    	}
	    }
	}
}
