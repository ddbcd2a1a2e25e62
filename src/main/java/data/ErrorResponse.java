package data;

import interfaces.BaseRequestData;

/**
 * A refused or failed request: the back end's error code, or a local one when there was no
 * usable answer.
 */
public class ErrorResponse extends BaseRequestData {
	// Local codes; the back end's own codes are positive (2 = wrong e-mail or password).
	public static final int NO_ANSWER = -1;
	public static final int BAD_ANSWER = -2;
	public static final int NO_FILE = -3;

	/**
	 * Either a back-end code or one of the negative local codes above; callers switch on both
	 * together, as RegisterLayout does.
	 */
	public int code;

	public ErrorResponse(int requestType, int code) {
		this.requestType = requestType;
		this.code = code;
	}
}
