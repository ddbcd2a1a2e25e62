/*
 * Wraps this app's private SharedPreferences for the auth token, messaging key, user id and three
 * display switches. Each save writes through one shared editor and commits at once.
 */
package tools;

import android.content.Context;
import android.content.SharedPreferences;

import tortevan.es.core.R;

public class Preferences {

    // Member Variables ////////////////////////////////////////////////////////
    private SharedPreferences appSharedPrefs;
    /**
     * One editor serves every save; each save calls commit, which writes synchronously, and its
     * boolean result is ignored.
     */
    private SharedPreferences.Editor prefsEditor;

    // Constants ///////////////////////////////////////////////////////////////
    private static final String APP_SHARED_PREFS = "tortevan.es";

    // Private Variables ///////////////////////////////////////////////////////

	private boolean drfaultShowOnlySame 	= true;
    
    // Default Constructor /////////////////////////////////////////////////////
    public Preferences(Context context) {
        // A null context leaves both fields null, so any later get or save throws
        // NullPointerException.
        if(context != null)
        {
            this.appSharedPrefs = context.getSharedPreferences(APP_SHARED_PREFS,
                    Context.MODE_PRIVATE);
            this.prefsEditor = appSharedPrefs.edit();
          
            // A resource value of 1 gives true and any other value gives false; getShowOnlySame
            // returns this while nothing is stored.
            drfaultShowOnlySame = context.getResources().getInteger( R.integer.show_only_same ) == 1 ? true : false;
        }
    }
    
    // User specific substance /////////////////////////////////////////////////
    
    public String getAuthToken()
    {
        // Returns null when no token has been saved.
        return this.appSharedPrefs.getString("token", null);
    }
    
    public void saveAuthToken(String text)
    {
        this.prefsEditor.putString("token", text);
        this.prefsEditor.commit();
    }
    
    public String getGCMKey()
    {
        return this.appSharedPrefs.getString("gcm_key", "");
    }
    
    public void clearGCMKey()
    {
    	// Stores the same empty value that getGCMKey returns when nothing is saved, so a cleared
    	// key reads like one never set.
    	this.prefsEditor.putString("gcm_key", "");
        this.prefsEditor.commit();
    }
    
    public void saveGCMKey(String text)
    {
        this.prefsEditor.putString("gcm_key", text);
        this.prefsEditor.commit();
    }
    
    public int getUserID()
    {
        // Returns 0 when no id has been saved.
        return this.appSharedPrefs.getInt("id", 0);
    }
    
    public void saveUserID(int id)
    {
        this.prefsEditor.putInt("id", id);
        this.prefsEditor.commit();
    }
    
    public boolean getShowLikes()
    {
        // Likes and comments show by default.
        return this.appSharedPrefs.getBoolean("show_likes", true);
    }
    
    public void saveShowLikes(boolean show)
    {
        this.prefsEditor.putBoolean("show_likes", show);
        this.prefsEditor.commit();
    }
    
    public boolean getShowComments()
    {
        return this.appSharedPrefs.getBoolean("show_cmnt", true);
    }
    
    public void saveShowComments(boolean show)
    {
        this.prefsEditor.putBoolean("show_cmnt", show);
        this.prefsEditor.commit();
    }
    
    public boolean getShowOnlySame()
    {
        return this.appSharedPrefs.getBoolean("show_only_same", drfaultShowOnlySame);
    }
    
    public void saveShowOnlySame(boolean show)
    {
        this.prefsEditor.putBoolean("show_only_same", show);
        this.prefsEditor.commit();
    }
}
