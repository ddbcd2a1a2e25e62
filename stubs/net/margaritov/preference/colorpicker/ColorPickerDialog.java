/* Stand-in for margaritov's ColorPickerDialog: a dialog of a few colour swatches and OK; OK hands
 * the picked colour (the initial one until a swatch is tapped) to the listener. */
package net.margaritov.preference.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Offers just eight fixed swatches, a preview panel and OK, where the library's dialog has a
 * continuous hue and saturation picker, so only those eight colours or the initial one can be
 * handed back.
 */
public class ColorPickerDialog extends Dialog implements View.OnClickListener {
	private static final int[] SWATCHES = { 0xFF000000, 0xFFFFFFFF, 0xFFFF0000, 0xFF00FF00,
			0xFF0000FF, 0xFFFFFF00, 0xFF00FFFF, 0xFFFF00FF };

	public interface OnColorChangedListener {
		public void onColorChanged(int color);
	}

	private OnColorChangedListener listener;
	private int color;
	private final View newColorPanel;
	private final Button okButton;

	public ColorPickerDialog(Context context, int initialColor) {
		super(context);
		color = initialColor;
		int size = (int) (40 * context.getResources().getDisplayMetrics().density);
		int margin = size / 8;

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(margin * 2, margin * 2, margin * 2, margin * 2);
		LinearLayout row = null;
		for (int i = 0; i < SWATCHES.length; i++) {
			if (i % 4 == 0) {
				row = new LinearLayout(context);
				root.addView(row);
			}
			View swatch = new View(context);
			swatch.setBackgroundColor(SWATCHES[i]);
			swatch.setTag(Integer.valueOf(SWATCHES[i]));
			swatch.setOnClickListener(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.setMargins(margin, margin, margin, margin);
			row.addView(swatch, lp);
		}
		// the colour OK will hand on
		newColorPanel = new View(context);
		newColorPanel.setBackgroundColor(color);
		LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size);
		panelParams.setMargins(margin, margin, margin, margin);
		root.addView(newColorPanel, panelParams);
		okButton = new Button(context);
		okButton.setText(android.R.string.ok);
		okButton.setOnClickListener(this);
		root.addView(okButton);
		setContentView(root);
	}

	public void setOnColorChangedListener(OnColorChangedListener l) {
		listener = l;
	}

	@Override
	public void onClick(View v) {
		if (v == okButton) {
			if (listener != null) {
				listener.onColorChanged(color);
			}
			dismiss();
			return;
		}
		color = ((Integer) v.getTag()).intValue();
		newColorPanel.setBackgroundColor(color);
	}
}
