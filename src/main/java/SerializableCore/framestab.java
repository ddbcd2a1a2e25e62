package SerializableCore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Contents of assets/frames.ser: frame type -> frames of that type.
 */
public class framestab implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Within each list the last frame is the newest, as the adapters read it.
	 */
	public HashMap<Integer, ArrayList<frameInfo>> frames = new HashMap<Integer, ArrayList<frameInfo>>();
}
