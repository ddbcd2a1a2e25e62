package tools;

/**
 * One ad from the ads list: its id, the app it is shown in (host, -1 any), the app it
 * advertises, the language (-1 any) and the version (0 any) it targets.
 */
public class AdvInfo {
	public int id;
	public int host;
	public int adv;
	public int lang;
	public int version;

	public AdvInfo(int id, int host, int adv, int lang, int version) {
		this.id = id;
		this.host = host;
		this.adv = adv;
		this.lang = lang;
		this.version = version;
	}
}
