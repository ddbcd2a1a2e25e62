/*
 * Callback handed the Bitmap that results from applying an effect.
 */
package interfaces;

import android.graphics.Bitmap;

public interface IEffectCallBack {
	void onApply(Bitmap bmp);
}
