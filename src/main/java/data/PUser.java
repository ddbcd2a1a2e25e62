package data;

import interfaces.BaseRequestData;

/**
 * A user of the back end, as the user info request answers it.
 */
public class PUser extends BaseRequestData {
	/**
	 * Stays 0, and name stays null, until the parsed answer sets them.
	 */
	public int id;
	public String name;
}
