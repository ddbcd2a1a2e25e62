package SerializableCore;

import java.io.Serializable;

/**
 * One frame: its file name on the content server (under its type's folder), its type, whether
 * it is paid and the MD5 of the file.
 */
public class frameInfo implements Serializable {
	/**
	 * Fixed so assets/frames.ser keeps deserializing. Changing it or the fields' types breaks
	 * reading the asset.
	 */
	private static final long serialVersionUID = 1L;

	public String name;
	public int frameType;
	public boolean ispaid;
	public String md5;
}
