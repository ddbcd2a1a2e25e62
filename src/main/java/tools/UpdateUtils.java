package tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import tortevan.es.hd.R;

/**
 * Created at start: records the installed version and, on the first start after the version
 * changed, opens the what's-new page (InternalWeb page 4) once. A first install only records.
 */
public class UpdateUtils {
	private static final String KEY_VERSION = "installed_version";
	private static final int PAGE_WHATSNEW = 4;

	public UpdateUtils(Activity act) {
		int version;
		try {
			version = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Without a version code nothing is recorded or shown.
			return;
		}
		SettingsHolder settings = SettingsHolder.getInstance(act);
		// -1 means nothing was recorded yet: a first install stores its version and opens no page.
		int recorded = settings.getInt(KEY_VERSION, -1);
		if (recorded == version) return;
		// Stored before the page opens, so it shows once per version even if starting it fails.
		settings.putInt(KEY_VERSION, version);
		if (recorded == -1) return;

		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(act.getString(R.string.url_scema)
				+ "://studio.example?page=" + PAGE_WHATSNEW));
		// setPackage keeps the link inside this app.
		web.setPackage(act.getPackageName());
		try {
			// for a result, so the start screen takes Core back when the page closes
			act.startActivityForResult(web, 0);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
}
