/*
 * Callback handed an int ID; BokehActivity's save callback treats 0 as success.
 */
package interfaces;

public interface ITouchCallBack {
	void onTouch(int ID);
}
