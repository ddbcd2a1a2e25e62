package data;

import interfaces.BaseRequestData;

/**
 * A purchase recorded on the back end: its good number (GoodsInfo.myPhotoframesID).
 */
public class PPurchase extends BaseRequestData {
	/**
	 * Stays 0 until the parsed answer sets it.
	 */
	public int good;
}
