package pritanor;

import android.content.Context;

import tortevan.es.hd.R;

/**
 * One store good. Good 0 unlocks everything, good n+1 unlocks frame type n, the good numbered by
 * the stick_good_id integer unlocks the paid stickers. The store item id (SKU) is the
 * "goods_<n>_id" string.
 */
public class GoodsInfo
{
	/** SKU of every good, indexed by good number. */
	public static String[] goods_keys = new String[0];

	public int goodsID;
	/** The good's number on the back end (PPurchase.good). */
	public int myPhotoframesID;
	public String goodsKey;
	public String goodsName;
	public String goodsDesc = "";
	public String goodsPrice = "";
	public boolean purchased;

	public GoodsInfo(Context cont, int id, boolean isPurchased)
	{
		goodsID = id;
		myPhotoframesID = id;
		purchased = isPurchased;
		// getIdentifier gives 0 when there is no goods_<id>_id string, and getString then throws
		// Resources.NotFoundException.
		goodsKey = cont.getResources().getString(cont.getResources().getIdentifier(
				"goods_" + String.valueOf(id) + "_id", "string", cont.getPackageName()));

		int count = cont.getResources().getInteger(R.integer.goods_count);
		// Resized to goods_count, keeping existing entries. An id at or beyond the count is not
		// stored.
		if (goods_keys.length != count)
		{
			String[] keys = new String[count];
			System.arraycopy(goods_keys, 0, keys, 0, Math.min(count, goods_keys.length));
			goods_keys = keys;
		}
		if (id < goods_keys.length) goods_keys[id] = goodsKey;

		// Names until the store answers with its titles.
		if (id == 0)
		{
			goodsName = cont.getString(R.string.store_good_all);
		}
		else if (id == cont.getResources().getInteger(R.integer.stick_good_id))
		{
			goodsName = cont.getString(R.string.store_good_stickers);
		}
		else
		{
			int resID = cont.getResources().getIdentifier("frame_" + String.valueOf(getFrameType()) + "_type",
					"string", cont.getPackageName());
			// Falls back to the SKU when there is no frame_<n>_type string.
			goodsName = (resID != 0) ? cont.getString(resID) : goodsKey;
		}
	}

	/**
	 * @return the frame type this good unlocks (its number - 1); -1 for good 0
	 */
	public int getFrameType()
	{
		// For example, good 3 gives frame type 2.
		return goodsID - 1;
	}
}
