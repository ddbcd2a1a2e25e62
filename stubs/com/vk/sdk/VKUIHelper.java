/* Stand-in for the VK SDK's VKUIHelper: keeps the activity on top (for VK dialogs); no VK activity
 * is ever started, so there is no activity result to take. */
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

public class VKUIHelper {
	private static Activity topActivity;

	public static void onResume(Activity activity) {
		topActivity = activity;
	}

	public static void onDestroy(Activity activity) {
		if (topActivity == activity) {
			topActivity = null;
		}
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent result) {
	}

	public static Activity getTopActivity() {
		return topActivity;
	}
}
