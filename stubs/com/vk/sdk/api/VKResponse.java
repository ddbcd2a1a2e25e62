/* Stand-in for the VK SDK's VKResponse: a VK API call's JSON answer ({"response": ...}). */
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {
	public JSONObject json;
}
