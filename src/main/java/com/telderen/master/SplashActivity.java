/*
 * Startup screen that loads settings and the service-provider configuration into Globals, then
 * hands off to MainActivity. onCreate applies the saved language, restores the user and customer
 * ids, starts location updates and loads fonts, then issues the configuration request. On success
 * the response is cached and parsed, push registration starts, and MainActivity is launched with
 * any notification extras, unless a package-1 trial has expired. A failed download or an expired
 * trial shows a dialog whose button ends the process.
 */
package com.telderen.master;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import com.telderen.master.data.CategoryData;
import com.telderen.master.data.ItemData;
import com.telderen.master.fragments.SettingsFragment;
import com.telderen.master.network.NetworkOperation;
import com.telderen.master.utilities.Globals;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.microsoft.windowsazure.messaging.NotificationHub;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {
	/**
	 * check() returns this flag, and only operationFinished sets it, so the launch in onCreate
	 * happens only if the response has already been handled.
	 */
	boolean dataRecived = false;
	boolean animationEnded = false;
	public static boolean removed=false;
	public static boolean userUpdated=false;
	/**
	 * endTrial and now are set only by checkTrialTime, which runs only for package 1; the launch
	 * condition reads them only after packageID == 1 short-circuits, so they are never read null
	 * there.
	 */
	public static Calendar endTrial;
	public static Calendar now;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		Globals.apiKey = getResources().getString(R.string.the_api_key);
		Globals.baseUrl = getResources().getString(R.string.the_base_url);
		Globals.getFromPrefrences(this, SettingsFragment.lang_settings);
		////////////set Lanuage///////////////
		if (Globals.isArabic){
		Locale locale = new Locale("ar");
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		// Updating the base context's configuration makes later resource lookups use the chosen
		// language; Locale.setDefault covers formatting.
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}
		else {
		Locale locale = new Locale("en");
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());}
		///////////////////////////ENDTRANSLATE////////////////////
		Globals.userId = getSharedPreferences(Globals.preferences_file_name, Context.MODE_PRIVATE).getLong(Globals.preference_userId, 0);
		Globals.customerID = getSharedPreferences(Globals.preferences_file_name, Context.MODE_PRIVATE).getLong(Globals.preference_customerId, 0);
		init();
		getJson();
		if (check()) {
			Intent intent = new Intent(this, MainActivity.class);
			// The extras are copied only when a push set fromNotification, passing the message,
			// code and order id on to MainActivity.
			if(Globals.fromNotification){
			intent.putExtra("message", getIntent().getStringExtra("message"));
			intent.putExtra("message_code",getIntent().getStringExtra("message_code"));
			intent.putExtra("order_id",getIntent().getStringExtra("order_id")); }
			startActivity(intent);
			finish();
			
		}

	}
	/**
	 * If more than 13 days have passed since the trial started, show the
	 * trial message and exit the app.
	 * 
	 * */

	private void checkTrialTime() {

		endTrial = Calendar.getInstance();
		endTrial.setTimeInMillis(Globals.trialDay);
		// Adds 13 to the day of month and relies on lenient Calendar rollover; day 25 of a 31-day
		// month becomes day 7 of the next month.
		endTrial.set(Calendar.DAY_OF_MONTH, endTrial.get(Calendar.DAY_OF_MONTH) + 13);

		 now = Calendar.getInstance();

		if (now.after(endTrial)) {
			System.out.println("brin is true");
			// Shows the non-cancellable trial dialog, whose only button exits the process.
			showErorr(true);
		} else {
			System.out.println("brin is false");
		}

	}

	/**
	 * Flattens the category array: each category is appended to Globals.categories and gets its
	 * array index, every item is indexed by id (a repeated id keeps the last item), and all items
	 * form one list in category order. Both Globals collections must already exist; parsejson
	 * creates them first.
	 */
	private void getMenuItems(JSONArray arr) throws JSONException {
		ArrayList<ItemData> items = new ArrayList<ItemData>();

		for (int i = 0; i < arr.length(); i++) {
			CategoryData cat = CategoryData.parse(arr.getJSONObject(i), i);
			Globals.categories.add(cat);
			for (ItemData item : cat.items) {
				Globals.itemsMap.put(item.id, item);
			}
			items.addAll(cat.items);
		}

		Globals.menuItems = items;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_splash, menu);
		return true;
	}

	/**
	 * Reads the configuration back from the cache, so setJson must run before this. A missing
	 * service bus key throws JSONException, which skips hub creation and registration entirely.
	 */
	private void initGCM() {
		JSONObject obj;
		try {
			obj = new JSONObject(Globals.getJson(this));

			Globals.servicebus_key = obj.getString("servicebuslisten_key");
			Globals.servicebus_name = obj.getString("servicebus_name");
			Globals.servicebus_namespace = obj.getString("servicebus_namespace");

			Globals.gcm = GoogleCloudMessaging.getInstance(this);

			// An empty service bus name leaves the hub unset and skips registration.
			if (Globals.servicebus_name.isEmpty() == false) {

				String connectionString = String.format("Endpoint=sb://%s.servicebus.windows.net/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=%s",
						Globals.servicebus_namespace, Globals.servicebus_key);

				Globals.hub = new NotificationHub(Globals.servicebus_name, connectionString, this);
				registerWithNotificationHubs();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs registration on a background task because GCM registration blocks. It reads only
	 * Globals, so gcm, hub and senderID must be set first. A nonzero customerID is sent as a tag.
	 * Exceptions are caught and returned as the task result, which nothing reads.
	 */
	public static void registerWithNotificationHubs() {
		System.out.println("brin in registration");
		@SuppressWarnings("unchecked") 
		AsyncTask<Object, Object, Object> _regHubTask = new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {

				Exception ex = null;
				try {
					String regid = Globals.gcm.register(Globals.senderID);
					if (Globals.customerID != 0) {
					Globals.hub.register(regid, "Android", Globals.customerID + "");
					}
					else Globals.hub.register(regid, "Android");
					
					System.out.println("brin registered");
				} catch (Exception e) {
					ex = e;
					System.out.println("brin registration error " + e);
				}
				return ex;
			}

		};
		_regHubTask.execute(null, null, null);

	}

	void setJson(String s) {
		Globals.setJson(s, this);
	}

	private void getJson() {
		String url = Globals.baseUrl + "/serviceprovider";

		NetworkOperation menuOperation = new NetworkOperation(NetworkOperation.Method.GET, null, url) {
			@Override
			public void operationFinished(String result) {

				// Caches before initGCM because initGCM re-reads the cached JSON rather than this
				// string.
				setJson(result);
				parsejson(result);
				initGCM();
				dataRecived = true;
				// Launches when data has arrived, except for package 1 after the trial end; that
				// case is left to the dialog already shown by checkTrialTime.
				if (check() && !(Globals.packageID == 1 && now.after(endTrial))) {
					Intent intent = new Intent(SplashActivity.this, MainActivity.class);
					if (Globals.fromNotification){
					intent.putExtra("message", getIntent().getStringExtra("message"));
					intent.putExtra("message_code",getIntent().getStringExtra("message_code"));
					intent.putExtra("order_id",getIntent().getStringExtra("order_id")); }
					startActivity(intent);
					finish();
				}
			}

			private void parsejson(String json) {

				try {
					JSONObject obj = new JSONObject(json);

					JSONObject paths = obj.getJSONObject("paths");

					// the menu item image path
					Globals.menuItemsImagesPath = paths.getString("photos_menuitems");
					// the items options image path
					Globals.menuValuesImagesPath = paths.getString("photos_values");
					// the NGO image path
					Globals.ngoImagePath = paths.getString("ngo");

					Globals.aboutStoreBranchImagePath = paths.getString("photos_branches");
					// get the tax rate
					Globals.taxesRate = obj.getDouble("taxes");

					Globals.deliveryCharges = obj.getDouble("delivery_charges");

					// Recreated on every parse, together with the categories list, so getMenuItems
					// never mixes in data from an earlier response.
					Globals.itemsMap = new HashMap<Integer, ItemData>();

					Globals.currency = obj.getString("currency");

					Globals.copyright = obj.getString("copyright");

					Globals.qrcode = obj.getBoolean("qrcode");



					Globals.thankYouReceipt = obj.getString("tpl_order_receipt");



					Globals.modifyPerBranch= obj.getBoolean("modify_per_branch");

					JSONArray arr = obj.getJSONArray("categories");
					Globals.categories = new ArrayList<CategoryData>();
					// A null package counts as 2, so only an explicit 1 enables the trial check.
					Globals.packageID = obj.isNull("package") ? 2 : obj.getInt("package");
					if (Globals.packageID == 1) {
						Globals.trialDay = getSharedPreferences(Globals.preferences_file_name, Context.MODE_PRIVATE).getLong(Globals.preference_trialDay, 0);

						if (Globals.trialDay == 0) {//if now if date is zero so we will get the current date,after that this date will not be change.
							Globals.trialDay = Calendar.getInstance().getTimeInMillis();
							SharedPreferences.Editor editor = getSharedPreferences(Globals.preferences_file_name, MODE_PRIVATE).edit();
							// Stored once; later launches read this value back, so the 13-day
							// window counts from the first package-1 launch.
							editor.putLong(Globals.preference_trialDay, Globals.trialDay).commit();
						}
						checkTrialTime();
					}
					getMenuItems(arr);
					JSONArray modules = obj.getJSONArray("modules");
					boolean loyality = false;
					boolean feed = false;
					boolean promo = false;
					boolean ngo = false;
					String hash;
					// Each module whose hash matches a known name turns its flag on; unknown
					// hashes are ignored, and absent modules leave the flag false.
					for (int i = 0; i < modules.length(); i++) {
						hash = (String) modules.getJSONObject(i).get("hash");
						if (hash.equals("loyalty-points"))
							loyality = true;
						if (hash.equals("customer-feedback"))
							feed = true;
						if (hash.equals("promotions"))
							promo = true;
						if (hash.equals("ngo"))
							ngo = true;
					}

					Globals.feedbackON = feed;
					Globals.LoyailyPoints = loyality;
					Globals.promotions = promo;
					Globals.ngoON = ngo;
					Globals.mask = BitmapFactory.decodeResource(getResources(), R.drawable.mask);
					Globals.mask2 = BitmapFactory.decodeResource(getResources(), R.drawable.mask2);

				} catch (JSONException e) {
					// A parse error abandons the remaining fields; values assigned before the
					// failure stay in Globals.
					e.printStackTrace();
				}

			}

			@Override
			public void operationFailed(String errorMessage, int responseCode) {
				Log.e("Halden", "faild to download data");

				// Passing false selects the download-failure text instead of the trial text.
				showErorr(false);

			}

		};

		// Every request carries the API key header and asks for gzip-compressed data.
		menuOperation.addRequestHeader("X-ApiKey", Globals.apiKey); // the
																	// header
																	// for the
																	// api
																	// key
		menuOperation.addRequestHeader("Accept-Encoding", "gzip");
		menuOperation.execute();
	}

	private void showErorr(boolean trialMSG) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancellable, so the only way out is the button, which calls System.exit(0).
		builder.setCancelable(false);
		if (trialMSG) {
			builder.setMessage("Sorry, your trial period has ended.");
		} else {
			builder.setMessage(Globals.isArabic ? "\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \n \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd." : "Faild to download data, please check your network connection!");
		}
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				System.exit(0);

			}
		});
		builder.show();
	}

	private boolean check() {
		return dataRecived;
	}

	void init() {
		Globals.cacheDir = getCacheDir();

		// get screen density
		Globals.resources = getResources();
		// Stored for code elsewhere to convert sizes; density is the display's scale factor.
		Globals.screenDensity = getResources().getDisplayMetrics().density;

		// get my location
		Globals.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Globals.locationListener = new LocationListener() {

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onLocationChanged(Location location) {
				// Each fix overwrites the shared coordinates that the GPS check in init reads.
				Globals.lat = location.getLatitude();
				Globals.lan = location.getLongitude();
				System.out.println("brin lat " + Globals.lat + ", lan " + Globals.lan);
			}
		};

		if (Globals.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			// Network fixes are requested at most every 5000 ms, and only when that provider is
			// enabled.
			Globals.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, Globals.locationListener);
		}
		// GPS updates are requested when either coordinate is still 0 or updates were removed
		// before. Otherwise all updates on the listener, including network, are removed and
		// removed is set, so the next init requests GPS again. With lat 0, GPS is requested.
		if (Globals.lat == 0 || Globals.lan == 0 || removed) {
			Globals.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, Globals.locationListener);
		} else {
			System.out.println("brin closing 1");
			Globals.locationManager.removeUpdates(Globals.locationListener);
			removed = true;
		}
		Globals.lightFont = Typeface.createFromAsset(getAssets(), "fonts/Amaranth-Regular.ttf");
		Globals.boldFont = Typeface.createFromAsset(getAssets(), "fonts/Amaranth-Bold.ttf");
		Globals.icon = Typeface.createFromAsset(getAssets(), "fonts/ARIALUNI.TTF");
	}

}
