/*
 * Holds the app's single shared session and networking state, and starts the app's main screens.
 * Init must run first with an Activity: it sets the context used by later calls, restores a saved
 * auth token, creates the Volley queue used by addRequest, and sets up the image loader. Sign-in
 * flows through RequestRegister or RequestSignIn, with Core and the calling screen as callbacks.
 * setSid and setSigned then mark the session signed, save SID and PID to Preferences, and send any
 * stored GCM key. loadUserInfo fetches the PUser once and keeps it until signOut clears it.
 */
package core;

import Requests.RequestRegister;
import Requests.RequestSetGCMKey;
import Requests.RequestSignIn;
import Requests.RequestUserInfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import data.ErrorResponse;
import data.PAdv;
import data.PUser;
import data.UPicture;

import interfaces.BaseRequestData;
import interfaces.ICommandDoneCallback;
import interfaces.IRequestCallback;

import layouts.LoginSelectorLayout;
import layouts.SimpleLog;
import layouts.UploadPhoto;
import layouts.ViewPicLayout;

import tortevan.es.core.R;

import tools.GAnalyticsHelper;
import tools.MyDiskCache;
import tools.Preferences;

public class Core implements IRequestCallback {
	/**
	 * Holder idiom: the JVM creates the instance lazily and thread-safely on the first getInstance
	 * call.
	 */
	private static final class SingletonHolder {
		private static final Core instance = new Core();
	}

	// API
	public static final String HOST = "http://gallery-service.example/";

	// Request type identifiers
	public static final int REQUEST_ADD_ABUSE = 27;
	public static final int REQUEST_ADD_CMNT = 21;
	public static final int REQUEST_ADD_PURCH = 25;
	public static final int REQUEST_ADV = 14;
	public static final int REQUEST_CMNT_COUNT = 22;
	public static final int REQUEST_DEL_CMNT = 20;
	public static final int REQUEST_DEL_PHOTO = 17;
	public static final int REQUEST_DO_LIKE = 7;
	public static final int REQUEST_IS_EMAIL_EXIST = 31;
	public static final int REQUEST_IS_FB_EXIST = 28;
	public static final int REQUEST_IS_FB_EXIST_MULTY = 32;
	public static final int REQUEST_IS_VK_EXIST = 29;
	public static final int REQUEST_IS_WEIBO_EXIST = 30;
	public static final int REQUEST_LIKEDPHOTO_P = 12;
	public static final int REQUEST_LIKES = 5;
	public static final int REQUEST_LIKE_INFO = 9;
	public static final int REQUEST_LOGIN_FB = 15;
	public static final int REQUEST_LOGIN_FB_2 = 33;
	public static final int REQUEST_LOGIN_VK = 16;
	public static final int REQUEST_LOGOUT = 13;
	public static final int REQUEST_PAGEDCOMMENT = 19;
	public static final int REQUEST_PIC_BY_ID = 24;
	public static final int REQUEST_PURCHASES = 26;
	public static final int REQUEST_REGISTER = 1;
	public static final int REQUEST_SET_GCM_KEY = 23;
	public static final int REQUEST_SIGNIN = 2;
	public static final int REQUEST_STAR_PIC = 3;
	public static final int REQUEST_UN_LIKE = 8;
	public static final int REQUEST_UPDATE_NAME = 34;
	public static final int REQUEST_UPLOADPHOTO = 4;
	public static final int REQUEST_UPLOADS = 6;
	public static final int REQUEST_UPLOAD_AVA = 18;
	public static final int REQUEST_USERGAL = 11;
	public static final int REQUEST_USER_INFO = 10;

	// LOGIN STUFF
	private Boolean isSignin = false;
	/**
	 * SID and PID are static, so they are shared across the process. PID starts at 1 and signOut
	 * resets it to 0.
	 */
	private static String SID = new String();
	private static int PID = 1;

	/**
	 * Set by Init, setContext, RegisterUser and SigninUser. Preferences, analytics and started
	 * activities all use whichever context was set last.
	 */
	private Context lastContext;
	private Activity lastActivity;
	public static String DEVICE = new String();
	public static String androidID = new String();

	private static RequestQueue queue;
	private static ImageLoader imageLoader;
	private ICommandDoneCallback uploadCallBack;

	private PUser user;
	private ICommandDoneCallback userLoadCallBack;
	public static PAdv advertisment;

	public UPicture selPic;

	public static int PLATFORM_ID = 1;

	public static ImageLoader getImageLoader() {
		return imageLoader;
	}

	private boolean isolated = false;

	public boolean isIsolated() {
		return isolated;
	}

	/**
	 * Needs Init to have created the queue first. Caching is turned off for every request added
	 * here.
	 */
	public static void addRequest(Request req) {
		req.setShouldCache(false);
		queue.add(req);
	}

	// SETTING

	public static String FOLDER_NAME = "TorteVan.es";

	/*
	 * Ads
	 */
	private static boolean hideAds = false;

