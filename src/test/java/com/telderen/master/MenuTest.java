/*
 * Robolectric tests that drive the menu screen the way a user would: browsing categories by the
 * strip and by swipes, filling an item's dialog, and editing or removing basket lines, checking
 * totals after each step. The static helpers work on a dialog's view tree: all walks it, extra and
 * question pick a part of it, shown and message read it, and touch replays a gesture. The tests
 * compare the screen's texts, joined by newlines, with expected strings. Steps whose effect
 * arrives later are followed by waitFor, or by the idle inside message and touch, before the
 * screen is read.
 */
package com.telderen.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.telderen.master.fragments.SignInUpFragment;
import com.telderen.master.views.HSView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MenuTest extends AppTestCase {

	/** the question's part of the dialog: its title's parent */
	static View question(Dialog dialog, String title) {
		// Returns the view that button finds for the question's title. Passing it to button as the
		// root narrows the next lookup to that question, which the pasta test needs because both
		// sauce questions offer Tomato and Alfredo.
		return button(dialog, title);
	}

	/** the + or - of the extra */
	static View extra(Dialog dialog, String name, int sign) {
		// Every extra_name label in the dialog is checked. The name must be followed by a space,
		// as in the shown label "Olives ", so a name that only begins a longer one does not match.
		// The sign id, extra_p or extra_m, is then looked up in the label's parent row.
		for (View extra : all(dialog.getWindow().getDecorView(), R.id.extra_name, new ArrayList<>())) {
			if (((TextView) extra).getText().toString().startsWith(name + " "))
				return ((View) extra.getParent()).findViewById(sign);
		}
		// No label matched, so the test fails with the extra's name as its message.
		throw new AssertionError(name);
	}

	static String shown(Dialog dialog) {
		return texts(dialog.getWindow().getDecorView());
	}

	/**
	 * Walks depth-first, parent before children, so matches come in the order the views appear;
	 * eachRowOfASharedQuestionMustBeAnswered reads the checks in that order. The caller's list is
	 * filled and returned, so callers pass a new empty ArrayList to start.
	 */
	static List<View> all(View root, int id, List<View> found) {
		if (root.getId() == id)
			found.add(root);
		// A view that is not a ViewGroup fails the instanceof test, which ends its branch.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
			all(((ViewGroup) root).getChildAt(i), id, found);
		return found;
	}

	/** the message of the alert now showing, after its OK */
	static String message() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Fails at once if the expected alert is not showing, instead of reading an older alert's
		// text.
		assertTrue(alert.isShowing());
		// Read before the click, because OK dismisses the dialog.
		String message = shadowOf(alert).getMessage().toString();
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return message;
	}

	/**
	 * Sends a down event at fromX and an up event at toX, both at y 10 and 100 ms apart. Equal x
	 * values make a tap; different ones make a horizontal swipe, for example 200 to 20 swipes
	 * left.
	 */
	static void touch(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
		// A tap sends no move event in between.
		if (fromX != toX)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 10, 0));
		idle();
	}


	@Test
	public void browseTheMenuByTheStripAndBySwiping() {
		openMenu();
		// A row's texts are its price, name, description, the plus and its count, which is 0
		// before anything is added.
		assertEquals("65.00\nClassic Burger\nBeef patty, lettuce, tomato and our sauce\n+\n0\n", texts(row("Classic Burger")));
		assertEquals(5, list.getCount());
		// The strip's parent holds three categories plus a spacer at each end, so it has five
		// children.
		assertEquals("three categories between two spacers", 5, ((ViewGroup) category(0).getParent()).getChildCount());
		touch(category(1), 5, 5);
		View mango = row("Fresh Mango Juice");
		assertEquals(View.VISIBLE, mango.findViewById(R.id.outOfStockText).getVisibility());
		// An out-of-stock item shows its label instead of the count controls, while Cola, which is
		// in stock, hides the label.
		assertEquals(View.GONE, mango.findViewById(R.id.count_layout).getVisibility());
		assertEquals(View.GONE, row("Cola").findViewById(R.id.outOfStockText).getVisibility());
		// Swiping left from category 1 moves to category 2, whose items include Chocolate Cake;
		// two swipes right then go back to category 0.
		touch(list, 200, 20);
		row("Chocolate Cake");
		assertEquals(2, HSView.curSelectedItem);
		touch(list, 20, 200);
		touch(list, 20, 200);
		row("Classic Burger");
		assertEquals(0, HSView.curSelectedItem);
	}

	@Test
	public void chooseAnItemsOptionsAndAddItToTheBasket() {
		openMenu();
		Dialog fries = open("French Fries");
		String shown = texts(fries.getWindow().getDecorView());
		// Nothing is chosen yet, so the quantity starts at 1 and Add is refused until a size is
		// picked.
		assertTrue(shown, shown.startsWith("French Fries\nCrispy golden fries\nSIZE\nSmall\n20.00\nMedium\n25.00\nLarge\n30.00\nQuantity\n\u2212\n1\n+\n"));
		tap(button(fries, "Add"));
		assertEquals("Please select a size", message());
		tap(button(fries, "Large"));
		assertEquals(View.VISIBLE, ((View) button(fries, "Large").getParent()).findViewById(R.id.size_item_selected_check).getVisibility());
		assertEquals(View.INVISIBLE, ((View) button(fries, "Small").getParent()).findViewById(R.id.size_item_selected_check).getVisibility());
		// Here extra_p is the quantity plus, so 1 becomes 2 and Large at 30.00 comes to 60.00.
		tap(fries.findViewById(R.id.extra_p));
		((TextView) fries.findViewById(R.id.note)).setText("no salt");
		tap(button(fries, "Add"));
		// The basket updates later, so the test waits until it shows the new total.
		waitFor(() -> basket().contains("60.00"));
		assertEquals("Checkout\n60.00\n2\n60.00\n", basket());
		assertEquals("2", ((TextView) row("French Fries").findViewById(R.id.count)).getText().toString());

		Dialog sandwich = open("Chicken Sandwich");
		shown = texts(sandwich.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Choose your bread\nWhite bread\nBrown bread\n\n5.00\n"));
		// The bread question is required, so Add is refused until a bread is picked; the
		// sandwich's line then takes the total from 60.00 to 120.00.
		tap(button(sandwich, "Add"));
		assertEquals("Please answer all the required options", message());
		tap(button(sandwich, "Brown bread"));
		tap(button(sandwich, "Add"));
		waitFor(() -> basket().contains("120.00"));
		assertEquals("1", ((TextView) row("Chicken Sandwich").findViewById(R.id.count)).getText().toString());

		touch(category(1), 5, 5);
		// Opening an out-of-stock item shows an alert instead of its options.
		open("Fresh Mango Juice");
		assertEquals("Sorry! This item is out of stock. Please try again later!", message());
	}


	/** taps the item's place in the basket strip */
	void tapBasket(int index) {
		// The children of sv_layout are the basket strip's places, in order; index 0 is the first
		// item added.
		tap(((ViewGroup) main.findViewById(R.id.sv_layout)).getChildAt(index));
	}

	@Test
	public void theBasketEditsAndRemovesItsLines() {
		openMenu();
		add("Classic Burger");
		// The second burger gets a note and quantity 2 and becomes its own line: 65.00 + 2 × 65.00
		// = 195.00 for 3 items.
		Dialog burger = open("Classic Burger");
		tap(burger.findViewById(R.id.extra_p));
		((TextView) burger.findViewById(R.id.note)).setText("no onions");
		tap(button(burger, "Add"));
		waitFor(() -> basket().equals("Checkout\n195.00\n3\n195.00\n"));

		tapBasket(0);
		Dialog lines = ShadowDialog.getLatestDialog();
		ListView rows = (ListView) lines.findViewById(R.id.att_list);
		// The rows of the lines list appear later, so the test waits for both: the plain burger
		// and the noted one.
		waitFor(() -> rows.getChildCount() == 2);
		assertEquals("Classic Burger\n1 x\nClassic Burger\n2 x, no onions\n", texts(rows));
		tap(rows.getChildAt(1));
		Dialog edit = ShadowDialog.getLatestDialog();
		assertTrue(texts(edit.getWindow().getDecorView()).contains("Quantity\n\u2212\n2\n+\nno onions\nEdit\nRemove\n"));
		// Minus takes the noted line from 2 to 1, which leaves 2 burgers at 130.00.
		tap(edit.findViewById(R.id.extra_m));
		tap(button(edit, "Edit"));
		waitFor(() -> basket().equals("Checkout\n130.00\n2\n130.00\n"));
		assertEquals("2", ((TextView) row("Classic Burger").findViewById(R.id.count)).getText().toString());

		tapBasket(0);
		ListView again = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.att_list);
		waitFor(() -> again.getChildCount() == 2);
		// Removing the first line leaves the noted one: 1 burger at 65.00.
		tap(again.getChildAt(0));
		tap(button(ShadowDialog.getLatestDialog(), "Remove"));
		waitFor(() -> basket().equals("Checkout\n65.00\n1\n65.00\n"));
		assertEquals("1", ((TextView) row("Classic Burger").findViewById(R.id.count)).getText().toString());
	}

	@Test
	public void checkoutWantsItemsThenASignedInUser() {
		openMenu();
		tap(main.findViewById(R.id.check_list_btn));
		// An empty basket is refused with an alert. With an item but no signed-in user, checkout
		// goes to the sign-in screen instead.
		assertEquals("Please choose some items first", message());
		add("Classic Burger");
		tap(main.findViewById(R.id.check_list_btn));
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SignInUpFragment);
		assertTrue(main.findViewById(R.id.sign_up_btn).isShown());
	}

	@Test
	public void eachRowOfASharedQuestionMustBeAnswered() {
		openMenu();
		Dialog pasta = open("Pasta Duo");
		assertTrue(shown(pasta), shown(pasta).contains("Choose your sauce-1\nTomato\nAlfredo\n\n10.00\nChoose your sauce-2\nTomato\nAlfredo\n\n10.00\n"));
		// Tapping Tomato and then Alfredo in the first question leaves only Alfredo chosen. The
		// second question is still unanswered, so Add is refused.
		tap(button(question(pasta, "Choose your sauce-1"), "Tomato"));
		tap(button(question(pasta, "Choose your sauce-1"), "Alfredo"));
		tap(button(pasta, "Add"));
		assertEquals("Please answer all the required options", message());
		tap(button(question(pasta, "Choose your sauce-2"), "Tomato"));
		List<View> checks = all(pasta.getWindow().getDecorView(), R.id.side_item_selected_check, new ArrayList<>());
		// The checks come in view order: the first question's Tomato and Alfredo, then the second
		// question's.
		assertEquals("Alfredo in the first row, Tomato in the second", "" + View.INVISIBLE + View.VISIBLE + View.VISIBLE + View.INVISIBLE,
				"" + checks.get(0).getVisibility() + checks.get(1).getVisibility() + checks.get(2).getVisibility() + checks.get(3).getVisibility());
		tap(button(pasta, "Add"));
		waitFor(() -> basket().equals("Checkout\n90.00\n1\n90.00\n"));
	}

	@Test
	public void extrasStopAtTheirMaximumAndTheTotalsFollowEditsAndRemovals() {
		openMenu();
		Dialog pizza = open("Margherita Pizza");
		// Three taps give Olives 3 x (15.00). Extra cheese's third tap hits its maximum of 2 and
		// brings up the alert; minus then takes it to 1, for a total of 115.00.
		for (int i = 0; i < 3; i++)
			tap(extra(pizza, "Olives", R.id.extra_p));
		tap(extra(pizza, "Extra cheese", R.id.extra_p));
		tap(extra(pizza, "Extra cheese", R.id.extra_p));
		tap(extra(pizza, "Extra cheese", R.id.extra_p));
		assertEquals("You have reached the maximum quantity of this extra", message());
		tap(extra(pizza, "Extra cheese", R.id.extra_m));
		assertTrue(shown(pizza), shown(pizza).contains("Add extras\n\u2212\nOlives \n 3 x (15.00) \n+\n\u2212\nExtra cheese \n 1 x (10.00) \n+\n"));
		tap(button(pizza, "Add"));
		waitFor(() -> basket().equals("Checkout\n115.00\n1\n115.00\n"));
		// Small at 20.00 and Large at 30.00 form one strip place: 2 items, 50.00, for a total of
		// 165.00.
		add("French Fries", "Small");
		add("French Fries", "Large");
		assertEquals("Checkout\n165.00\n1\n115.00\n2\n50.00\n", basket());

		tapBasket(0);
		Dialog edit = ShadowDialog.getLatestDialog();
		assertTrue(shown(edit), shown(edit).contains("Olives \n 3 x (15.00) \n+\n\u2212\nExtra cheese \n 1 x (10.00) \n"));
		// A single-line place opens its edit dialog directly. Cheese rises to 2, the next tap
		// alerts, and Edit adds 10.00: the pizza costs 125.00 and the total is 175.00.
		tap(extra(edit, "Extra cheese", R.id.extra_p));
		tap(extra(edit, "Extra cheese", R.id.extra_p));
		assertEquals("You have reached the maximum quantity of this extra", message());
		tap(button(edit, "Edit"));
		waitFor(() -> basket().equals("Checkout\n175.00\n1\n125.00\n2\n50.00\n"));

		// The fries' place lists their two lines. The second line, Large, becomes Medium: 20.00 +
		// 25.00 = 45.00, for a total of 170.00.
		tapBasket(1);
		ListView lines = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.att_list);
		waitFor(() -> lines.getChildCount() == 2);
		tap(lines.getChildAt(1));
		edit = ShadowDialog.getLatestDialog();
		tap(button(edit, "Medium"));
		tap(button(edit, "Edit"));
		waitFor(() -> basket().equals("Checkout\n170.00\n1\n125.00\n2\n45.00\n"));

		tapBasket(0);
		tap(button(ShadowDialog.getLatestDialog(), "Remove"));
		waitFor(() -> basket().equals("Checkout\n45.00\n2\n45.00\n"));
		// The menu's counts follow the removal: pizza 0, fries 2.
		assertEquals("0", ((TextView) row("Margherita Pizza").findViewById(R.id.count)).getText().toString());
		assertEquals("2", ((TextView) row("French Fries").findViewById(R.id.count)).getText().toString());
	}

	@Test
	public void aLineLeftWithoutEditStaysAsItWas() {
		openMenu();
		add("French Fries", "Small");
		tapBasket(0);
		Dialog edit = ShadowDialog.getLatestDialog();
		tap(button(edit, "Large"));
		// Back closes the dialog without Edit, so the line keeps Small: 20.00 + 65.00 = 85.00.
		edit.onBackPressed();
		idle();
		add("Classic Burger");
		assertEquals("Checkout\n85.00\n1\n20.00\n1\n65.00\n", basket());
	}
}
