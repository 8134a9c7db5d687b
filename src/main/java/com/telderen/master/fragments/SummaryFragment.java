/*
 * Shows an order's summary screen and runs its actions in one of several modes: a new order before
 * it is placed, the thank-you view, history, favourites and the last order. Callers set the mode,
 * order and delivery details through the setters before the view is created. onCreateView merges
 * identical plain order lines and adds rows for items, selected values, grouped extras and
 * moneyback items. It then takes the tax rate and delivery charge from the branch that matches
 * branch_id. The three buttons choose by mode between placing the order (POST), cancelling or
 * favouriting (PUT), reordering into Globals.currentOrder and opening the menu.
 */
package com.telderen.master.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telderen.master.MainActivity;
import com.telderen.master.R;
import com.telderen.master.SplashActivity;
import com.telderen.master.data.AddressData;
import com.telderen.master.data.AttributeData;
import com.telderen.master.data.BranchData;
import com.telderen.master.data.ItemData;
import com.telderen.master.data.KeyValuePair;
import com.telderen.master.data.OrderData;
import com.telderen.master.data.OrderItem;
import com.telderen.master.data.OrderValue;
import com.telderen.master.network.NetworkOperation;
import com.telderen.master.utilities.Globals;
import com.telderen.master.utilities.Utilities;
import com.telderen.master.views.RoundButton;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves a single order; the setters must run before onCreateView, because it reads
 * mode and order without checks.
 */
public class SummaryFragment extends Fragment implements View.OnClickListener {

	private LinearLayout itemsLayout;
	private OrderData order;
	private Mode mode;
	/**
	 * Static, so it is shared by every instance; it becomes true when a New-mode view is created
	 * and false once an order POST succeeds.
	 */
	public static boolean isInSummary = false;

	AddressData address;
	BranchData branch;
	/**
	 * Read in onCreateView to pick the branch tax rate and delivery charge, and sent as branch[id]
	 * for deliveries; it is set by setBranchid, or by setDelviryMethod for pickup and dine-in.
	 */
	public long branch_id;  // send this to place delivery method
	Date order_time;
	/**
	 * Stays true until setOrderDate runs; when false, old_post_order adds a delivery_time
	 * parameter.
	 */
	boolean right_now = true;
	/**
	 * Request body built in two stages: setDelviryMethod appends the delivery parameters first,
	 * and old_post_order appends the user, donation, time and item parameters when the order is
	 * placed.
	 */
	ArrayList<KeyValuePair> order_params = new ArrayList<KeyValuePair>();
	/**
	 * Set to true only by the PICKUP branch of setDelviryMethod.
	 */
	boolean pick_up = false;
	/**
	 * Each constant carries the literal string sent as the delivery_type parameter.
	 */
	public enum DelaviryMethod {
		PICKUP("pickup"),
		DELIVERY("delivery"),
		DINEIN("dinein");

		String value;

		DelaviryMethod(String v) {
			this.value = v;
		}
	}

	/**
	 * Chooses the analytics screen name, which rows and buttons are shown, and what each button
	 * does.
	 */
	public enum Mode {
		History,
		Favorites,
		New,
		View,
		LastOrder
	}


	/**
	 * Marks the order as scheduled; old_post_order later sends this time as Unix seconds.
	 */
	public void setOrderDate(Date time) {
		right_now = false;

		order_time = time;

	}

    /**
     * Must be called before the view is created, because switching on a null mode in onCreateView
     * throws a NullPointerException.
     */
    public void setMode(Mode m) {
        mode = m;
        if (m.equals(Mode.History)) {
        } else if (m.equals(Mode.Favorites)) {
        } else if (m.equals(Mode.LastOrder)) {
        }
    }
	public void setOrder(OrderData o) {
		order = o;
	}

