package pritanor;

/**
 * One toolbox button: its label, its icon and the action id its tag carries.
 */
public class ActionButtonInfo
{
	public int text_id;
	public int icon_id;
	public int action_id;

	/**
	 * Stores the three ids as given, with no checks.
	 */
	public ActionButtonInfo(int text_id, int icon_id, int action_id)
	{
		this.text_id = text_id;
		this.icon_id = icon_id;
		this.action_id = action_id;
	}
}
