/*
 * Gives process-wide access to one private preferences file, opened once from the first context's
 * application context. Each put writes with commit, which finishes writing before returning, so a
 * following get sees the value.
 */
package tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide access to the app's settings file (server choice, purchase flags).
 */
public class SettingsHolder {
	private static final String SETTINGS_NAME = "settings";
	private SharedPreferences prefs;

	private SettingsHolder() {
	}

	private static class SingletonHolder {
		private static final SettingsHolder instance = new SettingsHolder();
	}

	public static SettingsHolder getInstance(Context cont) {
		SingletonHolder.instance.setContext(cont);
		return SingletonHolder.instance;
	}

	private void setContext(Context cont) {
		// The file is opened only once; contexts passed on later calls are ignored.
		if (prefs == null) {
			Context app = cont.getApplicationContext();
			prefs = (app != null ? app : cont).getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		}
	}

	public int getInt(String key, int def) {
		return prefs.getInt(key, def);
	}

	public void putInt(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	public boolean getBool(String key, boolean def) {
		return prefs.getBoolean(key, def);
	}

	public void putBool(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}
}
