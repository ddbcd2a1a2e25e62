package pritanor;

/**
 * One entry of the effects list: the effect id and the string shown on its button.
 */
public class EffectInfo
{
	public int effect_id;
	public int text_id;
	
	/**
	 * Stores both ids as given, with no checks.
	 */
	public EffectInfo(int effect_id,int text_id)
	{
		this.effect_id = effect_id;
		this.text_id = text_id;
	}
}
