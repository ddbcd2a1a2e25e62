/* Stand-in for the VK SDK's VKCaptchaDialog: the stand-in never asks a captcha, so this only shows
 * the error's message on the top activity. */
package com.vk.sdk;

import android.app.Activity;
import android.app.AlertDialog;

import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {
	private final VKError captchaError;

	public VKCaptchaDialog(VKError captchaError) {
		this.captchaError = captchaError;
	}

	public void show() {
		Activity activity = VKUIHelper.getTopActivity();
		if (activity == null) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setMessage(captchaError.errorMessage)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
