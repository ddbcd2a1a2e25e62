/* Stand-in for Google Analytics HitBuilders: each builder makes the hit's parameter map
 * (Measurement Protocol keys) for Tracker.send. */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	protected static class HitBuilder<T extends HitBuilder> {
		private final Map<String, String> map = new HashMap<String, String>();

		@SuppressWarnings("unchecked")
		public final T set(String paramName, String paramValue) {
			map.put(paramName, paramValue);
			return (T) this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(map);
		}
	}

	public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
		public AppViewBuilder() {
			set("&t", "screenview");
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder() {
			set("&t", "event");
		}

		public EventBuilder setCategory(String category) {
			return set("&ec", category);
		}

		public EventBuilder setAction(String action) {
			return set("&ea", action);
		}

		public EventBuilder setLabel(String label) {
			return set("&el", label);
		}
	}

	public static class TimingBuilder extends HitBuilder<TimingBuilder> {
		public TimingBuilder() {
			set("&t", "timing");
		}

		public TimingBuilder setCategory(String category) {
			return set("&utc", category);
		}

		public TimingBuilder setVariable(String variable) {
			return set("&utv", variable);
		}

		public TimingBuilder setValue(long value) {
			return set("&utt", Long.toString(value));
		}

		public TimingBuilder setLabel(String label) {
			return set("&utl", label);
		}
	}
}
