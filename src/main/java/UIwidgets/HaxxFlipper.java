package UIwidgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * ViewFlipper that survives the "Receiver not registered" error some systems throw when it is
 * detached from its window.
 */
public class HaxxFlipper extends ViewFlipper {

	public HaxxFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow() {
		try {
			super.onDetachedFromWindow();
		} catch (IllegalArgumentException e) {
			// When super fails partway, stopFlipping still ends the automatic flipping.
			stopFlipping();
		}
	}
}
