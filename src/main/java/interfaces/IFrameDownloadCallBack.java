/*
 * Callback handed the frameInfo of a frame once it has downloaded.
 */
package interfaces;

import SerializableCore.frameInfo;

public interface IFrameDownloadCallBack {
	void onDownload(frameInfo inf);
}
