/*
 * Callback handed the BaseDrawable object that has just been created.
 */
package interfaces;

import pritanor.BaseDrawable;

public interface IDrawableCreationCallBack {
	void onCreate(BaseDrawable obj);
}
