/*
 * Receives Google Cloud Messaging broadcasts and shows each message either as an in-app dialog or
 * as a system notification, depending on the screen recorded in Globals.currentLocation.
 * Send-error and deleted-message intents become text built from the intent extras. Ordinary
 * messages pass their msg, msg_code and order_id extras along. On the home screen,
 * sendNotification calls the static listener directly, so setLisener must have been called before
 * a message arrives there.
 */
package com.telderen.master;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.telderen.master.utilities.Globals;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class C2DMMessageReceiver extends BroadcastReceiver {

	NotificationCompat.Builder builder;
	private NotificationManager mNotificationManager;
/**
 * Callback for showing a push message in-app; this receiver always passes false as the last
 * argument.
 */
public static	interface pushDialog{
		void showPushDialog(String pushMessage,String msg_code,String order_id,boolean cameFromNotification);
	
	
	}
	        /**
	         * Static, so a listener registered once reaches whichever receiver instance handles
	         * each broadcast.
	         */
	        static pushDialog lisener;
	public static final int NOTIFICATION_ID = 1;
	Context ctx;

	@Override
	public void onReceive(Context context, Intent intent) {
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

		// Kept so sendNotification can reach system services and resources for this broadcast.
		this.ctx=context;
		String messageType = gcm.getMessageType(intent);
		if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
			sendNotification("Send error: " + intent.getExtras().toString(),null,null);
		} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
			sendNotification("Deleted messages on server: " + intent.getExtras().toString(),null,null);
			// If it's a regular GCM message, do some work.
		} else {
			// Post notification of received message.
			String msg = intent.getExtras().getString("msg");
			String message_code = intent.getExtras().getString("msg_code");
			String order_id = intent.getExtras().getString("order_id");
			sendNotification(msg,message_code,order_id);
		}
		setResultCode(Activity.RESULT_OK);
	}
	private void sendNotification(String msg,String code,String order) {
		// Set on every call, including the dialog path; SplashActivity reads it to decide whether
		// to forward the message extras to MainActivity.
		Globals.fromNotification=true;
		mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent goTo = new Intent(ctx, SplashActivity.class);
		goTo.putExtra("message", msg);
		goTo.putExtra("message_code", code);
		goTo.putExtra("order_id", order);
		// FLAG_CANCEL_CURRENT discards any earlier pending intent with request code 0, so the
		// newest message's extras are the ones delivered.
		final int flags = PendingIntent.FLAG_CANCEL_CURRENT;
		final int requestCode = 0;
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, requestCode, goTo, flags);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx).setSmallIcon(R.drawable.app_icon).setContentTitle(ctx.getResources().getString(R.string.app_name)).setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentText(msg).setDefaults(Notification.DEFAULT_SOUND);

		mBuilder.setAutoCancel(true);

		// On the home screen the message is shown as a dialog, otherwise as a notification
		if (Globals.currentLocation==Globals.FragmentId.HOMESCREEN){
			// On the home screen only the dialog appears. Afterwards currentLocation is NO, which
			// matches neither branch, so later messages show nothing until some other code changes
			// it.
			lisener.showPushDialog(msg,code,order,false);
			Globals.currentLocation=Globals.FragmentId.NO;
		}
		else if (Globals.currentLocation==null||Globals.currentLocation==Globals.FragmentId.BACK){
		// With no recorded screen, or BACK, a notification opening SplashActivity is posted; the
		// fixed id 1 makes each new one replace the previous.
		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());}

	}
static int nummsgs=0;
	public static void setLisener(pushDialog lis) {
		lisener = lis;
		
	}
	
}
