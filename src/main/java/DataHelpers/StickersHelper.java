package DataHelpers;

import SerializableCore.stickerInfo;
import SerializableCore.stickertab;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.util.ArrayList;

/**
 * Serialized map of stickers info.
 */
public class StickersHelper {

	private stickertab stickerMap = new stickertab();
	private Context contex;

	private StickersHelper() {
    }
	
	static public StickersHelper getInstance(Context cont) {
		SingletonHolder.instance.setContext(cont);
		return SingletonHolder.instance;
	}
	
	/**
	 * Get actual instance of singlton StickersHelper.
	 * @return singleton or null if no context was set yet
	 */
	static public StickersHelper getInstance() {
		return (SingletonHolder.instance.contex != null) ? SingletonHolder.instance : null;
	}
	
	private static class SingletonHolder {
			private static final StickersHelper instance = new StickersHelper();
	}

	/**
	 * Give number of sticker types in map.
	 * @return number of sticker types in map
	 */
	public int getStickTypesCount() {
		return stickerMap.getStickersMap().size();
	}
	
	/**
	 * Give number of stickers in a type.
	 * @return number of stickers of this type or 0 if type is absent
	 */
	public int getStickersCount(int type) {
		return ((stickerMap.getStickersMap().containsKey(type)) &&
				(stickerMap.getStickersMap().get(type) != null)) ? stickerMap.getStickersMap().get(type).size() : 0;
	}
	
	/**
	 * Give sticker info.
	 * @param type - category of sticker
	 * @param id - id sticker in category
	 * @return - sticker if category exists or null if not
	 */
	public stickerInfo getSticker(int type, int id) {
		// Only the type is checked; an id outside that type's list still throws.
		return  ((stickerMap.getStickersMap().containsKey(type)) &&
				(stickerMap.getStickersMap().get(type) != null)) ? stickerMap.getStickersMap().get(type).get(id) : null;
	}
	
	public String getTypeName(int type) {
		String resName = "sticker_" + String.valueOf(type) + "_type";
		int resID = contex.getResources().getIdentifier(resName , "string", contex.getPackageName());
		String s = "N/A";
		try {
			s = contex.getResources().getString(resID);
		}
		catch (Exception e) {};
		return s;
	}

	/**
	 * Update singleton context.
	 * @param cont - actual context
	 */
	public void setContext(Context cont) {
		contex = cont;
		
		int size = stickerMap.getStickersMap().size();
		try{
			// Loads once; a failed read leaves the map empty so the next setContext tries again.
			if (size == 0) {
				InputStream assetFile = contex.getAssets().open("stickers.ser");
				InputStream buffer = new BufferedInputStream(assetFile);
				ObjectInput input = new ObjectInputStream (buffer);
				try{
				    stickerMap = (stickertab)input.readObject();
				}
				finally{
				    input.close();
			  }
				// isolated build drops all paid stickers
				if (GoodsHelper.getInstance(contex).isIsolated()) {
					// Type keys are assumed to run 0..size-1; a missing key gives null and the
					// exception is only printed.
					for (int i =0; i<stickerMap.getStickersMap().size(); i++) {
						boolean b;
						int j = 0;
						while (j<stickerMap.getStickersMap().get(i).size()) {
							b=false;
							if (stickerMap.getStickersMap().get(i).get(j).paid!=0) {
								stickerMap.getStickersMap().get(i).remove(j);
								// Restarts the scan from 0 after each removal, so every paid
								// sticker is gone when the loop ends.
								j=0;
								b = true;
							}
							if (!b) j++;
						}
					}	
				}
				
			}
		}
		catch(Exception e){e.printStackTrace();}
	}

}
