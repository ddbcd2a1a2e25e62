package interfaces;

/**
 * Base of every parsed back-end answer; requestType holds the Core.REQUEST_* constant of the
 * request that produced it.
 */
public class BaseRequestData {
	/**
	 * Callbacks that serve several requests check this first, as RegisterLayout.onRequestOk does.
	 */
	public int requestType;
}
