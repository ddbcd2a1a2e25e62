/*
 * Checks the e-mail, name and password locally, then shows a progress dialog and asks Core to
 * register the user, passing this activity as the IRequestCallback. A register answer closes the
 * screen with RESULT_REGISTERED. A failure dismisses the dialog and reports the error code through
 * field errors and toasts.
 */
package layouts;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import core.Core;

import data.ErrorResponse;

import interfaces.BaseRequestData;
import interfaces.IRequestCallback;

import tortevan.es.hd.R;

/**
 * E-mail registration; on success the session is stored and LoginSelectorLayout gets result 100.
 */
public class RegisterLayout extends Activity implements IRequestCallback {
	public static final int RESULT_REGISTERED = 100;

	// back end's code for an e-mail already registered
	private static final int CODE_MAIL_TAKEN = 3;

	/**
	 * Non-cancellable, so the wait ends only with an answer of either kind or with the activity
	 * ending.
	 */
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register_layout);

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getText(R.string.process));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(false);

		Button regBtn = (Button) findViewById(R.id.reg_btn);
		regBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText mailEd = (EditText) findViewById(R.id.reg_email);
				EditText nameEd = (EditText) findViewById(R.id.reg_name);
				EditText passEd = (EditText) findViewById(R.id.reg_pass);

				// Every check runs even after one fails, so all invalid fields show their errors
				// together.
				boolean bDoRegister = true;
				String mail = mailEd.getText().toString().trim();
				String name = nameEd.getText().toString().trim();
				// The password is not trimmed, so spaces count toward the six-character minimum.
				String pass = passEd.getText().toString();

				if (!LoginSelectorLayout.isEmailValid(mail)) {
					mailEd.setError(getString(R.string.invalid_email));
					bDoRegister = false;
				}
				if (name.length() == 0) {
					nameEd.setError(getString(R.string.invalid_name));
					bDoRegister = false;
				}
				if (pass.length() < 6) {
					passEd.setError(getString(R.string.invalid_pass));
					bDoRegister = false;
				}

				if (bDoRegister) {
					mProgressDialog.show();
					Core.getInstance().RegisterUser(RegisterLayout.this, mail, name, pass);
				}
			}
		});
	}

	@Override
	public void onRequestOk(BaseRequestData data) {
		// Answers of other request types are ignored and leave the dialog showing.
		if (data.requestType != Core.REQUEST_REGISTER)
			return;
		mProgressDialog.dismiss();
		setResult(RESULT_REGISTERED);
		finish();
	}

	@Override
	public void onRequestFail(ErrorResponse badAnsw) {
		mProgressDialog.dismiss();
		// Code 3 marks the e-mail field as taken, and NO_ANSWER means there was no network reply.
		// Any other code, including BAD_ANSWER, gets the general error.
		switch (badAnsw.code) {
		case CODE_MAIL_TAKEN:
			((EditText) findViewById(R.id.reg_email)).setError(getString(R.string.mail_taken));
			Toast.makeText(this, getString(R.string.mail_taken), Toast.LENGTH_SHORT).show();
			break;
		case ErrorResponse.NO_ANSWER:
			Toast.makeText(this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
			break;
		default:
			Toast.makeText(this, getString(R.string.wrong_auth_serv_error), Toast.LENGTH_SHORT).show();
			break;
		}
	}

	@Override
	public void onNewItems(BaseRequestData data) {
	}

	@Override
	protected void onDestroy() {
		// Dismissed here so the dialog does not outlive the activity's window.
		mProgressDialog.dismiss();
		super.onDestroy();
	}
}
