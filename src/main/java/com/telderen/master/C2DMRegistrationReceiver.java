/*
 * Handles registration broadcasts by logging a warning. It also holds a helper that stores a
 * registration id in the default shared preferences, and one that posts an auto-cancelling
 * notification.
 */
package com.telderen.master;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class C2DMRegistrationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.w("C2DM", "Registration Receiver called");

	}

	private void saveRegistrationId(Context context, String registrationId) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		SharedPreferences.Editor edit = prefs.edit();

		// Stored under the key "regId"; commit writes synchronously.
		edit.putString("regId", registrationId);

		edit.commit();

	}

	public void createNotification(Context context, String registrationId) {

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification noty = new Notification(R.drawable.app_icon, "Registration successful", System.currentTimeMillis());

		// FLAG_AUTO_CANCEL removes the notification once the user taps it; id 0 makes repeats
		// replace each other.
		noty.flags |= Notification.FLAG_AUTO_CANCEL;

		notificationManager.notify(0, noty);

	}

}
