/*
 * Callback with no arguments, called once a command has finished.
 */
package interfaces;

public interface ICommandDoneCallback {
	void onCommandDone();
}
