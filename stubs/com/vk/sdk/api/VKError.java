/* Stand-in for the VK SDK's VKError: an SDK or API error, its code and message. */
package com.vk.sdk.api;

public class VKError {
	public static final int VK_API_ERROR = -101;
	public static final int VK_API_CANCELED = -102;

	public int errorCode;
	public String errorMessage;

	public VKError(int errorCode) {
		this.errorCode = errorCode;
	}
}
