// Stand-in for Google Analytics v3's MapBuilder: builds the parameters of a hit.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> params = new HashMap<String, String>();

	private MapBuilder() {
	}

	public static MapBuilder createAppView() {
		return new MapBuilder();
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(params);
	}
}
