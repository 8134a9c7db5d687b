/*
 * Tests of orders after they are placed, run against the test server: the previous and favourite
 * lists, an order's summary and its buttons, cancelling, reordering into the basket, the home
 * card's last order and the top bar's last order. stored puts an order for the signed-in user
 * straight into the server, so a test can set its age, status and favourite flag; it needs the
 * user field, which signedIn sets first. orders opens a slide-down entry and waits for its load;
 * rows, summary and buttons then read the screen with the varying ages and dates taken out. Totals
 * are items plus 14% taxes plus 10.00 delivery, for example 65.00 + 9.10 + 10.00 = 84.10.
 */
package com.telderen.master;

import static com.telderen.master.AccountTest.menu;
import static com.telderen.master.AccountTest.message;
import static com.telderen.master.AccountTest.screen;
import static com.telderen.master.AccountTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.telderen.master.fragments.AboutAppFragment;
import com.telderen.master.fragments.HomeScreenFragment;
import com.telderen.master.fragments.MenuFragment;
import com.telderen.master.fragments.SummaryFragment;
import com.telderen.master.fragments.ThankyouFragment;
import com.telderen.master.fragments.checkoutFragment;
import com.telderen.master.utilities.Globals;
import com.telderen.master.views.RoundButton;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Orders once placed: previous orders, favourites, cancel, reorder, the home screen's last order and the top bar's.
 */
public class OrdersTest extends AppTestCase {

	/**
	 * The signed-in user's record. stored reads its id, so it must be set before stored is called.
	 */
	JSONObject user;

	/** an order of the user as the server stores it: the lines are menu_item_id:quantity, priced as the menu does */
	JSONObject stored(long hoursAgo, int status, boolean favorite, String... lines) throws Exception {
		// Each line "id:quantity" becomes a line object; for example "202:2" gives id 202,
		// quantity 2 and price 30. Ids 101 and 201 cost 65 and 15, and any other id costs 30.
		JSONArray arr = new JSONArray();
		for (String line : lines) {
			long id = Long.parseLong(line.split(":")[0]);
			arr.put(new JSONObject().put("menu_item_id", id).put("quantity", Integer.parseInt(line.split(":")[1]))
					.put("price", id == 101 ? 65 : id == 201 ? 15 : 30));
		}
		// created_at is in seconds, hoursAgo back from now, so 72 gives the "3 days ago" row. The
		// order the server returns is handed back; tests put confirm_message on it or read its
		// hash and lines.
		return server.addOrder(new JSONObject().put("user_id", user.getLong("id")).put("branch_id", 1).put("status_id", status)
				.put("favorite", favorite).put("created_at", System.currentTimeMillis() / 1000 - hoursAgo * 3600).put("lines", arr));
	}

	/** the slide-down menu's entry, until its list of orders is loaded */
	ListView orders(int entry) {
		menu(main, entry);
		// The indicator must exist and no longer be visible, which means the list has loaded,
		// either with rows or with its empty message.
		waitFor(() -> main.findViewById(R.id.indicator) != null && main.findViewById(R.id.indicator).getVisibility() != View.VISIBLE);
		return (ListView) main.findViewById(android.R.id.list);
	}

	/** what the list's rows show, a just placed order's age as "now" */
	static String rows(ListView list) {
		// A just-placed order's age is a count of seconds that differs from run to run, so it is
		// replaced.
		return texts(list).replaceAll("\\d+ seconds? ago ", "now");
	}

	/** taps the list's row, until the order's summary shows */
	void open(ListView list, int position) {
		// Goes through the list's item-click handler with the row's view, position and id, as a
		// tap would.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		waitFor(() -> screen(main) instanceof SummaryFragment);
	}

