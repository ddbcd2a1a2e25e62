package tools;

/**
 * One ad from the ads list: its id and the id of the app it advertises (the ads list filters
 * on the other values).
 */
public class AdvInfo {
	public int id;
	public int adv;

	/**
	 * host, lang and version are taken but never stored.
	 */
	public AdvInfo(int id, int host, int adv, int lang, int version) {
		this.id = id;
		this.adv = adv;
	}
}
