package data;

import interfaces.BaseRequestData;

import java.util.ArrayList;

/**
 * The back end's top pictures, most liked first.
 */
public class PPictureList extends BaseRequestData {
	/**
	 * Starts as an empty list, so an answer without pictures needs no null check.
	 */
	public ArrayList<UPicture> pictures = new ArrayList<UPicture>();
}
