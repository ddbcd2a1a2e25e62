package data;

import interfaces.BaseRequestData;

/**
 * A published picture: url of its image, its author, likes and upload time (unix seconds).
 */
public class UPicture extends BaseRequestData {
	public String url;
	public String author;
	public int likes;
	/**
	 * Unix seconds, so multiply by 1000 for Java milliseconds; 1400000000 becomes 1400000000000.
	 */
	public long time;
}
