package tools;

import java.util.HashMap;

/**
 * Named values handed to an ITouchObjCallBack (e.g. "type" and "frame").
 */
public class CVarContainer {
	private HashMap<String, Object> vars = new HashMap<String, Object>();

	public void putInt(String name, int value) {
		vars.put(name, value);
	}

	/**
	 * def comes back when the name is missing or holds something other than an Integer.
	 */
	public int getInt(String name, int def) {
		Object v = vars.get(name);
		return (v instanceof Integer) ? (Integer) v : def;
	}
}
