// Stand-in for the Facebook SDK's LoginManager: no Facebook behind it.
// Logging in signs in the account named by the system property facebook.id
// (cancelled when it is not set) and reports to the last registered callback on the main looper.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

	private static final LoginManager instance = new LoginManager();

	private volatile FacebookCallback<LoginResult> callback;

	private LoginManager() {
	}

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		final FacebookCallback<LoginResult> target = callback;
		final String id = System.getProperty("facebook.id");
		final AccessToken token = id == null ? null : new AccessToken(id);
		if (token != null) {
			AccessToken.setCurrentAccessToken(token);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (target == null) {
					return;
				}
				if (token == null) {
					target.onCancel();
				} else {
					target.onSuccess(new LoginResult(token));
				}
			}
		});
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
