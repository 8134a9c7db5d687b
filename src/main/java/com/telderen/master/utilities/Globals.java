/*
 * Keeps process-wide static state that the app's screens share: switches and paths from the
 * server's settings, the parsed categories, menu, branches and NGOs, the basket with its item
 * counts, and the signed-in user. The settings JSON lives in a memory cache backed by shared
 * preferences through getJson/setJson. setLanguage stores the language flag and applies it to the
 * running resources. clear starts a new basket, and can also drop the parsed lists so they must be
 * parsed again.
 */
package com.telderen.master.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;

import com.telderen.master.R;
import com.telderen.master.data.BranchData;
import com.telderen.master.data.CategoryData;
import com.telderen.master.data.ItemData;
import com.telderen.master.data.NgoData;
import com.telderen.master.data.OrderData;
import com.telderen.master.data.UserAccount;
import com.telderen.master.network.ImageDownloader;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.microsoft.windowsazure.messaging.NotificationHub;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * app wide state: the settings downloaded from the server, the menu, the basket and the signed in user
 */
public class Globals {

	public enum FragmentId {
		HOMESCREEN, BACK, NO
	}

	public enum Language {
		ENGLISH, ARABIC
	}

	public enum MenuState {
		OPENED, CLOSED
	}

	/**
	 * These keys all live in the one private preferences file; preference_json is package-private
	 * and is only reached through getJson/setJson.
	 */
	public static final String preferences_file_name = "telderen_prefs";
	public static final String preference_userId = "user_id";
	public static final String preference_customerId = "customer_id";
	public static final String preference_trialDay = "trial_day";
	static final String preference_json = "service_provider_json";
	public static final String senderID = "0";

	public static FragmentId currentLocation;
	public static double lat;
	public static double lan;
	public static LocationManager locationManager;
	public static LocationListener locationListener;
	public static ImageDownloader imageDownloader;
	public static boolean isArabic;
	public static boolean arabicAvailable = true;
	public static int packageID;
	public static boolean fromNotification;

	public static long userId;
	public static long customerID;
	public static UserAccount userAccount;
	public static String baseUrl;
	public static String apiKey;
	public static String hash;
	public static OrderData lastOrder;
	/**
	 * The basket. clear swaps in a new empty order, so a reference kept to the old object stops
	 * reflecting the basket.
	 */
	public static OrderData currentOrder = new OrderData();
	public static int checkout_points_used;
	/**
	 * Emptied together with the basket by clear.
	 */
	public static HashMap<Integer, Integer> item_count = new HashMap<Integer, Integer>();

	public static boolean feedbackON;
	public static boolean LoyailyPoints;
	public static boolean promotions;
	public static boolean ngoON;
	public static boolean qrcode;
	public static boolean modifyPerBranch;

	public static Typeface lightFont;
	public static Typeface boldFont;
	public static Typeface icon;

	public static ArrayList<CategoryData> categories;
	public static HashMap<Integer, ItemData> itemsMap;
	public static ArrayList<ItemData> menuItems;
	public static ArrayList<BranchData> branchesList;
	public static BranchData nearestBranch;
	public static ArrayList<NgoData> ngoesList;

	public static String servicebus_key;
	public static String servicebus_name;
	public static String servicebus_namespace;
	public static GoogleCloudMessaging gcm;
	public static NotificationHub hub;

	public static String menuItemsImagesPath;
	public static String menuValuesImagesPath;
	public static String ngoImagePath;
	public static String aboutStoreBranchImagePath;
	public static String promotionsImagePath;
	public static double taxesRate;
	public static double deliveryCharges;
	public static String currency;
	public static String copyright;
	public static String thankYouReceipt;
	public static long trialDay;

	public static Bitmap mask;
	public static Bitmap mask2;
	public static File cacheDir;
	public static Resources resources;
	public static float screenDensity;

	/**
	 * Memory copy of the settings JSON; while it is null, getJson falls back to the preferences.
	 */
	static String json;
	static long lastOrderId;

