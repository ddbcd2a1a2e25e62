/*
 * Lets the user confirm or edit a display name before a social account is registered. The "name"
 * extra prefills the field, and OK trims the name and returns it in the result's "name" extra.
 * Cancel returns RESULT_CANCELED with no data.
 */
package layouts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import tortevan.es.hd.R;

/**
 * A new social account: shows the proposed name for editing; OK returns the confirmed "name".
 */
public class ConfirmRegisterLayout extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.confirm_register);

		final EditText nameEd = (EditText) findViewById(R.id.confirm_name);
		String name = getIntent().getStringExtra("name");
		// Without a "name" extra the field starts empty.
		if (name != null)
			nameEd.setText(name);

		Button okBtn = (Button) findViewById(R.id.confirm_ok);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String confirmed = nameEd.getText().toString().trim();
				// A blank or whitespace-only name shows the error and keeps the screen open.
				if (confirmed.length() == 0) {
					nameEd.setError(getString(R.string.invalid_name));
					return;
				}
				Intent res = new Intent();
				res.putExtra("name", confirmed);
				setResult(RESULT_OK, res);
				finish();
			}
		});

		Button cancelBtn = (Button) findViewById(R.id.confirm_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
