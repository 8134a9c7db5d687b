/*
 * Tests of push messages: registration with the notification hub at start, and how a GCM message
 * is handled in the foreground, in the background, and when it asks to confirm or cancel an order.
 * push imitates a delivery by sending the GCM receive broadcast to the app's package with the
 * message, its code and the order id. dialog and message read the alert that follows. Tests that
 * need a customer id store it before launch; the hub's tags and the replies to an order push then
 * carry it.
 */
package com.telderen.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.telderen.master.utilities.Globals;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PushTest extends AppTestCase {

	/** a push as GCM delivers it */
	void push(String msg, String code, long orderId) {
		// Sends an ordered broadcast with the app's package as its category; order_id travels as a
		// string.
		app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("msg", msg).putExtra("msg_code", code).putExtra("order_id", String.valueOf(orderId)), null);
		// Runs the receiver before the test looks at dialogs or notifications.
		idle();
	}

	void customerId(long id) {
		// commit writes at once, so the id is stored before the launch that follows.
		app.getSharedPreferences(Globals.preferences_file_name, Context.MODE_PRIVATE).edit()
				.putLong(Globals.preference_customerId, id).commit();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	@Test
	public void startRegistersWithTheHubTaggedWithTheCustomerId() throws Exception {
		server.seed().put("servicebus_name", "hub");
		customerId(42);
		launch();
		// Registration runs in the background, and the handle's arrival marks its end. The handle
		// must equal the GCM registration id, tagged with the platform and customer id 42.
		waitFor(() -> Globals.hub.getHandle() != null);
		assertEquals(GoogleCloudMessaging.getInstance(app).register(), Globals.hub.getHandle());
		assertEquals(Arrays.asList("Android", "42"), Globals.hub.getTags());
	}

	@Test
	public void noRegistrationWithoutAHubNameAndNoTagWithoutACustomerId() throws Exception {
		launch();
		// Without servicebus_name no hub is created. With it but with no customer id, only the
		// platform tag is set.
		assertNull(Globals.hub);
		server.seed().put("servicebus_name", "hub");
		launch();
		waitFor(() -> Globals.hub.getHandle() != null);
		assertEquals(Arrays.asList("Android"), Globals.hub.getTags());
	}

	@Test
	public void aPushWhileTheAppShowsAScreenShowsItsMessage() {
		launch();
		push("Your order is on its way", "200", 5);
		// In the foreground a push is an alert titled Notification with one OK button, and no
		// system notification is posted.
		assertEquals("Your order is on its way", message());
		assertEquals("Notification", shadowOf(dialog()).getTitle().toString());
		assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		assertEquals("OK", dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		tap(dialog().getButton(AlertDialog.BUTTON_NEUTRAL));
		assertFalse(dialog().isShowing());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void aPushInTheBackgroundIsANotificationWhoseTapShowsTheMessage() throws Exception {
		launch();
		// Once paused and stopped, the app posts a notification instead, titled with the app name,
		// and shows no alert.
		mainController.pause().stop();
		push("Your order is ready", "200", 5);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getNotification(C2DMMessageReceiver.NOTIFICATION_ID);
		assertEquals("Your order is ready", shadowOf(notification).getContentText().toString());
		assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle().toString());
		assertNull(dialog());

		// Tapping the notification starts the splash screen, which starts MainActivity, and that
		// activity shows the message with OK.
		notification.contentIntent.send();
		Intent tapped = shadowOf(app).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), tapped.getComponent().getClassName());
		Robolectric.buildActivity(SplashActivity.class, tapped).setup();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		assertEquals("Your order is ready", message());
		assertEquals("OK", dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
	}

	@Test
	public void anOrderPushIsConfirmedOrCancelled() throws Exception {
		customerId(42);
		long order = server.addOrder(new JSONObject().put("user_id", 1).put("branch_id", 1)).getLong("id");
		launch();
		// Code 251 asks for an answer. Confirm replies with code 252 and customer id 42; Cancel
		// order sets the server's order to status 4 and replies with code 253.
		push("Your order will take an hour. Go on?", "251", order);
		assertEquals("Your order will take an hour. Go on?", message());
		assertEquals("Confirm", dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		tap(dialog().getButton(AlertDialog.BUTTON_NEUTRAL));
		waitFor(() -> server.userThreads().size() == 1 && !dialog().isShowing());
		assertEquals("User Confirmed " + order + " 42 252", thread(0));

		push("Your order will take an hour. Go on?", "251", order);
		assertEquals("Cancel order", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		tap(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
		waitFor(() -> app.getString(R.string.order_canceled).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(4, server.order(order).getInt("status_id"));
		waitFor(() -> server.userThreads().size() == 2);
		assertEquals("User Cancelled " + order + " 42 253", thread(1));
	}

	/** message, order_id, customer_id and code of the i-th stored reply to a push */
	String thread(int i) {
		JSONObject t = server.userThreads().get(i);
		// optString gives "" for a missing key, so a missing field shows as an empty part.
		return t.optString("message") + " " + t.optString("order_id") + " " + t.optString("customer_id") + " " + t.optString("code");
	}

	@Test
	public void cancellingAnOrderTheServerDoesNotHaveSaysSo() throws Exception {
		launch();
		// Order 99 is not on the server, so cancelling it ends in the error toast and creates no
		// order.
		push("Go on?", "251", 99);
		tap(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
		waitFor(() -> app.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.orders().isEmpty());
	}
}
