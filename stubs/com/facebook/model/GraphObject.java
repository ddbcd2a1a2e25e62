/* Stand-in for Facebook SDK 3's GraphObject: a Graph answer backed by its JSON object. */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {

	JSONObject getInnerJSONObject();

	Object getProperty(String propertyName);

	final class Factory {

		// Views json as a GraphObject or GraphUser (the only types this stand-in has).
		public static <T extends GraphObject> T create(JSONObject json, Class<T> graphObjectClass) {
			return graphObjectClass.cast(new JsonGraphUser(json));
		}

		private static class JsonGraphUser implements GraphUser {
			private final JSONObject json;

			JsonGraphUser(JSONObject json) {
				this.json = json;
			}

			@Override
			public JSONObject getInnerJSONObject() {
				return json;
			}

			@Override
			public Object getProperty(String propertyName) {
				Object value = json.opt(propertyName);
				return value == JSONObject.NULL ? null : value;
			}

			@Override
			public String getId() {
				return (String) getProperty("id");
			}

			@Override
			public String getName() {
				return (String) getProperty("name");
			}
		}
	}
}
