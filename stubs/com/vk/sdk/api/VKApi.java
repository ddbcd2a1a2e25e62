/* Stand-in for the VK SDK's VKApi: entry to the VK API method groups the app uses. */
package com.vk.sdk.api;

import com.vk.sdk.api.methods.VKApiUsers;

public class VKApi {

	public static VKApiUsers users() {
		return new VKApiUsers();
	}
}
