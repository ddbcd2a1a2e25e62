/* Stand-in for the VK SDK's VKParameters: a VK API call's parameters, name to value. */
package com.vk.sdk.api;

import java.util.HashMap;

public class VKParameters extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	// from(name1, value1, name2, value2, ...)
	public static VKParameters from(Object... args) {
		VKParameters result = new VKParameters();
		for (int i = 0; i + 1 < args.length; i += 2) {
			result.put(String.valueOf(args[i]), args[i + 1]);
		}
		return result;
	}
}
