/*
 * Callback handed the file path where something was saved.
 */
package interfaces;

public interface ISaveCallBack {
	void onSave(String path);
}
