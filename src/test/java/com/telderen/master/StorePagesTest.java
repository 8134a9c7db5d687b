/*
 * Drives the main activity through its slide-down menu and the store's pages by taps, back presses
 * and map listener calls, checking each screen by the fragment in the content frame and by its
 * visible text. The helpers share the `main` field, so each test assigns it from `launch` before
 * calling them, and each tap that starts a transition is followed by `settle` to run what it
 * posts. Branch tests place the device with a fixed fix from `at`, and the per-branch tests turn
 * on `modify_per_branch` in the server seed before launching. `rotate` and the restore test
 * rebuild the activity to check what survives a recreation.
 */
package com.telderen.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telderen.master.fragments.AboutAppFragment;
import com.telderen.master.fragments.AboutFragment;
import com.telderen.master.fragments.BranchDetailsFragment;
import com.telderen.master.fragments.BranchesFragment;
import com.telderen.master.fragments.BranchesMapFragment;
import com.telderen.master.fragments.FeedbackFragment;
import com.telderen.master.fragments.HomeScreenFragment;
import com.telderen.master.fragments.MenuFragment;
import com.telderen.master.fragments.SettingsFragment;
import com.telderen.master.utilities.Globals;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The slide-down menu and the store's pages: branches, their map, about, feedback, settings, share, rate, and the
 * branch chosen on the home screen.
 */
public class StorePagesTest extends AppTestCase {

