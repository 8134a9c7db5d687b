/*
 * Hosts the app's main screen. onCreate wires up the top bar, a slide-down menu held in the static
 * mMenu, and a content frame whose fragment is swapped by menu clicks, the back key and the
 * last-order button. Much of the state lives in static Globals fields: the lifecycle callbacks
 * keep Globals.currentLocation updated, and onDestroy hands cleanup to Globals.clear. Push data
 * reaches the activity either from the launching intent, when Globals.fromNotification is set, or
 * through showPushDialog. Both paths call setPushdata before createNotificationDialog, whose
 * buttons call dialogActions to send confirm or cancel requests for the stored order_id.
 */
package com.telderen.master;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telderen.master.data.KeyValuePair;
import com.telderen.master.data.OrderData;
import com.telderen.master.fragments.AboutAppFragment;
import com.telderen.master.fragments.AboutFragment;
import com.telderen.master.fragments.BranchesFragment;
import com.telderen.master.fragments.FeedbackFragment;
import com.telderen.master.fragments.HomeScreenFragment;
import com.telderen.master.fragments.MenuFragment;
import com.telderen.master.fragments.OrderListFragment;
import com.telderen.master.fragments.ProfileFragment;
import com.telderen.master.fragments.SettingsFragment;
import com.telderen.master.fragments.SignInUpFragment;
import com.telderen.master.fragments.SummaryFragment;
import com.telderen.master.fragments.ThankyouFragment;
import com.telderen.master.fragments.checkoutFragment;
import com.telderen.master.network.ImageDownloader;
import com.telderen.master.network.NetworkOperation;
import com.telderen.master.utilities.Globals;
import com.telderen.master.utilities.Globals.FragmentId;
import com.telderen.master.utilities.Globals.MenuState;
import com.telderen.master.utilities.Utilities;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.google.analytics.tracking.android.EasyTracker;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * main screen hosting the fragments, the slide-down menu and the push notification dialogs
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener,
		ViewTreeObserver.OnGlobalLayoutListener, C2DMMessageReceiver.pushDialog {

	/**
	 * Replaces whatever sits in R.id.content_frame. It is only assigned in onCreate, so every
	 * handler that switches fragments depends on onCreate having run.
	 */
	FragmentManager mFragmentSwitcher;
	/**
	 * Static, so each onCreate replaces it and other classes can reach it. Its view fields are
	 * filled in later in onCreate, after setContentView.
	 */
	public static ApplicationMenu mMenu;
	/**
	 * Created in each onCreate and reused by the back key whenever no fragment carrying tag is
	 * found.
	 */
	HomeScreenFragment homeFrag;
	MenuFragment menuFrag;
	Globals.FragmentId mSelectedFragment;
	ImageView lastOrder;
	/**
	 * The tag that marks the home fragment in content_frame. onKeyDown treats its absence as "not
	 * on the home screen".
	 */
	public static String tag = "home_frag";
	/**
	 * Filled by setPushdata; createNotificationDialog reads msgCode to choose its buttons, and
	 * dialogActions reads order_id.
	 */
	String pushMsg;
	int msgCode;
	/**
	 * Set to true when favorites is opened from the menu; nothing in this class resets it.
	 */
	public static boolean favoritesClicked = false;
	long order_id;

	/**
	 * Stops location updates only when both Globals.lat and Globals.lan are nonzero and
	 * SplashActivity has not already removed them. Setting removed makes sure the removal happens
	 * once. While either coordinate is still 0, the listener keeps running.
	 */
	public static void closeLocationListener() {
		if (Globals.lat != 0 && Globals.lan != 0 && !SplashActivity.removed) {
			System.out.println("mira closing 2");
			Globals.locationManager.removeUpdates(Globals.locationListener);
			SplashActivity.removed = true;
		}
	}

	/**
	 * Static helper that puts the background drawable on any container passed in.
	 */
	public static void setBackgroundBack(ViewGroup container) {
		container.setBackgroundResource(R.drawable.background);
	}

	/**
	 * Created in onCreate and given every activity result in onActivityResult.
	 */
	public CallbackManager callbackManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This step and the next three run before super.onCreate and setContentView, so none of
		// them can look up views.
		closeLocationListener();
		Globals.imageDownloader = new ImageDownloader(MainActivity.this);

		print_hash();
		mMenu = new ApplicationMenu(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Globals.currentLocation = FragmentId.HOMESCREEN;

		// Makes this activity the receiver's push target, so pushes that arrive while it exists go
		// to showPushDialog.
		C2DMMessageReceiver.setLisener(this);
		callbackManager = CallbackManager.Factory.create();
		FacebookSdk.sdkInitialize(getApplicationContext());

		// The about label is the app name with a language-dependent prefix chosen by
		// Globals.isArabic.
		if (!Globals.isArabic) {
			TextView about = (TextView) findViewById(R.id.menu_about_tv);
			about.setText("About " + getResources().getString(R.string.app_name));
		} else {
			TextView about = (TextView) findViewById(R.id.menu_about_tv);
			about.setText("\ufffd\ufffd " + getResources().getString(R.string.app_name));
		}

		// The menu object gets its views only here, after the layout is set; the mMenu animation
		// calls used later depend on this.
		mMenu._appMenuView = (LinearLayout) findViewById(R.id.app_menu);
		mMenu._barView = (RelativeLayout) findViewById(R.id.top_bar);
		// Package 1 shows a logo scaled to 200 px wide and a trial countdown. For a 400x100 logo,
		// height = 200*100/400 = 50 (integer division). The day count is the absolute gap between
		// endTrial and now in whole days plus one; a 36-hour gap gives 1+1, shown as "2 days
		// left!".
		if (Globals.packageID == 1) {

			Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
			int width = 200;
			int height = width * logo.getHeight() / logo.getWidth();
			ImageView LogoImageIv = (ImageView) findViewById(R.id.logo);
			LogoImageIv.setImageBitmap(Bitmap.createScaledBitmap(logo, width, height, false));
			((TextView) findViewById(R.id.daysleftForTrial)).setText(TimeUnit.MILLISECONDS
					.toDays(Math.abs(SplashActivity.endTrial.getTimeInMillis() - SplashActivity.now.getTimeInMillis())) + 1
					+ " days left!");
			((RelativeLayout) findViewById(R.id.trialDaysLeft)).setVisibility(View.VISIBLE);
		}
		// bar_bg is looked up by name at runtime. If it exists, it becomes the background of
		// top_bar_buttom1 and top_bar_buttom is hidden. An unknown name gives id 0, getDrawable
		// then throws, and the catch hides top_bar_buttom1 instead.
		try {
			Drawable d = this.getResources().getDrawable(
					getResources().getIdentifier("bar_bg", "drawable", getPackageName()));
			if (d == null) {

				((ImageView) findViewById(R.id.top_bar_buttom1)).setVisibility(View.GONE);

			} else {

				((ImageView) findViewById(R.id.top_bar_buttom)).setVisibility(View.GONE);
				((ImageView) findViewById(R.id.top_bar_buttom1)).setBackgroundResource(getResources().getIdentifier(
						"bar_bg", "drawable", getPackageName()));
			}
		} catch (Exception e) {
			((ImageView) findViewById(R.id.top_bar_buttom1)).setVisibility(View.GONE);
		}

		// Both icons are tinted by multiplying their drawables with last_order_btn_color.
		ImageView menuIcon = (ImageView) findViewById(R.id.menu_btn);
		menuIcon.getDrawable().setColorFilter(getResources().getColor(R.color.last_order_btn_color),
				PorterDuff.Mode.MULTIPLY);

		lastOrder = (ImageView) findViewById(R.id.last_order);
		lastOrder.getDrawable().setColorFilter(getResources().getColor(R.color.last_order_btn_color),
				PorterDuff.Mode.MULTIPLY);

		lastOrder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				getOrderGoToSummary();
			}
		});

		initMenuActions();

		// Listens for layout so onGlobalLayout can use the bar's measured height; that handler
		// unregisters itself after the first pass.
		final ViewTreeObserver vto = mMenu._appMenuView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(MainActivity.this);

		mFragmentSwitcher = getSupportFragmentManager();

		homeFrag = new HomeScreenFragment();
		// For a launch from a notification, the intent extras must go through setPushdata before
		// the dialog is built, because the dialog reads msgCode. A non-numeric message_code or
		// order_id throws there.
		if (Globals.fromNotification) {
			setPushdata(getIntent().getStringExtra("message"), getIntent().getStringExtra("message_code"), getIntent()
					.getStringExtra("order_id"));
			createNotificationDialog(MainActivity.this, pushMsg);
		}
		// The home fragment is added under tag, which is the marker onKeyDown looks for.
		mFragmentSwitcher.beginTransaction().replace(R.id.content_frame, homeFrag, tag).commit();

		// Keeps the menu drawn above the content frame.
		mMenu._appMenuView.bringToFront();

		System.out.println("mira customer id is " + Globals.customerID);

	}

	/**
	 * method print facebook android hash.
	 */
	private void print_hash()
	{

		// For each signing certificate of this package, takes a "SHA" (SHA-1) digest,
		// Base64-encodes it and writes it to the log and stdout. Base64.DEFAULT ends the string
		// with a newline. Only a missing package or a missing algorithm is caught; each just
		// prints a stack trace.
		PackageInfo info;
		try {
			info = getPackageManager()
					.getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md;
				md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
				Log.d("KeyHash:", keyHash);
				System.out.println(keyHash);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs a cached Globals.lastOrder and a nonzero userId; without them it shows the
	 * no-last-order error and sends no request. Otherwise it sends a GET to /orders/<last id> with
	 * the API key header and, on success, opens ThankyouFragment with the refreshed order's hash
	 * and total.
	 */
	public void getOrderGoToSummary() {
		if (Globals.lastOrder == null || Globals.userId == 0) {
			showError();
			return;
		}
		String url = Globals.baseUrl + "/orders/" + Globals.getLastOrderId();
		NetworkOperation operatoin = new NetworkOperation(NetworkOperation.Method.GET, null, url) {

			@Override
			public void operationFinished(String result) {
				try {
					// The response is parsed twice, once into OrderData and once to read
					// delivery_charges; deliveryCharges is assigned before calcTotal runs. Any
					// JSONException falls back to the same error dialog.
					Globals.lastOrder = OrderData.parseJson(new JSONObject(result));

					Globals.lastOrder.deliveryCharges = new JSONObject(result).getDouble("delivery_charges");

					Globals.lastOrder.calcTotal();

					Utilities.dismissPresistantProgressDialog();

					mFragmentSwitcher
							.beginTransaction()
							.replace(
									R.id.content_frame,
									new ThankyouFragment(Globals.lastOrder.hash, Globals.lastOrder.total, false))
							.commit();
				} catch (JSONException e) {
					e.printStackTrace();
					Utilities.dismissPresistantProgressDialog();
					showError();
				}

			}

			@Override
			public void operationFailed(String errorMessage, int responseCode) {
				Utilities.dismissPresistantProgressDialog();
				showError();

			}
		};

		// The persistent progress dialog is shown before execute, and each callback path, success,
		// parse error or failure, dismisses it.
		Utilities.showPresistantProgressDialog(this, this.getResources().getString(R.string.loading_order));
		operatoin.addRequestHeader("X-ApiKey", Globals.apiKey);
		operatoin.execute();
	}

	/**
	 * Picks message and title by Globals.isArabic. Network and parse failures in
	 * getOrderGoToSummary reuse it, so they show the same "no last order" text.
	 */
	void showError() {
		Utilities.showErrorMessageWithTitle(
				this,
				Globals.isArabic
						? "\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd."
						: "You have no last order yet.",
				Globals.isArabic
						? "\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd!"
						: "No last order!");
	}

	/**
	 * Back is handled in priority order. An open menu is closed. A summary or checkout screen
	 * returns to MenuFragment and clears the current order's donation and toNGO. A screen without
	 * the home tag returns to homeFrag. Each of these returns true to consume the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mMenu._menuState == MenuState.OPENED) {
				mMenu._menuState = MenuState.CLOSED;
				mMenu.animateMenuClosed();

				return true;
			}

			// Looked up before the branches but used only in the last one, which restores the home
			// fragment.
			Fragment f = mFragmentSwitcher.findFragmentByTag(tag);
			if (SummaryFragment.isInSummary == true) {

				// The static flag is reset here, so leaving the summary this way discards the
				// donation choice along with it.
				SummaryFragment.isInSummary = false;
				Globals.currentOrder.donation = 0;
				Globals.currentOrder.toNGO = null;
				mFragmentSwitcher.beginTransaction().replace(R.id.content_frame, new MenuFragment()).commit();

				if (mMenu._menuState == MenuState.OPENED) {
					mMenu._menuState = MenuState.CLOSED;
					mMenu.animateMenuClosed();
				}

				return true;

			} else if (checkoutFragment.isInCheckout == true) {

				// Same handling as the summary branch, including clearing donation and toNGO.
				checkoutFragment.isInCheckout = false;

				Globals.currentOrder.donation = 0;
				Globals.currentOrder.toNGO = null;

				mFragmentSwitcher.beginTransaction().replace(R.id.content_frame, new MenuFragment()).commit();

				if (mMenu._menuState == MenuState.OPENED) {
					mMenu._menuState = MenuState.CLOSED;
					mMenu.animateMenuClosed();
				}

				return true;
			} else if (f == null) {

				mFragmentSwitcher.beginTransaction().replace(R.id.content_frame, homeFrag, tag).commit();
				if (mMenu._menuState == MenuState.OPENED) {
					mMenu._menuState = MenuState.CLOSED;
					mMenu.animateMenuClosed();
				}

				return true;

			}

		}

		// Reached for other keys, or for back when the home fragment is showing and the menu is
		// closed; the default behavior then applies.
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * set data sent from a push notification.
	 * 
	 * @param msg
	 * 
	 * @param code
	 * 
	 * @param id
	 */

	public void setPushdata(String msg, String code, String id) {
		pushMsg = msg;
		// A missing code or id becomes -1. For example, code "251" gives 251, while null gives -1
		// and the dialog gets only an OK button. Non-numeric text throws NumberFormatException.
		msgCode = (code == null) ? (-1) : (Integer.parseInt(code));
		order_id = (id == null) ? (-1) : (Long.parseLong(id));
	}

	/**
	 * Runs the action chosen in the notification dialog: 1 confirms the order,
	 * 2 cancels it.
	 * 
	 * @param id
	 */
	private void dialogActions(int id, Context c) {

		// Both actions first clear fromNotification and reset the location. The progress dialog
		// cannot be cancelled, so it stays up until a callback dismisses it.
		Globals.fromNotification = false;
		Globals.currentLocation = FragmentId.HOMESCREEN;
		final ProgressDialog progressDialog = new ProgressDialog(this, 0);

		progressDialog.setCancelable(false);

		ArrayList<KeyValuePair> params = new ArrayList<KeyValuePair>();

		switch (id) {
		// Posts a user-thread entry built from the message, order id, customer id and code. The
		// dialog is dismissed whether the request succeeds or fails.
		case 1:

			String url1 = Globals.baseUrl + "/userthread/";

			params.add(new KeyValuePair("message", "User Confirmed"));
			params.add(new KeyValuePair("order_id", String.valueOf(order_id)));
			params.add(new KeyValuePair("customer_id", String.valueOf(Globals.customerID)));
			// 252: the user confirmed the order
			params.add(new KeyValuePair("code", String.valueOf(252)));

			progressDialog.setMessage(getResources().getString(R.string.confirming_order));

			NetworkOperation userConfirmedOperation = new NetworkOperation(NetworkOperation.Method.POST, params, url1) {

				@Override
				public void operationFinished(String result) {
					progressDialog.dismiss();
				}

				@Override
				public void operationFailed(String errorMessage, int responseCode) {
					progressDialog.dismiss();

				}
			};

			userConfirmedOperation.addRequestHeader("X-ApiKey", Globals.apiKey);
			userConfirmedOperation.execute();
			progressDialog.show();

			break;
		// Sends two requests without waiting between them. The first is a PUT to
		// /orders/<order_id> with status_id 4, which reports only by toast. The second is the
		// user-thread POST, and only it dismisses the progress dialog. With order_id -1 both
		// requests carry -1.
		case 2:

			String url2 = Globals.baseUrl + "/orders/" + order_id;

			params.add(new KeyValuePair("id", String.valueOf(order_id)));
			params.add(new KeyValuePair("status_id", String.valueOf(4)));

			String url = Globals.baseUrl + "/userthread/";

			ArrayList<KeyValuePair> params1 = new ArrayList<KeyValuePair>();

			params1.add(new KeyValuePair("message", "User Cancelled"));
			params1.add(new KeyValuePair("order_id", String.valueOf(order_id)));
			params1.add(new KeyValuePair("customer_id", String.valueOf(Globals.customerID)));
			// 253: the user cancelled the order
			params1.add(new KeyValuePair("code", String.valueOf(253)));

			progressDialog.setMessage(getResources().getString(R.string.canceling_order));

			NetworkOperation cancelOrderOperation = new NetworkOperation(NetworkOperation.Method.PUT, params, url2) {

				@Override
				public void operationFinished(String result) {

					Toast.makeText(c, getResources().getString(R.string.order_canceled), Toast.LENGTH_SHORT).show();

				}

				@Override
				public void operationFailed(String errorMessage, int responseCode) {
					Toast.makeText(c, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
				}
			};

			cancelOrderOperation.addRequestHeader("X-ApiKey", Globals.apiKey);
			cancelOrderOperation.execute();
			NetworkOperation userCancelledOperation = new NetworkOperation(NetworkOperation.Method.POST, params1, url) {

				@Override
				public void operationFinished(String result) {
					progressDialog.dismiss();
				}

				@Override
				public void operationFailed(String errorMessage, int responseCode) {
					progressDialog.dismiss();

				}
			};

			userCancelledOperation.addRequestHeader("X-ApiKey", Globals.apiKey);
			userCancelledOperation.execute();
			progressDialog.show();

			break;

		// Any other id sends nothing and never shows the progress dialog, though the notification
		// flags above were already reset.
		default:

		}

	}

	/**
	 * pop ups a dialog shown when receiving a notification .
	 * 
	 * @param c
	 * @param msg
	 */
	public void createNotificationDialog(final Context c, final String msg) {
		// Builds a non-cancelable alert showing msg. Callers pass pushMsg, and setPushdata must
		// run first because the buttons depend on msgCode.
		AlertDialog.Builder notificationDialog = new AlertDialog.Builder(c);

		notificationDialog.setCancelable(false);

		notificationDialog.setMessage(msg);

		notificationDialog.setTitle(R.string.notification);

		// code 251 asks the user to confirm or cancel the order
		if (msgCode == 251) {
			notificationDialog.setNeutralButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialogActions(1, c);

				}
			});
			notificationDialog.setNegativeButton(R.string.cancel_order, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialogActions(2, c);
				}
			});
		} else {
			// Any code other than 251, including -1, gets a single OK button; it only resets the
			// notification flags and sends nothing.
			notificationDialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Globals.currentLocation = FragmentId.HOMESCREEN;
					Globals.fromNotification = false;
				}
			});
		}

		notificationDialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Globals.currentLocation is HOMESCREEN while the activity is started or resumed and BACK
	 * after pause or stop. The analytics tracker is started here and stopped in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		Globals.currentLocation = FragmentId.HOMESCREEN;
		EasyTracker tracker = EasyTracker.getInstance(this);
		tracker.activityStart(this);
		System.out.println("mira in start");

	}

	@Override
	protected void onPause() {
		super.onPause();
		Globals.currentLocation = FragmentId.BACK;
		System.out.println("mira in pause");

	}

	@Override
	protected void onResume() {
		super.onResume();
		Globals.currentLocation = FragmentId.HOMESCREEN;
		System.out.println("mira in resume");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Globals.currentLocation = FragmentId.BACK;
		EasyTracker.getInstance(this).activityStop(this);
		System.out.println("mira in stop");
	}

	@Override
	protected void onDestroy() {
		// currentLocation is set to null before Globals.clear(this, false) runs, so code that
		// reads Globals after destruction sees neither value as it was.
		super.onDestroy();
		Globals.currentLocation = null;
		Globals.clear(this, false);
		System.out.println("mira in destroy");
	}

	/**
	 * Dispatches the menu items and the top bar. Feedback, favorites, previous orders and profile
	 * require a nonzero userId and otherwise open the sign-in fragment. Every item closes the menu
	 * after acting; the top bar toggles it.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.feedback:
			if (Globals.userId == 0) {
				showLoginFragment();
				return;
			}
			mFragmentSwitcher.beginTransaction().replace(R.id.content_frame, new FeedbackFragment()).commit();
			mMenu._menuState = MenuState.CLOSED;
			mMenu.animateMenuClosed();
			break;

		case R.id.menu_fav:
			if (Globals.userId == 0) {
				showLoginFragment();
				return;
			}
			// Favorites and history share OrderListFragment; setMode is called on the new instance
			// before it is committed.
			OrderListFragment f = new OrderListFragment();
			f.setMode(OrderListFragment.Mode.Favorites);
			favoritesClicked = true;
			mFragmentSwitcher.beginTransaction().replace(R.id.content_frame, f).commit();

			mMenu._menuState = MenuState.CLOSED;
			mMenu.animateMenuClosed();
			break;

		case R.id.menu_prev:
			if (Globals.userId == 0) {
				showLoginFragment();
				return;
			}
			System.out.println("prev");
			f = new OrderListFragment();
			f.setMode(OrderListFragment.Mode.Histoy);
			mFragmentSwitcher.beginTransaction().replace(R.id.content_frame, f).commit();
			mMenu._menuState = MenuState.CLOSED;
			mMenu.animateMenuClosed();
			break;

		case R.id.menu_profile:
			if (Globals.userId == 0) {
				showLoginFragment();
				return;
			}
			System.out.println("profile");
			ProfileFragment profile = new ProfileFragment();
			mFragmentSwitcher.beginTransaction().replace(R.id.content_frame, profile).commit();
			mMenu._menuState = MenuState.CLOSED;
			mMenu.animateMenuClosed();
			break;

		case R.id.menu_branches:
			mFragmentSwitcher.beginTransaction().replace(R.id.content_frame, new BranchesFragment()).commit();
			mMenu._menuState = MenuState.CLOSED;
			mMenu.animateMenuClosed();
			break;

		case R.id.menu_settings:
			mFragmentSwitcher.beginTransaction().replace(R.id.content_frame, new SettingsFragment()).commit();
			mMenu._menuState = MenuState.CLOSED;
			mMenu.animateMenuClosed();
			break;

		case R.id.menu_abt_app:
			mFragmentSwitcher.beginTransaction().replace(R.id.content_frame, new AboutAppFragment()).commit();
			mMenu._menuState = MenuState.CLOSED;
			mMenu.animateMenuClosed();
			break;

		case R.id.menu_about:
			mFragmentSwitcher.beginTransaction().replace(R.id.content_frame, new AboutFragment()).commit();
			mMenu._menuState = MenuState.CLOSED;
			mMenu.animateMenuClosed();
			break;

		// Share and rate leave the current fragment in place and only close the menu.
		case R.id.menu_share:
			String message = getString(R.string.shareMessage);
			Globals.shareAction(message, this);
			mMenu._menuState = MenuState.CLOSED;
			mMenu.animateMenuClosed();
			break;

		case R.id.menu_rate:
			Globals.rateAppAction(this);
			mMenu._menuState = MenuState.CLOSED;
			mMenu.animateMenuClosed();
			break;
		// Toggles the menu and records the new state; back handling and the other items rely on
		// _menuState matching what is on screen.
		case R.id.top_bar:
			System.out.println("top bar" + mMenu._menuState);
			if (mMenu._menuState == MenuState.CLOSED) {
				mMenu.animateMenuOpen();
				mMenu._menuState = MenuState.OPENED;
			}

			else {
				mMenu.animateMenuClosed();
				mMenu._menuState = MenuState.CLOSED;
			}

			break;
		// Any view id not listed above only prints a line.
		default:
			System.out.println("not handled click");
		}
	}

	/**
	 * Any item that needs a signed-in user leads here, which replaces the content with
	 * SignInUpFragment and closes the menu.
	 */
	private void showLoginFragment() {
		SignInUpFragment frag = new SignInUpFragment();
		mFragmentSwitcher.beginTransaction().replace(R.id.content_frame, frag).commit();
		mMenu._menuState = MenuState.CLOSED;
		mMenu.animateMenuClosed();
	}

	/**
	 * Registers this activity as the click listener for each menu row and the top bar. It must run
	 * after setContentView. The GONE set on settings is overridden below: settings is visible only
	 * when Globals.arabicAvailable.
	 */
	protected void initMenuActions() {
		findViewById(R.id.feedback).setOnClickListener(this);
		findViewById(R.id.menu_about).setOnClickListener(this);
		findViewById(R.id.menu_abt_app).setOnClickListener(this);
		findViewById(R.id.menu_fav).setOnClickListener(this);
		findViewById(R.id.menu_prev).setOnClickListener(this);
		findViewById(R.id.menu_profile).setOnClickListener(this);
		findViewById(R.id.top_bar).setOnClickListener(this);
		findViewById(R.id.menu_branches).setOnClickListener(this);
		findViewById(R.id.menu_settings).setOnClickListener(this);
		findViewById(R.id.menu_settings).setVisibility(View.GONE);
		findViewById(R.id.menu_share).setOnClickListener(this);
		findViewById(R.id.menu_rate).setOnClickListener(this);
		if (Globals.arabicAvailable) {
			findViewById(R.id.menu_settings).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.menu_settings).setVisibility(View.GONE);
		}

		initTextViews();
	}

	/**
	 * Applies Globals.lightFont to every menu label; if lightFont is null, the labels get the
	 * default typeface.
	 */
	private void initTextViews() {
		TextView t = (TextView) findViewById(R.id.menu_feedback_tv);
		t.setTypeface(Globals.lightFont);
		t = (TextView) findViewById(R.id.menu_about_tv);
		t.setTypeface(Globals.lightFont);
		t = (TextView) findViewById(R.id.menu_abtApp_tv);
		t.setTypeface(Globals.lightFont);
		t = (TextView) findViewById(R.id.menu_fav_tv);
		t.setTypeface(Globals.lightFont);
		t = (TextView) findViewById(R.id.menu_pre_tv);
		t.setTypeface(Globals.lightFont);
		t = (TextView) findViewById(R.id.menu_profile_tv);
		t.setTypeface(Globals.lightFont);
		t = (TextView) findViewById(R.id.menu_branches_tv);
		t.setTypeface(Globals.lightFont);
		t = (TextView) findViewById(R.id.menu_settings_tv);
		t.setTypeface(Globals.lightFont);
		t = (TextView) findViewById(R.id.menu_share_tv);
		t.setTypeface(Globals.lightFont);
		t = (TextView) findViewById(R.id.menu_rate_tv);
		t.setTypeface(Globals.lightFont);
	}

	/**
	 * Runs once, on the first layout after the bar is measured. It pads the content frame's top by
	 * the bar height minus 10, e.g. a 120 px bar gives 110 px of padding. It also brings the menu
	 * forward and, after 300 ms, animates it closed. The feedback row is shown only when
	 * Globals.feedbackON is set. Finally the listener removes itself with the API 16 method, or
	 * its older name below that level.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onGlobalLayout() {
		findViewById(R.id.content_frame).setPadding(0, findViewById(R.id.top_bar).getHeight() - 10,
				0, 0);
		mMenu._appMenuView.bringToFront();
		ViewTreeObserver vto = mMenu._appMenuView.getViewTreeObserver();
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mMenu.animateMenuClosed();
			}
		}, 300);
		RelativeLayout r = (RelativeLayout) findViewById(R.id.feedback);
		if (!Globals.feedbackON) {
			r.setVisibility(View.GONE);
		} else
			r.setVisibility(View.VISIBLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			vto.removeOnGlobalLayoutListener(this);
		} else {
			vto.removeGlobalOnLayoutListener(this);
		}
	}

	/**
	 * Shifts the menu up by getMenuTop so it starts hidden above the bar; with h = 300, a menu at
	 * top 0 moves to -300. Above Honeycomb it uses setY; otherwise it animates closed and then
	 * re-lays the view out at the shifted bounds.
	 */
	@SuppressLint("NewApi")
	private void setMenuPosition() {
		int h = mMenu.getMenuTop();

		mMenu._appMenuView = (LinearLayout) findViewById(R.id.app_menu);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
			mMenu._appMenuView.setY(-h);
		else {
			mMenu.animateMenuClosed();
			int l = mMenu._appMenuView.getLeft();
			int r = mMenu._appMenuView.getRight();
			int t = mMenu._appMenuView.getTop();
			int b = mMenu._appMenuView.getBottom();
			mMenu._appMenuView.layout(l, t - h, r, b - h);
		}
	}

	/**
	 * Every result is passed to the Facebook callback manager after the default handling.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		callbackManager.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Pushes flagged as background are ignored here. The others take the same
	 * setPushdata-then-dialog path that onCreate uses for notification launches.
	 */
	@Override
	public void showPushDialog(String msg, String cd, String orderid, boolean isBackground) {
		if (!isBackground) {
			setPushdata(msg, cd, orderid);
			createNotificationDialog(MainActivity.this, pushMsg);
		}

	}
}
