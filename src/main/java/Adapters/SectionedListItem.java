package Adapters;

/**
 * One row of a SectionedListAdadpter: a section header, or an item with a title, a subtitle and
 * the id its tap reports.
 */
public class SectionedListItem {
	public boolean isSection;
	public String title;
	public String subtitle;
	public int id;

	/**
	 * Rows are built only through CreateSection and CreateItem.
	 */
	private SectionedListItem(boolean isSection, String title, String subtitle, int id) {
		this.isSection = isSection;
		this.title = title;
		this.subtitle = subtitle;
		this.id = id;
	}

	public static SectionedListItem CreateSection(String title) {
		// Headers get an empty subtitle and id -1. Taps never report that id, since headers are
		// disabled.
		return new SectionedListItem(true, title, "", -1);
	}

	public static SectionedListItem CreateItem(String title, String subtitle, int id) {
		return new SectionedListItem(false, title, subtitle, id);
	}
}
