/*
 * Gathers static helpers for the screens. The one shared progressDialog is closed before a new one
 * opens, so at most one of these dialogs is up at a time. removeFromFavs sends a PUT that marks
 * the order as not favourite and shows that dialog. Its callbacks dismiss the dialog, and on
 * success they also update OrderListFragment.favsAdapter and Globals.lastOrder.
 */
package com.telderen.master.utilities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.telderen.master.R;
import com.telderen.master.data.KeyValuePair;
import com.telderen.master.fragments.OrderListFragment;
import com.telderen.master.network.NetworkOperation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * helpers shared by the screens: distances, dialogs, dates and the favourites
 */
public class Utilities {

	/**
	 * Null when no dialog is showing.
	 */
	static ProgressDialog progressDialog;

	/**
	 * the distance in KM between two points
	 */
	public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLng / 2) * Math.sin(dLng / 2);
		// Haversine formula with an Earth radius of 6371 km: (0,0) to (0,1) gives about 111.2 km.
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * a progress dialog that the user can't dismiss
	 */
	public static void showPresistantProgressDialog(Context ctx, String message) {
		// Without this, an earlier dialog would stay on screen with nothing left to close it.
		dismissPresistantProgressDialog();
		progressDialog = new ProgressDialog(ctx);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	public static void dismissPresistantProgressDialog() {
		// An error from dismissing is printed and ignored, and the field is cleared either way.
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		progressDialog = null;
	}

	public static void showErrorMessage(Context ctx, String message) {
		showErrorMessageWithTitle(ctx, message, ctx.getResources().getString(R.string.warning));
	}

	public static void showErrorMessageWithTitle(Context ctx, String message, String title) {
		new AlertDialog.Builder(ctx).setTitle(title).setMessage(message).setPositiveButton(R.string.ok, null).show();
	}

	/**
	 * the date as "d M yyyy", the form the profile reads back; empty when not set
	 */
	public static String formatUserDate(long millis) {
		// 0 marks a date that was never set.
		if (millis == 0) {
			return "";
		}
		// Day and month are not zero-padded, so the fifth day of the third month comes out as "5
		// 3" followed by the year.
		return new SimpleDateFormat("d M yyyy").format(new Date(millis));
	}

	/**
	 * takes the order out of the favourites, then opens goTo when there is one
	 */
	public static void removeFromFavs(final long orderId, final FragmentActivity activity, final Fragment goTo,
			final boolean fromLastOrder) {
		ArrayList<KeyValuePair> list = new ArrayList<KeyValuePair>();
		list.add(new KeyValuePair("id", String.valueOf(orderId)));
		list.add(new KeyValuePair("favorite", "false"));
		NetworkOperation removeOperation = new NetworkOperation(NetworkOperation.Method.PUT, list, Globals.baseUrl
				+ "/orders/" + orderId) {
			@Override
			public void operationFinished(String result) {
				dismissPresistantProgressDialog();
				if (OrderListFragment.favsAdapter != null) {
					OrderListFragment.favsAdapter.removeOrderWithId(orderId);
					OrderListFragment.favsAdapter.notifyDataSetChanged();
				}
				// lastOrder is touched only when called from the last-order view and only for this
				// same order.
				if (fromLastOrder && Globals.lastOrder != null && Globals.lastOrder.id == orderId) {
					Globals.lastOrder.favorite = false;
				}
				Toast.makeText(activity, activity.getResources().getString(R.string.favorite_removed), Toast.LENGTH_SHORT).show();
				if (goTo != null) {
					activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, goTo).commit();
				}
			}

			@Override
			public void operationFailed(String result, int code) {
				dismissPresistantProgressDialog();
				Toast.makeText(activity, activity.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
			}
		};
		removeOperation.addRequestHeader("X-ApiKey", Globals.apiKey);
		removeOperation.execute();
		// The dialog is dismissed by whichever callback runs, on success or on failure.
		showPresistantProgressDialog(activity, activity.getResources().getString(R.string.removing));
	}
}
