package DataHelpers;

import BillingUtils.SkuDetails;

import android.content.Context;

import data.PPurchase;

import pritanor.GoodsInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import tortevan.es2.R;

import tools.SettingsHolder;

/**
 * Keep informations about servers purchases and local purchases.
 */
public class GoodsHelper {
	
	private ArrayList<GoodsInfo>goods = new ArrayList<GoodsInfo>();
	private HashSet<Integer> purchOnServ = new HashSet<Integer>();
	private Context context;
	private boolean isolated = false;
	/**
	 * Overwritten from resources by every setContext call; a negative value means stickers count
	 * as purchased.
	 */
	private int sticker_good_id = 8;
	
	private GoodsHelper() {
	}

	static public GoodsHelper getInstance(Context cont) {
		SingletonHolder.instance.setContext(cont);
		return SingletonHolder.instance;
	}
	
	private static class SingletonHolder {
		private static final GoodsHelper instance = new GoodsHelper();
	}

	/**
	 * Get good by its number.
	 * @param num number of good
	 * @return goodsInfo or null if don't exits
	 */
	public GoodsInfo getGoods(int num) {
		return ((num >= 0) && (num < goods.size())) ? goods.get(num) : null;
	}
	
	/**
	 * Return actual goods array.
	 * @return ArrayList of goods
	 */
	public ArrayList<GoodsInfo> getGoodsArray() {
		return goods;
	}

	/**
	 * Set local goods information about available on GooglePlay
	 * @param skus - hashmap of available goods.
	 */
	public void setGoodsInfo(HashMap<String, SkuDetails> skus) {
		
		for (GoodsInfo g: goods) {
			SkuDetails det = skus.get(g.goodsKey);
			if (det != null) {
				g.goodsPrice = det.getPrice();
				g.goodsDesc = det.getDescription();
				g.goodsName = det.getTitle();
			}
		}
	}

	/**
	 * Set actual user purchases. 
	 * @param ids - string hash map by purchases ids
	 */
	public void setOwned(HashMap<String, String> ids) {
		// Clears every stored ownership flag before applying the new list, so goods absent from
		// ids become unowned.
		for (int i = 0; i <GoodsInfo.goods_keys.length; i++) SettingsHolder.getInstance(context).putBool(GoodsInfo.goods_keys[i],false);
		
		for (GoodsInfo g: goods) g.purchased = false;
			
		for (String st: ids.keySet())
			for (GoodsInfo gi: goods) {
				if (st.contentEquals(gi.goodsKey)) {
					gi.purchased = true;
					SettingsHolder.getInstance(context).putBool(gi.goodsKey,true);
				}
			}
		
	}
	
	/**
	 * Set actual user purchases on servers. 
	 * @param goods - array of purchases
	 */
	public void setOwnedByServr(ArrayList<PPurchase> goods) {
		
		purchOnServ.clear();
		for (PPurchase purch: goods) 
			for (GoodsInfo good: this.goods) {
				// Server purchases are matched on myPhotoframesID but recorded by goodsID.
				if (purch.good == good.myPhotoframesID) {
					purchOnServ.add(good.goodsID);
					break;
				}			
			}		
	}

	public void clearServerInfo() {
		purchOnServ.clear();	
	}

	
	/**
	 * Check if a good is purchased (locally or on server)
	 * @return true if paid and false in other cases.
	 */
	public boolean isPurchasedGood(int good) {
		// Good 0 unlocks everything, locally or on server; goods must be non-empty or get(0)
		// throws.
		if (goods.get(0).purchased || purchOnServ.contains(0)) return true;
		// An index past the end counts as not purchased rather than throwing; a negative index
		// still throws.
		if (goods.size() <= good) return false;
		return goods.get(good).purchased || purchOnServ.contains(good);
	}
	
	/**
	 * Check is a good is on server
	 * @return true if on server and false in other cases.
	 */
	public boolean isGoodOnServer(int good) {
		if (purchOnServ.contains(0)) return true;
		return purchOnServ.contains(good);
	}

	/**
	 * Check is sticker's good is purchased (locally or on server)
	 * @return true if paid and false in other cases.
	 */
	public boolean isPurchasedStickers() {
		if (goods.get(0).purchased || purchOnServ.contains(0)) return true;
		if (sticker_good_id < 0) return true;
		return goods.get(sticker_good_id).purchased || purchOnServ.contains(sticker_good_id);
	}
	
	public boolean isIsolated() {
		return isolated;
	}

	/**
	 * Update singleton context.
	 * @param cont - actual context
	 */
	public void setContext(Context cont) {
		sticker_good_id = cont.getResources().getInteger(R.integer.stick_good_id);
		// Goods are built only once; later calls keep the first context for settings access.
		if (goods.size() == 0) {
			context = cont;
			int goodsCount = context.getResources().getInteger(R.integer.goods_count);
			for (int i= 0; i<goodsCount; i++) {
				int intStrID = context.getResources().getIdentifier("goods_" + String.valueOf(i)+"_id", "string", context.getPackageName());
				// Initial purchase state is restored from the setting keyed by the good's
				// "goods_<i>_id" string.
				boolean adsRem = SettingsHolder.getInstance(cont).getBool(context.getResources().getString(intStrID), false);
				goods.add(new GoodsInfo(cont, i, adsRem));
			}
			
			isolated = context.getResources().getInteger(R.integer.isolated)== 1;
		}
	}
}
