/*
 * Shows a user's name and a sign-out button, which stays visible only when someone is signed in
 * and the profile is their own. The name comes from Core's current user when its id matches.
 * Otherwise it comes from a RequestUserInfo call answered through this activity's callbacks.
 */
package layouts;

import Requests.RequestUserInfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import core.Core;

import data.ErrorResponse;
import data.PUser;

import interfaces.BaseRequestData;
import interfaces.IRequestCallback;

import tortevan.es.hd.R;

/**
 * A user's profile (extra "id", the signed user's from the start screen): the name and, for the
 * signed user, sign-out, which returns RESULT_OK with "requre_clear" so the start screen clears
 * its strip.
 */
public class UserProfile extends Activity implements IRequestCallback {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_profile);

		// Without an "id" extra the profile shown is Core.getPid()'s, so a signed user keeps the
		// sign-out button.
		int id = getIntent().getIntExtra("id", Core.getPid());

		Button signOut = (Button) findViewById(R.id.signout_btn);
		// The listener is still attached below, but a GONE button cannot be tapped.
		if (!Core.getInstance().isSigned() || id != Core.getPid())
			signOut.setVisibility(View.GONE);
		signOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Core.getInstance().signOut();
				Intent res = new Intent();
				res.putExtra("requre_clear", true);
				setResult(RESULT_OK, res);
				finish();
			}
		});

		PUser user = Core.getInstance().getUser();
		// The cached user is used only when the ids match; a null user or a different id goes to
		// the network.
		if (user != null && user.id == id) {
			showName(user);
		} else {
			RequestUserInfo req = new RequestUserInfo();
			req.addOnOkCallback(this);
			req.addOnFailCallback(this);
			req.Request(id);
		}
	}

	private void showName(PUser user) {
		((TextView) findViewById(R.id.profile_name)).setText(user.name);
	}

	@Override
	public void onRequestOk(BaseRequestData data) {
		// The reply may arrive after finish has been called, so views are left alone once the
		// activity is finishing.
		if (!isFinishing())
			showName((PUser) data);
	}

	@Override
	public void onRequestFail(ErrorResponse badAnsw) {
		if (!isFinishing())
			Toast.makeText(this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onNewItems(BaseRequestData data) {
	}
}
