/*
 * Drives the account screens end to end under Robolectric, against the server that AppTestCase
 * starts fresh for each test. It covers email sign-up and sign-in, Facebook sign-in whose profile
 * comes from facebook.* system properties, the forgotten-password link, profile display and
 * update, address add/edit/delete, and logout. Each test reaches a screen through the slide-down
 * menu, types into views by id and taps. It then lets the main looper run (waitFor/idle) before
 * checking both what the screen shows and what the server stored. Two Geocoder shadows control
 * reverse geocoding: one answers a preset address at once, the other blocks until the test
 * releases it.
 */
package com.telderen.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telderen.master.fragments.HomeScreenFragment;
import com.telderen.master.fragments.ProfileFragment;
import com.telderen.master.fragments.SignInUpFragment;
import com.telderen.master.utilities.Globals;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Signing up, in, with Facebook and out, and the profile with its addresses, each reached through the menu.
 */
public class AccountTest extends AppTestCase {

	/** the device's geocoder: answers the address a test puts here, wherever the device is */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * Static so a test can set it before launching the app; while unset, every lookup returns
		 * null.
		 */
		static List<Address> here;

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			// Ignores the coordinates and the maximum and always hands back the preset list.
			return here;
		}
	}

	/** opens the slide-down menu and taps the entry */
	static void menu(MainActivity main, int entry) {
		// Tapping the top bar opens the menu, so the entry exists to be tapped only after this
		// first tap.
		tap(main.findViewById(R.id.top_bar));
		tap(main.findViewById(entry));
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void type(Dialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	static Fragment screen(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	static Dialog dialog(MainActivity main, String tag) {
		return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/** waits for an error dialog (not a progress one) and gives its message, closing it as the user does */
	static String message() {
		// ProgressDialog extends AlertDialog, so without the instanceof test the loading dialog
		// shown during a request would be read instead of the error.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns a missing message into "null", so the equality check fails instead
		// of throwing.
		String message = String.valueOf(shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Clears the remembered latest dialog, so the next message() waits for a new dialog
		// instead of returning this one again.
		ShadowAlertDialog.reset();
		return message;
	}

	static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	long storedUserId() {
		// Reads the same key the app writes; 0 means no user is remembered.
		return app.getSharedPreferences(Globals.preferences_file_name, Context.MODE_PRIVATE).getLong(Globals.preference_userId, 0);
	}

	/** the app started by a signed-in user, once the home screen has loaded the profile */
	MainActivity launchSignedIn() {
		MainActivity main = launch();
		// The home screen sets Globals.userAccount once the profile request answers, so screens
		// opened after this see a loaded account.
		waitFor(() -> Globals.userAccount != null);
		return main;
	}

	static void pickDate(MainActivity main, int year, int month, int day) {
		tap(main.findViewById(R.id.roundRectangle6));
		DatePickerDialog picker = (DatePickerDialog) dialog(main, "datePicker");
		// Months are zero-based: a month of 4 is May, which is why the profile later shows "17 5
		// 1990".
		picker.updateDate(year, month, day);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void signingUpWithEmailSignsTheNewUserIn() throws Exception {
		// Taking this address first makes the first sign-up fail. This user is index 0, so the new
		// account is users().get(1).
		server.addUser(new JSONObject().put("email", "taken@example.com").put("password", "x"));
		MainActivity main = launch();
		menu(main, R.id.menu_profile);
		assertTrue(screen(main) instanceof SignInUpFragment);
		tap(main.findViewById(R.id.account_button));
		assertEquals("Sign up", text(main.findViewById(R.id.sign_up_text)));
		type(main, R.id.name, "Sara El Sayed");
		type(main, R.id.emailSign, "taken@example.com");
		type(main, R.id.password, "pass123");
		type(main, R.id.phone, "01001234567");
		tap(main.findViewById(R.id.sign_up_btn));
		assertEquals("An account with this e-mail already exists", message());

		type(main, R.id.emailSign, "sara@example.com");
		tap(main.findViewById(R.id.sign_up_btn));
		waitForToast("Welcome Sara");
		JSONObject stored = server.users().get(1);
		// The full name is split at the first space: first_name "Sara", last_name "El Sayed".
		assertEquals("Sara El Sayed sara@example.com pass123 01001234567", stored.getString("first_name") + " "
				+ stored.getString("last_name") + " " + stored.getString("email") + " " + stored.getString("password")
				+ " " + stored.getString("phone"));
		assertEquals(stored.getLong("id"), Globals.userId);
		// Signing up both sets the live user id and persists it, so a restart stays signed in.
		assertEquals(stored.getLong("id"), storedUserId());
		idle();
		assertTrue(screen(main) instanceof HomeScreenFragment);
	}

	@Test
	public void signingInWithEmailNeedsAKnownUserAndTheRightPassword() throws Exception {
		JSONObject omar = server.addUser(new JSONObject().put("first_name", "Omar").put("email", "omar@example.com")
				.put("password", "right1"));
		MainActivity main = launch();
		// While signed out, this entry also shows the sign-in form, and in its default mode
		// sign_up_btn signs in.
		menu(main, R.id.menu_prev);
		type(main, R.id.emailSign, "nobody@example.com");
		type(main, R.id.password, "right1");
		tap(main.findViewById(R.id.sign_up_btn));
		assertEquals("No account matches this e-mail and password", message());
		type(main, R.id.emailSign, "omar@example.com");
		type(main, R.id.password, "wrong1");
		tap(main.findViewById(R.id.sign_up_btn));
		// An unknown e-mail and a wrong password give the same message.
		assertEquals("No account matches this e-mail and password", message());

		type(main, R.id.password, "right1");
		tap(main.findViewById(R.id.sign_up_btn));
		waitForToast("Welcome Omar");
		assertEquals(omar.getLong("id"), Globals.userId);
		assertEquals(omar.getLong("id"), storedUserId());
		idle();
		assertTrue(screen(main) instanceof HomeScreenFragment);
		menu(main, R.id.menu_profile);
		// The profile shows Omar's address, so signing in also loaded his account.
		assertEquals("omar@example.com", text(main.findViewById(R.id.email)));
	}

	@Test
	public void facebookSignsUpAnAccountItDoesNotKnowThenSignsIn() throws Exception {
		// The Facebook sign-in reads its profile from these properties; the email one decides
		// whether it can go on (see facebookSaysWhyItCannotSignIn).
		System.setProperty("facebook.id", "fb-4711");
		System.setProperty("facebook.email", "laila@example.com");
		System.setProperty("facebook.first_name", "Laila");
		System.setProperty("facebook.last_name", "Abdel Aziz");
		try {
			MainActivity main = launch();
			menu(main, R.id.menu_fav);
			tap(main.findViewById(R.id.facebook_btn));
			waitForToast("Welcome Laila");
			// The server had no users, so exactly one means Facebook sign-in created the account
			// before signing in.
			assertEquals(1, server.users().size());
			JSONObject stored = server.users().get(0);
			assertEquals("fb-4711 laila@example.com Laila Abdel Aziz", stored.getString("facebook_id") + " "
					+ stored.getString("email") + " " + stored.getString("first_name") + " " + stored.getString("last_name"));
			assertEquals(stored.getLong("id"), storedUserId());
			idle();
			assertTrue(screen(main) instanceof HomeScreenFragment);
		} finally {
			// Cleared in finally so that later tests in the same JVM start without a Facebook
			// profile.
			for (String key : new String[] { "id", "email", "first_name", "last_name" })
				System.clearProperty("facebook." + key);
		}
	}

	@Test
	public void forgotPasswordOpensItsLinkInTheBrowser() {
		MainActivity main = launch();
		menu(main, R.id.menu_profile);
		tap(main.findViewById(R.id.forget_password));
		// The link opens as an ACTION_VIEW intent with the string resource as its data, not inside
		// the app.
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(main.getString(R.string.forget_password_link), browser.getDataString());
	}

	@Test
	public void profileShowsTheUserAndUpdateSavesTheEdits() throws Exception {
		// Gives Mona Adel with 200 points and a Home address at branch 1.
		JSONObject user = signedIn("01005550000");
		server.addOrder(new JSONObject().put("user_id", user.getLong("id")).put("branch_id", 1).put("lines",
				new JSONArray().put(new JSONObject().put("menu_item_id", 101).put("quantity", 2).put("price", 65.0))));
		MainActivity main = launchSignedIn();
		menu(main, R.id.menu_profile);
		assertTrue(screen(main) instanceof ProfileFragment);
		assertEquals("Mona Adel mona@example.com 01005550000 200 points EGP 158.2 1",
				text(main.findViewById(R.id.first_name)) + " " + text(main.findViewById(R.id.last_name)) + " "
						+ text(main.findViewById(R.id.email)) + " " + text(main.findViewById(R.id.phone_number)) + " "
						+ text(main.findViewById(R.id.points)) + " " + text(main.findViewById(R.id.spent_money_view)) + " "
						+ text(main.findViewById(R.id.total_orders_view)));
		// No birthdate was stored, so the parsed value is 0 and the field stays empty.
		assertEquals("", text(main.findViewById(R.id.birth_date)));
		// Gender defaults to 0, which the profile shows with the male option on.
		assertEquals(View.VISIBLE, main.findViewById(R.id.male_on).getVisibility());
		// Each address row reads "Address n", a tab and the name, then street with " st" and the
		// city.
		assertEquals("Address 1\tHome\nTahrir st,Cairo\n", texts(main.findViewById(R.id.addresses_layout)));

		type(main, R.id.last_name, "Hassan");
		type(main, R.id.phone_number, "01112223334");
		// Choosing female is stored as gender 1, as checked below.
		tap(main.findViewById(R.id.female_layout));
		pickDate(main, 1990, 4, 17);
		assertEquals("17 5 1990", text(main.findViewById(R.id.birth_date)));
		tap(main.findViewById(R.id.update_button));
		waitForToast("Profile Updated");
		JSONObject stored = server.user(user.getLong("id"));
		assertEquals("Mona Hassan 01112223334 1", stored.getString("first_name") + " " + stored.getString("last_name")
				+ " " + stored.getString("phone") + " " + stored.getInt("gender"));
		// The app sends the birth date as seconds since the epoch, taken at local midnight; this
		// matches the ×1000 done when it is parsed back.
		assertEquals(new SimpleDateFormat("d M yyyy").parse("17 5 1990").getTime() / 1000, stored.getLong("birthdate"));
	}

	@Test
	@Config(shadows = DeviceGeocoder.class)
	public void addressesAreAddedEditedAndDeletedFromTheProfile() throws Exception {
		JSONObject user = signedIn("01005550000");
		Address found = new Address(Locale.US);
		found.setAddressLine(0, "12 Talaat Harb");
		found.setAddressLine(1, "Downtown");
		found.setAddressLine(2, "Cairo Governorate");
		found.setAddressLine(3, "Cairo");
		DeviceGeocoder.here = Arrays.asList(found);
		MainActivity main = launchSignedIn();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.045);
		fix.setLongitude(31.236);
		// The position is reported after launch; idle lets the app's location listener take it
		// before the profile opens.
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
		idle();

		menu(main, R.id.menu_profile);
		tap(main.findViewById(R.id.add_address_button));
		Dialog add = dialog(main, "address_dialog");
		waitFor(() -> "Downtown".equals(text(add.findViewById(R.id.tip_text))));
		tap(add.findViewById(R.id.locate_me_layout));
		// The city comes from the geocoder's answer, so waiting for it means the lookup finished.
		waitFor(() -> "Cairo".equals(text(add.findViewById(R.id.city))));
		assertEquals("12 Talaat Harb Downtown", text(add.findViewById(R.id.street)) + " " + text(add.findViewById(R.id.distric)));
		type(add, R.id.name, "Work");
		type(add, R.id.app_numer, "3");
		type(add, R.id.floor, "2");
		type(add, R.id.building, "12");
		type(add, R.id.landmarkEditText, "Near the cinema");
		tap(add.findViewById(R.id.done_button));
		ViewGroup rows = (ViewGroup) main.findViewById(R.id.addresses_layout);
		waitFor(() -> rows.getChildCount() == 2);
		// A full row adds apartment, floor and building before the street: "apt:3,floor:2,12 12
		// Talaat Harb st,...".
		assertEquals("Address 2\tWork\napt:3,floor:2,12 12 Talaat Harb st,Downtown,Cairo\n", texts(rows.getChildAt(1)));
		// Index 1 because the Home address from signedIn is index 0.
		JSONObject work = server.addresses().get(1);
		// The saved coordinates are the simulated position's, and branch 1 is the one chosen for
		// it.
		assertEquals("Work Near the cinema 30.045 31.236 1", work.getString("name") + " " + work.getString("note") + " "
				+ work.getDouble("lat") + " " + work.getDouble("lng") + " " + work.getJSONObject("branch").getLong("id"));

		// Tapping a saved row reopens the same dialog, filled in for editing.
		tap(rows.getChildAt(1));
		Dialog edit = dialog(main, "address_dialog");
		assertEquals("Work", text(edit.findViewById(R.id.name)));
		tap(edit.findViewById(R.id.chosse_branch));
		ViewGroup branches = (ViewGroup) dialog(main, "chosse_branch").findViewById(R.id.att_list);
		// Branch rows are matched by the first line of their text.
		for (int i = 0; i < branches.getChildCount(); i++) {
			if (texts(branches.getChildAt(i)).startsWith("Nasr City\n"))
				tap(branches.getChildAt(i));
		}
		assertEquals("Nasr City", text(edit.findViewById(R.id.tip_text)));
		type(edit, R.id.name, "Office");
		tap(edit.findViewById(R.id.done_button));
		waitFor(() -> texts(rows).contains("Office"));
		// work is the object fetched before the edit, so this passes only if the server updates
		// that stored object in place.
		assertEquals("Office 3", work.getString("name") + " " + work.getJSONObject("branch").getLong("id"));

		tap(rows.getChildAt(0));
		// For a saved address, cancel_button deletes it, as the row count dropping to 1 shows.
		tap(dialog(main, "address_dialog").findViewById(R.id.cancel_button));
		waitFor(() -> rows.getChildCount() == 1);
		// The remaining address is renumbered to 1.
		assertEquals("Address 1\tOffice", text(rows.getChildAt(0).findViewById(R.id.address_number)));
		assertEquals(1, server.addressesOf(user.getLong("id")).size());
		// The shared account in Globals follows the edit and the deletion, not only the server.
		assertEquals("Office", Globals.userAccount.addresses.get(0).name);
	}

	@Test
	public void loggingOutForgetsTheUser() throws Exception {
		signedIn("01005550000");
		// With a service bus name in the settings, the app registers with the notification hub.
		server.seed().put("servicebus_name", "hub");
		app.getSharedPreferences(Globals.preferences_file_name, Context.MODE_PRIVATE).edit()
				.putLong(Globals.preference_customerId, 42).commit();
		MainActivity main = launchSignedIn();
		// Once registered, the tags are "Android" plus the customer id read from the preferences.
		waitFor(() -> Arrays.asList("Android", "42").equals(Globals.hub.getTags()));
		menu(main, R.id.menu_profile);
		tap(main.findViewById(R.id.logout));
		// Logging out re-registers with only "Android", dropping the customer tag.
		waitFor(() -> Arrays.asList("Android").equals(Globals.hub.getTags()));
		assertTrue(screen(main) instanceof HomeScreenFragment);
		assertEquals(View.VISIBLE, main.findViewById(R.id.no_order_layout).getVisibility());
		assertEquals(0, Globals.userId);
		assertEquals(0, storedUserId());
		menu(main, R.id.menu_profile);
		assertTrue(screen(main) instanceof SignInUpFragment);
	}

	// ---- the rules behind what a user does ----

	@Test
	public void signInAndSignUpCheckEachFieldAndSplitTheName() throws Exception {
		MainActivity main = launch();
		menu(main, R.id.menu_profile);
		tap(main.findViewById(R.id.sign_up_btn));
		// Empty fields are checked before the e-mail format.
		assertEquals("Please fill in all the fields", message());
		// "mona@example" has no dot after the @, so it is refused as an address.
		type(main, R.id.emailSign, "mona@example");
		type(main, R.id.password, "secret1");
		tap(main.findViewById(R.id.sign_up_btn));
		assertEquals("Please enter a valid e-mail address", message());

		tap(main.findViewById(R.id.account_button));
		type(main, R.id.emailSign, "mona@example.com");
		type(main, R.id.name, "Mona");
		tap(main.findViewById(R.id.sign_up_btn));
		// In sign-up mode the phone is required too, so a name alone is not enough.
		assertEquals("Please fill in all the fields", message());
		type(main, R.id.phone, "0100");
		type(main, R.id.emailSign, "mona.example.com");
		tap(main.findViewById(R.id.sign_up_btn));
		assertEquals("Please enter a valid e-mail address", message());
		// The refused attempts never reached the server.
		assertEquals(0, server.users().size());

		type(main, R.id.emailSign, "mona@example.com");
		tap(main.findViewById(R.id.sign_up_btn));
		waitForToast("Welcome Mona");
		// A one-word name gives an empty last name.
		assertEquals("Mona|", server.users().get(0).getString("first_name") + "|" + server.users().get(0).getString("last_name"));
	}

	@Test
	public void birthDateMustBeThreeCalendarYearsBack() throws Exception {
		JSONObject user = signedIn("01005550000");
		MainActivity main = launchSignedIn();
		menu(main, R.id.menu_profile);
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// January 1 two calendar years back is refused, while December 31 three calendar years
		// back is accepted, although on most days that is less than three full years ago.
		pickDate(main, year - 2, 0, 1);
		// The toast text is compared exactly, including its trailing space.
		assertEquals("please enter a valid birth date ", ShadowToast.getTextOfLatestToast());
		// A refused date is not written into the field.
		assertEquals("", text(main.findViewById(R.id.birth_date)));
		pickDate(main, year - 3, 11, 31);
		assertEquals("31 12 " + (year - 3), text(main.findViewById(R.id.birth_date)));
		tap(main.findViewById(R.id.update_button));
		waitForToast("Profile Updated");
		assertEquals(new SimpleDateFormat("d M yyyy").parse("31 12 " + (year - 3)).getTime() / 1000,
				server.user(user.getLong("id")).getLong("birthdate"));
	}

	@Test
	public void addressDialogNeedsEveryFieldAndADeliveringBranch() throws Exception {
		signedIn("01005550000");
		MainActivity main = launchSignedIn();
		menu(main, R.id.menu_profile);
		tap(main.findViewById(R.id.add_address_button));
		Dialog add = dialog(main, "address_dialog");
		// No position was simulated, so the dialog reports that no branch delivers.
		waitFor(() -> "No branch delivers to your location, please choose one".equals(text(add.findViewById(R.id.tip_text))));
		tap(add.findViewById(R.id.locate_me_layout));
		// Locating with no position gives this message instead of filling in the address.
		assertEquals(app.getString(R.string.GPS_opened), message());
		tap(add.findViewById(R.id.done_button));
		// The dialog lists every missing field in one message, the branch first.
		assertEquals("Please fill in:\nBranch\nAddress name\nApartment number\nFloor\nStreet\nDistrict\nCity\nBuilding number",
				message());

		tap(add.findViewById(R.id.chosse_branch));
		ViewGroup branches = (ViewGroup) dialog(main, "chosse_branch").findViewById(R.id.att_list);
		for (int i = 0; i < branches.getChildCount(); i++) {
			if (texts(branches.getChildAt(i)).startsWith("Zamalek\n"))
				tap(branches.getChildAt(i));
		}
		for (int id : new int[] { R.id.name, R.id.app_numer, R.id.floor, R.id.building, R.id.street, R.id.distric, R.id.city })
			type(add, id, "1");
		tap(add.findViewById(R.id.done_button));
		// Zamalek is known but does not deliver, so saving is refused and the server still holds
		// only the Home address.
		assertEquals("This branch does not deliver, please choose another one", message());
		assertEquals(1, server.addresses().size());
	}

	@Test
	public void theProfileLoadsTheAccountTheHomeScreenCouldNot() throws Exception {
		app.getSharedPreferences(Globals.preferences_file_name, Context.MODE_PRIVATE).edit()
				.putLong(Globals.preference_userId, 1).commit();
		MainActivity main = launch();
		signedIn("01005550000");
		menu(main, R.id.menu_profile);
		// Opening the profile loads the account that the home screen failed to load.
		waitFor(() -> Globals.userAccount != null);
		idle();
		assertEquals("Mona", text(main.findViewById(R.id.first_name)));
		type(main, R.id.last_name, "Hassan");
		tap(main.findViewById(R.id.update_button));
		waitForToast("Profile Updated");
		assertEquals("Hassan", server.user(1).getString("last_name"));
	}

	/** Facebook without the e-mail, then the server out of reach: each says so */
	@Test
	public void facebookSaysWhyItCannotSignIn() throws Exception {
		System.setProperty("facebook.id", "fb-4711");
		System.setProperty("facebook.first_name", "Laila");
		System.setProperty("facebook.last_name", "Aziz");
		try {
			MainActivity main = launch();
			menu(main, R.id.menu_fav);
			tap(main.findViewById(R.id.facebook_btn));
			// Without an e-mail property, the Facebook sign-in stops with this toast and sends
			// nothing.
			waitForToast(app.getString(R.string.facebooklLoginError));
			System.setProperty("facebook.email", "laila@example.com");
			// With the e-mail now present, the second attempt reaches the request, and the stopped
			// server turns it into the network error dialog.
			server.stop();
			tap(main.findViewById(R.id.facebook_btn));
			assertEquals(app.getString(R.string.genereal_network_error), message());
		} finally {
			for (String key : new String[] { "id", "email", "first_name", "last_name" })
				System.clearProperty("facebook." + key);
		}
	}

	/** a geocoder that answers, with an address, only once the test lets it */
	@Implements(Geocoder.class)
	public static class SlowGeocoder {
		/**
		 * volatile because the geocoding thread writes it while the test thread polls it.
		 */
		static volatile Thread asking;
		static CountDownLatch answer = new CountDownLatch(1);

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) throws InterruptedException {
			asking = Thread.currentThread();
			// Blocks until the test counts down, or 30 seconds pass, and then answers with an
			// empty address.
			answer.await(30, TimeUnit.SECONDS);
			return Arrays.asList(new Address(Locale.US));
		}
	}

	@Test
	@Config(shadows = SlowGeocoder.class)
	public void theAddressDialogClosesWhileLocatingAndGoesWithItsScreen() throws Exception {
		signedIn("01005550000");
		MainActivity main = launchSignedIn();
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(StorePagesTest.at(30.045, 31.236));
		idle();
		menu(main, R.id.menu_profile);
		tap(main.findViewById(R.id.add_address_button));
		tap(dialog(main, "address_dialog").findViewById(R.id.locate_me_layout));
		// The lookup thread is now blocked inside the geocoder, so the dialog is closed while
		// locating is still running.
		waitFor(() -> SlowGeocoder.asking != null);
		tap(dialog(main, "address_dialog").findViewById(R.id.cancel_button));
		Throwable[] crash = { null };
		// The handler is installed before the thread is released, so any exception it throws after
		// the dialog has gone is captured here.
		SlowGeocoder.asking.setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		SlowGeocoder.answer.countDown();
		// join makes sure the thread finished before the assertion reads crash.
		SlowGeocoder.asking.join();
		idle();
		assertNull(crash[0]);

		// Reopens the dialog so that the activity is destroyed while it is showing; the test
		// passes if that throws nothing.
		tap(main.findViewById(R.id.add_address_button));
		// the system destroys the screen with the dialog open
		mainController.pause().stop().destroy();
		idle();
	}
}
