/* Stand-in for the Google Analytics Tracker: keeps its own fields (&tid, &cd, set(...)); a hit
 * sent goes nowhere, as nothing leaves the device. */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
	private final Map<String, String> fields = new HashMap<String, String>();

	Tracker(String trackingId) {
		fields.put("&tid", trackingId);
	}

	public synchronized void set(String key, String value) {
		if (value == null) {
			fields.remove(key);
		} else {
			fields.put(key, value);
		}
	}

	public void setScreenName(String screenName) {
		set("&cd", screenName);
	}

	public void send(Map<String, String> params) {
	}
}