	/**
	 * Appends to order_params on every call, so calling it twice duplicates entries. For DELIVERY,
	 * id is the address id and branch[id] comes from the current branch_id, so setBranchid must
	 * run first. For PICKUP and DINEIN, id is the branch id and is also stored in branch_id.
	 * Example: PICKUP with id 7 adds delivery_type=pickup and branch[id]=7.
	 */
	public void setDelviryMethod(DelaviryMethod dm, Long id) {
		order_params.add(new KeyValuePair("delivery_type", dm.value));
		if (dm == DelaviryMethod.DELIVERY) {
			pick_up = false;
			order_params.add(new KeyValuePair("branch[id]", String.valueOf(branch_id)));
			order_params.add(new KeyValuePair("address[id]", String.valueOf(id)));


		} else if (dm == DelaviryMethod.PICKUP) {
			branch_id = id;
			order_params.add(new KeyValuePair("branch[id]", String.valueOf(id)));
			pick_up = true;

		} else if (dm == DelaviryMethod.DINEIN) {
			branch_id = id;
			order_params.add(new KeyValuePair("branch[id]", String.valueOf(id)));
			pick_up = false;

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Records the current screen in globals and pads the content frame by the menu height so
		// the summary starts below the menu bar.
		Globals.currentLocation = Globals.FragmentId.HOMESCREEN;
		checkoutFragment.checkoutClicked = true;
		MainActivity.setBackgroundBack(container);
        getActivity().findViewById(R.id.content_frame).setPadding(0, MainActivity.mMenu.getMenuHeight(), 0, 0);

		// Sets a per-mode screen name on the analytics tracker, then sends one app-view hit.
		Tracker easyTracker = EasyTracker.getInstance(getActivity());
		switch (mode) {
		case History:
			easyTracker.set(Fields.SCREEN_NAME, "History Summary Android");
			break;
		case Favorites:
			easyTracker.set(Fields.SCREEN_NAME, "Favorites Summary Android");
			break;
		case New:
			isInSummary = true;
			easyTracker.set(Fields.SCREEN_NAME, "Order Summary Android");
			break;
		case View:
			easyTracker.set(Fields.SCREEN_NAME, "Thank You Summary Android");
			break;
		case LastOrder:
				easyTracker.set(Fields.SCREEN_NAME, "Last Order Summary Android");
				break;
		}
		easyTracker.send(MapBuilder.createAppView().build());

		View rootView = inflater.inflate(R.layout.fragment_summary,
				null);

		//merge combineable items
		for (int i = 0; i < order.orders.size(); i++) {
			ItemData ord = order.orders.get(i);
			for (int j = 0; j < ord.orders.size(); ++j) {
				OrderItem item1 = ord.orders.get(j);
				// Only plain lines merge: no values, no extra values, an empty note, and the same
				// size_id. The later line's quantity is added to the earlier line and the later
				// line is removed; --k re-checks the element that shifts into slot k. Example: [A
				// size 1 qty 2, B size 1 qty 1, C size 1 qty 3 with a note] becomes [A qty 3, C].
				// This changes the order object itself.
				if (item1.extra_values.size() <= 0 && item1.values.size() <= 0 && item1.note.length() <= 0) {
					for (int k = j + 1; k < ord.orders.size(); ++k) {
						OrderItem item2 = ord.orders.get(k);
						if (item2.extra_values.size() <= 0 && item2.values.size() <= 0 && item2.note.length() <= 0) {
							if (item1.size_id == item2.size_id) {
								item1.quantity += item2.quantity;
								ord.orders.remove(item2);
								--k;
							}
						}
					}
				}
			}
		}

		// Every item, value, extra, separator and moneyback row is added to this layout in display
		// order.
		itemsLayout = (LinearLayout) rootView.findViewById(R.id.items_layout);

		((TextView)rootView.findViewById(R.id.total_tv)).setTypeface(Globals.boldFont);
		// For each order line of each item, adds the main row, then its value rows, then its
		// grouped extra rows, then a separator when one is due.
		for (int k = 0; k < order.orders.size(); k++) {
			ItemData itemData = order.orders.get(k);
			for (int n = 0; n < itemData.getOrders().size(); ++n) {

				View view = createItemView(inflater, itemData, n);

				itemsLayout.addView(view, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				OrderItem item = itemData.getOrders().get(n);
				// Stores the computed line price on the order line itself, so later readers of the
				// order see it.
				item.price = itemData.getItemPrice(n);
				((TextView)view.findViewById(R.id.description)).setText(item.note.replaceAll("\\s+", " "));
				if (item.note.equals(""))
					view.findViewById(R.id.description).setVisibility(View.GONE);
				((TextView)view.findViewById(R.id.description)).setTypeface(Globals.lightFont);

				//one row per selected value
				for (int j = 0; j < item.values.size(); ++j) {
					// Each selected value gets its own row with a count of 1.
					view = createItemView(inflater, item.values.get(j), 1);
					itemsLayout.addView(view, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
				}

				//group extra values with the same name into one row with a count
				ArrayList<Boolean> counted = new ArrayList<Boolean>();
				// counted[j] becomes true once extra j has been shown as part of a group.
				for (int j = 0; j < item.extra_values.size(); ++j) {
					counted.add(false);
				}

				int i = 0;
				// For extra i, counts every extra whose name matches case-insensitively and marks
				// each one as counted. i then jumps to the first uncounted index minus one,
				// because ++i follows, or to the end when all are counted. Example: [Cheese,
				// cheese, Olives] shows Cheese with count 2 and sets i=1, then ++i gives 2; Olives
				// gets count 1 and the loop ends.
				for (i = 0; i < item.extra_values.size(); ++i) {
					int count = 0;
					for (int j = 0; j < item.extra_values.size(); ++j) {
						if (item.extra_values.get(i).value_name.equalsIgnoreCase(item.extra_values.get(j).value_name)) {
							++count;
							counted.set(j, true);
						}
					}
					// Finds the value in a non-required attribute whose id equals the extra's
					// value_id, taking the first match, and records the group count in
					// extra_values_cnt under it. vd stays null when no such value exists.
					if (itemData.attributes != null) {
						AttributeData.AttributeValueData vd = null;
						for (int j = 0; j < itemData.attributes.size(); ++j) {

							if (!itemData.attributes.get(j).isRequired) {

								for (int k1 = 0; k1 < itemData.attributes.get(j).attributeValues.size(); ++k1) {
									if (item.extra_values.get(i).value_id == itemData.attributes.get(j).attributeValues.get(k1).id) {
										vd = itemData.attributes.get(j).attributeValues.get(k1);
										break;
									}
								}
								if (vd != null)
									break;
							}
						}
						item.extra_values_cnt.put(vd, count);
					}

					view = createItemView(inflater, item.extra_values.get(i), count);
					itemsLayout.addView(view, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					for (int j = 0; j < counted.size(); ++j) {
						if (!counted.get(j)) {
							i = j - 1;
							break;
						} else
							i = item.extra_values.size();
					}
				}


				// Separators go after every line of every item except the last item, and between
				// lines of the last item, so no separator follows the final row. Each is 1.5dp
				// tall with 11dp side margins; at density 2 that is 3px tall with 22px margins.
				if (k != order.orders.size() - 1) {
					View v = new View(getActivity());
					v.setBackgroundColor(Color.parseColor("#dadad7"));
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							(int) (1.5 * Globals.screenDensity));
					lp.setMargins((int) (11 * Globals.screenDensity), 0,
							(int) (11 * Globals.screenDensity), 0);
					itemsLayout.addView(v, lp);
				} else if (n != itemData.getOrders().size() - 1){
					View v = new View(getActivity());
					v.setBackgroundColor(Color.parseColor("#dadad7"));
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							(int) (1.5 * Globals.screenDensity));
					lp.setMargins((int) (11 * Globals.screenDensity), 0,
							(int) (11 * Globals.screenDensity), 0);
					itemsLayout.addView(v, lp);
				}
			}
		}
		// One separator divides the regular rows from the moneyback rows, and only when moneyback
		// rows exist.
		if (order.moneyback_orders.size() > 0){
			View v = new View(getActivity());
			v.setBackgroundColor(Color.parseColor("#dadad7"));
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					(int) (1.5 * Globals.screenDensity));
			lp.setMargins((int) (11 * Globals.screenDensity), 0,
					(int) (11 * Globals.screenDensity), 0);
			itemsLayout.addView(v, lp);

		}

		// Moneyback rows always show a price of 0.00. Their count is the number of order lines, or
		// 1 when there are none.
		for (int k = 0; k < order.moneyback_orders.size(); k++) {
			ItemData itemData = order.moneyback_orders.get(k);

			View view = inflater.inflate(R.layout.row_summary, null);
			((TextView) view.findViewById(R.id.name)).setText(itemData
					.getName());
			((TextView) view.findViewById(R.id.name))
					.setTypeface(Globals.boldFont);
			String notes = "";
			// New mode builds the notes through getNotes(); other modes show the stored notes
			// field as it is.
			if (mode.equals(Mode.New))
				notes = itemData.getNotes();
			else
				notes = itemData.notes;
			((TextView) view.findViewById(R.id.description)).setText(notes);
			((TextView) view.findViewById(R.id.description)).setTypeface(Globals.lightFont);
			int count = itemData.getOrders().size() == 0 ? 1 : itemData
					.getOrders().size();
			((TextView) view.findViewById(R.id.count)).setText(String.format(
					"%d", count));
			((TextView) view.findViewById(R.id.count))
					.setTypeface(Globals.boldFont);
			((TextView) view.findViewById(R.id.price)).setText(String.format(
					"%.2f",0.0));
			((TextView) view.findViewById(R.id.price))
					.setTypeface(Globals.boldFont);

			itemsLayout.addView(view, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			if (k!= order.moneyback_orders.size() -1){
				View v = new View(getActivity());
				v.setBackgroundColor(Color.parseColor("#dadad7"));
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						(int) (1.5 * Globals.screenDensity));
				lp.setMargins((int) (11 * Globals.screenDensity), 0,
						(int) (11 * Globals.screenDensity), 0);
				itemsLayout.addView(v, lp);
			}
		}

		// The subtotal has to be computed first, because the taxes and the total after charges are
		// derived from it.
		order.calcTotal();


		// -1 means no branch matched. A zone delivery charge is preferred over the branch charge
		// unless it is -1, and if several branches share the id, the last one wins. Example: zone
		// charge -1 and branch charge 5 give val=5.
		double taxesChossen = -1;
		double val = -1;
        // The branch list is parsed lazily from the stored JSON the first time it is needed.
        if (Globals.branchesList == null)
            Globals.parseBranchesJson(Globals.getJson(getActivity()));
		for (int i = 0; i < Globals.branchesList.size(); ++i) {
			if (Globals.branchesList.get(i).id == branch_id) {
				if (Globals.branchesList.get(i).deliveryChargeofZone != -1){
					val = Globals.branchesList.get(i).deliveryChargeofZone;
				}
				else
					val = Globals.branchesList.get(i).deliveryChargeofBranch;

				taxesChossen = Globals.branchesList.get(i).taxRate;
			}
		}
		// Falls back to the global tax rate when no branch matched.
		if (taxesChossen == -1)
			order.taxRate = Globals.taxesRate;
		else
			order.taxRate = taxesChossen;

		// A zero tax rate hides both tax views, although the text below is still set.
		if (order.taxRate == 0){
			rootView.findViewById(R.id.taxes).setVisibility(View.GONE);
			rootView.findViewById(R.id.taxes_tv).setVisibility(View.GONE);
		}
		((TextView) rootView.findViewById(R.id.taxes)).setText(String.format(
				"%.2f", order.getTaxes(order.total)));
		// A zero donation hides the donation rows. A "money" donation shows the amount; any other
		// type shows a number of meals, using the singular label only when the donation equals
		// exactly one meal price.
		if (order.donation == 0){
			rootView.findViewById(R.id.donation_tv).setVisibility(View.GONE);
			rootView.findViewById(R.id.donation_amount).setVisibility(View.GONE);
		}else{
			((TextView) rootView.findViewById(R.id.donation_tv)).setText((Globals.isArabic) ? "\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd " + order.toNGO.name_ar : "Donations to " + order.toNGO.name);
			if (order.toNGO.transaction_type.equals("money") ){
				((TextView) rootView.findViewById(R.id.donation_amount)).setText(String
						.format("%.2f", order.donation));
			}else{
				((TextView) rootView.findViewById(R.id.donation_amount)).setText(String
						.format("%6.0f %s", (int)order.donation /order.toNGO.meals_price, (order.donation == order.toNGO.meals_price)?"Meal":"Meals"));
			}
		}

		// Non-delivery orders set deliveryCharges to 0 so the total excludes it. Delivery orders
		// use the branch value, or the global charge when no branch matched.
		if (!order.isDelivery){
			rootView.findViewById(R.id.delivery_charges).setVisibility(
					View.GONE);
			rootView.findViewById(R.id.delivery_charges_tv).setVisibility(
					View.GONE);
			order.deliveryCharges = 0;
		}else{
			rootView.findViewById(R.id.delivery_charges).setVisibility(
					View.VISIBLE);
			rootView.findViewById(R.id.delivery_charges_tv).setVisibility(
					View.VISIBLE);
			if (val == -1)
				order.deliveryCharges = Globals.deliveryCharges;
			else
				order.deliveryCharges = val;
			((TextView) rootView.findViewById(R.id.delivery_charges)).setText(String
					.format("%.2f", order.deliveryCharges));
		}
		// Must run after deliveryCharges and taxRate are set, because the displayed total includes
		// both.
		order.computeTotalAfterCharges();
		((TextView) rootView.findViewById(R.id.total)).setText(String.format(
				"%.2f", order.totalAfterOtherCahrges));

		// Bold fonts are applied to the total, tax, delivery and donation views only when the
		// language is not Arabic.
		if (!Globals.isArabic) {
			((TextView) rootView.findViewById(R.id.total))
					.setTypeface(Globals.boldFont);
			((TextView) rootView.findViewById(R.id.taxes_tv))
					.setTypeface(Globals.boldFont);
			((TextView) rootView.findViewById(R.id.taxes))
					.setTypeface(Globals.boldFont);
			((TextView) rootView.findViewById(R.id.delivery_charges))
					.setTypeface(Globals.boldFont);
			((TextView) rootView.findViewById(R.id.delivery_charges_tv))
					.setTypeface(Globals.boldFont);
			((TextView) rootView.findViewById(R.id.donation_amount))
					.setTypeface(Globals.boldFont);
			((TextView) rootView.findViewById(R.id.donation_tv))
					.setTypeface(Globals.boldFont);
			((TextView) rootView.findViewById(R.id.delivery_note))
					.setTypeface(Globals.boldFont);

		}

		// The button fields are kept because the network callbacks later relabel or hide them.
		btn1 = (RoundButton) rootView.findViewById(R.id.button1);
		btn1.setOnClickListener(this);
		btn2 = (RoundButton) rootView.findViewById(R.id.button2);
		btn2.setOnClickListener(this);
		btn3 = (RoundButton) rootView.findViewById(R.id.button3);
		btn3.setOnClickListener(this);
		// Past-order modes show the scheduled time if there is one, otherwise the order date. The
		// status line is prefixed with the order hash when Globals.qrcode is set.
		if (mode == Mode.History || mode == Mode.Favorites || mode == Mode.LastOrder) {
			if (order.scheduled_time.isEmpty())
                ((TextView) rootView.findViewById(R.id.date)).setText(order.date);
			else
                ((TextView) rootView.findViewById(R.id.date)).setText(order.scheduled_time);
			((TextView) rootView.findViewById(R.id.date))
					.setTypeface(Globals.boldFont);
			rootView.findViewById(R.id.delivery_note).setVisibility(View.GONE);
			String status = Globals.qrcode?(Globals.isArabic ? "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd: " : "Order ID: ") + order.hash +
						"\n" + (Globals.isArabic ? "\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd: " : "Order Status: ") + order.status:
						(Globals.isArabic ? "\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd: " : "Order Status: ") + order.status;
			((TextView) rootView.findViewById(R.id.time))
					.setText(status);
			((TextView) rootView.findViewById(R.id.time))
					.setTypeface(Globals.boldFont);
            // History: only the cancel button (shown when status_id is 1) and add-to-favourites
            // (hidden if already a favourite) remain. Favorites: remove and reorder. LastOrder:
            // reorder, a favourite toggle, and cancel when status_id is 1.
            switch (mode) {
            case History:
                btn3.setVisibility(View.GONE);
                
                if (order.status_id == 1) {
                    btn2.setText(getResources().getString(
                            R.string.cancel));
                } else
                    btn2.setVisibility(View.GONE);
                if (order.favorite)
                    btn1.setVisibility(View.GONE);

                btn1.setText(getResources().getString(
                        R.string.add_to_favorites));
                break;
            case Favorites:
                btn1.setText(getResources().getString(R.string.remove));
                btn2.setText(getResources().getString(R.string.reorder));
                btn3.setVisibility(View.GONE);
                break;
                case LastOrder:
                    btn1.setText(getResources().getString(R.string.reorder));
                    if (!order.favorite)
                        btn2.setText(getResources().getString(R.string.add_to_favorites));
                    else
                        btn2.setText(getResources().getString(R.string.delete_from_favorites));
                    if (order.status_id == 1)
                        btn3.setText(getResources().getString(R.string.cancel));
                    else
                        btn3.setVisibility(View.GONE);
			}

		} else if (mode == Mode.New) {
			// A new order shows only the title, Place Order and a button that returns to the menu;
			// the date and status lines are hidden.
			btn3.setVisibility(View.GONE);
			rootView.findViewById(R.id.date).setVisibility(View.GONE);
			rootView.findViewById(R.id.time).setVisibility(View.GONE);
			rootView.findViewById(R.id.title).setVisibility(View.VISIBLE);
			((TextView) rootView.findViewById(R.id.title)).setTypeface(Globals.boldFont);
			
			btn2.setVisibility(View.VISIBLE);
			btn2.setText(getString(R.string.reorder));

			btn1.setText(getResources().getString(R.string.place_order));
		} else {
			// Thank-you view: shows Globals.hash when qrcode is set, otherwise the order id. It
			// offers cancel (only when status_id is 1) and add-to-favourites.
			if (Globals.qrcode)
				((TextView) rootView.findViewById(R.id.time)).setText(
						(Globals.isArabic ? "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd: " : "Order ID: ") + Globals.hash);
			else
				((TextView) rootView.findViewById(R.id.time)).setText(
						(Globals.isArabic ? "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd: " : "Order ID: ") + order.id);
			((TextView) rootView.findViewById(R.id.time))
					.setTypeface(Globals.boldFont);
			rootView.findViewById(R.id.delivery_note).setVisibility(View.GONE);
			btn3.setVisibility(View.GONE);

			if (order.status_id == 1) {
				btn2.setText(getResources().getString(R.string.cancel));
			} else
				btn2.setVisibility(View.GONE);
			if (order.favorite)
				btn1.setVisibility(View.GONE);

			btn1.setText(getResources().getString(R.string.add_to_favorites));

		}

		return rootView;

	}

	/**
	 * Row for a single value or extra: the description is hidden, and count is the number of
	 * grouped occurrences.
	 */
	private View createItemView(LayoutInflater inflater,
			OrderValue item, int count){
		View view = inflater.inflate(R.layout.row_summary, null);
		((TextView)view.findViewById(R.id.name)).setText(item.value_name);
		((TextView)view.findViewById(R.id.name)).setTypeface(Globals.boldFont);

		((TextView)view.findViewById(R.id.description)).setVisibility(View.GONE);

		((TextView)view.findViewById(R.id.count)).setText(String.format("%d", count));
		((TextView)view.findViewById(R.id.count)).setTypeface(Globals.boldFont);

		((TextView)view.findViewById(R.id.price)).setText(String.format("%.2f", item.value_price));
		((TextView)view.findViewById(R.id.price)).setTypeface(Globals.boldFont);

		return view;
	}

	/**
	 * Row for order line ind of an item. A non-empty size name is appended in parentheses, e.g.
	 * "Burger (Large)". History and Favorites show the stored item price; other modes compute
	 * getItemPrice(ind).
	 */
	private View createItemView(LayoutInflater inflater,
			ItemData item, int ind) {
		View view = inflater.inflate(R.layout.row_summary, null);
		((TextView) view.findViewById(R.id.name)).setText(item.getSizeName(ind)
				.equals("") ? item.getName() : item.getName()
				+ String.format(" (%s)", item.getSizeName(ind)));
		((TextView) view.findViewById(R.id.name)).setTypeface(Globals.boldFont);

		int count = item.getOrders().get(ind).quantity;
		((TextView) view.findViewById(R.id.count)).setText(String.format("%d",
				count));
		((TextView) view.findViewById(R.id.count)).setTypeface(Globals.boldFont);
		if (mode == Mode.History || mode == Mode.Favorites)
			((TextView) view.findViewById(R.id.price)).setText(String.format(
					"%.2f", item.price));
		else
			((TextView) view.findViewById(R.id.price)).setText(String.format(
					"%.2f", item.getItemPrice(ind)));
		((TextView) view.findViewById(R.id.price))
				.setTypeface(Globals.boldFont);

		return view;
	}

	/**
	 * Assigned in onCreateView; the network callbacks and onClick read them later.
	 */
	RoundButton btn1, btn2, btn3;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button1:
			Log.v("Dorvane", "btn 1 clicked");
			if (mode == Mode.New) {
				place_order();
			} else if (mode == Mode.History) {
				addToFavorites();
			} else if (mode == Mode.View) {
				addToFavorites();
			} else if (mode == Mode.LastOrder) {
				reorder();
			} else {
				Log.v("Dorvane", "removing from favs");
				Utilities.removeFromFavs(order.id, getActivity(), new HomeScreenFragment(), false);
			}
			break;
		// Button 2: History and View cancel, Favorites reorders, New opens the menu, and LastOrder
		// toggles the favourite state.
		case R.id.button2:
			switch (mode) {
			case History:
				cancelOrder();

				break;
			case Favorites:
				reorder();
				break;
			case New:

				getActivity()
						.getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.content_frame,
								new MenuFragment()).commit();
				break;
			case View:
				cancelOrder();

				break;
			case LastOrder:
				// Removal updates the label and flag at once, without waiting for a reply; adding
				// waits for the PUT to succeed before relabelling.
				if (order.favorite) {
					Utilities.removeFromFavs(order.id, getActivity(), null, true);
					btn2.setText(getResources().getString(R.string.add_to_favorites));
					order.favorite = false;
				}
				else {
					addToFavorites();
				}
				break;
			default:
				break;
			}
			break;
		case R.id.button3:

