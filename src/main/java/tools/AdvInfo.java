package tools;

/**
 * One ad from the ads list: its id (the ads list filters on the other values).
 */
public class AdvInfo {
	public int id;

	public AdvInfo(int id, int host, int adv, int lang, int version) {
		this.id = id;
	}
}
