/* Stand-in for codechimp's AppRater: counts launches in SharedPreferences and, at the 7th, asks
 * once for a rating; Rate opens the app's market://details page. */
package org.codechimp.apprater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRater {
	private static final int LAUNCHES_UNTIL_PROMPT = 7;
	private static final String PREFS = "apprater";

	public static void app_launched(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs.getBoolean("dontshowagain", false)) {
			return;
		}
		int launches = prefs.getInt("launch_count", 0) + 1;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("launch_count", launches);
		// Only the launch count is checked here, and the prompt offers only Rate or No thanks; the
		// library also waits some days after the first launch and offers a later reminder.
		if (launches >= LAUNCHES_UNTIL_PROMPT) {
			// asked once only, whatever the answer
			editor.putBoolean("dontshowagain", true);
			showRateDialog(context);
		}
		editor.commit();
	}

	private static void showRateDialog(final Context context) {
		CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
		new AlertDialog.Builder(context)
				.setTitle("Rate " + appName)
				.setMessage("If you enjoy using " + appName + ", please take a moment to rate it. Thanks for your support!")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + context.getPackageName()));
						if (!(context instanceof Activity)) {
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}
						try {
							context.startActivity(intent);
						} catch (ActivityNotFoundException e) {
						}
					}
				})
				.setNegativeButton("No, thanks", null)
				.show();
	}
}
