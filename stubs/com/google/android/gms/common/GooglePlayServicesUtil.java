/* Stand-in for Play services' GooglePlayServicesUtil: Play services are always reported available,
 * so the error calls, which the app makes only on another answer, are never reached. */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return null;
	}
}
