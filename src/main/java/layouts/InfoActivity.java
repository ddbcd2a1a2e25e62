/*
 * Shows a static info screen with the same app_type-based icon rule as the list version, the
 * bundled legal.html asset in a web view, and a text line of version name plus build time. The
 * build time is the modification timestamp of the classes.dex entry in the installed APK,
 * formatted with the default locale's date and time format.
 */
package layouts;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import tortevan.es2.R;

import tools.GAnalyticsHelper;

public class InfoActivity extends Activity {
	private static final String TAG = "photoframes-hd-InfoActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.info_layout);
		
		// Get a Tracker and report the screen view
		Tracker t = GAnalyticsHelper.getInstance(this)
				.getTracker();
		t.setScreenName(this.getClass().getName());
		t.send(new HitBuilders.AppViewBuilder().build());
		
		ImageView iconIV = (ImageView) findViewById(R.id.imageView1);
		int appID = getResources().getInteger(R.integer.app_type);
		// -1 means the pro icon; otherwise the drawable is looked up by the name pkg_<id>_icon.
		if (appID!=-1){
			iconIV.setImageResource(getResources().getIdentifier("pkg_"+appID+"_icon", "drawable", this.getPackageName()));
		}else{
			iconIV.setImageResource(R.drawable.pkg_pro_icon);
		}

		WebView web = (WebView) findViewById(R.id.webView1);
		web.loadUrl("file:///android_asset/legal.html");

		TextView tv = (TextView) findViewById(R.id.textView1);
		// Build time is taken from the timestamp of classes.dex inside the APK
		String buildTime = "";
		// Every exception is caught, so a missing APK or a missing classes.dex entry only leaves
		// buildTime as an empty string.
		try {
		    ApplicationInfo ai = getPackageManager().getApplicationInfo(this.getPackageName(), 0);
		    ZipFile zf = new ZipFile(ai.sourceDir);
		    ZipEntry ze = zf.getEntry("classes.dex");
		    long time = ze.getTime();
		    zf.close();
		    buildTime = SimpleDateFormat.getInstance().format(new Date(time));
		}catch(Exception e) {
		}

		String versionName;
		// If the package lookup fails, the text view keeps whatever text the layout gives it.
		try {
			versionName = getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionName;
			tv.setText(getString(R.string.version_txt) + versionName + " at "
					+ buildTime);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

}
