/* Stand-in for support-v4 ActivityCompat: hands the runtime-permission calls on to the framework Activity. */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		// Unlike support-v4, there is no fallback below API 23.
		activity.requestPermissions(permissions, requestCode);
	}

	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		return activity.shouldShowRequestPermissionRationale(permission);
	}
}
