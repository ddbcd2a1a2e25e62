/* Stand-in for the VK SDK's VKSdk: authorize signs in the StandInAccount without any UI and tells
 * the listener (onReceiveNewToken, or onAccessDenied when refused) on the main looper. */
package com.vk.sdk;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.api.VKError;


public class VKSdk {
	private static VKSdkListener listener;
	private static String appId;
	private static VKAccessToken accessToken;

	public static void initialize(VKSdkListener sdkListener, String vkAppId) {
		if (sdkListener == null) {
			throw new NullPointerException("VK SDK listener cannot be null");
		}
		listener = sdkListener;
		appId = vkAppId;
	}

	/**
	 * scope is ignored here; the SDK asks the user for exactly those permissions.
	 */
	public static void authorize(String... scope) {
		if (listener == null || appId == null) {
			throw new IllegalStateException("VKSdk.initialize was not called");
		}
		final VKSdkListener l = listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (StandInAccount.refuse) {
					VKError error = new VKError(VKError.VK_API_CANCELED);
					error.errorMessage = "User canceled request";
					l.onAccessDenied(error);
					return;
				}
				VKAccessToken token = new VKAccessToken();
				token.userId = String.valueOf(StandInAccount.id);
				accessToken = token;
				l.onReceiveNewToken(token);
			}
		});
	}

	// The token of the last authorization, or null.
	public static VKAccessToken getAccessToken() {
		return accessToken;
	}
}
