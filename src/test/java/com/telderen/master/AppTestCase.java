package com.telderen.master;

import static com.telderen.master.AccountTest.dialog;
import static com.telderen.master.AccountTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.telderen.master.data.ItemData;
import com.telderen.master.data.OrderData;
import com.telderen.master.fragments.HomeScreenFragment;
import com.telderen.master.fragments.ProfileFragment;
import com.telderen.master.fragments.MenuFragment;
import com.telderen.master.fragments.OrderListFragment;
import com.telderen.master.fragments.SummaryFragment;
import com.telderen.master.fragments.ThankyouFragment;
import com.telderen.master.fragments.checkoutFragment;
import com.telderen.master.utilities.Globals;
import com.telderen.master.views.HSView;
import com.telderen.server.Server;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as a phone would, against a fresh server replacement for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected Server server;
	/** what answers in the server's place after serverAnswers() */
	HttpServer broken;
	protected Application app;
	/** the MainActivity the last launch() started, to send it to the background */
	protected ActivityController<MainActivity> mainController;
	/** where the device is when the app starts, as its location providers report it; null: no fix */
	protected Location location;
	/** the activity and the menu's list that openMenu() reached */
	MainActivity main;
	ListView list;

	@Before
	public void startServer() throws Exception {
		// A fixed port, so stopServer must run before the next test can bind it again.
		server = Server.start(Server.port);
		app = RuntimeEnvironment.getApplication();
		PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// Gives the package one signature, as an installed app has, so code reading its signatures
		// finds one.
		installed.signatures = new Signature[] { new Signature("0123456789abcdef") };
		// Every requested permission is granted, so no runtime request appears.
		shadowOf(app).grantPermissions(installed.requestedPermissions);
		// Statics keep their values from one test to the next, so each test starts from a fresh
		// app state.
		resetApp();
	}

	@After
	public void stopServer() {
		server.stop();
		if (broken != null)
			broken.stop(0);
	}

	/** from now on every request gets this body with status 200, as from a broken server */
	void serverAnswers(String body) throws IOException {
		// The server is stopped first to free the port; requests the app sends there now reach the
		// replacement.
		server.stop();
		// A backlog of 0 lets the system pick its default.
		broken = HttpServer.create(new InetSocketAddress("127.0.0.1", Server.port), 0);
		broken.createContext("/", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The length is sent up front, and close ends the exchange.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		broken.start();
	}

	/** the app's state as a new process has it */
	static void resetApp() {
		Globals.userId = 0;
		Globals.customerID = 0;
		Globals.userAccount = null;
		Globals.hash = null;
		Globals.lastOrder = null;
		Globals.setLastOrderId(0);
		Globals.currentOrder = new OrderData();
		Globals.item_count.clear();
		Globals.checkout_points_used = 0;
		// A null context clears only the cached copy, not the stored one.
		Globals.setJson(null, null);
		Globals.categories = null;
		Globals.itemsMap = null;
		Globals.menuItems = null;
		Globals.branchesList = null;
		Globals.nearestBranch = null;
		OrderListFragment.gotJson = false;
		HomeScreenFragment.choosenBranch = null;
		Globals.ngoesList = null;
		Globals.fromNotification = false;
		Globals.hub = null;
		Globals.isArabic = false;
		Globals.lat = 0;
		Globals.lan = 0;
		SplashActivity.removed = false;
		SplashActivity.userUpdated = false;
		ProfileFragment.clicked = true;
		MenuFragment.onClick = true;
		checkoutFragment.checkoutClicked = true;
		checkoutFragment.clickedAddressCheckout = true;
		checkoutFragment.isInCheckout = false;
		SummaryFragment.isInSummary = false;
		HSView.curSelectedItem = 0;
	}

	/** a user the server knows, whom the app remembers as signed in, as it does after a sign-in */
	protected JSONObject signedIn(String phone) throws Exception {
		JSONObject user = server.addUser(new JSONObject().put("first_name", "Mona").put("last_name", "Adel")
				.put("email", "mona@example.com").put("password", "secret1").put("phone", phone).put("loyalty_points", 200));
		server.addAddress(user.getLong("id"), new JSONObject().put("name", "Home").put("street", "Tahrir").put("city", "Cairo")
				.put("lat", 30.0444).put("lng", 31.2357).put("branch", new JSONObject().put("id", 1)));
		// Only the preference is set and the app loads the account itself, so call this before
		// launch() for the home screen to find the user.
		app.getSharedPreferences(Globals.preferences_file_name, Context.MODE_PRIVATE).edit()
				.putLong(Globals.preference_userId, user.getLong("id")).commit();
		return user;
	}

	/** starts the launcher activity and waits for the home screen */
	protected MainActivity launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The splash starts MainActivity, but Robolectric does not run it. The test takes the
		// started intent and builds the activity from it.
		Robolectric.buildActivity(SplashActivity.class, launcher).setup();
		if (location != null)
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
		MainActivity main = mainController.get();
		// Runs tasks posted up to one second ahead.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return main;
	}

	/** lets the main looper run, its clock following the real one, until the condition holds */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Each round moves the looper clock 10 ms and sleeps 10 ms of real time, so network
			// threads can finish. The condition is checked after idling, so at least one round
			// runs. Fails after 30 real seconds.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void tap(View view) {
		// performClick is true only when a listener ran, so tapping a view without one fails.
		assertTrue(view.performClick());
		idle();
	}

	/** every text the view shows, one per line */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		// Hidden views add nothing, children included, and empty texts are skipped. A row showing
		// "Address 1\tHome" over "Tahrir st,Cairo" gives "Address 1\tHome\nTahrir st,Cairo\n".
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return sb.toString();
	}

	/** from the home screen's "Start ordering" to the menu's rows */
	void openMenu() {
		main = launch();
		tap(main.findViewById(R.id.start_ordering));
		waitFor(() -> main.findViewById(R.id.menu_list) != null && ((ListView) main.findViewById(R.id.menu_list)).getChildCount() > 0);
		list = (ListView) main.findViewById(R.id.menu_list);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MenuFragment);
	}

	/** the tab of the category in the strip */
	View category(int index) {
		// Category 0 is the strip's second child.
		return ((ViewGroup) ((ViewGroup) main.findViewById(R.id.categories_scroll_view)).getChildAt(0)).getChildAt(index + 1);
	}

	/** the row of the item, scrolled into view */
	View row(String name) {
		waitFor(() -> position(name) >= 0);
		int position = position(name);
		if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition())
			list.setSelection(position);
		waitFor(() -> list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition());
		// The list has children only for visible rows, so the index counts from the first visible
		// one.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	int position(String name) {
		for (int i = 0; i < list.getCount(); i++) {
			if (((ItemData) list.getItemAtPosition(i)).name.equals(name))
				return i;
		}
		// -1 when no item has exactly that name; the first match wins.
		return -1;
	}

	/** taps the row of the item, and returns the dialog it opens */
	Dialog open(String name) {
		View row = row(name);
		list.performItemClick(row, position(name), list.getItemIdAtPosition(position(name)));
		idle();
		return ShadowDialog.getLatestDialog();
	}

	/** the first view under root showing the text */
	static View withText(View root, String text) {
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
			return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = withText(((ViewGroup) root).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** the button (the text's parent) that shows the text */
	static View button(Dialog dialog, String text) {
		return button(dialog.getWindow().getDecorView(), text);
	}

	static View button(View root, String text) {
		// This throws NullPointerException when no view shows the text.
		return (View) withText(root, text).getParent();
	}

	/** what the basket strip shows */
	String basket() {
		return texts(main.findViewById(R.id.order_details));
	}

	/** opens the item, taps its answers, and adds it to the basket */
	void add(String name, String... answers) {
		Dialog dialog = open(name);
		for (String answer : answers)
			tap(button(dialog, answer));
		// Adding something that leaves the basket text unchanged makes the wait time out.
		String before = basket();
		tap(button(dialog, "Add"));
		waitFor(() -> !basket().equals(before));
	}

	/** puts the items (name/answer/...) in the basket from the menu */
	void order(String... items) {
		openMenu();
		waitFor(() -> Globals.userAccount != null);
		for (String item : items) {
			// "Pizza/Large" opens Pizza, taps Large, then Add.
			String[] parts = item.split("/");
			add(parts[0], Arrays.copyOfRange(parts, 1, parts.length));
		}
	}

	/** the items in the basket, then its Checkout */
	void checkout(String... items) {
		order(items);
		tapCheckout(checkoutFragment.class);
	}

	/** taps the Checkout of the screen shown and waits for the next one */
	void tapCheckout(Class<?> next) {
		tap(main.findViewById(R.id.check_list_btn));
		waitFor(() -> next.isInstance(screen(main)));
	}

	/** taps today's or tomorrow's row and sets the time in its picker */
	void at(int row, int hour, int minute) {
		tap(main.findViewById(row));
		TimePickerDialog picker = (TimePickerDialog) shownDialog("timePicker");
		picker.updateTime(hour, minute);
		picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** today at noon, inside every seeded branch's hours, then Checkout to the summary */
	void toSummary() {
		at(R.id.change_background1_5, 12, 0);
		tapCheckout(SummaryFragment.class);
	}

	/** the summary's "Place order", until the receipt */
	JSONObject placeOrder() {
		tap(main.findViewById(R.id.button1));
		waitFor(() -> screen(main) instanceof ThankyouFragment);
		// The newest order the server recorded.
		return server.orders().get(server.orders().size() - 1);
	}

	String shown() {
		return texts(screen(main).getView());
	}

	/** the dialog the fragment with this tag shows */
	Dialog shownDialog(String tag) {
		// Idles first so the fragment's dialog exists.
		idle();
		return dialog(main, tag);
	}
}
