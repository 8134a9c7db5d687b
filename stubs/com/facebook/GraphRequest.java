// Stand-in for the Facebook SDK's GraphRequest: no Facebook behind it.
// The me-request answers the signed-in account from the system properties
// facebook.email, facebook.first_name and facebook.last_name, on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the me-answer from system properties; the stored parameters are ignored, unlike the SDK,
 * which sends them, such as fields, with its Graph API request.
 */
public class GraphRequest {

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken token;
	private final GraphJSONObjectCallback callback;
	private Bundle parameters;

	private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
		this.token = token;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
		return new GraphRequest(token, callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void executeAsync() {
		final JSONObject me = new JSONObject();
		try {
			me.put("id", token.getUserId());
			putIfSet(me, "email", "facebook.email");
			putIfSet(me, "first_name", "facebook.first_name");
			putIfSet(me, "last_name", "facebook.last_name");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onCompleted(me, new GraphResponse());
				}
			}
		});
	}

	private static void putIfSet(JSONObject object, String key, String property) throws JSONException {
		String value = System.getProperty(property);
		if (value != null) {
			object.put(key, value);
		}
	}
}
