/* Stand-in for the VK SDK's VKApiConst: VK API parameter names. */
package com.vk.sdk.api;

public class VKApiConst {
	public static final String USER_IDS = "user_ids";
}
