/*
 * Receives a back-end request's parsed answer, its ErrorResponse failure, or new items.
 */
package interfaces;

import data.ErrorResponse;

public interface IRequestCallback {
	void onRequestOk(BaseRequestData data);

	void onRequestFail(ErrorResponse badAnsw);

	void onNewItems(BaseRequestData data);
}
