package SerializableCore;

import java.io.Serializable;

/**
 * One sticker: its image in assets and paid flag (non-zero = paid).
 */
public class stickerInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
	/**
	 * Kept as int to match the serialized asset; any non-zero value means paid.
	 */
	public int paid;
}