	/**
	 * reads the stored language setting into isArabic and returns it
	 */
	public static boolean getFromPrefrences(Context ctx, String key) {
		// Whatever boolean is stored under key becomes isArabic; a missing key gives false, i.e.
		// English.
		isArabic = ctx.getSharedPreferences(preferences_file_name, Context.MODE_PRIVATE).getBoolean(key, false);
		return isArabic;
	}

	/**
	 * keeps the chosen language in the preferences and applies it to the running app
	 */
	public static void setLanguage(Language lang, Activity activity, String key) {
		isArabic = lang == Language.ARABIC;
		// commit writes synchronously, so the choice is already stored before the locale switches.
		activity.getSharedPreferences(preferences_file_name, Context.MODE_PRIVATE).edit().putBoolean(key, isArabic).commit();
		Locale locale = new Locale(isArabic ? "ar" : "en");
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		// Resources resolved after this call use the new locale; text already on screen keeps the
		// old language until its views are rebuilt.
		activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());
	}

	/**
	 * the last downloaded service provider json
	 */
	public static String getJson(Context ctx) {
		// The preferences are read only while the cache is empty. With a null context and nothing
		// cached, the result is null until setJson runs.
		if (json == null && ctx != null) {
			json = ctx.getSharedPreferences(preferences_file_name, Context.MODE_PRIVATE).getString(preference_json, null);
		}
		return json;
	}

	public static void setJson(String json, Context ctx) {
		Globals.json = json;
		// With a null context only the memory copy changes and the stored JSON is left as it was.
		if (ctx != null) {
			ctx.getSharedPreferences(preferences_file_name, Context.MODE_PRIVATE).edit().putString(preference_json, json).commit();
		}
	}

	public static void parseBranchesJson(String json) {
		// The list is replaced before parsing, so a missing "branches" key leaves it empty and a
		// bad entry keeps the branches read before it; each branch is also given its position i.
		branchesList = new ArrayList<BranchData>();
		try {
			JSONArray arr = new JSONObject(json).getJSONArray("branches");
			for (int i = 0; i < arr.length(); i++) {
				branchesList.add(BranchData.parse(arr.getJSONObject(i), i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void parseNGOJson(String json) {
		// Same pattern as the branches: a parse error keeps the NGOs read before it, and a missing
		// key leaves the list empty.
		ngoesList = new ArrayList<NgoData>();
		try {
			JSONArray arr = new JSONObject(json).getJSONArray("ngos");
			for (int i = 0; i < arr.length(); i++) {
				ngoesList.add(NgoData.parse(arr.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * empties the basket; with all, also forgets the parsed menu, branches and NGOs
	 */
	public static void clear(Context ctx, boolean all) {
		currentOrder = new OrderData();
		item_count.clear();
		checkout_points_used = 0;
		// Each loaded menu item's mclear runs along with the basket reset; this is skipped while
		// no menu is parsed.
		if (menuItems != null) {
			for (ItemData item : menuItems) {
				item.mclear();
			}
		}
		// With all set, the parsed lists are dropped too, so getMenuItem returns null until the
		// menu is parsed again.
		if (all) {
			categories = null;
			menuItems = null;
			itemsMap = null;
			branchesList = null;
			ngoesList = null;
		}
	}

	public static long getLastOrderId() {
		return lastOrderId;
	}

	public static void setLastOrderId(long id) {
		lastOrderId = id;
	}

	/**
	 * the item of the current menu with this id, or null when the menu no longer has it
	 */
	public static ItemData getMenuItem(int id) {
		// Null both when no menu is loaded and when the id is not in it.
		return itemsMap == null ? null : itemsMap.get(id);
	}

	public static void shareAction(String message, Activity activity) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, message);
		activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.share)));
	}

	public static void rateAppAction(Activity activity) {
		try {
			// The store app's market: link is tried first; when no app handles it, the same
			// listing opens as a web page.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
		} catch (ActivityNotFoundException e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
					+ activity.getPackageName())));
		}
	}
}