	/**
	 * Instance method over a static flag, so the setting is shared by every caller.
	 */
	public void HideAds(boolean hide) {
		hideAds = hide;
	}

	public boolean isAdsHidden() {
		return hideAds;
	}

	public static int IMAGE_TYPE = 50;


	public ICommandDoneCallback getUploadFCallback() {
		return uploadCallBack;
	}

	public void clearUploadFCallback() {
		uploadCallBack = null;
	}

	public PUser getUser() {
		return user;
	}

	/**
	 * Sends an analytics sign-in event tagged with the current PID before storing the user, so
	 * lastContext must already be set.
	 */
	public void setUser(PUser usr) {
		Tracker t = GAnalyticsHelper.getInstance(lastContext).getTracker();
		t.set("&uid", String.valueOf(PID));
		t.send(new HitBuilders.EventBuilder()
				.setCategory(
						lastContext.getResources().getString(
								R.string.ga_event_category_social_engine))
				.setAction(
						lastContext.getResources().getString(
								R.string.ga_event_action_social_signin))
				.build());
		user = usr;
	}

	private String gcmKey = "";

	/**
	 * The key is always saved, but sent to the server only if already signed in. Otherwise
	 * setSigned sends it later, so both orders deliver it.
	 */
	public void InitGCM(String key) {
		gcmKey = key;
		getPreferences().saveGCMKey(key);

		if (isSignin) {
			RequestSetGCMKey req = new RequestSetGCMKey();
			req.Request(key);
		}
	}

	public void setContext(Activity cont) {
		lastContext = cont;
		lastActivity = cont;
	}

	private Core() {
	}

	public static Core getInstance() {
		return SingletonHolder.instance;
	}
	

	/**
	 * Clears the saved token and GCM key through a fresh Preferences instance, then resets the
	 * in-memory session. getSid returns null afterwards.
	 */
	public void signOut()
	{
	
		Tracker t = GAnalyticsHelper.getInstance(lastContext).getTracker();
		t.send(new HitBuilders.EventBuilder()
				.setCategory(
						lastContext.getResources().getString(
								R.string.ga_event_category_social_engine))
				.setAction(
						lastContext.getResources().getString(
								R.string.ga_event_action_social_logout))
				.build());
		prefs = new Preferences(lastContext);
		prefs.saveAuthToken(null);
		prefs.clearGCMKey();

		isSignin = false;
		user = null;
		PID = 0;
		SID = null;
		

	}

	/**
	 * Replaces the session ids and then persists them through setSigned, so lastContext must be
	 * valid when this runs.
	 */
	public static void setSid(String _sid, int _id) {
		SID = _sid;
		PID = _id;
		Core.getInstance().setSigned();
	}

	public static String getSid() {
		return SID;
	}

	public static int getPid() {
		return PID;
	}

	public Boolean isSigned() {
		return isSignin;
	}

	// DEVICE ID

	public String getaID() {
		return androidID;
	}

	private Preferences prefs;

	/**
	 * Lazily built on lastContext; later calls reuse the cached instance.
	 */
	public Preferences getPreferences() {
		if (prefs == null)
			prefs = new Preferences(lastContext);

		return prefs;
	}

	/**
	 * The given context is used only when no Preferences exists yet; otherwise it is ignored.
	 */
	public Preferences getPreferences(Context cont) {
		if (prefs == null)
			prefs = new Preferences(cont);

		return prefs;
	}

	public void Init(Activity context, int type) {

		// IMAGE_TYPE and FOLDER_NAME are static, so a second Init call overwrites them for
		// everyone.
		IMAGE_TYPE = type;
		FOLDER_NAME = context.getResources().getString(R.string.folder_name);
		lastContext = context;
		lastActivity = context;
		prefs = new Preferences(lastContext);
		gcmKey = prefs.getGCMKey();
		DEVICE = getDeviceName();
		androidID = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// A stored token restores the session without a network call and records an analytics
		// sign-in for the restored PID.
		if (prefs.getAuthToken() != null) {
			SID = prefs.getAuthToken();
			PID = prefs.getUserID();
			isSignin = true;

			Tracker t = GAnalyticsHelper.getInstance(context).getTracker();

			t.set("&uid", String.valueOf(PID));
			t.send(new HitBuilders.EventBuilder()
					.setCategory(
							context.getResources().getString(
									R.string.ga_event_category_social_engine))
					.setAction(
							context.getResources().getString(
									R.string.ga_event_action_social_signin))
					.build());

		}

		// A new queue is built on every Init. Its cache is cleared at once, which matches
		// addRequest disabling caching per request.
		queue = Volley.newRequestQueue(context);
		queue.getCache().clear();

		// The image loader shares the request queue but keeps its own disk cache.
		imageLoader = new ImageLoader(queue, new MyDiskCache(context));

		// Only the integer resource value 1 turns isolated mode on.
		isolated = context.getResources().getInteger(R.integer.isolated) == 1;

	}

