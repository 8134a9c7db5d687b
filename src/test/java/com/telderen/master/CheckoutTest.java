/*
 * Drives the checkout screen end to end against the test server. Each test signs a user in and
 * fills the basket, then sets delivery or pickup, the time, the phone, loyalty gifts and NGO
 * donations, and goes on to the summary and places the order. The screen is read back as joined
 * text through the shared helpers, and the order and user records the server kept are checked too,
 * so every price is verified both as shown and as sent. The helpers here find rows, pager pages
 * and totals by view id and by the text they show. All tests share the activity in main, which
 * rotate replaces when it recreates the activity.
 */
package com.telderen.master;

import static com.telderen.master.AccountTest.menu;
import static com.telderen.master.AccountTest.message;
import static com.telderen.master.AccountTest.screen;
import static com.telderen.master.AccountTest.text;
import static com.telderen.master.AccountTest.type;
import static com.telderen.master.MenuTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.telderen.master.fragments.HomeScreenFragment;
import com.telderen.master.fragments.MenuFragment;
import com.telderen.master.fragments.SummaryFragment;
import com.telderen.master.fragments.checkoutFragment;
import com.telderen.master.utilities.Globals;
import com.telderen.server.Server;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;

/**
 * From the basket's Checkout of a signed-in user to the summary, the placed order and its receipt.
 */
public class CheckoutTest extends AppTestCase {

