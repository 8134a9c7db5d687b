/*
 * Shows the user's past orders or favorite orders as a list fetched from the orders endpoint, and
 * opens a summary of an order when its row is tapped. onCreate picks the adapter for the current
 * mode and starts the request. onCreateView shows a blocking progress dialog and binds the
 * adapter; in favorites mode with per-branch menus it may also download the branch menu into
 * Globals before the dialog closes. The response comes back through parseJson, which fills the
 * adapter. setMode must be called before the fragment is created, because both lifecycle methods
 * read mMode.
 */
package com.telderen.master.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telderen.master.MainActivity;
import com.telderen.master.R;
import com.telderen.master.adapters.OrdersAdapter;
import com.telderen.master.data.CategoryData;
import com.telderen.master.data.ItemData;
import com.telderen.master.data.KeyValuePair;
import com.telderen.master.data.OrderData;
import com.telderen.master.network.NetworkOperation;
import com.telderen.master.network.NetworkOperation.Method;
import com.telderen.master.utilities.Globals;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderListFragment extends ListFragment {

	/**
	 * One static adapter per mode, created lazily by getAdapter; onCreate nulls both, so each new
	 * fragment starts with fresh adapters.
	 */
	public static OrdersAdapter favsAdapter = null, historyAdapter = null;

	public enum Mode {
		Histoy, Favorites
	}

	/**
	 * Defaults to history; favorites takes effect only if setMode runs before onCreate.
	 */
	Mode mMode = Mode.Histoy;
	TextView emptyTextView;
	OrdersAdapter mAdapter;
	NetworkOperation mOperation;
	/**
	 * Modal spinner dialog built in showProgressBar; the branch menu callbacks dismiss it, and so
	 * does onCreateView when no menu download starts.
	 */
	Dialog progressBar;
	/**
	 * Remove layout of the row last opened by a long press, so at most one row shows its delete
	 * control; cleared when the list scrolls.
	 */
	View removeItemOpenLayout = null;

	/**
	 * Last successfully parsed order list, replaced on each parse.
	 */
	ArrayList<OrderData> orderes = new ArrayList<OrderData>();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Nulls both adapters so that getAdapter below builds new ones for this fragment.
		favsAdapter =null;
		historyAdapter=null;
		MainActivity.closeLocationListener();
		// Pushes the content frame down by the menu height so the list starts below the menu.
		getActivity().findViewById(R.id.content_frame).setPadding(0, MainActivity.mMenu.getMenuHeight(), 0, 0);

		Tracker easyTracker = EasyTracker.getInstance(getActivity());
		if (mMode == Mode.Histoy)
			easyTracker.set(Fields.SCREEN_NAME, "History List Android");
		else 
			easyTracker.set(Fields.SCREEN_NAME, "Favorite List Android");
		easyTracker.send(MapBuilder.createAppView().build());

		// With per-branch menus on and no nearest branch yet, falls back to the branch chosen on
		// the home screen; getJsonofBranch later reads nearestBranch.id.
		if(Globals.modifyPerBranch) {
			if(Globals.nearestBranch==null)
				Globals.nearestBranch=HomeScreenFragment.choosenBranch;
		}

		String url = Globals.baseUrl + "/orders";
		ArrayList<KeyValuePair> params = new ArrayList<KeyValuePair>();
		params.add(new KeyValuePair("offset", "0"));
		// Asks for orders from offset 0 with asize 100; no further pages are requested anywhere in
		// this class.
		params.add(new KeyValuePair("asize", "100"));
		params.add(new KeyValuePair("userid", String.valueOf(Globals.userId)));

		if (mMode == Mode.Favorites)
			params.add(new KeyValuePair("favorites", "1"));
		else 
			params.add(new KeyValuePair("favorites", "0"));
		// The adapter must exist before onCreateView passes it to setListAdapter.
		mAdapter = getAdapter();

		mOperation = new NetworkOperation(Method.GET, params, url) {
			@Override
			public void operationFinished(String result) {
				// The response can arrive after the fragment is detached; parsing is skipped in
				// that case.
				if(!OrderListFragment.this.isDetached())
					parseJson(result);
			}

			@Override
			public void operationFailed(String errorMessage, int responseCode) {
				// Views and resources are touched only while the fragment is attached to an
				// activity.
				if(OrderListFragment.this.isAdded()){
					if(progressBar.isShowing())
						progressBar.dismiss();
					emptyTextView.setTypeface(Globals.lightFont);
					emptyTextView.setText(getResources().getString(R.string.genereal_network_error));
				}
			}
		};
		mOperation.addRequestHeader("X-ApiKey", Globals.apiKey);
		mOperation.execute();

	}
	/**
	 * Returns the static adapter for the current mode, creating it on first use.
	 */
	private OrdersAdapter getAdapter() {
		if (mMode == Mode.Favorites) {
			if (favsAdapter == null)
				favsAdapter = new OrdersAdapter(getActivity());
			return favsAdapter;
		} else {
			if (historyAdapter == null)
				historyAdapter = new OrdersAdapter(getActivity());
			return historyAdapter;
		}
	}

	private boolean firstTimeToGetOrders() {
		if (mMode == Mode.Favorites) {
			if (favsAdapter == null)
				return true;
			return false;
		} else {
			if (historyAdapter == null)
				return true;
			return false;
		}
	}
	/**
	 * The dialog from showProgressBar stays up only while the branch menu downloads; otherwise it
	 * is dismissed at once, and the orders request shows its progress through the inline indicator
	 * instead.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Globals.currentLocation=Globals.FragmentId.HOMESCREEN;
		MainActivity.setBackgroundBack(container);
		View v =inflater.inflate(R.layout.fragment_order_list, null);
		emptyTextView = (TextView) v.findViewById(R.id.emptyList);
		showProgressBar(v);
		setListAdapter(mAdapter);
		// Hides the inline indicator if the adapter already holds orders.
		if(mAdapter.getCount()>0) 
			v.findViewById(R.id.indicator).setVisibility(View.INVISIBLE);
		ListView list = (ListView)v.findViewById(android.R.id.list);
		((ListView)v.findViewById(android.R.id.list)).setDivider(getActivity().getResources().getDrawable(R.drawable.menu_seprator));
		// The menu is fetched once per process: gotJson is static and is set only after a
		// successful parse.
		if(mMode == Mode.Favorites&&Globals.modifyPerBranch&&Globals.nearestBranch!=null&&!gotJson){
			Globals.clear(getActivity(), false);
			v.findViewById(R.id.indicator).setVisibility(View.INVISIBLE);
			getJsonofBranch();
		}else{
			progressBar.dismiss();
		}
		if (mMode == Mode.Favorites) {
			// implement long click to display item delete 
			list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(final AdapterView<?> paretn,
						final View row, int pos, long arg3) {

					// Closes any previously opened remove control before opening the one on this
					// row; returning true marks the long press as handled.
					if (removeItemOpenLayout != null)
						removeItemOpenLayout.setVisibility(View.GONE);
					removeItemOpenLayout = row.findViewById(R.id.remove_layout);
					removeItemOpenLayout.setVisibility(View.VISIBLE);
					return true;
				}
			});
			// when scroll down the list view , remove delete button in case it displayed
			list.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Any scroll state other than idle (dragging or flinging) hides the open
					// remove control and forgets it.
					if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						if (removeItemOpenLayout != null) {
							removeItemOpenLayout.setVisibility(View.GONE);
							removeItemOpenLayout = null;
						}
					}
				}
				@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
			});
		}

		return v;

	}

	public void setMode(Mode mode) {
		mMode = mode;
	}




	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// A failure while looking up the order or switching fragments is only printed, and no
		// navigation happens.
		try {
			OrderData order = (OrderData)mAdapter.getItem(position);
			SummaryFragment f = new SummaryFragment();	
			f.setBranchid(order.branchIDOfOrder);
			// Maps this list's mode to the matching summary mode.
			f.setMode(mMode == Mode.Histoy ? SummaryFragment.Mode.History : SummaryFragment.Mode.Favorites);
			f.setOrder(order);
			getActivity().getSupportFragmentManager().beginTransaction()
			.replace(R.id.content_frame, f).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}





	/**
	 * Expects a JSON array of order objects. Entries that OrderData.parseJson returns as null are
	 * skipped; for the rest, delivery_charges and taxes are read from the same object. Example:
	 * with three entries where the second parses to null, two orders are shown. If a field is
	 * missing, the JSONException aborts the whole parse and the network error text is shown.
	 */
	protected void parseJson(String result) {
		try {
			JSONArray arr = new JSONArray(result);
			ArrayList<OrderData> list = new ArrayList<OrderData>(arr.length());
			OrderData order;
			for (int i = 0; i < arr.length(); i++) {
				order = OrderData.parseJson(arr.getJSONObject(i));
				if(order!=null) {
					order.deliveryCharges=arr.getJSONObject(i).getDouble("delivery_charges");
					order.taxes=arr.getJSONObject(i).getDouble("taxes");
					list.add(order);
				}
			}
			// If the activity is gone, the parsed list is dropped and the adapter keeps its old
			// contents.
			if (getActivity() != null) {
				getActivity().findViewById(R.id.indicator).setVisibility(View.INVISIBLE);
				if (list.isEmpty()) {
					// The empty text is set only when no orders were parsed; the list is still
					// updated afterwards.
					emptyTextView.setText(mMode == Mode.Favorites ? R.string.empty_favorites : R.string.empty_history );
				} 
				mAdapter.setOrdersList(list);
				orderes = list;
				mAdapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (getActivity() != null) {
				getActivity().findViewById(R.id.indicator).setVisibility(View.INVISIBLE);
				emptyTextView.setText(R.string.genereal_network_error);
			}
		}
	}

	/**
	 * Static, so it outlives this fragment: once a branch menu is parsed, later favorites screens
	 * skip downloading it.
	 */
	public static boolean gotJson=false;
	/**
	 * Replaces Globals.itemsMap and Globals.categories before filling them, so a JSONException
	 * partway through leaves them partly filled; returns false on any JSON error.
	 */
	protected boolean parseMenuJson(String result) {
		try {
			JSONObject jsonObject=new JSONObject(result);
			Globals.itemsMap = new HashMap<Integer, ItemData>();
			JSONArray arr= jsonObject.getJSONArray("categories");
			Globals.categories=new ArrayList<CategoryData>();
			getMenuItems(arr);
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * For each category object, parses it together with its index, appends it to
	 * Globals.categories, and indexes its items by id in itemsMap, where a later item with the
	 * same id overwrites an earlier one. All items are collected in category order into
	 * Globals.menuItems.
	 */
	private void getMenuItems(JSONArray arr ) throws JSONException {
		ArrayList<ItemData> items = new ArrayList<ItemData>();
		for (int i = 0; i < arr.length(); i++) {
			CategoryData cat = CategoryData.parse(arr.getJSONObject(i), i);
			Globals.categories.add(cat);
			for (ItemData item : cat.items) 
				Globals.itemsMap.put(item.id, item);
			items.addAll(cat.items);
		}
		Globals.menuItems = items;
	}

	private void getJsonofBranch() {


		// Requires nearestBranch to be non-null, which onCreateView checks before calling this.
		String url = Globals.baseUrl+"/serviceprovider/"+Globals.nearestBranch.id;
		NetworkOperation menuOperation = new NetworkOperation(Method.GET,null, url) {

			@Override
			public void operationFinished(String result) {
				// The raw response goes to Globals.setJson before it is parsed, so that call
				// happens even when parsing fails.
				Globals.setJson(result, getActivity());
				if (!parseMenuJson(result)) {
					// A parse failure takes the same path as a network failure: the dialog is
					// dismissed and the error is shown.
					operationFailed(result, 0);
					return;
				}
				gotJson=true;
				progressBar.dismiss();
			}
			@Override
			public void operationFailed(String errorMessage, int responseCode) {
				Log.e("DevTag", "faild to download data");
				progressBar.dismiss();
				showErorr();
			}
		};
		menuOperation.addRequestHeader("X-ApiKey", Globals.apiKey);
		menuOperation.addRequestHeader("Accept-Encoding", "gzip");
		menuOperation.execute();

	}
	/**
	 * A cancelable alert whose message follows Globals.isArabic; pressing OK ends the whole
	 * process with System.exit(0).
	 */
	private void showErorr(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(true);
		builder.setMessage(Globals.isArabic?"\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \n \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd.":"Faild to download data, please check your network connection!");
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				System.exit(0);
			}
		});
		builder.show();
	}

	/**
	 * Shows a non-cancelable dialog holding a spinner that reuses the inline indicator's layout
	 * params for its size, so v must contain R.id.indicator as a ProgressBar.
	 */
	public void showProgressBar(View v){
		progressBar = new Dialog(getActivity(), R.style.progress_bar_style);
		progressBar.addContentView(new ProgressBar(getActivity()), ((ProgressBar)v.findViewById(R.id.indicator)).getLayoutParams());
		progressBar.setCancelable(false);
		progressBar.show();
	}
}
