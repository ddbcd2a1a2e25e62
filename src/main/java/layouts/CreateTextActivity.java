/*
 * Edits a copy of TextParams in place as the user drags the size bar, picks a colour or cycles the
 * typeface, and showParams() redraws the field after each change. The params survive recreation
 * through the saved state bundle. Only OK copies the typed text into them and returns them to the
 * caller.
 */
package layouts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.margaritov.preference.colorpicker.ColorPickerDialog;
import net.margaritov.preference.colorpicker.ColorPickerDialog.OnColorChangedListener;

import pritanor.TextParams;

import tortevan.es.hd.R;

import tools.GAnalyticsHelper;

/**
 * Text editor: the text, its colour, size and typeface. Started empty for a new text, or with
 * "params" and "objid" of the text object to change. OK returns "params" and "objid" (-1 for a
 * new text); an empty text is not returned.
 */
public class CreateTextActivity extends Activity implements OnClickListener {

	/**
	 * Smallest text size, to which the seek bar's progress is added: progress 0 gives size 10 and
	 * progress 14 gives size 24.
	 */
	private static final int MIN_SIZE = 10;

	private EditText textEdit;
	private TextParams params;
	/**
	 * Stays -1 when no "objid" extra is given, and the caller reads that as a new text.
	 */
	private int objId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.create_text_activity);

		Tracker t = GAnalyticsHelper.getInstance(this).getTracker();
		t.setScreenName(this.getClass().getName());
		t.send(new HitBuilders.AppViewBuilder().build());

		objId = getIntent().getIntExtra("objid", -1);
		TextParams par = null;
		// Saved state takes precedence over the intent, so changes made before recreation, such as
		// a new colour, are kept.
		if (savedInstanceState != null)
			par = savedInstanceState.getParcelable("params");
		if (par == null)
			par = getIntent().getParcelableExtra("params");
		// a copy, so the edited object is untouched until OK
		params = (par != null) ? new TextParams(par.text, par.color, par.size, par.typeface) : new TextParams();

		textEdit = (EditText) findViewById(R.id.text_edit);
		// Done only on a first start; on recreation the field is not reset to the original text.
		if (savedInstanceState == null && params.text != null)
			textEdit.setText(params.text);

		SeekBar sizeBar = (SeekBar) findViewById(R.id.text_size_bar);
		// Inverse of the mapping in the listener: size 24 gives progress 14, and any size under 10
		// clamps to progress 0.
		sizeBar.setProgress(Math.max(0, (int) params.size - MIN_SIZE));
		sizeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				params.size = progress + MIN_SIZE;
				showParams();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		findViewById(R.id.text_color_btn).setOnClickListener(this);
		findViewById(R.id.text_font_btn).setOnClickListener(this);
		findViewById(R.id.text_ok).setOnClickListener(this);
		findViewById(R.id.text_cancel).setOnClickListener(this);
		showParams();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putParcelable("params", params);
	}

	/**
	 * Shows the text in the chosen colour, size and typeface.
	 */
	private void showParams() {
		textEdit.setTextColor(params.color);
		textEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, params.size);
		textEdit.setTypeface(TextParams.getTypeface(params.typeface));
		Button fontBtn = (Button) findViewById(R.id.text_font_btn);
		fontBtn.setTypeface(TextParams.getTypeface(params.typeface));
		findViewById(R.id.text_color_btn).setBackgroundColor(params.color);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.text_color_btn) {
			ColorPickerDialog colorDialog = new ColorPickerDialog(this, params.color);
			colorDialog.setOnColorChangedListener(new OnColorChangedListener() {
				@Override
				public void onColorChanged(int color) {
					params.color = color;
					showParams();
				}
			});
			colorDialog.show();
		} else if (id == R.id.text_font_btn) {
			// Steps to the next typeface, wrapping from the last one back to 0.
			params.typeface = (params.typeface + 1) % TextParams.TYPEFACE_COUNT;
			showParams();
		} else if (id == R.id.text_ok) {
			// The typed text is copied into params only here, and it is kept untrimmed.
			params.text = textEdit.getText().toString();
			// an empty text is not returned, so nothing is added or changed
			if (params.text.trim().length() == 0) {
				setResult(RESULT_CANCELED);
			} else {
				Intent resultData = new Intent();
				resultData.putExtra("params", params);
				// Returned unchanged, so the caller can tell an edit of object objId from a new
				// text (-1).
				resultData.putExtra("objid", objId);
				setResult(RESULT_OK, resultData);
			}
			finish();
		} else if (id == R.id.text_cancel) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
