/* Stand-in for the VK SDK's VKAccessToken: the token VKSdk.authorize hands out. */
package com.vk.sdk;

public class VKAccessToken {
	public String userId;
}
