package data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Facebook or VK account being signed in: its id, name, e-mail or photo, and for Facebook
 * the account's ids in the maker's other apps (ids_for_business).
 */
public class CSocUserInfo {
	public enum CSUserType {
		CSUSER_FB, CSUSER_VK
	}

	/**
	 * Inner class, not static, so each FBAccInfo needs an enclosing CSocUserInfo instance to be
	 * created.
	 */
	public class FBAccInfo {
		public String appId;
		public String id;

		public FBAccInfo(String appId, String id) {
			this.appId = appId;
			this.id = id;
		}
	}

	public CSUserType type;
	public String id;
	public String name;
	public String email;
	public String photo;
	public ArrayList<FBAccInfo> fbIDs;

	public static CSocUserInfo CreateFBUser(String name, String id, String email) {
		CSocUserInfo usr = new CSocUserInfo();
		usr.type = CSUserType.CSUSER_FB;
		usr.name = name;
		usr.id = id;
		usr.email = email;
		usr.fbIDs = new ArrayList<FBAccInfo>();
		return usr;
	}

	/**
	 * VK users get no fbIDs list; getIDSJson treats that null as "[]".
	 */
	public static CSocUserInfo CreateVKUser(String name, String id, String photo) {
		CSocUserInfo usr = new CSocUserInfo();
		usr.type = CSUserType.CSUSER_VK;
		usr.name = name;
		usr.id = id;
		usr.photo = photo;
		return usr;
	}

	// JSON array of {"app": app id, "id": account id in that app}; "[]" when there are none.
	public String getIDSJson() {
		JSONArray arr = new JSONArray();
		if (fbIDs != null) {
			for (FBAccInfo info : fbIDs) {
				JSONObject obj = new JSONObject();
				try {
					obj.put("app", info.appId);
					obj.put("id", info.id);
				} catch (JSONException e) {
					// A pair that JSONObject refuses is left out, and the rest of the array is
					// still built.
					continue;
				}
				arr.put(obj);
			}
		}
		return arr.toString();
	}
}
