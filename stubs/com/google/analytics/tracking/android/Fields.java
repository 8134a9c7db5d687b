// Stand-in for Google Analytics v3's Fields: the parameter names the app sets.
package com.google.analytics.tracking.android;

public final class Fields {

	public static final String SCREEN_NAME = "&cd";

	private Fields() {
	}
}