	/** the labels of the summary's buttons that show */
	String buttons() throws Exception {
		// RoundButton keeps its label in a private field, which is read by reflection.
		Field text = RoundButton.class.getDeclaredField("text");
		text.setAccessible(true);
		String s = "";
		// Collects the labels of the visible buttons among the three, each followed by "|", for
		// example "Add to favourites|Cancel|". A hidden button adds nothing.
		for (int id : new int[] { R.id.button1, R.id.button2, R.id.button3 }) {
			if (main.findViewById(id).getVisibility() == View.VISIBLE)
				s += text.get(main.findViewById(id)) + "|";
		}
		return s;
	}

	/** the summary's button, and the toast it ends with */
	void tapButton(int id, int toast) {
		tap(main.findViewById(id));
		// The toast marks the server's answer, so the test reads the result only after it appears.
		waitForToast(app.getString(toast));
	}

	/** the summary below its date */
	String summary() {
		// The first line is the date, which changes per run, so it is dropped.
		return shown().substring(shown().indexOf('\n') + 1);
	}

	/** the home screen of a new start, once the user's last order is loaded */
	void home() {
		// Starts the app from scratch and waits until Globals.userAccount is set before the test
		// reads the home screen.
		resetApp();
		main = launch();
		waitFor(() -> Globals.userAccount != null);
	}

	/** the home card's Reorder, then the last order's summary */
	void lastOrderSummary() {
		tap(main.findViewById(R.id.reorder_last_order));
		waitFor(() -> screen(main) instanceof SummaryFragment);
	}

	/** the summary's Reorder, then the menu */
	void reorder(int id) {
		tap(main.findViewById(id));
		// Reorder is done when the menu shows and its order_details view exists.
		waitFor(() -> screen(main) instanceof MenuFragment && main.findViewById(R.id.order_details) != null);
	}

	// ---- what a user does ----

	@Test
	public void previousOrdersAreTheUsersNewestFirstAndOpenTheirSummary() throws Exception {
		user = signedIn("01005550000");
		// Order #1 is three days old. The order placed next becomes #2 and is listed first,
		// because the list is newest first.
		stored(72, 2, false, "202:2");
		checkout("Classic Burger");
		toSummary();
		placeOrder();
		ListView list = orders(R.id.menu_prev);
		assertEquals("now\nOrder Number: #2\n1 Classic Burger\n84.10\n3 days ago \nOrder Number: #1\n2 Fresh Mango Juice\n78.40\n", rows(list));
		open(list, 0);
		assertEquals("Order Status: New\n1\nClassic Burger\n65.00\nTaxes\n9.10\nDelivery charges\n10.00\nTotal\n84.10\n", summary());
		// A new order offers Add to favourites and Cancel. Once added, only Cancel stays and the
		// server's order is marked as a favourite.
		assertEquals("Add to favourites|Cancel|", buttons());
		tapButton(R.id.button1, R.string.favorite_added);
		assertEquals("Cancel|", buttons());
		assertTrue(server.order(2).getBoolean("favorite"));
	}

	@Test
	public void anOrderIsCancelledFromItsSummary() throws Exception {
		user = signedIn("01005550000");
		stored(1, 1, false, "101:1");
		main = launch();
		open(orders(R.id.menu_prev), 0);
		// Cancelling sets status 4, shown as Cancelled, and the Cancel button stays gone when the
		// summary is opened again.
		tapButton(R.id.button2, R.string.order_canceled);
		assertEquals("Add to favourites|", buttons());
		assertEquals(4, server.order(1).getInt("status_id"));
		open(orders(R.id.menu_prev), 0);
		assertTrue(summary(), summary().startsWith("Order Status: Cancelled\n"));
		assertEquals("Add to favourites|", buttons());
	}