	/**
	 * Builds a GPS fix at the given coordinates, stamped with the current wall-clock time.
	 */
	static Location at(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/**
	 * Returns the fragment now in the content frame, so assertions follow navigation no matter
	 * which tag a screen was added under.
	 */
	Fragment screen() {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** opens the slide-down menu with the top bar, then taps the entry */
	void openMenu(int entry) {
		tap(main.findViewById(R.id.top_bar));
		tap(main.findViewById(entry));
		settle();
	}

	/**
	 * Runs the main looper's tasks that fall due within one second of virtual time, so posted work
	 * and menu slide animations have finished before anything is asserted.
	 */
	static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * A key down and a key up are both dispatched, because a back press is the pair of them; then
	 * the looper is settled so the fragment pop has run.
	 */
	void back() {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	String shown() {
		return texts(main.findViewById(R.id.content_frame));
	}

	/**
	 * The cast holds only for ids whose fragment is a SupportMapFragment, namely the branch map
	 * and the branch details map.
	 */
	GoogleMap map(int id) {
		return ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(id)).getMap();
	}

	@Test
	public void topBarSlidesTheMenuAndBackLeadsHome() {
		main = launch();
		View menu = main.findViewById(R.id.app_menu);
		// The closed menu sits above the screen by the top bar's own top offset, so its y equals
		// that offset negated and is below zero.
		float closed = -main.findViewById(R.id.top_bar).getTop();
		assertTrue(closed < 0);
		assertEquals(closed, menu.getY(), 0);
		tap(main.findViewById(R.id.top_bar));
		settle();
		assertEquals(0, menu.getY(), 0);
		tap(main.findViewById(R.id.top_bar));
		settle();
		assertEquals(closed, menu.getY(), 0);

		tap(main.findViewById(R.id.top_bar));
		settle();
		// Back while the menu is open closes the menu and leaves the home screen in place rather
		// than leaving the screen.
		back();
		assertEquals(closed, menu.getY(), 0);
		assertTrue(screen() instanceof HomeScreenFragment);

		openMenu(R.id.menu_abt_app);
		assertEquals(closed, menu.getY(), 0);
		assertTrue(screen() instanceof AboutAppFragment);
		back();
		// Back from a menu page returns to the fragment tagged home_frag; only a second back, from
		// home, finishes the activity.
		assertEquals("home_frag", screen().getTag());
		assertFalse(main.isFinishing());
		back();
		assertTrue(main.isFinishing());
	}

	@Test
	public void branchesNearestFirst() {
		// The device is placed so the three branches come out at 3.0, 6.2 and 7.9 km, which fixes
		// the order of the rows below.
		location = at(30.05, 31.30);
		main = launch();
		openMenu(R.id.menu_branches);
		assertTrue(screen() instanceof BranchesFragment);
		assertEquals(View.VISIBLE, main.findViewById(R.id.branches_map_button).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.branches_map_label).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.last_order_label).getVisibility());
		// Each row reads name, address and distance, with rows in ascending distance; the distance
		// is printed to one decimal.
		assertEquals("Nasr City\nfloor:1,40 Abbas El Akkad st,Nasr City,Cairo\n3.0 KM\n"
				+ "Downtown\nfloor:0,12 Talaat Harb st,Downtown,Cairo\n6.2 KM\n"
				+ "Zamalek\nfloor:0,5 26th of July st,Zamalek,Cairo\n7.9 KM\n", shown());
		// With a location available, no dialog asking for GPS may appear.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void withoutALocationBranchesAskForGps() {
		// With the GPS provider off there is no fix, so the page asks for GPS and the distance
		// field of each row is left empty, leaving a bare " KM".
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		main = launch();
		openMenu(R.id.menu_branches);
		assertEquals(main.getString(R.string.open_GPS), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(shown().contains("Downtown\nfloor:0,12 Talaat Harb st,Downtown,Cairo\n KM\n"));
	}

	@Test
	public void aBranchRowShowsItsDetailsAndMarker() {
		location = at(30.05, 31.30);
		main = launch();
		openMenu(R.id.menu_branches);
		ListView list = ((BranchesFragment) screen()).getListView();
		// Position 2 is the third row in nearest-first order, Zamalek; the view, position and id
		// are passed as the list's click listener receives them.
		list.performItemClick(list.getChildAt(2), 2, 2);
		settle();
		assertTrue(screen() instanceof BranchDetailsFragment);
		// The details page adds the working hours to the name, address and distance shown in the
		// row.
		assertEquals("Zamalek\nfloor:0,5 26th of July st,Zamalek,Cairo \n Working Hours (10:00:00 - 22:00:00)\n7.9 KM\n",
				shown());
		GoogleMap map = map(R.id.map_details);
		assertEquals(1, map.getMarkers().size());
		assertEquals("Zamalek", map.getMarkers().get(0).getTitle());
		// The details map holds a single marker at the branch and centres its camera on that
		// branch; the longitude check relies on Zamalek being at 31.2197.
		assertEquals(30.0626, map.getMarkers().get(0).getPosition().latitude, 1e-9);
		assertEquals(31.2197, map.getCameraTarget().longitude, 1e-9);
		// Recreating the activity here checks that a branch details page with its map does not
		// stop the activity from coming back on the home screen.
		rotate();
	}

	/** turns the phone: the activity is made again from its saved state, on the home screen */
	void rotate() {
		// The controller recreates the activity from its saved state, and `main` is reassigned
		// because the old instance is no longer shown.
		main = mainController.recreate().get();
		settle();
		assertTrue(screen() instanceof HomeScreenFragment);
	}

	@Test
	public void theMapShowsEveryBranchAndOpensOne() {
		location = at(30.05, 31.30);
		main = launch();
		openMenu(R.id.menu_branches);
		tap(main.findViewById(R.id.branches_map_button));
		settle();
		assertTrue(screen() instanceof BranchesMapFragment);
		// On the map page the map button's label hides and the last-order label shows, the
		// opposite of the list page.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.branches_map_label).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.last_order_label).getVisibility());
		GoogleMap map = map(R.id.map);
		StringBuilder titles = new StringBuilder();
		for (Marker m : map.getMarkers())
			titles.append(m.getTitle()).append(';');
		// Markers are expected in the same nearest-first order as the list rows.
		assertEquals("Nasr City;Downtown;Zamalek;", titles.toString());
		// The expected camera centre is halfway between the extreme branch latitudes and
		// longitudes, not the device position.
		assertEquals((30.0444 + 30.0626) / 2, map.getCameraTarget().latitude, 1e-9);
		assertEquals((31.2197 + 31.33) / 2, map.getCameraTarget().longitude, 1e-9);

		// The info window listener is called directly with the second marker, Downtown, just as a
		// tap on its info window would.
		map.getOnInfoWindowClickListener().onInfoWindowClick(map.getMarkers().get(1));
		settle();
		assertTrue(screen() instanceof BranchDetailsFragment);
		assertTrue(shown().startsWith("Downtown\n"));
		openMenu(R.id.menu_branches);
		tap(main.findViewById(R.id.branches_map_button));
		settle();
		// After leaving and reopening the map page, it must again hold exactly three markers,
		// neither none nor a duplicated set.
		assertEquals("opens again", 3, map(R.id.map).getMarkers().size());
		rotate();
	}

	@Test
	public void aboutTheStore() throws Exception {
		// The test signs in before launching; the about page and its branches and feedback buttons
		// are then checked for a signed-in user.
		signedIn("01001234567");
		main = launch();
		openMenu(R.id.menu_about);
		assertTrue(screen() instanceof AboutFragment);
		assertTrue(shown().contains("Telderen Kitchen serves burgers, pasta and pizza made fresh every day."));
		assertEquals(View.VISIBLE, main.findViewById(R.id.about_images_view).getVisibility());
		// The about page's own buttons lead to the same branches and feedback pages as the menu
		// entries.
		tap(main.findViewById(R.id.branches_button));
		assertTrue(screen() instanceof BranchesFragment);
		back();
		openMenu(R.id.menu_about);
		tap(main.findViewById(R.id.feedback_button));
		assertTrue(screen() instanceof FeedbackFragment);
	}

	@Test
	public void aboutTheApp() {
		main = launch();
		openMenu(R.id.menu_abt_app);
		assertEquals("\u00a9 2024 Telderen Kitchen\n", shown());
	}

	@Test
	public void feedbackIsSentAndStored() throws Exception {
		JSONObject user = signedIn("01001234567");
		main = launch();
		openMenu(R.id.feedback);
		assertTrue(screen() instanceof FeedbackFragment);
		tap(main.findViewById(R.id.send_feedback));
		// Sending with an empty box must not reach the server; it only shows the feedback_empty
		// dialog.
		assertEquals(main.getString(R.string.feedback_empty), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		((EditText) main.findViewById(R.id.feedback_text)).setText("  The pasta was great  ");
		tap(main.findViewById(R.id.send_feedback));
		// The send goes to the server asynchronously, so the test waits for the toast before
		// checking that the page has returned home.
		waitFor(() -> "Feedback sent".equals(ShadowToast.getTextOfLatestToast()));
		settle();
		assertTrue(screen() instanceof HomeScreenFragment);
		assertEquals(1, server.feedback().size());
		JSONObject stored = server.feedback().get(0);
		assertEquals("The pasta was great", stored.getString("message"));
		// The stored feedback must carry the signed-in account's id and the source "Android".
		assertEquals(user.getLong("id"), stored.getLong("account_id"));
		assertEquals("Android", stored.getString("source"));
	}

	@Test
	public void settingsSwitchTheLanguage() {
		main = launch();
		openMenu(R.id.menu_settings);
		assertTrue(screen() instanceof SettingsFragment);
		// f_on and s_on are the check marks next to English and Arabic, and exactly one of them
		// shows at a time.
		View english = main.findViewById(R.id.f_on), arabic = main.findViewById(R.id.s_on);
		assertEquals(View.VISIBLE, english.getVisibility());
		assertEquals(View.INVISIBLE, arabic.getVisibility());

		tap(main.findViewById(R.id.arabic_Select));
		assertEquals(View.INVISIBLE, english.getVisibility());
		assertEquals(View.VISIBLE, arabic.getVisibility());
		// The choice is kept as a boolean under lang_settings, true for Arabic, and the activity's
		// locale changes at once; each read uses the opposite default, so the check fails if the
		// key is missing.
		assertTrue(app.getSharedPreferences(Globals.preferences_file_name, Context.MODE_PRIVATE)
				.getBoolean(SettingsFragment.lang_settings, false));
		assertEquals("ar", main.getResources().getConfiguration().locale.getLanguage());

		tap(main.findViewById(R.id.english_Select));
		assertEquals(View.VISIBLE, english.getVisibility());
		assertEquals(View.INVISIBLE, arabic.getVisibility());
		assertFalse(app.getSharedPreferences(Globals.preferences_file_name, Context.MODE_PRIVATE)
				.getBoolean(SettingsFragment.lang_settings, true));
		assertEquals("en", main.getResources().getConfiguration().locale.getLanguage());
	}

	@Test
	public void shareAndRate() {
		main = launch();
		openMenu(R.id.menu_share);
		// Share starts a chooser wrapping an ACTION_SEND intent, whose text is the shareMessage
		// string.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(main.getString(R.string.shareMessage), send.getStringExtra(Intent.EXTRA_TEXT));

		openMenu(R.id.menu_rate);
		Intent rate = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// Rate opens the store page for this package through a market: link.
		assertEquals("market://details?id=com.telderen.master", rate.getDataString());
	}

	TextView chosenBranch() {
		TextView chosen = (TextView) main.findViewById(R.id.choose_branch_text);
		// The chosen branch's label is hidden until the branch is picked after launch, so callers
		// wait until it is visible before reading it.
		waitFor(() -> chosen.getVisibility() == View.VISIBLE);
		return chosen;
	}

	@Test
	public void anotherBranchIsChosenOnTheHomeScreen() throws Exception {
		// `modify_per_branch` in the seed turns on the per-branch mode that shows the branch
		// chooser on the home screen.
		server.seed().put("modify_per_branch", true);
		location = at(30.05, 31.30);
		main = launch();
		assertEquals("Nasr City", chosenBranch().getText().toString());

		tap(main.findViewById(R.id.choose_branch));
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.att_list);
		// The list adapter fills its rows only once the looper has run, so the child count is read
		// after settling.
		settle();
		assertEquals(3, list.getChildCount());
		assertTrue(texts(list.getChildAt(2)).startsWith("Zamalek\n"));
		tap(list.getChildAt(2));
		// Picking a row closes the dialog and writes that branch into the home screen's label.
		assertFalse(dialog.isShowing());
		assertEquals("Zamalek", chosenBranch().getText().toString());

		tap(main.findViewById(R.id.start_ordering));
		waitFor(() -> screen() instanceof MenuFragment);
		// Start ordering loads the menu of the chosen branch: Zamalek has id 2 and its menu has
		// two categories, where the default menu has three.
		assertEquals(2, Globals.nearestBranch.id);
		assertEquals(2, Globals.categories.size());
	}

	/** the branch chosen at start: the one of the delivery zone holding the device, else (202) the nearest */
	@Test
	public void branchChoiceByZone() throws Exception {
		server.seed().put("modify_per_branch", true);
		// The device sits exactly on Zamalek, yet Downtown is chosen, because the point lies in
		// Downtown's delivery zone (zone 1, charge 12).
		location = at(30.0626, 31.2197);
		main = launch();
		assertEquals("Downtown", chosenBranch().getText().toString());
		assertEquals(1, HomeScreenFragment.choosenBranch.zone_id);
		assertEquals(12.0, HomeScreenFragment.choosenBranch.deliveryChargeofZone, 0);

		// The app is reset between the two launches so the first launch's choice is not carried
		// over to the second.
		resetApp();
		location = at(30.07, 31.19);
		main = launch();
		assertEquals("Zamalek", chosenBranch().getText().toString());
		// No zone holds the second position, so zone_id stays -1 and the branch falls back to the
		// nearest, Zamalek.
		assertEquals(-1, HomeScreenFragment.choosenBranch.zone_id);
	}

	/** per branch: a start whose profile request fails still finds the branch, and one whose menu can't be read says so */
	@Test
	public void theBranchAndItsMenuWhenAnAnswerFails() throws Exception {
		server.seed().put("modify_per_branch", true);
		// A stored user id of 99 makes the start request a profile that the seed does not hold;
		// the branch is still found.
		app.getSharedPreferences(Globals.preferences_file_name, Context.MODE_PRIVATE).edit()
				.putLong(Globals.preference_userId, 99).commit();
		location = at(30.05, 31.30);
		main = launch();
		assertEquals("Nasr City", chosenBranch().getText().toString());
		// With the server set to answer "{}", the chosen branch's menu can't be read, so the
		// download error dialog shows and the home screen stays.
		serverAnswers("{}");
		tap(main.findViewById(R.id.start_ordering));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Faild to download data, please check your network connection!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(screen() instanceof HomeScreenFragment);
	}

	@Test
	public void theBranchListComesBackWhenTheAppIsRestored() throws Exception {
		server.seed().put("modify_per_branch", true);
		location = at(30.05, 31.30);
		main = launch();
		chosenBranch();
		tap(main.findViewById(R.id.choose_branch));
		Bundle state = new Bundle();
		// The saved bundle is taken before the activity is torn down; resetApp then clears the
		// in-memory state, as a killed process would, so only the bundle survives.
		mainController.saveInstanceState(state).pause().stop().destroy();
		resetApp(); // the process ends while the app is away
		main = Robolectric.buildActivity(MainActivity.class, mainController.getIntent()).setup(state).get();
		settle();
		// The branch chooser dialog comes back after the restore with all three branches, rebuilt
		// from the saved state rather than from memory.
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.att_list);
		assertEquals(3, list.getChildCount());
	}
}
