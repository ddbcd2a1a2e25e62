package SerializableCore;

import java.io.Serializable;

/**
 * One sticker: its image in assets, its type and paid flag (non-zero = paid).
 */
public class stickerInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
	public int type;
	public int paid;

	public stickerInfo() {
	}

	public stickerInfo(String name, int type, int paid) {
		this.name = name;
		this.type = type;
		this.paid = paid;
	}
}
