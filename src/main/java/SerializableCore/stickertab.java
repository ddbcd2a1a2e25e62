package SerializableCore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Contents of assets/stickers.ser: sticker type -> stickers of that type.
 */
public class stickertab implements Serializable {
	private static final long serialVersionUID = 1L;

	private HashMap<Integer, ArrayList<stickerInfo>> stickers = new HashMap<Integer, ArrayList<stickerInfo>>();

	public HashMap<Integer, ArrayList<stickerInfo>> getStickersMap() {
		// The live map, not a copy: changes made through it change this table.
		return stickers;
	}
}
