/*
 * Shows a menu of items grouped into categories: a horizontal category strip above a list holding
 * the selected category's items, with an order summary strip and a checkout button below. The
 * first time a view is built it parses the menu JSON into shared Globals (categories, an
 * id-to-item map and a flat item list) and adds one category view per category to the strip; later
 * views reuse the stored categories. Tapping an item or its price opens an item-attributes dialog
 * unless the item is out of stock, and the static onClick flag blocks a second dialog until the
 * dialog reports back. Saving or editing updates the shared order and per-item counts, then
 * animates the item's thumbnail into the summary. The nested MenuManager keeps the strip and list
 * in step, and swipes on the list step between categories.
 */
package com.telderen.master.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telderen.master.MainActivity;
import com.telderen.master.R;
import com.telderen.master.SwipeHandler.SwipeHandler;
import com.telderen.master.SwipeHandler.SwipeLisener;
import com.telderen.master.adapters.MenuAdapter;
import com.telderen.master.data.CategoryData;
import com.telderen.master.data.ItemData;
import com.telderen.master.data.OrderItem;
import com.telderen.master.fragments.dialogs.ItemAttributesDialog;
import com.telderen.master.network.NetworkOperation;
import com.telderen.master.utilities.Globals;
import com.telderen.master.utilities.Utilities;
import com.telderen.master.views.CategoryView;
import com.telderen.master.views.HSView;
import com.telderen.master.views.OrderSummaryLayout;
import com.telderen.master.views.RoundRectangle;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuFragment extends Fragment implements ItemAttributesDialog.ItemAttribuesDialogLisener, SwipeLisener,
		OrderSummaryLayout.OnOrderSummaryItemUpdated,MenuAdapter.clickablePrice {

	/**
	 * Static, so shared by every instance: false while an item dialog is open, set back to true by
	 * each dialog callback, by setMenuFree and on each onCreateView.
	 */
	public static boolean onClick = true;
	HSView categoriesList;
	LinearLayout svLayout;
	ListView menuList;
	View scrollView, linear;
	OrderSummaryLayout orderDetails;

	MenuManager mManager;
	ItemAttributesDialog dialog;
	FragmentManager mFragmentSwitcher;

	float orderSumarryItemWidth;
	NetworkOperation menuOperation;
	ImageView im;
	View itemView;
	int itemPosition;
	MenuAdapter mMenuAdapter;
	/**
	 * One timer per fragment instance; its single pending task is cancelled in onDestroy.
	 */
	Timer t = new Timer();// timer to cause the adapter update once after 5 sec

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The activity's fragment manager is cached here for the checkout and sign-in transactions
		// started later.
		mFragmentSwitcher = getActivity().getSupportFragmentManager();

		getActivity().findViewById(R.id.content_frame).setPadding(0, MainActivity.mMenu.getMenuHeight(), 0, 0);

		Tracker v3EasyTracker = EasyTracker.getInstance(getActivity());
		// This screen name value will remain set on the default tracker
		// sent hits until it is set to a new value or to null.
		v3EasyTracker.set(Fields.SCREEN_NAME, "Menu Android");
		v3EasyTracker.send(MapBuilder.createAppView().build());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Globals.currentLocation = Globals.FragmentId.HOMESCREEN;
		MainActivity.setBackgroundBack(container);
		MainActivity.mMenu.animateMenuClosed();

		View v = inflater.inflate(R.layout.menu_fragment, null);

		im = (ImageView) v.findViewById(R.id.imageView1);
		menuList = (ListView) v.findViewById(R.id.menu_list);
		categoriesList = (HSView) v.findViewById(R.id.categories_scroll_view);
		orderDetails = (OrderSummaryLayout) v.findViewById(R.id.order_details);
		// MULTIPLY blends the basket color into the existing background drawable instead of
		// replacing it.
		orderDetails.getBackground().setColorFilter(
				getResources().getColor(R.color.basket_color),
				PorterDuff.Mode.MULTIPLY);
		// Registers this fragment for order-summary updates, which arrive in refreshMenu.
		orderDetails.setLisner(this);

		linear = v.findViewById(R.id.horizontalScrollView1);
		// Setting even an empty click listener makes this view clickable, so taps on it are
		// consumed by it rather than passed to views behind it.
		linear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
			}
		});

		// The adapter is kept across view rebuilds of the same fragment instance, so it keeps its
		// items when the view is recreated.
		if (mMenuAdapter == null) {
			mMenuAdapter = new MenuAdapter(getActivity());
		}
		
		// swipe gestures on the list switch between the categories
		SwipeHandler swipe = new SwipeHandler(this);
		// The swipe handler reports completed swipes back through swipeFinished.
		menuList.setOnTouchListener(swipe);
		menuList.setAdapter(mMenuAdapter);
		menuList.setDivider(getActivity().getResources().getDrawable(R.drawable.menu_seprator));
		// Reset on every new view so a flag left false by an earlier dialog cannot block taps.
		MenuFragment.onClick = true;

		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> listView, View view,
					int position, long id) {
				itemPosition = position;
				itemView = view;
				ItemData outofStockItem = (ItemData) mMenuAdapter
						.getItem(position);
				// Out-of-stock items only show a message; the attributes dialog is never opened
				// for them.
				if (outofStockItem.isOutOfStock) {
					showOutOfStockMSG(view.getContext());
				} else {
					// Clearing the flag before showing the dialog stops a second quick tap from
					// opening another dialog on top.
					if (MenuFragment.onClick) {
						MenuFragment.onClick = false;
						showDialog(position, view);
					}
				}
			}
		});

		// MenuManager takes over the list's scroll listener and the strip's category-changed
		// listener.
		mManager = new MenuManager(categoriesList, menuList);
		mMenuAdapter.setLisener(this);// setting the lisener of
										// the lidt view items to
										// show the dialog of the
										// new item when clicked

		// timer to cause the adapter update once after 5 sec
		timerMethod();

		svLayout = (LinearLayout) v.findViewById(R.id.sv_layout);

		// A null Globals.menuItems means the menu has not been parsed yet; otherwise the first
		// stored category's items are shown directly.
		if (Globals.menuItems == null)
			parseJson(Globals.getJson(getActivity()));
		else {
			mMenuAdapter.setItems(Globals.categories.get(0).items);
			mMenuAdapter.notifyDataSetChanged();
		}

		// Runs once just before the strip's first draw: the listener removes itself, then selects
		// category 0 after 50 ms, and returning false cancels that draw pass.
		categoriesList.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						// Removing the listener so we don't continuously make
						// the calls on the category view
						categoriesList.getViewTreeObserver()
								.removeOnPreDrawListener(this);

						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								categoriesList.setCurrentItem(0);
							}
						}, 50);

						return false;
					}
				});
		
		TextView text = (TextView) v.findViewById(R.id.checkout_tv);
		text.setTypeface(Globals.lightFont);
		
		RoundRectangle check_list = (RoundRectangle) v.findViewById(R.id.check_list_btn);
		check_list.setColor(getResources().getColor(R.color.checkout_btn));
		
		check_list.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Checkout needs at least one line in the current order; with none, only an error
				// message is shown.
				if (Globals.currentOrder.orders.size() == 0) {
					Utilities.showErrorMessage(getActivity(),
							getActivity().getResources().getString(
									R.string.chosse_items));
				} else {
					if (Globals.userId == 0) {
						// A signed-out user is sent to sign in with the checkout screen passed
						// along as the sign-in screen's source.
						showLoginFragment(new checkoutFragment());
					} else {
						mFragmentSwitcher
								.beginTransaction()
								.replace(R.id.content_frame,
										new checkoutFragment()).commit();
					}
				}

			}

		});

		return v;
	}

	/**
	 * Schedules one task 5000 ms ahead; it runs on the timer's own thread, so the adapter refresh
	 * is posted to the UI thread through runOnUiThread.
	 */
	void timerMethod() {

		this.t.schedule(new TimerTask() {
			public void run() {

				android.util.Log.d("timer", "alia timer ");
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						mMenuAdapter.notifyDataSetChanged();
					}
				});
			}
		}, 5 * 1000);

	}

	void showOutOfStockMSG(Context v) {
		// The title and message are picked by Globals.isArabic.
		Utilities
				.showErrorMessageWithTitle(
						getActivity(),
						Globals.isArabic ? "\ufffd\ufffd\ufffd\ufffd! \ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd. \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd"
								: "Sorry! This item is out of stock. Please try again later!",
						Globals.isArabic ? "\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd" : "Out of Stock");
	}

	// showing the Login fragment
	private void showLoginFragment(Fragment f) {

		// The checkout fragment is handed to the sign-in screen through setSource, and the menu
		// state is set to CLOSED before the close animation starts.
		SignInUpFragment frag = new SignInUpFragment();
		frag.setSource(f);
		mFragmentSwitcher.beginTransaction()
				.replace(R.id.content_frame, frag).commit();
		MainActivity.mMenu._menuState = Globals.MenuState.CLOSED;
		MainActivity.mMenu.animateMenuClosed();
	}

	void showDialog(int position, View view) {
		// NEW mode with an order index of -1; setExtraData hands the row view and position to the
		// dialog, and both come back as arguments of saveClicked and the other callbacks.
		dialog = new ItemAttributesDialog();
		dialog.setItem(ItemAttributesDialog.Type.NEW, (ItemData) mMenuAdapter.getItem(position), -1);
		dialog.setExtraData(view, position);
		dialog.setLisener(this);
		dialog.show(getActivity().getSupportFragmentManager(),
				"item_attributes");
	}

	/**
	 * Rebuilds the shared item map and category list from scratch, then shows the first category,
	 * so the JSON is expected to hold at least one category; a JSONException is only printed.
	 */
	public void parseJson(String result) {
		try {

			// Create the root JSONObject from the JSON string.
			JSONObject jsonObject = new JSONObject(result);
			Globals.itemsMap = new HashMap<>();
			// Get the JSONArray contained in the root object.
			JSONArray arr = jsonObject.getJSONArray("categories");
			Globals.categories = new ArrayList<CategoryData>();
			getMenuItems(arr);
			// update the first category that is on the top
			mMenuAdapter.setItems(Globals.categories.get(0).items);
			mMenuAdapter.notifyDataSetChanged();
			// putting the view of the menu on the top of the view
			MainActivity.mMenu._appMenuView.bringToFront();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * to get the categories and put them in the menu this also creates the view
	 * for each category to show it in the view
	 */
	private ArrayList<ItemData> getMenuItems(JSONArray arr)
			throws JSONException {
		// Every category's items are gathered into one flat list, which becomes Globals.menuItems.
		ArrayList<ItemData> items = new ArrayList<ItemData>();
		for (int i = 0; i < arr.length(); i++) {
			// Each category is parsed with its position in the array.
			CategoryData cat = CategoryData.parse(arr.getJSONObject(i), i);
			Globals.categories.add(cat);
			for (ItemData item : cat.items) {
				// Keyed by item id, so a later item with the same id replaces an earlier one in
				// the map.
				Globals.itemsMap.put(item.id, item);
			}
			items.addAll(cat.items);
			CategoryView v = new CategoryView(getActivity());
			v.setText(cat.getName());
			// Tag index starts at 2 and is mirrored for Arabic: with 3 categories, i = 0 gets 2
			// normally but 3 - 0 - 1 + 2 = 4 in Arabic, and i = 2 gets 4 normally but 2 in Arabic.
			int index = Globals.isArabic ? arr.length() - i - 1 + 2 : i + 2;
			v.setTag(index);
			categoriesList.addView(v);
		}
		Globals.menuItems = items;
		return items;
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	/**
	 * Moves a copy of the row's thumbnail from its place in the list to the matching spot in the
	 * order summary over 500 ms, then adds the item to the summary and hides the copy.
	 */
	private void runAnimation(View view, int position) {
		ImageView photo = (ImageView) view.findViewById(R.id.thump);
		View thumLayout = view.findViewById(R.id.thump_layout);

		Log.v("Mabrouk", "thum top: " + thumLayout.getTop() + ", thum left: "
				+ thumLayout.getLeft());
		Log.v("Mabrouk", "list left: " + menuList.getLeft()
				+ ", view thum left: " + photo.getLeft());
		// Summing the tops and lefts of the list, the row, the thumbnail layout and the photo
		// gives the photo's position in the list's parent coordinates.
		int top = menuList.getTop() + view.getTop() + thumLayout.getTop()
				+ photo.getTop();
		int left = menuList.getLeft() + view.getLeft() + thumLayout.getLeft()
				+ photo.getLeft();

		im.setImageDrawable(photo.getDrawable());
		im.setVisibility(View.VISIBLE);

		ItemData item = (ItemData) mMenuAdapter.getItem(position);
		ItemData tmp = item;
		// If the order already holds an entry with this item's id, that entry is used to find the
		// summary position; otherwise the menu item itself is used.
		for (int i = 0; i < Globals.currentOrder.orders.size(); i++) {
			if (Globals.currentOrder.orders.get(i).id == item.id) {
				tmp = Globals.currentOrder.orders.get(i);
				break;
			}
		}
		// The target is the summary's top plus 220 and the item's left in the summary plus 40.
		int toY = orderDetails.getTop() + 220;
		int toX = orderDetails.getItemLeft(tmp) + 40;

		TranslateAnimation animation = new TranslateAnimation(left, toX, top, toY);
		animation.setDuration(500);

		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {

				// The order entry is looked up again when the animation ends, so it reflects the
				// order list as it is at that moment.
				ItemData tmp = item;
				for (int i = 0; i < Globals.currentOrder.orders.size(); i++) {
					if (Globals.currentOrder.orders.get(i).id == item.id) {
						tmp = Globals.currentOrder.orders.get(i);
						break;
					}
				}

				orderDetails.addItem(tmp);
				mMenuAdapter.notifyDataSetChanged();
				im.setVisibility(View.INVISIBLE);

			}
		});
		im.startAnimation(animation);
	}

	@Override
	public void cancelClicked(View view, int position) {
		// Callbacks only act while a dialog has been created; dismissing it also frees the menu
		// for the next tap.
		if (dialog != null) {
			dialog.dismiss();
			MenuFragment.onClick = true;
		}
	}

	@Override
	public void saveClicked(View view, int position, OrderItem curOrder) {
		if (dialog != null) {
			dialog.dismiss();
			MenuFragment.onClick = true;
			// Finds the order's existing entry with the same id as the tapped menu item, if any,
			// so repeated additions of one item collect under one entry.
			ItemData item = (ItemData) mMenuAdapter.getItem(position);
			for (int i = 0; i < Globals.currentOrder.orders.size(); i++) {
				if (Globals.currentOrder.orders.get(i).id == item.id) {
					item = Globals.currentOrder.orders.get(i);
					break;
				}
			}
			// The new order line is appended and its quantity added to the running count, e.g. a
			// stored count of 2 plus a quantity of 3 becomes 5; an id not yet in item_count starts
			// at 0.
			item.getOrders().add(curOrder);
			int cnt = 0;
			if (Globals.item_count.containsKey(item.id)) {
				cnt = Globals.item_count.get(item.id);
			}
			cnt += curOrder.quantity;
			Globals.item_count.put(item.id, cnt);

			runAnimation(view, position);
		}
	}

	@Override
	public void editClicked(View view, int position, OrderItem curOrder,int orderIndex) {
		if (dialog != null) {
			dialog.dismiss();
			// The edited line replaces the one at orderIndex on the menu item's own order list,
			// and the count is recomputed from all its lines, e.g. quantities 1 and 4 give 5.
			ItemData item = (ItemData) mMenuAdapter.getItem(position);
			item.getOrders().set(orderIndex, curOrder);
			int cnt = 0;
			for (int i = 0; i < item.getOrders().size(); i++) {
				cnt += item.getOrders().get(i).quantity;
			}
			Globals.item_count.put(item.id, cnt);

			runAnimation(view, position);
			MenuFragment.onClick = true;
		}
	}

	@Override
	public void onPause() {
		System.out.println("menu fragment paused");
		super.onPause();
	}

	@Override
	public void onDestroy() {
		System.out.println("menu fragment destroied");

		// Cancelling stops the pending refresh task from running after the fragment is destroyed;
		// purge drops the cancelled task from the timer's queue.
		t.cancel();
		t.purge();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void swipeFinished(SwipeHandler.SwipeAction action) {
		// Left-to-right layout: a right-to-left swipe moves to the next category and a
		// left-to-right swipe to the previous one, each only if that index exists.
		mManager.setScroll(false);

		if (!Globals.isArabic) {
			if (action.equals(SwipeHandler.SwipeAction.RIGHT_TO_LEFT)) {
				if ((categoriesList.curSelectedItem + 1) < categoriesList
						.getSize())
					categoriesList
							.setCurrentItem(categoriesList.curSelectedItem + 1);
			} else if (action.equals(SwipeHandler.SwipeAction.LEFT_TO_RIGHT)) {
				if ((categoriesList.curSelectedItem - 1) >= 0)
					categoriesList
							.setCurrentItem(categoriesList.curSelectedItem - 1);
			}
		} else {
			// Arabic mirrors the index, e.g. with 5 categories and current item 1, a right-to-left
			// swipe selects 5 - 1 - (1 + 1) = 2.
			if (action.equals(SwipeHandler.SwipeAction.RIGHT_TO_LEFT)) {
				if ((categoriesList.curSelectedItem + 1) < categoriesList
						.getSize())
					categoriesList
							.setCurrentItem(categoriesList.getSize() - 1
									- (categoriesList.curSelectedItem + 1));
			} else if (action.equals(SwipeHandler.SwipeAction.LEFT_TO_RIGHT)) {
				if ((categoriesList.curSelectedItem - 1) >= 0)
					categoriesList
							.setCurrentItem(categoriesList.getSize() - 1
									- (categoriesList.curSelectedItem - 1));
			}

		}

	}

	@Override
	public void deleteClicked(View view, int position, int orderIndex) {
		// Deleting only closes the dialog and frees the menu here; the counts and order lists are
		// not changed in this method.
		if (dialog != null) {
			dialog.dismiss();
			MenuFragment.onClick = true;
		}
	}

	@Override
	public void refreshMenu() {
		// Recomputes the order total before the list redraws, so redrawn rows show the updated
		// order.
		Globals.currentOrder.calcTotal();
		mMenuAdapter.notifyDataSetChanged();
	}

	/**
	 * Links the category strip to the list: a category picked in the strip swaps the list's items,
	 * and scrolling the list moves the strip to the category of the first visible row.
	 */
	public static class MenuManager 
			implements HSView.currentCategoryChangedListener,
			AbsListView.OnScrollListener {
		int currentCatIndex = 0;
		int currentFirstListItem = 0;
		boolean scroll = false;
		ArrayList<CategoryData> categories;
		HSView mHSView;
		ListView mListView;

		public MenuManager(HSView hsv, ListView lv) {
			mHSView = hsv;
			mHSView.setCurrentItemChangedListener(this);
			mListView = lv;
			mListView.setOnScrollListener(this);
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// An empty list is skipped, because asking the adapter for the first visible item
			// would fail with no items.
			if (totalItemCount != 0) {
				int catIndex = ((ItemData) mListView.getAdapter().getItem(
						firstVisibleItem)).categoryIndex;
				// The strip is moved only when the first visible row's category differs from the
				// last one recorded, not on every scroll callback.
				if (catIndex != this.currentCatIndex) {
					this.currentCatIndex = catIndex;
					mHSView.setCurrentItem(this.currentCatIndex);
				}
			}

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// True while the list is being scrolled or flung, false once it is idle.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
				scroll = false;
			else
				scroll = true;

			System.out.println(scrollState);

		}

		@SuppressLint("NewApi")
		@Override
		public void onCurrentCategoryChanged(int index, View v) {

			MenuAdapter adapter = ((MenuAdapter) mListView.getAdapter());
			// The list shows one category at a time: its adapter items are replaced with the
			// chosen category's items.
			adapter.setItems(Globals.categories.get(index).items);
			adapter.notifyDataSetChanged();

		}

		public void setScroll(boolean b) {
			scroll = b;
		}
	}

	@Override
	public void setMenuFree(boolean free) {
		// Lets callers release or hold the dialog lock held in the shared onClick flag.
		MenuFragment.onClick = free;
	}

	@Override
	public void dismissed() {
		MenuFragment.onClick = true;
	}

	@Override
	public void showDialogFromPrice(View view,int position) {
		itemPosition = position;
		itemView = view;
		ItemData outofStockItem = (ItemData) mMenuAdapter
				.getItem(position);
		if (outofStockItem.isOutOfStock) {
			showOutOfStockMSG(view.getContext());
		} else {
			if (MenuFragment.onClick) {
				MenuFragment.onClick = false;
				showDialog(position, view);
			}
		}
	}
}
