/* Stand-in for the VK SDK's VKUtil: the SHA-1 fingerprints (hex) of a package's signing certificates. */
package com.vk.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;

public class VKUtil {

	// null when the package or its signatures cannot be read
	public static String[] getCertificateFingerprint(Context context, String packageName) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			String[] result = new String[info.signatures.length];
			for (int i = 0; i < info.signatures.length; i++) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(info.signatures[i].toByteArray());
				StringBuilder hex = new StringBuilder();
				for (byte b : md.digest()) {
					hex.append(String.format("%02X", b));
				}
				result[i] = hex.toString();
			}
			return result;
		} catch (Exception e) {
			return null;
		}
	}
}