	/** taps the row of delivery_layout or pickup_layout that shows the name */
	void choose(int rows, String name) {
		// Each row whose shown text contains the name plus a line break is tapped, not only the
		// first, so a name standing as a whole line anywhere in a row counts.
		ViewGroup layout = (ViewGroup) main.findViewById(rows);
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (texts(layout.getChildAt(i)).contains(name + "\n"))
				tap(layout.getChildAt(i));
		}
	}

	/** the totals of the summary: taxes, delivery and donation lines, total */
	String totals() {
		// Cuts the summary from the first "Taxes" up to "You pay", e.g.
		// "Taxes\n9.10\nTotal\n74.10\n"; if either marker is absent, indexOf gives -1 and
		// substring throws.
		String s = shown();
		return s.substring(s.indexOf("Taxes"), s.indexOf("You pay"));
	}

	/** the NGO's page in checkout's donation slider (both pages stay in it) */
	View ngo(int page) {
		// Takes the pager's child by index, so pages 0 and 1 are its child views in order; this
		// holds only while the pager keeps both pages attached.
		return ((ViewGroup) main.findViewById(R.id.viewpager2)).getChildAt(page);
	}

	/** what the NGO's page and the basket's total say after the donation */
	String afterDonation(int page) {
		// Joins the page's sentence and the screen's total_due with " | " so that one assertEquals
		// checks they agree, as in "...70.00 EGP. | 70.00".
		return text(ngo(page).findViewById(R.id.total_after_percentage)) + " | " + text(main.findViewById(R.id.total_due));
	}

	/** the address dialog's branch button, then the branch in its list */
	void pickBranch(Dialog address, String name) {
		tap(address.findViewById(R.id.chosse_branch));
		// The branch list sits in a second dialog, shown under the tag "chosse_branch" only after
		// the tap.
		ViewGroup branches = (ViewGroup) shownDialog("chosse_branch").findViewById(R.id.att_list);
		for (int i = 0; i < branches.getChildCount(); i++) {
			// Unlike choose, this uses startsWith, so only a row whose first line is the branch
			// name is tapped.
			if (texts(branches.getChildAt(i)).startsWith(name + "\n"))
				tap(branches.getChildAt(i));
		}
	}

	// ---- what a user does ----

	@Test
	public void deliveryGoesToOneOfTheUsersAddressesOrANewOne() throws Exception {
		// The user starts with Home; Club is added on the server with branch 2 before checkout so
		// the screen lists it.
		JSONObject user = signedIn("01005550000");
		JSONObject club = server.addAddress(user.getLong("id"), new JSONObject().put("name", "Club").put("street", "Nile")
				.put("city", "Cairo").put("building_number", "5").put("appartement", "1").put("floor_number", "2")
				.put("district", "Zamalek").put("branch", new JSONObject().put("id", 2)));
		checkout("Classic Burger");
		ViewGroup rows = (ViewGroup) main.findViewById(R.id.delivery_layout);
		// The tick line comes before the chosen row's name, so Home, the first address, is chosen
		// by default.
		assertEquals("\u2713\nHome\n Tahrir ,Cairo\nClub\n5 Nile ,Cairo\n", texts(rows));

		tap(main.findViewById(R.id.delivery_btn_method));
		Dialog add = shownDialog("address_dialog");
		// The tip first says no branch delivers there, so a branch has to be picked by hand.
		waitFor(() -> text(add.findViewById(R.id.tip_text)).startsWith("No branch delivers"));
		pickBranch(add, "Downtown");
		// fields and ids are parallel arrays: each value is typed into the view at the same index.
		String[] fields = { "Work", "3", "2", "12", "Talaat Harb", "Downtown", "Cairo" };
		int[] ids = { R.id.name, R.id.app_numer, R.id.floor, R.id.building, R.id.street, R.id.distric, R.id.city };
		for (int i = 0; i < ids.length; i++)
			type(add, ids[i], fields[i]);
		tap(add.findViewById(R.id.done_button));
		// Waits for the third row because the save goes through the server before the list
		// refills.
		waitFor(() -> rows.getChildCount() == 3);
		assertEquals("Work\n12 Talaat Harb ,Cairo\n", texts(rows.getChildAt(2)));
		JSONObject work = server.addressesOf(user.getLong("id")).get(2);
		// Picking Downtown in the dialog stored branch id 1 with the new address.
		assertEquals("Work 1", work.getString("name") + " " + work.getJSONObject("branch").getLong("id"));
		choose(R.id.delivery_layout, "Work");
		// Choosing Work moves the single tick from Home to Work.
		assertEquals("Home\n Tahrir ,Cairo\nClub\n5 Nile ,Cairo\n\u2713\nWork\n12 Talaat Harb ,Cairo\n", texts(rows));

		choose(R.id.delivery_layout, "Club");
		tap(main.findViewById(R.id.check_list_btn));
		// Club's branch 2 is refused at the check, and the address dialog opens in edit mode for
		// Club.
		assertEquals("The branch of this address does not deliver, please edit the address", message());
		Dialog edit = shownDialog("address_dialog");
		assertEquals("Editing the address Club", text(edit.findViewById(R.id.title)) + " " + text(edit.findViewById(R.id.name)));
		pickBranch(edit, "Downtown");
		tap(edit.findViewById(R.id.done_button));
		// Polls the object addAddress returned until its branch is 1 and the list is back to three
		// rows.
		waitFor(() -> club.optJSONObject("branch").optLong("id") == 1 && rows.getChildCount() == 3);
		// After the edit the tick is back on Home, not on Club.
		assertEquals("\u2713\nHome\n Tahrir ,Cairo\nClub\n5 Nile ,Cairo\nWork\n12 Talaat Harb ,Cairo\n", texts(rows));
	}

	@Test
	public void pickupIsFromABranchThatDoesPickup() throws Exception {
		signedIn("01005550000");
		checkout("Classic Burger");
		// right_toggel switches to pickup and hides the address rows.
		tap(main.findViewById(R.id.right_toggel));
		assertEquals(View.GONE, main.findViewById(R.id.delivery_layout).getVisibility());
		ViewGroup rows = (ViewGroup) main.findViewById(R.id.pickup_layout);
		assertEquals(2, rows.getChildCount());
		assertTrue(texts(rows), texts(rows).contains("Downtown\nfloor:0,12 Talaat Harb st,Downtown,Cairo\n"));
		assertTrue(texts(rows), texts(rows).contains("Zamalek\nfloor:0,5 26th of July st,Zamalek,Cairo\n"));
		choose(R.id.pickup_layout, "Zamalek");
		assertTrue(texts(rows), texts(rows).contains("\u2713\nZamalek"));
		// Counts ticks by splitting on the tick mark: one tick between texts gives two pieces, so
		// exactly one branch is chosen.
		assertEquals(1, texts(rows).split("\u2713").length - 1);
		toSummary();
		assertEquals(View.GONE, main.findViewById(R.id.delivery_charges).getVisibility());
		// Pickup has no delivery line: 65.00 plus 14% tax (9.10) makes 74.10.
		assertEquals("Taxes\n9.10\nTotal\n74.10\n", totals());
		JSONObject order = placeOrder();
		// optInt gives 0 when delivery_charges is absent, so this passes whether the order leaves
		// it out or sends 0; Zamalek is branch 2 and address_id is null.
		assertEquals("pickup 2 null 0", order.getString("delivery_type") + " " + order.getLong("branch_id") + " "
				+ order.get("address_id") + " " + order.optInt("delivery_charges"));
	}

	/** the day and time the app sends for a time chosen days ahead: today's, earlier in the day than now, moves a day on */
	static String when(int days, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		// Adds a day only for today when the hour is before the current one: at 15:00, when(0, 12,
		// 0) gives tomorrow at 12:00, while when(0, 15, 0) stays today, as minutes are not
		// compared.
		c.add(Calendar.DAY_OF_YEAR, days + (days == 0 && hour < c.get(Calendar.HOUR_OF_DAY) ? 1 : 0));
		// Date in the default time zone plus a zero-padded time, e.g. "13:30", in the same pattern
		// the tests apply to delivery_time.
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()) + String.format(" %02d:%02d", hour, minute);
	}

	/**
	 * Concatenates the visibilities of the now, today and tomorrow marks; with VISIBLE 0 and GONE
	 * 8, "088" means order now.
	 */
	String marks() {
		return "" + main.findViewById(R.id.order_now_select).getVisibility() + main.findViewById(R.id.schedule_order_select).getVisibility()
				+ main.findViewById(R.id.schedule_tomorrow_order_select).getVisibility();
	}

	@Test
	public void theOrderIsForNowOrTodayOrTomorrowAtATime() throws Exception {
		signedIn("01005550000");
		checkout("Classic Burger");
		String on = "" + View.VISIBLE, off = "" + View.GONE;
		assertEquals(on + off + off, marks());
		// at picks a time under the given option, here today at 12:00, which moves the mark to
		// today.
		at(R.id.change_background1_5, 12, 0);
		assertEquals(off + on + off, marks());
		// Tapping the now option moves the mark back.
		tap(main.findViewById(R.id.change_background1_3));
		assertEquals(on + off + off, marks());
		at(R.id.change_background1_6, 13, 30);
		assertEquals(off + off + on, marks());
		// Goes straight to the summary because the default address and the known phone pass every
		// check.
		tapCheckout(SummaryFragment.class);
		JSONObject order = placeOrder();
		// delivery_time is in seconds, hence times 1000 for Date; it must read tomorrow at 13:30.
		assertEquals(when(1, 13, 30), new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(order.getLong("delivery_time") * 1000)));
	}

	@Test
	public void aMissingPhoneNumberIsAskedAndSavedToTheUser() throws Exception {
		JSONObject user = signedIn("");
		checkout("Classic Burger");
		// A user with an empty phone gets a phone field as step 3.
		assertTrue(main.findViewById(R.id.enter_phone_number).isShown());
		assertEquals("3 Your phone number", text(main.findViewById(R.id.checkout_number_three)) + " "
				+ text(main.findViewById(R.id.phone_number_textView)));
		type(main, R.id.enter_phone_number, "01009998888");
		toSummary();
		long id = user.getLong("id");
		// Polls rather than asserts, so the saved phone may arrive on the server and in the
		// account after the summary shows.
		waitFor(() -> "01009998888".equals(server.user(id).optString("phone")));
		waitFor(() -> "01009998888".equals(Globals.userAccount.phone));
	}

	/** taps the gift (0 Cola, 1 French Fries) */
	void gift(int index) {
		// Taps the thum_layout inside the row at that index of money_back_items.
		tap(((ViewGroup) main.findViewById(R.id.money_back_items)).getChildAt(index).findViewById(R.id.thum_layout));
	}

	@Test
	public void loyaltyGiftsAreChosenWithinTheUsersPoints() throws Exception {
		JSONObject user = signedIn("01005550000");
		order("Classic Burger");
		// Touches the second category at (5, 5) before Cola is added twice.
		touch(category(1), 5, 5);
		add("Cola");
		add("Cola");
		tapCheckout(checkoutFragment.class);
		View gifts = main.findViewById(R.id.money_back_items);
		assertEquals("You have 200 point, please choose a gift", text(main.findViewById(R.id.loy_desc)));
		assertEquals("Cola\n100 POINTS\nFrench Fries\n150 POINTS\n", texts(gifts));
		// French Fries costs 150 of the 200 points, leaving 50.
		gift(1);
		tap(button(shownDialog("loyality_item_dialog"), "Add"));
		assertEquals("You have 50 point, please choose a gift", text(main.findViewById(R.id.loy_desc)));
		assertEquals("Cola\n100 POINTS\n\u2713\nFrench Fries\n150 POINTS\n", texts(gifts));
		gift(0);
		// Cola needs 100 points, more than the 50 left, so it is refused and nothing new is
		// ticked.
		assertEquals("You don't have enough points for this gift", message());
		gift(1);
		// Removing the fries returns all 200 points.
		tap(button(shownDialog("loyality_item_dialog"), "Remove"));
		assertEquals("You have 200 point, please choose a gift", text(main.findViewById(R.id.loy_desc)));
		gift(0);
		tap(button(shownDialog("loyality_item_dialog"), "Add"));
		assertEquals("You have 100 point, please choose a gift", text(main.findViewById(R.id.loy_desc)));

		toSummary();
		// Prices are per unit: the two paid Colas at 15.00 each and the gift Cola at 0.00.
		assertTrue(shown(), shown().contains("1\nClassic Burger\n65.00\n2\nCola\n15.00\n1\nCola\n0.00\nTaxes\n"));
		JSONObject order = placeOrder();
		JSONObject cola = order.getJSONArray("lines").getJSONObject(2);
		// The gift is the third line, menu item 201 with loyalty true.
		assertEquals("3 201 true", order.getJSONArray("lines").length() + " " + cola.getLong("menu_item_id") + " " + cola.getBoolean("loyalty"));
		// 200 minus 100 for the gift, plus 95 earned on 65 + 2 × 15 of items, gives 195.
		assertEquals(195, server.user(user.getLong("id")).getInt("loyalty_points"));
	}

	@Test
	public void aDonationRoundsUpTheTotalOrGivesMeals() throws Exception {
		signedIn("01005550000");
		checkout("Classic Burger");
		// "10" rounds 65.00 up to the next multiple of 10, so 5.00 goes to the first NGO and 70.00
		// is due.
		tap(button(ngo(0), "10"));
		assertEquals("5.00 EGP will go to Cairo Food Bank. \nYour total price now is 70.00 EGP. | 70.00", afterDonation(0));
		tap(ngo(0).findViewById(R.id.ngo_logo));
		Dialog details = shownDialog("ngo");
		assertEquals("Cairo Food Bank\nFeeds families in need across Cairo\nOK\n", texts(details.getWindow().getDecorView()));
		tap(details.findViewById(R.id.ok_close));
		assertFalse(details.isShowing());

		((ViewPager) main.findViewById(R.id.viewpager2)).setCurrentItem(1);
		// Lets the pager settle so the second page is laid out before it is read.
		idle();
		assertEquals("0 meals will go to Meals for All. \nYour total price now is 65.00 EGP. | 65.00", afterDonation(1));
		// Each extra_p tap adds a meal at 20.00, so two meals take 65.00 to 105.00.
		tap(ngo(1).findViewById(R.id.extra_p));
		tap(ngo(1).findViewById(R.id.extra_p));
		assertEquals("2 Meals", text(ngo(1).findViewById(R.id.extra_name)));
		assertEquals("2 meals will go to Meals for All. \nYour total price now is 105.00 EGP. | 105.00", afterDonation(1));
		toSummary();
		// Tax is still 14% of the items alone (9.10); 65 + 9.10 + 10.00 delivery + 40.00 in meals
		// is 124.10.
		assertEquals("Taxes\n9.10\nDelivery charges\n10.00\nDonations to Meals for All\n     2 Meals\nTotal\n124.10\n", totals());
		JSONObject order = placeOrder();
		// The order carries the second NGO, id 2, and the 40.00.
		assertEquals("2 40.0", order.getLong("ngo_id") + " " + order.getDouble("donations"));
	}

	@Test
	public void checkoutSaysWhatIsMissingAndStillAnswersAfterwards() throws Exception {
		JSONObject user = signedIn("");
		// Clearing the server's addresses leaves the user with none.
		server.addresses().clear();
		// Small fries at 20.00 stay below the 50.00 minimum.
		checkout("French Fries/Small");
		assertEquals(View.VISIBLE, main.findViewById(R.id.no_addresses_available).getVisibility());
		// The checks run in order (address, branch, minimum, phone, time), and each tap reports
		// only the first that fails.
		tap(main.findViewById(R.id.check_list_btn));
		assertEquals("Please choose an address", message());
		tap(main.findViewById(R.id.right_toggel));
		tap(main.findViewById(R.id.check_list_btn));
		assertEquals("Please choose a branch", message());
		// Downtown rejects the 20.00 and Zamalek does not, so the minimum belongs to the branch.
		choose(R.id.pickup_layout, "Downtown");
		tap(main.findViewById(R.id.check_list_btn));
		assertEquals("The minimum order amount is 50.0 EGP", message());
		choose(R.id.pickup_layout, "Zamalek");
		tap(main.findViewById(R.id.check_list_btn));
		assertEquals("Please enter your phone number in step 3", message());
		type(main, R.id.enter_phone_number, "01009998888");
		// 23:30 today is after Zamalek's closing at 22:00.
		at(R.id.change_background1_5, 23, 30);
		tap(main.findViewById(R.id.check_list_btn));
		assertEquals("The branch is closed at that time, it is open from 10:00:00 to 22:00:00", message());

		// Tapping the basket row opens its item dialog, and Remove empties the basket.
		tap(((ViewGroup) main.findViewById(R.id.sv_layout)).getChildAt(0));
		tap(button(shownDialog("item_attributes"), "Remove"));
		assertEquals("Checkout\n0.00\n", basket());
		tap(main.findViewById(R.id.check_list_btn));
		assertEquals("Please choose some items first", message());
		// Failed checks keep the user on checkout, send no order and leave the typed phone
		// unsaved.
		assertTrue(screen(main) instanceof checkoutFragment);
		assertTrue(server.orders().isEmpty());
		assertEquals("", server.user(user.getLong("id")).getString("phone"));
	}

	@Test
	public void theSummaryListsTheLinesAndPlacingTheOrderSendsThem() throws Exception {
		signedIn("01005550000");
		// The basket comes to 290.00: 2 × 65 + 55 + 5 for bread + 90 + 2 × 5 for olives.
		order("Classic Burger", "Classic Burger", "Chicken Sandwich/Brown bread");
		Dialog pizza = open("Margherita Pizza");
		// Two taps add Olives twice, sent below as extra_values [142, 142].
		tap(MenuTest.extra(pizza, "Olives", R.id.extra_p));
		tap(MenuTest.extra(pizza, "Olives", R.id.extra_p));
		type(pizza, R.id.note, "well done");
		tap(button(pizza, "Add"));
		waitFor(() -> basket().startsWith("Checkout\n290.00"));
		tapCheckout(checkoutFragment.class);
		toSummary();
		// 290.00 plus 14% tax (40.60) and 10.00 delivery makes 340.60.
		assertEquals("Summary\n2\nClassic Burger\n65.00\n1\nChicken Sandwich\n55.00\n1\nBrown bread\n5.00\n1\nMargherita Pizza\nwell done\n90.00\n2\nOlives\n5.00\n"
				+ "Taxes\n40.60\nDelivery charges\n10.00\nTotal\n340.60\nYou pay when you receive your order\n", shown());
		JSONObject order = placeOrder();
		assertEquals("[{\"menu_item_id\":101,\"quantity\":2,\"size_id\":0,\"price\":65,\"note\":\"\",\"loyalty\":false,\"values\":[],\"extra_values\":[],\"name\":\"Classic Burger\",\"name_ar\":\"برجر كلاسيك\"},"
				+ "{\"menu_item_id\":103,\"quantity\":1,\"size_id\":0,\"price\":55,\"note\":\"\",\"loyalty\":false,\"values\":[112],\"extra_values\":[],\"name\":\"Chicken Sandwich\",\"name_ar\":\"ساندوتش فراخ\"},"
				+ "{\"menu_item_id\":105,\"quantity\":1,\"size_id\":0,\"price\":90,\"note\":\"well done\",\"loyalty\":false,\"values\":[],\"extra_values\":[142,142],\"name\":\"Margherita Pizza\",\"name_ar\":\"بيتزا مارجريتا\"}]",
				order.getJSONArray("lines").toString());
		// Delivery to Home (address 1) from branch 1, with status 1 and 10 in delivery charges.
		assertEquals("delivery 1 1 1 10", order.getString("delivery_type") + " " + order.getLong("branch_id") + " "
				+ order.getLong("address_id") + " " + order.getInt("status_id") + " " + order.getInt("delivery_charges"));
	}

	@Test
	public void theReceiptShowsThePointsAndTheNumberAndOpensTheOrdersSummary() throws Exception {
		// Seeds a servicebus_name so that the tags set on Globals.hub can be checked below.
		server.seed().put("servicebus_name", "hub");
		signedIn("01005550000");
		checkout("Classic Burger");
		toSummary();
		JSONObject order = placeOrder();
		// The 65 points earned equal the item total and add to the 200 held, giving 265.
		assertEquals("Thank you!\nThank you for your order!\n\nTelderen Kitchen is preparing it now.\n\n\n"
				+ "You have just earned an extra 65 points, Your total points are 265\nOrder Number: #" + order.getLong("id") + "\nSummary\n", shown());
		// The tags are the platform and customer id 1001, the same id saved in the preferences.
		waitFor(() -> Arrays.asList("Android", "1001").equals(Globals.hub.getTags()));
		assertEquals(1001, app.getSharedPreferences(Globals.preferences_file_name, Context.MODE_PRIVATE).getLong(Globals.preference_customerId, 0));

		// Tapping the receipt's summary opens the placed order's summary by its id.
		tap(main.findViewById(R.id.summary_view));
		waitFor(() -> screen(main) instanceof SummaryFragment);
		assertTrue(shown(), shown().startsWith("Order ID: " + order.getLong("id") + "\n1\nClassic Burger\n65.00\nTaxes\n9.10\n"));
	}

	// ---- the rules behind it ----

	@Test
	public void taxAndDeliveryChargeAreTheBranchsOrTheAddressZones() throws Exception {
		// The device location is set before sign-in; the address dialog turns it into the zone
		// name Nasr City.
		location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(30.0561);
		location.setLongitude(31.33);
		signedIn("01005550000");
		checkout("Classic Burger", "French Fries/Large");
		tap(main.findViewById(R.id.delivery_btn_method));
		Dialog add = shownDialog("address_dialog");
		waitFor(() -> "Nasr City".equals(text(add.findViewById(R.id.tip_text))));
		// Every field gets "Office", so the new row is named Office.
		for (int id : new int[] { R.id.name, R.id.app_numer, R.id.floor, R.id.building, R.id.street, R.id.distric, R.id.city })
			type(add, id, "Office");
		tap(add.findViewById(R.id.done_button));
		waitFor(() -> ((ViewGroup) main.findViewById(R.id.delivery_layout)).getChildCount() == 2);
		toSummary();
		// Still delivering to Home: 95.00 of items, 14% tax (13.30) and 10.00 delivery make
		// 118.30.
		assertEquals("Taxes\n13.30\nDelivery charges\n10.00\nTotal\n118.30\n", totals());

		tap(main.findViewById(R.id.button2));
		// Waiting for check_list_btn makes sure the basket button exists before it is tapped.
		waitFor(() -> screen(main) instanceof MenuFragment && main.findViewById(R.id.check_list_btn) != null);
		tapCheckout(checkoutFragment.class);
		choose(R.id.delivery_layout, "Office");
		toSummary();
		// Office's zone has its own rates: 12% of 95.00 is 11.40, delivery is 20.00 and the total
		// is 126.40; the order goes to branch 3.
		assertEquals("Taxes\n11.40\nDelivery charges\n20.00\nTotal\n126.40\n", totals());
		JSONObject order = placeOrder();
		assertEquals("3 20", order.getLong("branch_id") + " " + order.getInt("delivery_charges"));
	}

	@Test
	public void roundUpGoesToTheNextStepAndMealsCountTheirPrice() throws Exception {
		JSONObject user = signedIn("01005550000");
		checkout("Classic Burger", "French Fries/Small");
		// shown keeps the sentence and total after each step, with the fixed wording replaced by
		// "/".
		String[] shown = new String[4];
		String[] steps = { "5", "10", "50", "0" };
		for (int i = 0; i < 4; i++) {
			tap(button(ngo(0), steps[i]));
			shown[i] = afterDonation(0).replaceAll(" EGP will go to Cairo Food Bank. \nYour total price now is ", "/");
		}
		// 85.00 is already a multiple of 5, so "5" adds nothing; "10" goes to 90.00, "50" to
		// 100.00, and "0" clears the round-up.
		assertEquals("[0.00/85.00 EGP. | 85.00, 5.00/90.00 EGP. | 90.00, 15.00/100.00 EGP. | 100.00, 0.00/85.00 EGP. | 85.00]",
				Arrays.toString(shown));

		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager2);
		pager.setCurrentItem(1);
		idle();
		// extra_m at zero meals stays at zero; one extra_p gives one meal, 85.00 + 20.00.
		tap(ngo(1).findViewById(R.id.extra_m));
		tap(ngo(1).findViewById(R.id.extra_p));
		assertEquals("1 meal will go to Meals for All. \nYour total price now is 105.00 EGP. | 105.00", afterDonation(1));
		tap(ngo(1).findViewById(R.id.extra_p));
		tap(ngo(1).findViewById(R.id.extra_p));
		assertEquals("3 Meals | 145.00", text(ngo(1).findViewById(R.id.extra_name)) + " | " + text(main.findViewById(R.id.total_due)));
		pager.setCurrentItem(0);
		idle();
		// Back on the first page the due is 85.00, so the meals chosen on the second page no
		// longer count.
		assertEquals("85.00", text(main.findViewById(R.id.total_due)));

		tap(button(ngo(0), "50"));
		gift(0);
		tap(button(shownDialog("loyality_item_dialog"), "Add"));
		toSummary();
		// Rounding to 100.00 adds 15.00, tax is 14% of 85.00 (11.90), the gift Cola costs nothing,
		// and the total is 121.90.
		assertEquals("Taxes\n11.90\nDelivery charges\n10.00\nDonations to Cairo Food Bank\n15.00\nTotal\n121.90\n", totals());
		JSONObject order = placeOrder();
		// Only the first NGO's 15.00 is sent, not the three meals.
		assertEquals("1 15.0", order.getLong("ngo_id") + " " + order.getDouble("donations"));
		assertEquals("the items alone earn points", 200 - 100 + 85, server.user(user.getLong("id")).getInt("loyalty_points"));
		assertTrue(shown(), shown().contains("You have just earned an extra 85 points, Your total points are 185\n"));
	}

	@Test
	public void theMinimumAmountIsTheBranchsOnTheItemsAlone() throws Exception {
		signedIn("01005550000");
		// Large fries cost 30.00.
		checkout("French Fries/Large");
		gift(1);
		tap(button(shownDialog("loyality_item_dialog"), "Add"));
		// The gift and a round-up to 50.00 bring total_due to 50.00 though the items are only
		// 30.00.
		tap(button(ngo(0), "50"));
		assertEquals("50.00", text(main.findViewById(R.id.total_due)));
		at(R.id.change_background1_5, 12, 0);
		tap(main.findViewById(R.id.check_list_btn));
		// The minimum is checked against the 30.00 of items, so neither the donation nor the gift
		// lifts it.
		assertEquals("The minimum order amount is 50.0 EGP", message());

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor(() -> screen(main) instanceof MenuFragment && main.findViewById(R.id.menu_list) != null);
		// After going back the menu is rebuilt, so list is looked up again before items are added.
		list = (ListView) main.findViewById(R.id.menu_list);
		waitFor(() -> list.getChildCount() > 0);
		add("French Fries", "Small");
		tapCheckout(checkoutFragment.class);
		toSummary();
		// 30.00 + 20.00 of fries reaches 50.00; with 7.00 tax and 10.00 delivery the total is
		// 67.00.
		assertTrue(shown(), shown().contains("Total\n67.00\n"));
	}

	@Test
	public void anOrderThatFailsKeepsThePointsAndIsPlacedAgain() throws Exception {
		signedIn("01005550000");
		checkout("Classic Burger");
		toSummary();
		server.stop();
		// With the server stopped, button1 tries to place the order and shows the general network
		// error.
		tap(main.findViewById(R.id.button1));
		assertEquals(app.getString(R.string.genereal_network_error), message());
		server = Server.start(Server.port);
		signedIn("01005550000");
		placeOrder();
		// 265 is 200 + 65, so the failed attempt neither took nor gave points.
		assertTrue(shown(), shown().contains("Your total points are 265\n"));
	}

	@Test
	public void inArabicTheDonationNamesTheNgoInArabic() throws Exception {
		signedIn("01005550000");
		order("Classic Burger");
		menu(main, R.id.menu_settings);
		// Arabic is chosen in settings before the basket is checked out again.
		tap(main.findViewById(R.id.arabic_Select));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		tap(main.findViewById(R.id.start_ordering));
		waitFor(() -> screen(main) instanceof MenuFragment);
		tapCheckout(checkoutFragment.class);
		String sentences = text(ngo(0).findViewById(R.id.total_after_percentage)) + text(ngo(1).findViewById(R.id.total_after_percentage));
		// Both NGO sentences name their NGO in Arabic.
		assertTrue(sentences, sentences.contains("بنك الطعام") && sentences.contains("وجبة للجميع"));
	}

	/** the home screen could not load the account: checkout loads it, and says so when it cannot either */
	@Test
	public void checkoutLoadsTheAccountTheHomeScreenCouldNot() throws Exception {
		JSONObject user = signedIn("");
		// Removing the user from the server makes loading the account fail.
		server.users().remove(user);
		openMenu();
		add("Classic Burger");
		tapCheckout(checkoutFragment.class);
		// Checkout still opens, and shows the error.
		assertEquals("An error occurred, please try again", message());

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor(() -> screen(main) instanceof MenuFragment && main.findViewById(R.id.check_list_btn) != null);
		server.users().add(user);
		tapCheckout(checkoutFragment.class);
		// With the user back on the server, the second checkout loads the account.
		waitFor(() -> Globals.userAccount != null);
		assertEquals("\u2713\nHome\n Tahrir ,Cairo\n", texts(main.findViewById(R.id.delivery_layout)));
		assertEquals("You have 200 point, please choose a gift", text(main.findViewById(R.id.loy_desc)));
		type(main, R.id.enter_phone_number, "01009998888");
		// The user has no phone, so one is typed before the summary.
		toSummary();
	}

	@Test
	public void pickupTappedTwiceStillAsksForItsBranch() throws Exception {
		signedIn("01005550000");
		checkout("Classic Burger");
		tap(main.findViewById(R.id.right_toggel));
		// A second tap on pickup does not choose a branch by itself.
		tap(main.findViewById(R.id.right_toggel));
		tap(main.findViewById(R.id.check_list_btn));
		assertEquals("Please choose a branch", message());
	}

	/** tomorrow at one: refused by Downtown (8 to 23), taken by Zamalek open past midnight, for that night */
	@Test
	public void aBranchOpenPastMidnightTakesTheNightsOrderOnTheDayChosen() throws Exception {
		// The seed's second branch gets hours from 18:00 to 02:00 before sign-in.
		server.seed().getJSONArray("branches").getJSONObject(1).put("openning_time", "18:00:00").put("closing_time", "02:00:00");
		signedIn("01005550000");
		checkout("Classic Burger");
		// Tomorrow at 01:00 is outside Downtown's 08:00 to 23:00 for the default delivery.
		at(R.id.change_background1_6, 1, 0);
		tap(main.findViewById(R.id.check_list_btn));
		assertEquals("The branch is closed at that time, it is open from 08:00:00 to 23:00:00", message());
		tap(main.findViewById(R.id.right_toggel));
		choose(R.id.pickup_layout, "Zamalek");
		tapCheckout(SummaryFragment.class);
		JSONObject order = placeOrder();
		// The order is for the day picked, tomorrow at 01:00.
		assertEquals(when(1, 1, 0), new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(order.getLong("delivery_time") * 1000)));
	}

	/** turns the phone with the dialog open: the activity is made again from its saved state, on the home screen */
	void rotate(String dialog) {
		assertTrue(shownDialog(dialog).isShowing());
		// recreate builds a new activity, so main is reassigned to it.
		mainController.recreate();
		main = mainController.get();
		idle();
		assertTrue(screen(main) instanceof HomeScreenFragment);
		// After recreation no fragment is left under the dialog's tag.
		assertNull(main.getSupportFragmentManager().findFragmentByTag(dialog));
	}

	@Test
	public void turningThePhoneClosesTheBasketsGiftsAndNgosDialogs() throws Exception {
		signedIn("01005550000");
		checkout("French Fries/Small", "French Fries/Large");
		// Two sizes of fries give a row whose tap opens item_attributes_list, while one burger
		// opens item_attributes.
		tap(((ViewGroup) main.findViewById(R.id.sv_layout)).getChildAt(0));
		rotate("item_attributes_list");
		// After each turn the app is on the home screen, so checkout starts over.
		checkout("Classic Burger");
		tap(((ViewGroup) main.findViewById(R.id.sv_layout)).getChildAt(0));
		rotate("item_attributes");
		checkout("Classic Burger");
		gift(1);
		rotate("loyality_item_dialog");
		checkout("Classic Burger");
		tap(ngo(0).findViewById(R.id.ngo_logo));
		rotate("ngo");
	}
}