            String cantCanceltitle;
            if (Globals.isArabic)
                cantCanceltitle = "\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd";
            else
                cantCanceltitle = "Cant Cancel";

            // Status 2 or 3 shows a can't-cancel dialog, status 4 says the order is already
            // cancelled, and any other status sends the cancel request.
            if (order.status_id == 2 || order.status_id == 3) {
                String message;
                if (Globals.isArabic)
                    message = "\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd ";
                else
                    message = "Your order is already  ";
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
                new AlertDialog.Builder(getActivity())
                        .setPositiveButton(getString(R.string.ok), null)
                        .setTitle(cantCanceltitle).setMessage(message).show();
            } else if (order.status_id == 4) {
                String toastMessage;
                if (Globals.isArabic)
                    toastMessage = "'\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd ";
                else
                    toastMessage = "Your order is already canceled ";
                Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_SHORT).show();
            } else
                cancelOrder();
            break;
        default:
            break;
        }
    }

	private void cancelOrder() {
		// Sends PUT /orders/{id} with status_id 4 and the API key header. A non-cancelable
		// progress dialog stays up until either callback dismisses it.
		String url = Globals.baseUrl + "/orders/" + order.id;
		ArrayList<KeyValuePair> list = new ArrayList<KeyValuePair>();
		list.add(new KeyValuePair("id", String.valueOf(order.id)));
		list.add(new KeyValuePair("status_id", String.valueOf(4)));
		final ProgressDialog pd = new ProgressDialog(getActivity(), 0);
		pd.setMessage(getResources().getString(R.string.canceling_order));
		pd.setCancelable(false);
		NetworkOperation cancelOrderOperation = new NetworkOperation(
				NetworkOperation.Method.PUT, list, url) {
			@Override
			public void operationFinished(String result) {
				Toast.makeText(
						getActivity(),
						getResources().getString(
								R.string.order_canceled),
						Toast.LENGTH_SHORT).show();
				pd.dismiss();
                // On success, hides whichever button held Cancel: btn2 in View and History, and
                // btn3 in LastOrder.
                if ((mode == Mode.View) || (mode == Mode.History))
                    btn2.setVisibility(View.GONE);
                else
                    btn3.setVisibility(View.GONE);
			}

			@Override
			public void operationFailed(String errorMessage, int responseCode) {
				Toast.makeText(
						getActivity(),
						getResources().getString(
								R.string.error),
						Toast.LENGTH_SHORT).show();
				pd.dismiss();
			}
		};
		cancelOrderOperation.addRequestHeader("X-ApiKey", Globals.apiKey);
		cancelOrderOperation.execute();
		pd.show();
	}

	/**
	 * Copies the order into Globals.currentOrder and rebuilds item_count. Items no longer on the
	 * menu are removed and their names collected; zero-price items are removed silently. Other
	 * items are re-added with their total quantity; lines of 2 and 3 give 5. If cloning throws,
	 * the exception is only printed and currentOrder keeps its earlier value.
	 */
	private void reorder() {
		try {
			Globals.currentOrder = order.mclone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		Globals.item_count.clear();

		String msg = "";
		for (ItemData t : order.orders) {
			if (Globals.getMenuItem(t.id) == null) {
				msg += (Globals.isArabic) ? t.name_ar : t.name + "\n";
				Globals.currentOrder.removeItem(t, 0);
			} else {
				if (t.price != 0) {
					int cnt = 0;
					// total quantity across all orders of this item
					for (int j = 0; j < t.getOrders().size(); ++j) {
						cnt += t.getOrders().get(j).quantity;
					}
					Globals.item_count.put(t.id, cnt);
					Globals.currentOrder.addItem(t, cnt);
				} else {
					Globals.currentOrder.removeItem(t, 0);
				}
			}
		}
		// The warning appears only when at least one item was missing; the menu opens either way.
		if (!msg.equals(""))
			Utilities.showErrorMessage(getActivity(), (Globals.isArabic)? "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd ":
						"The following items are either no longer available in our menu or was modified. Please check our menu.\n" + msg );

		getActivity().getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, new MenuFragment()).commit();
	}

	private void place_order() {

		old_post_order();

	}

	/**
	 * Remembers how many delivery parameters exist so a failed POST can cut order_params back to
	 * them. Example: 3 delivery entries, then user, source and item entries; on failure everything
	 * from index 3 onward is cleared.
	 */
	private void old_post_order() {
		String url = Globals.baseUrl + "/orders";
		final int delivery_params = order_params.size();


		order_params.add(new KeyValuePair("user[id]", String
				.valueOf(Globals.userId)));
		order_params.add(new KeyValuePair("source", "Android"));


		// Donation parameters are sent only for a non-zero donation.
		if (order.donation != 0){
			order_params.add(new KeyValuePair("ngo_id",String.valueOf(order.toNGO.id)));
			order_params.add(new KeyValuePair("donations",String.valueOf(order.donation)));
		}

		if (!right_now) {
			// Milliseconds are divided down to Unix seconds; 1500000000123 becomes 1500000000.
			order_params.add(new KeyValuePair("delivery_time", String
					.valueOf(order_time.getTime() / 1000)));
		}

		getOrderItems();
		NetworkOperation operation = new NetworkOperation(NetworkOperation.Method.POST,
				order_params, url) {

			@Override
			public void operationFinished(String result) {
				// JSON parsing and the switch to the thank-you screen are posted to the UI thread.
				// The flag reset and dialog dismissal below run right after posting, without
				// waiting for them.
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							JSONObject json = new JSONObject(result);
							String hash = json.getString("hash");
                            Globals.setLastOrderId(json.getLong("id"));
							// The customer id is saved to preferences, and notification
							// registration is redone, only when none was stored or the id changed.
							if (!json.isNull("customer_id")){
								long customerId = json.getLong("customer_id");
								if (Globals.customerID == 0 || Globals.customerID != customerId){
									Globals.customerID = customerId;
                                    SharedPreferences.Editor editor = getActivity().getSharedPreferences(Globals.preferences_file_name, Context.MODE_PRIVATE).edit();
                                    editor.putLong(Globals.preference_customerId, customerId).commit();
                                    SplashActivity.registerWithNotificationHubs();
								}

							}

							Integer.valueOf(json.getString("new_loyalty_points"));
							// The local balance loses the points spent at checkout and gains the
							// order total, then the result is truncated: 100 - 20 + 35.7 gives
							// 115.
							Globals.userAccount.loyaltyPoints = (int) (Globals.userAccount.loyaltyPoints - Globals.checkout_points_used + order.total);
							
							Globals.userAccount.save(getActivity());
                            SplashActivity.userUpdated = false;
							getActivity()
							.getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.content_frame,new ThankyouFragment(hash, order.total, true))
							.commit();
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});
				isInSummary = false;
				Utilities.dismissPresistantProgressDialog();
			}

			@Override
			public void operationFailed(String errorMessage, int responseCode) {
				// Keeps only the delivery parameters, so the next placement attempt does not send
				// duplicate user, donation and item entries.
				order_params.subList(delivery_params, order_params.size()).clear();
				Utilities.dismissPresistantProgressDialog();
				Utilities.showErrorMessage(getActivity(),
						getResources().getString(R.string.genereal_network_error));
			}
		};
		// The persistent progress dialog is shown before the request starts and is dismissed in
		// both callbacks.
		Utilities.showPresistantProgressDialog(getActivity(), getResources().getString(R.string.processing_order));
		operation.addRequestHeader("X-ApiKey", Globals.apiKey);
		operation.addRequestHeader("Content-Type",
				"application/x-www-form-urlencoded; charset=UTF-8");
		operation.execute();

	}

	


	/**
	 * Flattens every order line into order_items entries with one running index, regular items
	 * first and then moneyback items, which are flagged true. Example: one item with 2 lines plus
	 * a moneyback item with 1 line gives indexes 0, 1 and 2.
	 */
	private void getOrderItems() {
		String param_name = "order_items";
		int i = 0;
		for (int j = 0; j < order.orders.size(); ++j) {
			ItemData parentItem = order.orders.get(j);
			for (int k = 0; k < parentItem.getOrders().size(); k++) {
				OrderItem currentItem = parentItem.getOrders().get(k);
				currentItem.build_param(order_params, param_name, i++,
						parentItem, k, false);
			}
		}
		for (int j = 0; j < order.moneyback_orders.size(); ++j) {
			ItemData parentItem = order.moneyback_orders.get(j);
			for (int k = 0; k < parentItem.getOrders().size(); k++) {
				OrderItem currentItem = parentItem.getOrders().get(k);
				currentItem.build_param(order_params, param_name, i++,
						parentItem, k, true);
			}
		}


	}

	/**
	 * Sends PUT /orders/{id} with favorite=true. On success, sets the flag, adds the order to the
	 * favourites adapter if it exists, and either relabels btn2 (LastOrder) or hides btn1.
	 */
	private void addToFavorites() {
		String url = Globals.baseUrl + "/orders/" + order.id;
		ArrayList<KeyValuePair> list = new ArrayList<KeyValuePair>();
		list.add(new KeyValuePair("id", String.valueOf(order.id)));
		list.add(new KeyValuePair("favorite", "true"));
		final ProgressDialog pd = new ProgressDialog(getActivity(), 0);
		pd.setMessage(getResources().getString(R.string.adding_to_favorites));
		pd.setCancelable(false);
		NetworkOperation addToFavoritesOperation = new NetworkOperation(
				NetworkOperation.Method.PUT, list, url) {
			@Override
			public void operationFinished(String result) {
				order.favorite = true;
				if (OrderListFragment.favsAdapter != null) {
					OrderListFragment.favsAdapter.addOrder(order);
				}
				pd.dismiss();
				Toast.makeText(getActivity(),
						getResources().getString(R.string.favorite_added),
						Toast.LENGTH_SHORT).show();
                if (mode == Mode.LastOrder)
                    btn2.setText(getResources().getString(R.string.delete_from_favorites));
                else
                    btn1.setVisibility(View.GONE);
            }

			@Override
			public void operationFailed(String errorMessage, int responseCode) {
				Toast.makeText(getActivity(),
						getResources().getString(R.string.error),
						Toast.LENGTH_SHORT).show();
				pd.dismiss();
			}
		};
		addToFavoritesOperation.addRequestHeader("X-ApiKey", Globals.apiKey);
		addToFavoritesOperation.execute();
		pd.show();
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Must run before setDelviryMethod(DELIVERY) and before the view is created, since both read
	 * branch_id.
	 */
	public void setBranchid(long branch_id) {
		this.branch_id = branch_id;

	}

}