	/**
	 * Example: manufacturer "acme" and model "X1" give "Acme X1". Model "acme x1" starts with
	 * "acme", so only the model is used, giving "Acme x1".
	 */
	private String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Only the first character is uppercased; null or empty input returns "".
	 */
	private String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	// Open loginForm
	public void openSession(ICommandDoneCallback callBack) {
		// When already signed in, the callback runs at once on the caller's thread. Otherwise it
		// is handed over through a static field on LoginSelectorLayout and the login screen starts
		// with request code 100.
		if (isSignin)
			callBack.onCommandDone();
		else {
			Intent wwIntent = new Intent(lastActivity,
					LoginSelectorLayout.class);
			LoginSelectorLayout.doneCallBack = callBack;
			lastActivity.startActivityForResult(wwIntent, 100);
		}
	}

	public void ShowEventLog(int action) {
		Intent wwIntent = new Intent(lastActivity, SimpleLog.class);
		wwIntent.putExtra("act", action);
		lastActivity.startActivityForResult(wwIntent, 964);

	}

	/**
	 * A cached user answers at once. Otherwise the callback is stored until onRequestOk gets
	 * REQUEST_USER_INFO. A second call before then replaces the first callback.
	 */
	public void loadUserInfo(ICommandDoneCallback callBack) {
		if (user != null)
			callBack.onCommandDone();
		else {
			userLoadCallBack = callBack;
			RequestUserInfo reqUserInfo = new RequestUserInfo();
			reqUserInfo.addOnOkCallback(this);
			reqUserInfo.addOnFailCallback(this);
			reqUserInfo.Request(PID);
		}
	}

	/**
	 * The callback is only stored here, for retrieval through getUploadFCallback; only the path
	 * goes into the intent.
	 */
	public void uploadPicture(Context contex, String path,
			ICommandDoneCallback callBack) {
		uploadCallBack = callBack;

		Intent wwIntent = new Intent(contex, UploadPhoto.class);
		wwIntent.putExtra("path", path);
		contex.startActivity(wwIntent);
	}

	// Login Module Functions

	public void RegisterUser(Context context, String _mail, String _name,
			String _pass) {
		// The context must implement IRequestCallback or the casts below throw ClassCastException.
		// Core and the screen are each registered for success and failure.
		lastContext = context;
		RequestRegister reg = new RequestRegister();
		reg.addOnOkCallback(this);
		reg.addOnFailCallback(this);
		reg.addOnFailCallback((IRequestCallback) context);
		reg.addOnOkCallback((IRequestCallback) context);
		reg.Request(context, _mail, _pass, _name, DEVICE);
	}

	/**
	 * Same callback setup as RegisterUser, but only mail and password are sent.
	 */
	public void SigninUser(Context context, String _mail, String _pass) {
		lastContext = context;
		RequestSignIn reg = new RequestSignIn();
		reg.addOnOkCallback(this);
		reg.addOnFailCallback(this);
		reg.addOnFailCallback((IRequestCallback) context);
		reg.addOnOkCallback((IRequestCallback) context);
		reg.Request(_mail, _pass);
	}

	/**
	 * The picture travels through the selPic field, not the intent; only the from_start flag is
	 * passed, with request code 111.
	 */
	public void openViewPic(UPicture selPic) {
		this.selPic = selPic;
		Intent viewIntent = new Intent(lastContext, ViewPicLayout.class);

		viewIntent.putExtra("from_start", 1);

		lastActivity.startActivityForResult(viewIntent, 111);
	}

	/**
	 * Saves whatever SID and PID hold now. The GCM key is sent only when non-empty, the value
	 * restored by Init or set by InitGCM.
	 */
	public void setSigned() {
		isSignin = true;
		prefs = new Preferences(lastContext);
		prefs.saveAuthToken(SID);
		prefs.saveUserID(PID);
		if (gcmKey.length() > 0) {
			RequestSetGCMKey req = new RequestSetGCMKey();
			req.Request(gcmKey);
		}
	}

	@Override
	public void onRequestOk(BaseRequestData data) {
		// For register and sign-in this persists the current SID and PID, so they must already be
		// set, for example through setSid.
		switch (data.requestType) {
		case REQUEST_REGISTER:
		case REQUEST_SIGNIN:
			isSignin = true;
			prefs = new Preferences(lastContext);
			prefs.saveAuthToken(SID);
			prefs.saveUserID(PID);
			break;
		case REQUEST_USER_INFO:
			// The request data is cast to PUser. A null result leaves user and the pending
			// callback unchanged.
			PUser us = (PUser) data;
			if (us != null) {
				user = us;

				// The callback fires once and is then cleared, so a later USER_INFO result does
				// not repeat it.
				if (userLoadCallBack != null) {
					userLoadCallBack.onCommandDone();
					userLoadCallBack = null;
				}
			}
			break;
		}
	}

	/**
	 * Failures are ignored here, so a pending userLoadCallBack stays stored until a later
	 * successful load.
	 */
	@Override
	public void onRequestFail(ErrorResponse badAnsw) {

	}

	@Override
	public void onNewItems(BaseRequestData data) {
		
	}

}
