/*
 * Callback that receives the list of AdvInfo entries once they are loaded.
 */
package interfaces;

import java.util.ArrayList;

import tools.AdvInfo;

public interface IAdReceiverCallback {
	void onAdInfoReceived(ArrayList<AdvInfo> adList);
}
