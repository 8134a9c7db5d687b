// Stand-in for Azure's NotificationHub: a push server with no Azure behind it.
// It keeps the handle and tags of the last registration.
package com.microsoft.windowsazure.messaging;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NotificationHub {

	private String handle;
	private List<String> tags = Collections.emptyList();

	public NotificationHub(String hubPath, String connectionString, Context context) {
	}

	public synchronized void register(String handle, String... tags) {
		this.handle = handle;
		this.tags = Collections.unmodifiableList(Arrays.asList(tags.clone()));
	}

	public synchronized String getHandle() {
		return handle;
	}

	public synchronized List<String> getTags() {
		return tags;
	}
}
