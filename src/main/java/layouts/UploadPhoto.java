/*
 * Uploads the file named by the "path" extra with RequestUploadPhoto, with this activity as both
 * the success and the failure callback. Success runs the callback Core holds for uploads, failure
 * shows a toast, and in both cases the screen closes.
 */
package layouts;

import Requests.RequestUploadPhoto;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import core.Core;

import data.ErrorResponse;

import interfaces.BaseRequestData;
import interfaces.ICommandDoneCallback;
import interfaces.IRequestCallback;

import tortevan.es.hd.R;

/**
 * Publishes the picture at extra "path" with the signed session, then calls and clears
 * Core's upload callback.
 */
public class UploadPhoto extends Activity implements IRequestCallback {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.upload_photo);

		String path = getIntent().getStringExtra("path");
		// Without a path no request is sent; the failure handler is reused so the user sees the
		// same error toast and the screen closes.
		if (path == null) {
			onRequestFail(new ErrorResponse(Core.REQUEST_UPLOADPHOTO, ErrorResponse.NO_FILE));
			return;
		}

		RequestUploadPhoto req = new RequestUploadPhoto();
		req.addOnOkCallback(this);
		req.addOnFailCallback(this);
		req.Request(path);
	}

	@Override
	public void onRequestOk(BaseRequestData data) {
		ICommandDoneCallback cb = Core.getInstance().getUploadFCallback();
		// Cleared before it is run, so a new callback that the old one might register is not wiped
		// out afterwards.
		Core.getInstance().clearUploadFCallback();
		if (cb != null)
			cb.onCommandDone();
		finish();
	}

	@Override
	public void onRequestFail(ErrorResponse badAnsw) {
		Toast.makeText(this, getString(R.string.error_upload), Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public void onNewItems(BaseRequestData data) {
	}
}