	@Test
	public void aFavouriteIsRemovedByALongPressOrFromItsSummary() throws Exception {
		user = signedIn("01005550000");
		stored(2, 2, true, "101:1");
		stored(1, 2, true, "201:3");
		main = launch();
		ListView list = orders(R.id.menu_fav);
		assertEquals("1 hour ago \nOrder Number: #2\n3 Cola\n61.30\n2 hours ago \nOrder Number: #1\n1 Classic Burger\n84.10\n", rows(list));
		// Long-pressing row 1 and then row 0 leaves only row 0's remove control showing.
		assertTrue(list.getChildAt(1).performLongClick());
		assertTrue(list.getChildAt(0).performLongClick());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.remove_layout).getVisibility());
		// Removing drops the row from the list and clears the flag on the server. Removing from
		// the summary does the same and goes back home.
		tap(list.getChildAt(0).findViewById(R.id.remove_button));
		waitForToast(app.getString(R.string.favorite_removed));
		waitFor(() -> list.getCount() == 1);
		assertEquals("2 hours ago \nOrder Number: #1\n1 Classic Burger\n84.10\n", rows(list));
		assertFalse(server.order(2).getBoolean("favorite"));

		open(list, 0);
		assertEquals("Remove|Reorder|", buttons());
		tapButton(R.id.button1, R.string.favorite_removed);
		waitFor(() -> screen(main) instanceof HomeScreenFragment);
		assertFalse(server.order(1).getBoolean("favorite"));
	}

	@Test
	public void aFavouriteIsReorderedIntoTheBasket() throws Exception {
		user = signedIn("01005550000");
		// Lines are written as item or item/option. The two burgers merge into 2 × 65.00, so the
		// reorder's basket is 130.00 + 30.00 + 60.00 = 220.00.
		checkout("Classic Burger", "Classic Burger", "French Fries/Large", "Chicken Sandwich/Brown bread");
		toSummary();
		JSONObject first = placeOrder();
		tap(main.findViewById(R.id.summary_view));
		waitFor(() -> screen(main) instanceof SummaryFragment);
		tapButton(R.id.button1, R.string.favorite_added);
		open(orders(R.id.menu_fav), 0);
		reorder(R.id.button2);
		assertEquals("Checkout\n220.00\n2\n130.00\n1\n30.00\n1\n60.00\n", basket());
		tapCheckout(checkoutFragment.class);
		toSummary();
		JSONObject again = placeOrder();
		// Placing the reorder sends exactly the first order's lines.
		assertEquals(first.getJSONArray("lines").toString(), again.getJSONArray("lines").toString());
	}

	@Test
	public void theHomeScreenShowsTheLastOrderToReorder() throws Exception {
		user = signedIn("01005550000");
		stored(50, 1, false, "101:1");
		// The newer order is the last one: 2 × 65.00 + 15.00 = 145.00, plus taxes of 20.30 and
		// delivery of 10.00, for 175.30, with its confirm message on the card.
		stored(2, 2, false, "101:2", "201:1").put("confirm_message", "Ready at eight");
		home();
		assertEquals("It has been 2 hours since your last order.", AccountTest.text(main.findViewById(R.id.last_order_day)));
		assertEquals("175.30\nYour last order #2\nConfirmed\n2 hours ago \n2 Classic Burger, 1 Cola\nReady at eight\n",
				texts(main.findViewById(R.id.order_last_whole_layout)));
		lastOrderSummary();
		assertEquals("Order Status: Confirmed\n2\nClassic Burger\n65.00\n1\nCola\n15.00\nTaxes\n20.30\nDelivery charges\n10.00\nTotal\n175.30\n", summary());
		// Status 2 is Confirmed, so there is no Cancel button.
		assertEquals("Reorder|Add to favourites|", buttons());
		reorder(R.id.button1);
		assertEquals("Checkout\n145.00\n2\n130.00\n1\n15.00\n", basket());
	}

	@Test
	public void theTopBarsLastOrderIsItsReceipt() throws Exception {
		main = launch();
		tap(main.findViewById(R.id.last_order));
		// With no user, and then with a user who has no orders, the top bar only shows an alert.
		assertEquals("You have no last order yet.", message());
		user = signedIn("01005550000");
		home();
		tap(main.findViewById(R.id.last_order));
		assertEquals("You have no last order yet.", message());
		// With qrcode on, the last order opens a receipt with a code, and its summary shows the
		// order's hash instead of its status.
		server.seed().put("qrcode", true);
		String hash = stored(3, 2, false, "101:1").getString("hash");
		home();
		tap(main.findViewById(R.id.last_order));
		waitFor(() -> screen(main) instanceof ThankyouFragment);
		assertTrue(shown(), shown().endsWith("\nOrder Number: #1\nShow this code when you collect your order\nSummary\n"));
		tap(main.findViewById(R.id.summary_view));
		waitFor(() -> screen(main) instanceof SummaryFragment);
		assertTrue(shown(), shown().startsWith("Order ID: " + hash + "\n1\nClassic Burger\n65.00\n"));
		assertEquals("Add to favourites|", buttons());
	}

	// ---- the rules behind it ----

	@Test
	public void onlyANewOrderCanBeCancelled() throws Exception {
		user = signedIn("01005550000");
		stored(3, 2, false, "101:1");
		stored(2, 1, false, "201:1");
		home();
		lastOrderSummary();
		assertEquals("Reorder|Add to favourites|Cancel|", buttons());
		// Order #2 is the last one and has status 1, so Cancel shows. The server then moves it to
		// status 2, so the cancel fails with the error toast and the status stays 2.
		server.order(2).put("status_id", 2);
		tap(main.findViewById(R.id.button3));
		waitForToast(app.getString(R.string.error));
		assertEquals(2, server.order(2).getInt("status_id"));
		ListView list = orders(R.id.menu_prev);
		// Position 1 is the older order #1, with status 2, which offers no Cancel.
		open(list, 1);
		assertEquals("Add to favourites|", buttons());
	}

	@Test
	public void favouritesAreTheUsersFavouriteOrdersOnly() throws Exception {
		user = signedIn("01005550000");
		main = launch();
		ListView list = orders(R.id.menu_fav);
		assertEquals("You have no favourite orders yet", AccountTest.text(main.findViewById(R.id.emptyList)));
		assertEquals(0, list.getCount());
		// Another user's favourite takes order #1, so this user's orders are #2 to #4. Only this
		// user's favourites are listed, the cancelled #4 included, while the previous list shows
		// all three.
		long other = server.addUser(new JSONObject().put("email", "sami@example.com")).getLong("id");
		server.addOrder(new JSONObject().put("user_id", other).put("branch_id", 1).put("favorite", true));
		stored(3, 1, true, "101:1");
		stored(2, 4, false, "201:2");
		stored(1, 4, true, "202:1");
		list = orders(R.id.menu_fav);
		assertEquals("1 hour ago \nOrder Number: #4\n1 Fresh Mango Juice\n44.20\n3 hours ago \nOrder Number: #2\n1 Classic Burger\n84.10\n", rows(list));
		assertEquals(3, orders(R.id.menu_prev).getCount());
	}

	@Test
	public void reorderDropsTheLinesTheMenuNoLongerHasAndNamesThem() throws Exception {
		user = signedIn("01005550000");
		checkout("Classic Burger", "Margherita Pizza");
		toSummary();
		placeOrder();
		// Drops the fifth item of the first category from the served menu. The reorder then names
		// Margherita Pizza as unavailable and puts only the burger in the basket.
		server.seed().getJSONArray("categories").getJSONObject(0).getJSONArray("menu_items").remove(4);
		home();
		lastOrderSummary();
		reorder(R.id.button1);
		assertEquals("The following items are either no longer available in our menu or was modified. Please check our menu.\n"
				+ "Margherita Pizza\n", message());
		assertEquals("Checkout\n65.00\n1\n65.00\n", basket());
	}

	@Test
	public void leavingTheOrdersBeforeTheyFailIsSafe() throws Exception {
		user = signedIn("01005550000");
		home();
		// With the server stopped, the orders request fails later, and the About screen opened in
		// the meantime must stay.
		server.stop();
		main.findViewById(R.id.menu_prev).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		main.findViewById(R.id.menu_abt_app).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		// Waits one second of real time so the failure arrives before the check.
		long end = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > end);
		assertTrue(screen(main) instanceof AboutAppFragment);
	}

	/** answers that can't be read: the home card's last order, the top bar's, the orders list */
	@Test
	public void answersThatCannotBeReadEndTheirWait() throws Exception {
		user = signedIn("01005550000");
		stored(2, 2, false, "101:1");
		home();
		// From here the server answers "{}", and each of the three loads below must end rather
		// than wait on.
		serverAnswers("{}");
		tap(main.findViewById(R.id.reorder_last_order));
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> !loading.isShowing());
		// The card's reorder closes its loading dialog and stays on the home screen.
		assertTrue(screen(main) instanceof HomeScreenFragment);
		tap(main.findViewById(R.id.last_order));
		assertEquals("You have no last order yet.", message());
		// The top bar's load leaves no progress dialog showing.
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		orders(R.id.menu_prev);
		assertEquals(app.getString(R.string.genereal_network_error), AccountTest.text(main.findViewById(R.id.emptyList)));
	}

	/** per branch, the favourites load the branch's menu: one that can't be read is a failure */
	@Test
	public void aFavouritesMenuThatCannotBeReadIsAFailure() throws Exception {
		server.seed().put("modify_per_branch", true);
		user = signedIn("01005550000");
		home();
		// The favourites' menu is loaded for the chosen branch, so the branch must be set first.
		waitFor(() -> HomeScreenFragment.choosenBranch != null);
		serverAnswers("{}");
		menu(main, R.id.menu_fav);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Faild to download data, please check your network connection!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** presses the view and drags the list up to scroll it, which takes the touch over; whether the view still looks pressed */
	static boolean stillPressed(ListView list, View view) throws Exception {
		// The view needs a layout before its position can be used.
		waitFor(() -> view.getWidth() > 0);
		int[] at = new int[2], from = new int[2];
		view.getLocationInWindow(at);
		list.getLocationInWindow(from);
		// Computes the centre of the view in the list's coordinates, because the events are sent
		// to the list.
		float x = at[0] - from[0] + view.getWidth() / 2f, y = at[1] - from[1] + view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// A move 100 px up is a scroll, so the list takes the gesture over from the row.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y - 100, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y - 100, 0));
		idle();
		// getDeclaredField finds only fields declared by the view's exact runtime class, not
		// inherited ones.
		Field selected = view.getClass().getDeclaredField("selected");
		selected.setAccessible(true);
		return selected.getBoolean(view);
	}

	@Test
	public void aRowsButtonsLetGoWhenTheListScrolls() throws Exception {
		user = signedIn("01005550000");
		stored(1, 2, true, "101:1");
		main = launch();
		ListView list = orders(R.id.menu_fav);
		assertFalse(stillPressed(list, list.getChildAt(0).findViewById(R.id.total_layout)));
		assertTrue(list.getChildAt(0).performLongClick());
		assertFalse(stillPressed(list, list.getChildAt(0).findViewById(R.id.remove_button)));
		// The scroll did not trigger the remove, so the order stays a favourite.
		assertTrue(server.order(1).getBoolean("favorite"));
	}

	@Test
	public void aGiftOnlyOrderStillShowsItsRow() throws Exception {
		user = signedIn("01005550000");
		// The only line is marked loyalty and adds no price. The row shows 10.00, the delivery
		// charge, where a paid burger's row shows 84.10.
		stored(3, 1, true, "101:1").getJSONArray("lines").getJSONObject(0).put("loyalty", true);
		main = launch();
		assertEquals("3 hours ago \nOrder Number: #1\n1 Classic Burger\n10.00\n", rows(orders(R.id.menu_fav)));
	}
}
