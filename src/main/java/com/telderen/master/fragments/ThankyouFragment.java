/*
 * Shows the screen after an order is placed: the points just earned and the loyalty total, the
 * order number, an optional QR code image, and a link to the order summary. The three-argument
 * constructor stores the order hash and total in shared static state before onCreateView runs. For
 * a new order, onCreateView copies the current cart into Globals.lastOrder and then empties the
 * cart and the menu item counts. goToSummary later reads that same lastOrder.
 */
package com.telderen.master.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telderen.master.MainActivity;
import com.telderen.master.R;
import com.telderen.master.data.ItemData;
import com.telderen.master.data.OrderData;
import com.telderen.master.data.UserAccount;
import com.telderen.master.utilities.Globals;
import com.telderen.master.views.RoundRectangle;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

@SuppressLint("ValidFragment")
public class ThankyouFragment extends Fragment {

	/**
	 * Static, so a fragment built with the no-argument constructor shows the total left by the
	 * last three-argument construction.
	 */
	static int diff = 0;
	final String qr_url = "https://chart.googleapis.com/chart?cht=qr&chs=360x360&chl=allegro-";
	ImageView qr_code;
	boolean newOrder = false;

	public ThankyouFragment() {

	}

	/**
	 * The cast truncates the total to whole points, so 12.9 shows as 12, and any total below 1
	 * gives 0, which is shown as "(no)". Spent checkout points are reset only for a new order.
	 */
	public ThankyouFragment(String hash, double orderTotal, boolean new_order) {
		Globals.hash = hash;
		diff = (int) orderTotal;
		newOrder = new_order;
		if (newOrder) {
			Globals.checkout_points_used = 0;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Globals.currentLocation = Globals.FragmentId.HOMESCREEN;
		Tracker v3EasyTracker = EasyTracker.getInstance(getActivity());
		v3EasyTracker.set(Fields.SCREEN_NAME, "Thank You Android");
		v3EasyTracker.send(MapBuilder.createAppView().build());
		// Top padding equal to the menu height keeps the content below the menu bar.
		getActivity().findViewById(R.id.content_frame).setPadding(0, MainActivity.mMenu.getMenuHeight(), 0, 0);

		MainActivity.setBackgroundBack(container);
		// A failed load is only printed, yet userAccount is read below for the points total.
		try {
			if (Globals.userAccount == null)
				Globals.userAccount = UserAccount.load(getActivity());
		} catch (Exception e) {
			e.printStackTrace();
		}
		View holder = inflater.inflate(R.layout.fragment_thanks, null);
		RoundRectangle orderIDTage = (RoundRectangle) holder.findViewById(R.id.info_text_code_layout);
		orderIDTage.enable_selection = false;
		orderIDTage.setColor(getResources().getColor(R.color.dark_button_Selected));
		TextView qr_code_hash = (TextView) holder.findViewById(R.id.info_text_code);
		qr_code_hash.setTypeface(Globals.lightFont);
		qr_code = (ImageView) holder.findViewById(R.id.qr_code_image);

		RoundRectangle summary = (RoundRectangle) holder.findViewById(R.id.summary_view);
		TextView summary_text_view = (TextView) holder.findViewById(R.id.summary_text_view);
		summary_text_view.setTypeface(Globals.lightFont);

		summary.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				goToSummary();
			}
		});
		summary.setColor(getResources().getColor(R.color.dark_button_Selected));

		TextView thanks = (TextView) holder.findViewById(R.id.thank_you_text);
		thanks.setTypeface(Globals.boldFont);
		TextView thanksNote = (TextView) holder.findViewById(R.id.thank_you_note);
		TextView info1 = (TextView) holder.findViewById(R.id.info_text);
		info1.setTypeface(Globals.lightFont);
		if (!Globals.LoyailyPoints)
			info1.setVisibility(View.GONE);

		// The receipt note is rendered as HTML and shown only when non-empty.
		if (Globals.thankYouReceipt.length() > 0) {
			thanksNote.setText(Html.fromHtml(Globals.thankYouReceipt));
			thanksNote.setTypeface(Globals.lightFont);
		} else {
			thanksNote.setVisibility(View.GONE);
		}

		if (Globals.isArabic) {
			info1.setText(String.format(
					"\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd %s \ufffd\ufffd\ufffd\ufffd \n \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd %s",
					diff > 0 ? String.valueOf(diff) : "(no)", Globals.userAccount.loyaltyPoints));
		} else {
			info1.setText(String.format("You have just earned an extra %s points, Your total points are %s", diff > 0
					? String.valueOf(diff) : "(no)", Globals.userAccount.loyaltyPoints));
		}
		TextView info2 = (TextView) holder.findViewById(R.id.info_text2);
		info2.setTypeface(Globals.lightFont);
		TextView info3 = (TextView) holder.findViewById(R.id.info_text3);
		info3.setTypeface(Globals.lightFont);
		info3.setVisibility(View.GONE);
		// Only a new, non-empty order is archived. Otherwise the lastOrder from an earlier order
		// is displayed and the cart is left unchanged.
		if (Globals.currentOrder.orders.size() > 0 && newOrder) {
			try {
				Globals.lastOrder = (OrderData) Globals.currentOrder.clone();
				Globals.lastOrder.status_id = 1;
				int id = 0;
				// Replaces each entry of the cloned list, by index, with it.mclone(), so lastOrder
				// does not hold the same ItemData objects as currentOrder. This assumes the cloned
				// list is as long as the original.
				for (final ItemData it : Globals.currentOrder.orders) {
					Globals.lastOrder.orders.set(id++, it.mclone());
				}
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			Globals.lastOrder.id = Globals.getLastOrderId();
			// Runs after the snapshot is taken. It starts a fresh order and clears the per-item
			// counts, along with each menu item's own orders.
			Globals.currentOrder = new OrderData();
			Globals.item_count.clear();
			for (final ItemData item : Globals.menuItems) {
				item.getOrders().clear();
				item.orderCount = 0;
			}
		}
		// Reads lastOrder.id, so lastOrder must have been set either above or by an earlier order.
		qr_code_hash
				.setText((Globals.isArabic ? "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd: #" : "Order Number: #")
						+ Globals.lastOrder.id);

		// The QR image is fetched from the chart address with the order hash appended, and info2
		// is shown or hidden together with it.
		if (Globals.qrcode) {
			qr_code.setVisibility(View.VISIBLE);
			Globals.imageDownloader.downloadImage(qr_url + Globals.hash, qr_code, null, false);
			info2.setVisibility(View.VISIBLE);
		} else {
			qr_code.setVisibility(View.GONE);
			info2.setVisibility(View.GONE);
		}

		return holder;
	}

	/**
	 * Opens the saved lastOrder read-only in SummaryFragment, replacing this fragment in the
	 * content frame.
	 */
	void goToSummary() {
		SummaryFragment f = new SummaryFragment();
		f.setMode(SummaryFragment.Mode.View);
		f.setBranchid(Globals.lastOrder.branchIDOfOrder);
		f.setOrder(Globals.lastOrder);
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

		transaction.replace(R.id.content_frame, f);
		transaction.commit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
}
