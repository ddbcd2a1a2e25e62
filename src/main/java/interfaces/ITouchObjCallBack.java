/*
 * Callback handed the CVarContainer object that was touched.
 */
package interfaces;

import tools.CVarContainer;

public interface ITouchObjCallBack {
	void onTouch(CVarContainer obj);
}
