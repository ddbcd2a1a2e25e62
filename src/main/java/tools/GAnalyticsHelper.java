/*
 * Builds at most one analytics tracker for the process and hands it out. getInstance records a
 * context the first time it is called. getTracker then uses that recorded context to create the
 * tracker on its first call and returns the same tracker afterwards.
 */
package tools;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Holds the app's one analytics tracker.
 */
public class GAnalyticsHelper {
	private static final String PROPERTY_ID = "UA-00000000-1";
	private Context contex;
	private Tracker tracker;

	private GAnalyticsHelper() {
	}

	private static class SingletonHolder {
		private static final GAnalyticsHelper instance = new GAnalyticsHelper();
	}

	public static GAnalyticsHelper getInstance(Context cont) {
		SingletonHolder.instance.setContext(cont);
		return SingletonHolder.instance;
	}

	private void setContext(Context cont) {
		// Only the first context is kept and later ones are ignored. Its application context is
		// preferred, with the given context used only if that is null.
		if (contex == null) {
			Context app = cont.getApplicationContext();
			contex = (app != null) ? app : cont;
		}
	}

	public synchronized Tracker getTracker() {
		if (tracker == null) {
			tracker = GoogleAnalytics.getInstance(contex).newTracker(PROPERTY_ID);
		}
		return tracker;
	}
}
