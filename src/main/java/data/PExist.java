package data;

import interfaces.BaseRequestData;

/**
 * Answer of the social account checks: whether the back end knows the account.
 */
public class PExist extends BaseRequestData {
	/**
	 * Stays false until the parsed answer sets it.
	 */
	public boolean isExist;
}
