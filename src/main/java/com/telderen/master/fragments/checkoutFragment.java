/*
 * Runs the checkout screen. It lays out numbered steps: a delivery address or pickup branch, an
 * optional loyalty-gift step, a now/today/tomorrow order time, an optional phone-number step and
 * an optional NGO donation pager. It then validates the choices and hands the order to a
 * SummaryFragment. onCreateView first reads the cached config JSON to decide which optional steps
 * exist, numbers and colors them, and calls populate once the user account is available, either at
 * once or after fetching it. Row taps, the delivery/pickup toggle, the time options and the
 * loyalty dialog callbacks write into shared fields (id, branch_id, selectedPoints, order_time,
 * ordernow) that the checkout button handler reads, while order, account, branch and NGO data live
 * in Globals and public static flags gate repeated dialogs and checkout taps.
 */
package com.telderen.master.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telderen.master.R;
import com.telderen.master.adapters.NGOSliderAdapter;
import com.telderen.master.data.AddressData;
import com.telderen.master.data.BranchData;
import com.telderen.master.data.KeyValuePair;
import com.telderen.master.data.LoyailtyPointsData;
import com.telderen.master.data.OrderItem;
import com.telderen.master.data.UserAccount;
import com.telderen.master.fragments.SummaryFragment.DelaviryMethod;
import com.telderen.master.fragments.SummaryFragment.Mode;
import com.telderen.master.fragments.dialogs.AddAddressDialogFragment;
import com.telderen.master.fragments.dialogs.LoyalityItemDialog;
import com.telderen.master.fragments.dialogs.LoyalityItemDialog.LoyalityItemDialogLisener;
import com.telderen.master.fragments.dialogs.TimePickerFragment;
import com.telderen.master.network.NetworkOperation;
import com.telderen.master.network.NetworkOperation.Method;
import com.telderen.master.utilities.Globals;
import com.telderen.master.utilities.Utilities;
import com.telderen.master.views.RoundRectangle;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener in three roles: the loyalty-gift dialog callbacks, one shared click
 * handler for toggles, rows and gift thumbnails, and the NGO pager's page-change callbacks. The
 * rows, toggles, thumbnails and pager register this fragment directly.
 */
public class checkoutFragment extends Fragment implements LoyalityItemDialogLisener, OnClickListener, OnPageChangeListener {
    /**
     * Addresses actually shown in the delivery list, in row order. It receives every added row
     * even when no branch filter applies, and it is the list indexed when Globals.modifyPerBranch
     * is on.
     */
    ArrayList<AddressData> addressPerBranch;
	/**
	 * The pickup arrays run parallel to pickupBranches: index i holds the check mark and the empty
	 * circle of the i-th pickup row.
	 */
	TextView[] branch_selected_dinein, branch_selected_pickup;
	ImageView[] branch_unselected_dinein, branch_unselected_pickup;
	/**
	 * Check-mark and empty-circle views of each address row, appended by addAddress so that index
	 * i matches the i-th row added to deliveryLayout.
	 */
	ArrayList<TextView> add_branch_selected;
    ArrayList<ImageView> add_branch_unselected;
    TextView schaduling_order,order_now,pickupText,deliveryText, loy_disc,schedule_order_today_select,schedule_tomorrow_order_select,order_now_select,toggletext;
	LinearLayout deliveryLayout, pickupLayout,moneyback_itemsLayout,percentage_layout;
	ImageView right_on, left_on, right_off, left_off,schedule_order_today_unselect,schedule_tomorrow_order_unselect;
	public ImageView order_now_unselect;
	/**
	 * show_payback_method is decided by parsejson and switches the loyalty-gift step on.
	 * leftToggle true means delivery mode, false means pickup mode.
	 */
	boolean show_payback_method = false, leftToggle = true;
	LinearLayout[] branches_pickup, branches_dinein;
	/**
	 * Static flags shared with other classes and kept across instances. clickedAddressCheckout
	 * lets only one address dialog open until it is set back to true. checkoutClicked goes false
	 * after a successful hand-off, so later checkout taps are ignored. onClick blocks a second
	 * loyalty dialog until a dialog callback re-enables it.
	 */
	public static boolean  clickedAddressCheckout = true,isInCheckout = false,checkoutClicked = true,onClick = true;
	/**
	 * id is the current selection: an address id in delivery mode or a branch id in pickup mode,
	 * with -1 meaning nothing chosen. branch_id is the branch of the selected address. oldIDAdd
	 * and oldIDDine park the other mode's selection while the toggle is switched.
	 */
	long id = -1,branch_id = -1, oldIDAdd = -1, oldIDPick = -1, oldIDDine = -1;
    /**
     * Stays true until a time picker sets a time. When false, the summary receives order_time as
     * the order date.
     */
    boolean ordernow = true;
	ArrayList<LoyailtyPointsData> payback_items;
	UserAccount user;
	ArrayList<View> moneyback_views,check_views;
	/**
	 * Sum of the points of the currently selected gifts. updateMoneyBackLayout rebuilds it, and it
	 * is subtracted from the account balance for display and for the affordability check.
	 */
	int selectedPoints = 0;
	ArrayList<BranchData> pickupBranches = new ArrayList<BranchData>();
	ArrayList<BranchData> dineInBranches = new ArrayList<BranchData>();
	EditText phoneNumber;
	LoyalityItemDialog dialogLoy;
	/**
	 * Time the order is checked against the branch opening hours. It starts as the current time
	 * and is replaced by each time-picker choice or by tapping order now.
	 */
	Calendar order_time;
	RelativeLayout deliverymethod_button;
    NGOSliderAdapter pageAdapter;
    ViewPager pager;
    ScrollView scroller;
    /**
     * Root view kept so the address-edit callback, which gets no view argument, can rebuild the
     * address list.
     */
    View parent;
	/**
	 * Sends a screen-view hit to Google Analytics, marks checkout as active and empties the
	 * order's moneyback_orders, so gift items from an earlier visit are not carried over.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Tracker tracker = EasyTracker.getInstance(getActivity());
        tracker.set(Fields.SCREEN_NAME, "Checkout Android");
        tracker.send(MapBuilder.createAppView().build());
		isInCheckout = true;
		Globals.currentOrder.moneyback_orders.clear();
	}
	/**
	 * Reads the cached config JSON. The loyalty step is shown only if a module with hash
	 * loyalty-points exists and at least one loyalty_points entry parses; for example, the module
	 * present with an empty loyalty_points array still gives false. On a JSONException the stack
	 * trace is printed and show_payback_method keeps its previous value.
	 */
	private void parsejson(String json) {
	    try {
	        JSONObject obj = new JSONObject(json);
	        JSONArray modules = obj.getJSONArray("modules");
	        boolean loyality = false;
	        // Every module is scanned; once a match sets the flag, later non-matching modules do
	        // not clear it.
	        for (int i=0;i< modules.length();i++){
	            JSONObject module = modules.getJSONObject(i);
	                if (((String)module.get("hash")).equals("loyalty-points"))
	                    loyality = true;
	            
	        }
	        // payback_items is replaced rather than appended to, so each call starts the gift list
	        // afresh.
	        JSONArray items_json = obj.getJSONArray("loyalty_points");
	        payback_items = new ArrayList<LoyailtyPointsData>();
	        for (int j = 0; j< items_json.length(); j++){
	        	LoyailtyPointsData lpd = LoyailtyPointsData.parse(items_json.getJSONObject(j));
	        	payback_items.add(lpd);
	        }
	        if(payback_items.size() == 0){
                show_payback_method = false;
            }else{
                show_payback_method = loyality;
            }
	    } catch (JSONException e) {
            e.printStackTrace();
        }
	}
	/**
	 * Clears the gift orders whenever the fragment starts. The chosen gifts are kept as selected
	 * flags on the items and are re-added by add_moneyback_items only when checkout succeeds.
	 */
	@Override
	public void onStart() {
		Globals.currentOrder.moneyback_orders.clear();
		super.onStart();
	}
	/**
	 * Same clearing on every resume, so gift orders added earlier are not left in
	 * Globals.currentOrder when the screen returns.
	 */
	@Override
	public void onResume() {
		Globals.currentOrder.moneyback_orders.clear();
		super.onResume();
	}
	/**
	 * Builds the screen in a fixed order: fonts, config parsing, optional-step layout and
	 * numbering, background colors, time-option handlers, then the account-dependent lists through
	 * populate. The container's background gets one of two colors depending on whether the loyalty
	 * step is shown. The view is returned before any account fetch completes.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		Globals.currentLocation = Globals.FragmentId.HOMESCREEN;
		// Inflated with a null root, so the container's layout params are not applied; container
		// is used only for its background below.
		final View v = inflater.inflate(R.layout.checkout_fragment, null);
		parent = v;
		// Also stores deliveryText and pickupText in fields, so it must run before anything reads
		// them.
		init_all_text_typeface(v);
        // Must come before the show_payback_method test below, which depends on what parsejson
        // found.
        parsejson(Globals.getJson(getActivity()));
        // The NGO list is parsed from the same cached JSON only when it is still null.
        if(Globals.ngoesList == null){
            Globals.parseNGOJson(Globals.getJson(getActivity()));
        }
        // onClick is static and may still be false from an earlier instance, so gift taps are
        // re-enabled and the gift total reset for this new view.
        onClick=true;
		selectedPoints = 0;
		loy_disc = (TextView) v.findViewById(R.id.loy_desc);
        scroller = (ScrollView)v.findViewById(R.id.scrollView1);
		// Without the loyalty step, numbering starts at 1 and each hidden optional section shifts
		// later numbers down. For example, with the phone known and no NGOs, number_one shows 1,
		// number_four 2 and number_six 3, and the phone rows and NGO rows are hidden.
		if(!show_payback_method){

			container.setBackgroundResource(R.color.checkout_payment_background);
			
			v.findViewById(R.id.payback_method_title_1).setVisibility(View.GONE);
			v.findViewById(R.id.relative_layout).setVisibility(View.GONE);
			v.findViewById(R.id.loy_item_layout).setVisibility(View.GONE);
			
			((TextView)v.findViewById(R.id.checkout_number_one)).setText("1");
			((TextView)v.findViewById(R.id.checkout_moneyback)).setTypeface(Globals.boldFont);
			// Phone step shown: it takes number 2, pushing number_four to 3.
			if(phoneMissing()){
				((TextView)v.findViewById(R.id.checkout_number_three)).setText("2");
				((TextView)v.findViewById(R.id.checkout_number_four)).setText("3");
                // The NGO rows are change_background2_1 and change_background2_3. Without enabled
                // NGOs they are hidden and the final step gets the next free number.
                if(Globals.ngoON&&Globals.ngoesList.size() > 0){
                    ((TextView)v.findViewById(R.id.checkout_number_five)).setText("4");
                    ((TextView)v.findViewById(R.id.checkout_number_six)).setText("5");
                }else{
                    v.findViewById(R.id.change_background2_1).setVisibility(View.GONE);
                    v.findViewById(R.id.change_background2_3).setVisibility(View.GONE);
                    ((TextView)v.findViewById(R.id.checkout_number_six)).setText("4");
                }
				// Records the phone step's displayed number for the missing-phone error. It stays
				// 0 when the phone rows are hidden, and 0 turns that check off.
				stepNumber = 2;
			}else{
                // Phone known: both phone rows are hidden, stepNumber stays 0 and number_four
                // becomes 2.
                v.findViewById(R.id.phone_text_relativeView).setVisibility(View.GONE);
                v.findViewById(R.id.phone_number_relativeView).setVisibility(View.GONE);
				((TextView)v.findViewById(R.id.checkout_number_four)).setText("2");
                if(Globals.ngoON&&Globals.ngoesList.size() > 0){
                    ((TextView)v.findViewById(R.id.checkout_number_five)).setText("3");
                    ((TextView)v.findViewById(R.id.checkout_number_six)).setText("4");
                }else{
                    v.findViewById(R.id.change_background2_1).setVisibility(View.GONE);
                    v.findViewById(R.id.change_background2_3).setVisibility(View.GONE);
                    ((TextView)v.findViewById(R.id.checkout_number_six)).setText("3");
                }
			}
		}else{

			// With the loyalty step, each case numbers its later steps one higher than without it.
			// For example, phone known and no NGOs gives number_four 3 and number_six 4.
			container.setBackgroundResource(R.color.checkout_loyalitySched_background);
			((TextView)v.findViewById(R.id.checkout_moneyback)).setTypeface(Globals.boldFont);
			if(phoneMissing()){
                // With a missing phone and NGOs enabled, the labels from the layout are left as
                // they are; only the no-NGO case rewrites number_six, to 5.
                if(!Globals.ngoON || Globals.ngoesList.size() == 0){
                    v.findViewById(R.id.change_background2_1).setVisibility(View.GONE);
                    v.findViewById(R.id.change_background2_3).setVisibility(View.GONE);
                    ((TextView)v.findViewById(R.id.checkout_number_six)).setText("5");
                }
				// One higher than the value used without the loyalty step.
				stepNumber = 3;
			}else{
                v.findViewById(R.id.phone_text_relativeView).setVisibility(View.GONE);
                v.findViewById(R.id.phone_number_relativeView).setVisibility(View.GONE);
				((TextView)v.findViewById(R.id.checkout_number_four)).setText("3");
                if(Globals.ngoON&&Globals.ngoesList.size() > 0){
                    ((TextView)v.findViewById(R.id.checkout_number_five)).setText("4");
                    ((TextView)v.findViewById(R.id.checkout_number_six)).setText("5");
                }else{
                    v.findViewById(R.id.change_background2_1).setVisibility(View.GONE);
                    v.findViewById(R.id.change_background2_3).setVisibility(View.GONE);
                    ((TextView)v.findViewById(R.id.checkout_number_six)).setText("4");
                }
			}
			// init the loyality section
			loy_disc.setText(getloyDisc());
			loy_disc.setTypeface(Globals.boldFont);
			
			// moneyback view builder
			build_moneyback_view(inflater, v);
			
		}
        percentage_layout = (LinearLayout)v.findViewById(R.id.percentage_layout);
        // pager and pageAdapter are created only here, so the page-change callbacks can run only
        // when NGOs are enabled and listed.
        if(Globals.ngoON&&Globals.ngoesList.size() > 0)
            createNGOData(v);
        // Depends on show_payback_method and on the account state, both settled above.
        changeBackgroundColors(v);
		phoneNumber = (EditText) v.findViewById(R.id.enter_phone_number);
		schaduling_order = (TextView) v.findViewById(R.id.scheduling_order);
		order_now = (TextView) v.findViewById(R.id.right_now);
		order_now.setTypeface(Globals.lightFont);
		schaduling_order.setTypeface(Globals.lightFont);
		schedule_order_today_select = (TextView) v.findViewById(R.id.schedule_order_select);
		schedule_order_today_unselect = (ImageView) v.findViewById(R.id.schedule_order_unselect);
		schedule_tomorrow_order_select = (TextView) v.findViewById(R.id.schedule_tomorrow_order_select);
		schedule_tomorrow_order_unselect = (ImageView) v.findViewById(R.id.schedule_tomorrow_order_unselect);
		order_now_unselect = (ImageView) v.findViewById(R.id.order_now_unselect);
		order_now_select = (TextView) v.findViewById(R.id.order_now_select);
		schedule_order_today_select.setTypeface(Globals.icon);
		schedule_tomorrow_order_select.setTypeface(Globals.icon);
        // Initial state shows only the order-now check: the today and tomorrow checks start
        // hidden, and so does the order-now empty circle.
        schedule_tomorrow_order_select.setVisibility(View.GONE);
        order_now_select.setTypeface(Globals.icon);
        order_now_unselect.setVisibility(View.GONE);
        schedule_order_today_select.setVisibility(View.GONE);
        // Starts at the current time, matching the default order-now choice.
        order_time = Calendar.getInstance();
		// Tomorrow option: marks itself selected, then opens a time picker whose callback sets
		// order_time.
		v.findViewById(R.id.change_background1_6).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				schedule_order_today_select.setVisibility(View.GONE);
				schedule_order_today_unselect.setVisibility(View.VISIBLE);
				
				order_now_select.setVisibility(View.GONE);
				order_now_unselect.setVisibility(View.VISIBLE);
				
				schedule_tomorrow_order_select.setVisibility(View.VISIBLE);
				
				// tomorrow time
				DialogFragment newFragment = new TimePickerFragment() {
					@Override
					public void updateDeliveryTime(int hour, int min) {
						// Rebuilt from the current time on each callback, so the result does not
						// depend on an earlier choice.
						order_time = Calendar.getInstance();
						System.out.println("todays number : " + order_time.get(Calendar.DAY_OF_YEAR));
						// Adds a fixed 24 hours in milliseconds, then overwrites hour and minute;
						// seconds and milliseconds stay those of the moment of picking. Example:
						// picking 09:30 at 22:10 on day-of-year 100 gives day 101 at 09:30.
						order_time.setTimeInMillis(order_time.getTimeInMillis() + (24*60*60*1000));
						order_time.set(Calendar.HOUR_OF_DAY, hour);
						order_time.set(Calendar.MINUTE, min);
						System.out.println("orders day number  : " + order_time.get(Calendar.DAY_OF_YEAR));
						// Marks the order as scheduled so the summary receives this date.
						ordernow = false;
					}
				};
				newFragment.show(getActivity().getSupportFragmentManager(), "timePicker");
			}
		});
		// Today option: same pattern as tomorrow but keeps today's date. A time whose hour is
		// already past is moved to the next day by the checkout check.
		v.findViewById(R.id.change_background1_5).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				schedule_order_today_select.setVisibility(View.VISIBLE);
				schedule_order_today_unselect.setVisibility(View.GONE);
				
				order_now_select.setVisibility(View.GONE);
				order_now_unselect.setVisibility(View.VISIBLE);
				
				schedule_tomorrow_order_select.setVisibility(View.GONE);
				DialogFragment newFragment = new TimePickerFragment() {
				@Override
				public void updateDeliveryTime(int hour, int min) {
					order_time = Calendar.getInstance();
					order_time.set(Calendar.HOUR_OF_DAY, hour);
					order_time.set(Calendar.MINUTE, min);
					ordernow = false;
				}
				};
				newFragment.show(getActivity().getSupportFragmentManager(), "timePicker");
			}
		});
		
		// Order-now option: resets order_time to the current moment and clears the scheduled flag
		// without opening a picker.
		v.findViewById(R.id.change_background1_3).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				schedule_order_today_select.setVisibility(View.GONE);
				schedule_order_today_unselect.setVisibility(View.VISIBLE);
				
				order_now_select.setVisibility(View.VISIBLE);
				order_now_unselect.setVisibility(View.GONE);
				
				schedule_tomorrow_order_select.setVisibility(View.GONE);
				
				order_time = Calendar.getInstance();
				ordernow = true;
			}
		});
		
		
		toggletext = (TextView) v.findViewById(R.id.toggle_textview);
		deliverymethod_button = (RelativeLayout) v.findViewById(R.id.deliverymethod_button);
		// Taps on the add-address button reach onClick, which opens add_address_dialog.
		v.findViewById(R.id.delivery_btn_method).setOnClickListener(this);
		// With no cached account, GET /users/{userId} is sent with the API-key header under a
		// persistent progress dialog. Both success and failure dismiss the dialog and call
		// populate on the UI thread, so the toggle and checkout button are wired either way.
		if(Globals.userAccount == null){
			String url = Globals.baseUrl + "/users/" + Globals.userId;
			NetworkOperation operatoin = new NetworkOperation(Method.GET, null, url) {

				@Override
				public void operationFinished(String result) {
					// The parsed account is cached globally first; view changes are posted to the
					// UI thread.
					Globals.userAccount = UserAccount.parseJson(result);
					Utilities.dismissPresistantProgressDialog();
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// user must be set before populate, which reads user.addresses. The
							// phone rows and step numbers were already chosen while no account was
							// loaded.
							user = Globals.userAccount;
							loy_disc.setText(getloyDisc());
							populate(inflater,v);
						}
					});
				}

				@Override
				public void operationFailed(String errorMessage, int responseCode) {
					Utilities.dismissPresistantProgressDialog();
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// On failure user is not assigned. populate still runs, and any
							// exception from its list building is caught there and shown as the
							// generic error message.
							populate(inflater, v);
						}
					});
				}
			};
			Utilities.showPresistantProgressDialog(getActivity(), getResources().getString(R.string.loading_profile));
			operatoin.addRequestHeader("X-ApiKey", Globals.apiKey);
			operatoin.execute();
		}else{
			// Cached account: the lists are built at once, before the view is returned.
			user = Globals.userAccount;
			populate(inflater,v);
		}
        return v;
	}
    /**
     * Builds the NGO pager inside change_background2_3 with the activity's fragment manager. It
     * registers this fragment for page changes, which drive onPageScrollStateChanged,
     * onPageScrolled and onPageSelected.
     */
    private void createNGOData(View v){
        RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.change_background2_3);
        ((TextView)layout.findViewById(R.id.donate_text)).setTypeface(Globals.lightFont);
        pageAdapter = new NGOSliderAdapter(getActivity().getSupportFragmentManager(),Globals.ngoesList);
        pager = (ViewPager) layout.findViewById(R.id.viewpager2);
        pager.setAdapter(pageAdapter);
        pager.setOnPageChangeListener(this);
    }
	/** no phone number to order with: none in the account, or the account not loaded yet */
	private boolean phoneMissing() {
		return Globals.userAccount == null || Globals.userAccount.phone.equals("");
	}

	/**
	 * Two background colors alternate over three row groups. Group 1 uses the loyalty/schedule
	 * color when the phone is known and the payment color when it is missing. Group 2 always takes
	 * the opposite color of group 1.
	 */
	private void changeBackgroundColors(View v) {
		if(!phoneMissing()){
			((RelativeLayout)v.findViewById(R.id.change_background1_1)).setBackgroundResource(R.color.checkout_loyalitySched_background);
			((RelativeLayout)v.findViewById(R.id.change_background1_2)).setBackgroundResource(R.color.checkout_loyalitySched_background);
			((RelativeLayout)v.findViewById(R.id.change_background1_3)).setBackgroundResource(R.color.checkout_loyalitySched_background);
			((LinearLayout)v.findViewById(R.id.change_background1_4)).setBackgroundResource(R.color.checkout_loyalitySched_background);
			((RelativeLayout)v.findViewById(R.id.change_background1_5)).setBackgroundResource(R.color.checkout_loyalitySched_background);
			((RelativeLayout)v.findViewById(R.id.change_background1_6)).setBackgroundResource(R.color.checkout_loyalitySched_background);
            
        }else{
            ((RelativeLayout)v.findViewById(R.id.change_background1_1)).setBackgroundResource(R.color.checkout_payment_background);
            ((RelativeLayout)v.findViewById(R.id.change_background1_2)).setBackgroundResource(R.color.checkout_payment_background);
            ((RelativeLayout)v.findViewById(R.id.change_background1_3)).setBackgroundResource(R.color.checkout_payment_background);
            ((LinearLayout)v.findViewById(R.id.change_background1_4)).setBackgroundResource(R.color.checkout_payment_background);
            ((RelativeLayout)v.findViewById(R.id.change_background1_5)).setBackgroundResource(R.color.checkout_payment_background);
            ((RelativeLayout)v.findViewById(R.id.change_background1_6)).setBackgroundResource(R.color.checkout_payment_background);
        }
        if(!phoneMissing()){
            ((RelativeLayout)v.findViewById(R.id.change_background2_1)).setBackgroundResource(R.color.checkout_payment_background);
            ((RelativeLayout)v.findViewById(R.id.change_background2_2)).setBackgroundResource(R.color.checkout_payment_background);
            ((RelativeLayout)v.findViewById(R.id.change_background2_3)).setBackgroundResource(R.color.checkout_payment_background);
        }else{
            ((RelativeLayout)v.findViewById(R.id.change_background2_1)).setBackgroundResource(R.color.checkout_loyalitySched_background);
            ((RelativeLayout)v.findViewById(R.id.change_background2_2)).setBackgroundResource(R.color.checkout_loyalitySched_background);
            ((RelativeLayout)v.findViewById(R.id.change_background2_3)).setBackgroundResource(R.color.checkout_loyalitySched_background);
        }

        // Traced through all eight cases, group 3 gets the payment color when the phone step and
        // the NGO step are both shown or both hidden, and the loyalty/schedule color when only one
        // is shown; show_payback_method does not change the result. Example: loyalty off, phone
        // missing, NGOs off reaches the third branch and gets the loyalty/schedule color.
        if(!show_payback_method && !phoneMissing() && (!Globals.ngoON || Globals.ngoesList.size() == 0)){
            // not show money back and phone number
            ((RelativeLayout)v.findViewById(R.id.change_background3_1)).setBackgroundResource(R.color.checkout_payment_background);
            ((RelativeLayout)v.findViewById(R.id.change_background3_2)).setBackgroundResource(R.color.checkout_payment_background);
            ((RelativeLayout)v.findViewById(R.id.change_background3_3)).setBackgroundResource(R.color.checkout_payment_background);
            v.findViewById(R.id.change_background3_4).setBackgroundResource(R.color.checkout_payment_background);
        }else if(show_payback_method && phoneMissing() && Globals.ngoON&&Globals.ngoesList.size() > 0){
            // show money back and not phone number
            ((RelativeLayout)v.findViewById(R.id.change_background3_1)).setBackgroundResource(R.color.checkout_payment_background);
            ((RelativeLayout)v.findViewById(R.id.change_background3_2)).setBackgroundResource(R.color.checkout_payment_background);
            ((RelativeLayout)v.findViewById(R.id.change_background3_3)).setBackgroundResource(R.color.checkout_payment_background);
            v.findViewById(R.id.change_background3_4).setBackgroundResource(R.color.checkout_payment_background);
        }else if(!show_payback_method){
            if(!phoneMissing() || !Globals.ngoON || Globals.ngoesList.size() == 0){
                ((RelativeLayout)v.findViewById(R.id.change_background3_1)).setBackgroundResource(R.color.checkout_loyalitySched_background);
                ((RelativeLayout)v.findViewById(R.id.change_background3_2)).setBackgroundResource(R.color.checkout_loyalitySched_background);
                ((RelativeLayout)v.findViewById(R.id.change_background3_3)).setBackgroundResource(R.color.checkout_loyalitySched_background);
                v.findViewById(R.id.change_background3_4).setBackgroundResource(R.color.checkout_loyalitySched_background);
            }else{
                ((RelativeLayout)v.findViewById(R.id.change_background3_1)).setBackgroundResource(R.color.checkout_payment_background);
                ((RelativeLayout)v.findViewById(R.id.change_background3_2)).setBackgroundResource(R.color.checkout_payment_background);
                ((RelativeLayout)v.findViewById(R.id.change_background3_3)).setBackgroundResource(R.color.checkout_payment_background);
                v.findViewById(R.id.change_background3_4).setBackgroundResource(R.color.checkout_payment_background);
            }
        }else{
            if(phoneMissing() || (Globals.ngoON && Globals.ngoesList.size() > 0)){
                ((RelativeLayout)v.findViewById(R.id.change_background3_1)).setBackgroundResource(R.color.checkout_loyalitySched_background);
                ((RelativeLayout)v.findViewById(R.id.change_background3_2)).setBackgroundResource(R.color.checkout_loyalitySched_background);
                ((RelativeLayout)v.findViewById(R.id.change_background3_3)).setBackgroundResource(R.color.checkout_loyalitySched_background);
                v.findViewById(R.id.change_background3_4).setBackgroundResource(R.color.checkout_loyalitySched_background);
            }else{
                ((RelativeLayout)v.findViewById(R.id.change_background3_1)).setBackgroundResource(R.color.checkout_payment_background);
                ((RelativeLayout)v.findViewById(R.id.change_background3_2)).setBackgroundResource(R.color.checkout_payment_background);
                ((RelativeLayout)v.findViewById(R.id.change_background3_3)).setBackgroundResource(R.color.checkout_payment_background);
                v.findViewById(R.id.change_background3_4).setBackgroundResource(R.color.checkout_payment_background);
            }
        }
	}
	/**
	 * Picks the English or the Arabic template by Globals.isArabic and fills in the points still
	 * available, loyaltyPoints minus selectedPoints. Example: 120 points with a 50-point gift
	 * chosen gives "You have 70 point, please choose a gift". With no account loaded the count is
	 * 0. It is refreshed after the account fetch and after each gift change.
	 */
	private String getloyDisc() {
		String str = "";
		if(Globals.isArabic)
			str = "\ufffd\ufffd\ufffd\ufffd %d \ufffd\ufffd\ufffd\ufffd \n \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd";
		else
			str = "You have %d point, please choose a gift";
		if(Globals.userAccount == null)
			return String.format(str, 0);
		return String.format(str, Globals.userAccount.loyaltyPoints - selectedPoints);
	}
	/**
	 * Sets fonts across the checkout layout and the colors of three RoundRectangle buttons, and
	 * stores deliveryText and pickupText in fields.
	 */
	private void init_all_text_typeface(View v) {
		deliveryText = (TextView) v.findViewById(R.id.delaviry_text);
		pickupText = (TextView) v.findViewById(R.id.puckup_text);
		((TextView)v.findViewById(R.id.checkout_deleviry_method)).setTypeface(Globals.boldFont);
		deliveryText.setTypeface(Globals.boldFont);
		pickupText.setTypeface(Globals.boldFont);
		(((TextView)v.findViewById(R.id.checkout_number_one))).setTypeface(null, Typeface.BOLD);
		(((TextView)v.findViewById(R.id.checkout_number_two))).setTypeface(null, Typeface.BOLD);
		(((TextView)v.findViewById(R.id.checkout_number_three))).setTypeface(null, Typeface.BOLD);
		(((TextView)v.findViewById(R.id.checkout_number_four))).setTypeface(null, Typeface.BOLD);
		(((TextView)v.findViewById(R.id.checkout_number_five))).setTypeface(null, Typeface.BOLD);
		(((TextView)v.findViewById(R.id.checkout_number_six))).setTypeface(null, Typeface.BOLD);
		((TextView)v.findViewById(R.id.selected_check)).setTypeface(Globals.icon);
		((TextView)v.findViewById(R.id.toggle_textview)).setTypeface(Globals.boldFont);
        ((TextView)v.findViewById(R.id.add_address_text)).setTypeface(Globals.boldFont);
		((TextView)v.findViewById(R.id.checkout_payback)).setTypeface(Globals.boldFont);
		((TextView)v.findViewById(R.id.checkout_payback_payment)).setTypeface(Globals.boldFont);
        ((TextView)v.findViewById(R.id.checkout_ngo)).setTypeface(Globals.boldFont);
		((TextView)v.findViewById(R.id.pay_on_deleivry)).setTypeface(Globals.boldFont);
		((TextView)v.findViewById(R.id.phone_number_textView)).setTypeface(Globals.boldFont);
		((TextView)v.findViewById(R.id.phone_number_required)).setTypeface(Globals.boldFont);
		((TextView)v.findViewById(R.id.checkout_tv)).setTypeface(Globals.boldFont);
		((TextView)v.findViewById(R.id.no_branches_available_pickup)).setTypeface(Globals.boldFont);
		((TextView)v.findViewById(R.id.no_addresses_available)).setTypeface(Globals.boldFont);
		
		
		((RoundRectangle)v.findViewById(R.id.phone_roundRectangle)).setColor(Color.WHITE);
		((RoundRectangle)v.findViewById(R.id.check_list_btn)).setColor(getActivity().getResources().getColor(R.color.checkout_btn));
		((RoundRectangle)v.findViewById(R.id.delivery_btn_method)).setColor(getActivity().getResources().getColor(R.color.third_button_color));
		
		
	}
	/**
	 * Fills the delivery and pickup lists, sets the initial toggle mode and attaches the checkout
	 * handler. onCreateView calls it once per view after user is resolved. A null inflater falls
	 * back to the activity's inflater.
	 */
	private void populate(LayoutInflater inflater,View v) {
		deliveryLayout = (LinearLayout) v.findViewById(R.id.delivery_layout);
		pickupLayout = (LinearLayout) v.findViewById(R.id.pickup_layout);
		if(inflater == null)
			inflater = getActivity().getLayoutInflater();
			// populate the addresses and the pickup branches
			
		try {
            populateAddressMethod(v,inflater);
            populateDeliveryMethod(v,inflater);
        } catch (Exception e1) {
            e1.printStackTrace();
            Utilities.showErrorMessage(getActivity(), getActivity().getResources().getString(R.string.error));
        }
		// Needs deliveryLayout and pickupLayout assigned above, since the toggle setters change
		// their visibility.
		toggle_button_init(v);
		
		// Checks run in order, and the first failure stops with a message: repeated tap, no
		// selection, empty cart, non-delivering branch, minimum amount, missing phone, then
		// opening hours. Only when all pass does the handler build the summary and replace the
		// content.
		v.findViewById(R.id.check_list_btn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
					if(checkoutClicked == false)
						return;
					// -1 means nothing is chosen in the current mode. leftToggle picks which of
					// the two messages is shown.
					if(id == -1){
                        if(leftToggle)
						Utilities.showErrorMessage(getActivity(),getActivity().getResources().getString(R.string.chosse_method_delivery) );
                        else
                            Utilities.showErrorMessage(getActivity(),getActivity().getResources().getString(R.string.chosse_method_dinein) );
						return;
					}
					if(Globals.currentOrder.orders.size() == 0){
						Utilities.showErrorMessage(getActivity(),getActivity().getResources().getString(R.string.chosse_items) );
						return;
					}
					String msg;
					BranchData branch = new BranchData();
                    // In delivery mode the branch is the one serving the selected address
                    // (branch_id); in pickup mode id is itself the branch id.
                    long wantedID;
                    if(leftToggle)
                        wantedID = branch_id;
                    else
                        wantedID = id;
					// Linear search of Globals.branchesList. If no id matches, branch stays the
					// freshly constructed BranchData.
					for (int i = 0; i < Globals.branchesList.size(); i++){
						if(Globals.branchesList.get(i).id == wantedID){
							branch = Globals.branchesList.get(i);
							break;
						}
					}
                    // The selected address's branch does not deliver. OK opens the edit dialog on
                    // the account's first address with that branch, or on an empty AddressData if
                    // none matches, and checkout stops.
                    if(leftToggle && !branch.do_deliver){
                        new AlertDialog.Builder(getActivity()).setTitle(R.string.no_deliverysupport_title).setMessage(R.string.no_deliverysupport_message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                AddressData selectedadress = new AddressData();
                                for(int ind = 0; ind < Globals.userAccount.addresses.size(); ind++){
                                    AddressData addressData = Globals.userAccount.addresses.get(ind);
                                    if(addressData.branch.id == branch_id){
                                        selectedadress = addressData;
                                        break;
                                    }
                                }
                                edit_address_dialog(selectedadress);
                            }
                        }).show();
                        return;
                    }
					// The total is recomputed before the comparison so item changes are counted.
					// Example: a total of 40 against minAmount 50 shows the min-amount text
					// followed by 50 and the currency.
					Globals.currentOrder.calcTotal();
					if(Globals.currentOrder.total < branch.minAmount){
						msg = getActivity().getResources().getString(R.string.min_amount_not_reached) + " " + branch.minAmount + " " + Globals.currency;
						Utilities.showErrorMessage(getActivity(),msg );
						return;
					}
					// An empty phone blocks checkout only when the phone step is shown. The
					// message ends with that step's number, for example 2 without the loyalty
					// step.
					if(phoneNumber.getText().toString().isEmpty() && stepNumber != 0){
						String message = getActivity().getResources().getString(R.string.phone_number_missing) + " " + stepNumber;
						Utilities.showErrorMessage(getActivity(),message );
						return;
					}
					// check if the order time exceeded the opening hours
					
					Calendar branchOpen = (Calendar) order_time.clone();
					
					// Both bounds are clones of order_time, so they share its date and only hour,
					// minute and second are replaced. opening and closing must have three
					// colon-separated numeric parts, such as 10:00:00; fewer parts or non-numbers
					// throw here.
					String[] subDateOpen = branch.opening.split(":");
					branchOpen.set(Calendar.HOUR_OF_DAY, Integer.parseInt(subDateOpen[0]));
					branchOpen.set(Calendar.MINUTE, Integer.parseInt(subDateOpen[1]));
					branchOpen.set(Calendar.SECOND, Integer.parseInt(subDateOpen[2]));
					
					Calendar branchClose = (Calendar) order_time.clone();
					String[] subDateClose = branch.closing.split(":");
					branchClose.set(Calendar.HOUR_OF_DAY, Integer.parseInt(subDateClose[0]));
					branchClose.set(Calendar.MINUTE, Integer.parseInt(subDateClose[1]));
					branchClose.set(Calendar.SECOND, Integer.parseInt(subDateClose[2]));
					
					// Compares hours only. Example: opening 10:00:00 and closing 02:00:00 moves
					// the close to 02:00 on the following day.
					if(Integer.parseInt(subDateClose[0]) <= Integer.parseInt(subDateOpen[0])){
						// opening time is greater than closing time
						branchClose.set(Calendar.DAY_OF_MONTH, branchClose.get(Calendar.DAY_OF_MONTH) + 1);
					}
					// now check if the order time is within the open and closing hours
					if(order_time.get(Calendar.HOUR_OF_DAY) < Integer.parseInt(subDateOpen[0])){
						// it falls in the hours the branch opened for the day before
						branchClose.set(Calendar.DAY_OF_MONTH, branchClose.get(Calendar.DAY_OF_MONTH) - 1);
						// An order hour before the opening hour belongs to the window that began
						// the day before, so both bounds move back a day. With 10:00 to 02:00, a
						// 01:00 order is checked against yesterday 10:00 to today 02:00; with
						// 10:00 to 22:00, an 08:00 order lands after yesterday's close and is
						// refused.
						branchOpen.set(Calendar.DAY_OF_MONTH, branchOpen.get(Calendar.DAY_OF_MONTH) - 1);
					}
					
					// A chosen time whose hour is already past today is taken as the same time
					// tomorrow, and both bounds move with it. Example: at 15:20, choosing today
					// 09:00 checks tomorrow 09:00. The shift is written into the order_time field;
					// on a second tap its day no longer equals today, so it is not shifted again.
					Calendar current = Calendar.getInstance();
					if(order_time.get(Calendar.DAY_OF_YEAR) == current.get(Calendar.DAY_OF_YEAR) && order_time.get(Calendar.HOUR_OF_DAY) < current.get(Calendar.HOUR_OF_DAY)){
						// means it will be tomorrow
						order_time.set(Calendar.DAY_OF_MONTH, order_time.get(Calendar.DAY_OF_MONTH) + 1);
						// Setting DAY_OF_MONTH past the month's end relies on Calendar's default
						// lenient mode, which rolls the date into the next month.
						branchClose.set(Calendar.DAY_OF_MONTH, branchClose.get(Calendar.DAY_OF_MONTH) + 1);
						branchOpen.set(Calendar.DAY_OF_MONTH, branchOpen.get(Calendar.DAY_OF_MONTH) + 1);
					}
					// The opening bound is inclusive and the closing bound exclusive, so an order
					// exactly at closing time is refused.
					if(!order_time.before(branchOpen) &&
							order_time.before(branchClose)){
						// the phone number was missing
						if(stepNumber != 0){
							// add this number to your account
							updateUserDataCheckout();
						}
						SummaryFragment f = new SummaryFragment();
						f.setMode(Mode.New);
						// Selected gifts are copied into moneyback_orders only now, after every
						// check has passed.
						add_moneyback_items();
						Globals.checkout_points_used = selectedPoints;
						// Order-now leaves the summary without a date.
						if(ordernow == false)
							f.setOrderDate(order_time.getTime());
						if(leftToggle){
							// going for delivery
							Globals.currentOrder.isDelivery = true;
							// The address's branch becomes the order branch, and the address id is
							// passed as the method target.
							Globals.currentOrder.branchIDOfOrder = branch_id;
							
							f.setBranchid(branch_id);
							f.setDelviryMethod(DelaviryMethod.DELIVERY, id);
						}
						else{
							// going for pickup
							Globals.currentOrder.isDelivery = false;
							// In pickup mode id is the branch id, so it serves as both order
							// branch and method target.
							Globals.currentOrder.branchIDOfOrder = id;
							f.setDelviryMethod(DelaviryMethod.PICKUP, id);
						}
						
						f.setOrder(Globals.currentOrder);
						// Clearing both flags before the replace stops further checkout taps and
						// marks checkout as left.
						isInCheckout = false;
						checkoutClicked = false;
						getActivity().getSupportFragmentManager().beginTransaction().
						replace(R.id.content_frame, f).commit();
					}else{
						// The closed message appends the opening and closing strings as stored,
						// joined by "to" or by the Arabic-mode text.
						msg = getActivity().getResources().getString(R.string.branch_is_closed);
						if(Globals.isArabic)
							msg += " " + branch.opening + " " + "\ufffd\ufffd\ufffd" + " " + branch.closing;
						else
							msg += " " + branch.opening + " to " + branch.closing;
						Utilities.showErrorMessage(getActivity(),msg );
					}
				}
		});
	}
	/**
	 * Sends the typed phone with PUT /users/{userId}, resending the other profile fields from
	 * user. The checkout hand-off does not wait for it. On success the cached account's phone is
	 * updated and saved; on failure only the progress dialog is closed.
	 */
	private void updateUserDataCheckout() {
		String url = Globals.baseUrl + "/users/" +  Globals.userId;
		ArrayList<KeyValuePair> params = new ArrayList<KeyValuePair>();
		params.add(new KeyValuePair("id", String.valueOf(user.id)));
		params.add(new KeyValuePair("first_name", user.firstName));
		params.add(new KeyValuePair("last_name", user.lastName));
		params.add(new KeyValuePair("email",  user.email));
		params.add(new KeyValuePair("phone",  phoneNumber.getText().toString()));
		params.add(new KeyValuePair("gender",  String.valueOf(user.gender)));
		// birthDate is sent divided by 1000 with long division; for example 1500999 becomes 1500.
		params.add(new KeyValuePair("birthdate", String.valueOf(user.birthDate/1000)));
		NetworkOperation operation = new NetworkOperation(Method.PUT, params, url){

			@Override
			public void operationFinished(String result) {
				Utilities.dismissPresistantProgressDialog();
				// The field is read again when the reply arrives rather than reusing the value
				// sent.
				Globals.userAccount.phone = phoneNumber.getText().toString();
				Globals.userAccount.save(getActivity());
			}

			@Override
			public void operationFailed(String errorMessage, int responseCode) {
				Utilities.dismissPresistantProgressDialog();
			}
		};
		operation.addRequestHeader("X-ApiKey", Globals.apiKey);
		operation.execute();
		Utilities.showPresistantProgressDialog(getActivity(), "Update your profile...");
	}
	/**
	 * Builds one delivery row per shown address and preselects the first. With
	 * Globals.modifyPerBranch and a known nearest branch, only addresses served by that branch are
	 * shown; otherwise all are. Rows are appended to deliveryLayout, which is not cleared here, so
	 * a rebuild must remove the old rows first, as the edit callback does.
	 */
	private void populateAddressMethod(View v, LayoutInflater inflater) {
		if(inflater == null)
			inflater = getActivity().getLayoutInflater();
			add_branch_selected = new ArrayList<TextView>();
            add_branch_unselected = new ArrayList<ImageView>();
			addressPerBranch = new ArrayList<AddressData>();
			boolean addressAvailable = false;
			// Requires user to be assigned.
			for(int i = 0; i < user.addresses.size(); ++i){
				AddressData ad = user.addresses.get(i);
				if(Globals.modifyPerBranch && Globals.nearestBranch != null){
					if(ad.branch.id == Globals.nearestBranch.id){
						addAddress(inflater,ad,i);
						addressAvailable = true;
						addressPerBranch.add(ad);
					}
				}else{
					addAddress(inflater,ad,i);
					addressAvailable  = true;
					addressPerBranch.add(ad);
				}
			}
			// Reached only with at least one row, so index 0 exists. When nothing is shown, id and
			// branch_id keep their previous values, initially -1.
			if(addressAvailable){
				if(v.findViewById(R.id.no_addresses_available) != null)
					v.findViewById(R.id.no_addresses_available).setVisibility(View.GONE);
				// With modifyPerBranch the first shown address is used, otherwise the account's
				// first. Without a filter both lists start with the same address.
				id = Globals.modifyPerBranch ? addressPerBranch.get(0).id : user.addresses.get(0).id;
				branch_id =  Globals.modifyPerBranch ? addressPerBranch.get(0).branch.id : user.addresses.get(0).branch.id;
				setAddressSelected(0);
			}else{
				v.findViewById(R.id.no_addresses_available).setVisibility(View.VISIBLE);
			}
	}
	/**
	 * Copies the item of each selected gift into the order's moneyback_orders. The selected flags
	 * are set and cleared by the dialog callbacks.
	 */
	private void add_moneyback_items() {
		for(LoyailtyPointsData lp : payback_items){
			if(lp.selected)
				Globals.currentOrder.moneyback_orders.add(lp.mItem);
		}
	}
	/**
	 * Appends one address row. It hides the no-address label if shown, fills the name and a
	 * "buildingNo street ,city" line, and records the row's selection views at the end of the
	 * shared lists.
	 */
	private void addAddress(LayoutInflater inflater,AddressData ad,int i) {
		if(inflater == null)
			inflater = getActivity().getLayoutInflater();
			if(deliveryLayout.findViewById(R.id.no_addresses_available) != null &&
					deliveryLayout.findViewById(R.id.no_addresses_available).getVisibility() == View.VISIBLE)
				deliveryLayout.findViewById(R.id.no_addresses_available).setVisibility(View.GONE);
			
			LinearLayout address_row = (LinearLayout) inflater.inflate(R.layout.checkout_address_row, null);
			TextView name = (TextView) address_row.findViewById(R.id.address_name);
			name.setText(ad.name);
			name.setTypeface(Globals.boldFont);
			TextView details = (TextView) address_row.findViewById(R.id.address_detials);
			details.setText(String.format("%s %s ,%s", ad.buildingNo, ad.street,ad.city));
			details.setTypeface(Globals.lightFont);
			((TextView)address_row.findViewById(R.id.selection_on)).setTypeface(Globals.icon);
			address_row.setOnClickListener(this);
			deliveryLayout.addView(address_row);
			// onClick matches the tagged address by id to find the tapped row.
			address_row.setTag(ad);
			add_branch_selected.add((TextView) address_row.findViewById(R.id.selection_on));
            add_branch_unselected.add((ImageView)address_row.findViewById(R.id.selection_off));
	}
	/**
	 * Collects branches offering pickup, limited to the nearest branch when modifyPerBranch has
	 * one, then sorts them by BranchData's own ordering and builds one row each. The branch list
	 * is parsed from the cached JSON only if still null. pickupBranches is appended to and not
	 * cleared here; populate calls this once per view.
	 */
	private void populateDeliveryMethod(View v, LayoutInflater inflater) {
		if(Globals.branchesList == null)
			Globals.parseBranchesJson(Globals.getJson(getActivity()));
		for(int j = 0; j < Globals.branchesList.size(); ++j){
			if(Globals.branchesList.get(j).do_pickup){
				if(Globals.modifyPerBranch && Globals.nearestBranch != null){
					if(Globals.branchesList.get(j).id == Globals.nearestBranch.id)
						pickupBranches.add(Globals.branchesList.get(j));
				}else{
					pickupBranches.add(Globals.branchesList.get(j));
				}
			}
		}
		Collections.sort(pickupBranches);
		// All three arrays are sized from the sorted list, so index i names the same branch in
		// each.
		branch_selected_pickup = new TextView[pickupBranches.size()];
		branch_unselected_pickup = new ImageView[pickupBranches.size()];
		branches_pickup = new LinearLayout[pickupBranches.size()];												
		for(int i = 0; i < pickupBranches.size(); ++i){
				BranchData b = pickupBranches.get(i);
				add_branch_pickup(inflater, i, b);
			}
		if(pickupBranches.isEmpty()){
				v.findViewById(R.id.no_branches_available_pickup).setVisibility(View.VISIBLE);
			}else{
				v.findViewById(R.id.no_branches_available_pickup).setVisibility(View.GONE);
		}
	}
	/**
	 * Inflates the pickup row for branch b at index i. The row image background is looked up by
	 * the name checkout_branch_imagemask at run time. If no such drawable exists, getIdentifier
	 * gives 0, getDrawable throws, and the catch falls back to circle_with_white_stroke.
	 */
	private void add_branch_pickup(LayoutInflater inflater, int i, BranchData b) {
		LinearLayout branch_row = (LinearLayout) inflater.inflate(R.layout.checkout_branches_row, null);
		branch_row.setTag(b);
		try{
            Drawable d = getResources().
                    getDrawable(
                    getResources().getIdentifier(
                    "checkout_branch_imagemask", "drawable",
                    inflater.getContext().getPackageName()));
            if(d == null)
                ((ImageView)branch_row.findViewById(R.id.branch_image)).setBackgroundResource(R.drawable.circle_with_white_stroke);
            else
                ((ImageView)branch_row.findViewById(R.id.branch_image)).setBackgroundResource(
                        getResources().getIdentifier(
                "checkout_branch_imagemask", "drawable",
                inflater.getContext().getPackageName()));
        }catch (Exception e){
            ((ImageView)branch_row.findViewById(R.id.branch_image)).setBackgroundResource(R.drawable.circle_with_white_stroke);
        }
		TextView branchName = (TextView) branch_row.findViewById(R.id.bransh_name);
		TextView branchAddress = (TextView) branch_row.findViewById(R.id.bransh_adress);
		TextView branchDistance = (TextView) branch_row.findViewById(R.id.branch_distance);
		branchName.setText(b.name);
		branchName.setTypeface(Globals.boldFont);
		branchAddress.setText(b.getAddress());
		branchAddress.setTypeface(Globals.lightFont);
		// Distance is shown to one decimal with a KM suffix, for example 12.68 becomes 12.7 KM.
		branchDistance.setText(String.format("%.1f", b.distance) + " KM");
		((RoundRectangle)branch_row.findViewById(R.id.check_branch_distance_btn)).setColor(getActivity().getResources().getColor(R.color.third_button_color));
		((TextView)branch_row.findViewById(R.id.selection_on)).setTypeface(Globals.icon);
		pickupLayout.addView(branch_row);
		// The BranchData tag set above lets onClick find this branch's index in pickupBranches.
		branch_row.setOnClickListener(this);
		branch_selected_pickup[i] = (TextView) branch_row.findViewById(R.id.selection_on);
		branch_unselected_pickup[i] = (ImageView) branch_row.findViewById(R.id.selection_off);
		branches_pickup[i] = branch_row;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}
	/**
	 * left_toggel is the delivery side and right_toggel the pickup side. The starting mode follows
	 * leftToggle, which is true for a new instance.
	 */
	private void toggle_button_init(View v) {
		v.findViewById(R.id.left_toggel).setOnClickListener(this);
		v.findViewById(R.id.right_toggel).setOnClickListener(this);
		left_off = (ImageView) v.findViewById(R.id.toggle_left_off);
		left_on = (ImageView) v.findViewById(R.id.toggle_left_on);
		right_off = (ImageView) v.findViewById(R.id.toggle_right_off);
		right_on = (ImageView) v.findViewById(R.id.toggle_right_on);
		if(leftToggle)
			set_toggle_left();
		else
			set_toggle_right();
			
	}
	/**
	 * Pickup mode: shows the branch list and hides the delivery list and the add-address button.
	 * The hint text stays hidden when branches are filtered per branch.
	 */
	private void set_toggle_right() {
		left_off.setVisibility(View.VISIBLE);
		left_on.setVisibility(View.GONE);
		right_off.setVisibility(View.VISIBLE);
		right_on.setVisibility(View.INVISIBLE);
		pickupLayout.setVisibility(View.VISIBLE);
        if(Globals.modifyPerBranch)
            toggletext.setVisibility(View.INVISIBLE);
        else
		    toggletext.setVisibility(View.VISIBLE);
		deliverymethod_button.setVisibility(View.GONE);
		deliveryLayout.setVisibility(View.GONE);
		leftToggle = false;
		
	}
	/**
	 * Delivery mode: shows the address list and the add-address button, and hides the branch list
	 * and the hint.
	 */
	private void set_toggle_left() {
		left_off.setVisibility(View.INVISIBLE);
		left_on.setVisibility(View.VISIBLE);
		right_off.setVisibility(View.GONE);
		right_on.setVisibility(View.VISIBLE);
		pickupLayout.setVisibility(View.GONE);
		toggletext.setVisibility(View.INVISIBLE);
		deliverymethod_button.setVisibility(View.VISIBLE);
		deliveryLayout.setVisibility(View.VISIBLE);
		leftToggle = true;
		
	}
	/**
	 * Builds one thumbnail per loyalty item and clears every item's selected flag, so a rebuilt
	 * view starts with no gifts chosen. moneyback_views and check_views get one entry per item in
	 * the same order, which updateMoneyBackLayout relies on.
	 */
	private void build_moneyback_view(LayoutInflater inflater, View v) {
		moneyback_itemsLayout = (LinearLayout) v.findViewById(R.id.money_back_items);
		moneyback_views = new ArrayList<View>();
		check_views = new ArrayList<View>();
		for(LoyailtyPointsData ld : payback_items){
			ld.selected = false;
			View checkout_item = inflater.inflate(R.layout.checkout_moneyback_item, null);
			ImageView img = (ImageView) checkout_item.findViewById(R.id.thum);
			TextView check_image = (TextView) checkout_item.findViewById(R.id.check);
			check_image.setTypeface(Globals.icon);
			TextView itemName = (TextView) checkout_item.findViewById(R.id.item_name);
			FrameLayout thumpLayout = (FrameLayout) checkout_item.findViewById(R.id.thum_layout);
			itemName.setTypeface(Globals.lightFont);
			TextView points = (TextView) checkout_item.findViewById(R.id.points_textview);
			points.setTypeface(Globals.lightFont);
			
			// A photo field holding the text null means no image. The ImageView is hidden and the
			// frame gets a drawable looked up by name, falling back to the circle drawable if the
			// lookup throws.
			if(ld.mItem.photo.equals("null")){
                img.setVisibility(View.GONE);
                try{
                    Drawable d = getResources().
                            getDrawable(
                            getResources().getIdentifier(
                            "test_image_in_eclipse", "drawable",
                            inflater.getContext().getPackageName()));
                    if(d == null)
                        thumpLayout.setBackgroundResource(R.drawable.circle);
                    else
                        thumpLayout.setBackgroundResource(
                                getResources().getIdentifier(
                        "test_image_in_eclipse", "drawable",
                        inflater.getContext().getPackageName()));
                }catch (Exception e){
                    thumpLayout.setBackgroundResource(R.drawable.circle);
                }
			}else{
				// Otherwise the picture is fetched under the menu image path with a .png suffix
				// and masked with Globals.mask.
				Globals.imageDownloader.downloadImage(Globals.menuItemsImagesPath + ld.mItem.photo + ".png", img, Globals.mask,true);
			}
			itemName.setText(ld.mItem.getName());
			// For example, 50 points shows as 50 POINTS.
			points.setText(ld.points + " POINTS");
			// The tag lets onClick tell gift taps apart from address and branch taps.
			thumpLayout.setTag(ld);
			thumpLayout.setOnClickListener(this);
			moneyback_itemsLayout.addView(checkout_item);
			moneyback_views.add(thumpLayout);
			check_views.add(check_image);
		}
	}
	/**
	 * Routes each tap that names this fragment as listener. It matches by view id for the two
	 * toggles and the add-address button, then by tag type for branch, address and gift rows.
	 */
	@Override
	public void onClick(View v) {
		// Switching modes swaps id with the parked selection of the other mode. Trace: in delivery
		// with address 7, tapping pickup parks 7 and leaves id -1; choosing branch 3 sets id to 3;
		// tapping delivery parks 3 and restores 7; tapping pickup again parks 7 and restores 3.
		if(v.getId() == R.id.left_toggel){
			if(leftToggle == false){
				oldIDDine = id;
				id = -1;
			}
			if(oldIDAdd != -1){
				long tmp = oldIDAdd;
				oldIDAdd = id;
				id = tmp;
			}
			set_toggle_left();
		}else if(v.getId() == R.id.right_toggel && leftToggle){
			if(leftToggle)
				oldIDAdd = id;
			if(oldIDDine == -1){
				oldIDDine = id;
				id = -1;
			}else{
				long tmp = oldIDDine;
				oldIDDine = id;
				id = tmp;
			}
			set_toggle_right();
		}else if(v.getId() == R.id.delivery_btn_method){
        	add_address_dialog();
        }else if(v.getTag() instanceof BranchData){
			try{
				for(int i = 0; i < branches_pickup.length; i++){
					if(((BranchData)v.getTag()).id == pickupBranches.get(i).id){
						id = pickupBranches.get(i).id;
						setBranchSelected(i,true);
						}
					}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}else if(v.getTag() instanceof AddressData){
			try{
				// Searches the same list the rows were built from, so the matched index also
				// indexes the row views for setAddressSelected. Both id and branch_id come from
				// the tapped address.
				ArrayList<AddressData> addresses = Globals.modifyPerBranch ? addressPerBranch : user.addresses;
				if(user != null && addresses != null)
					for(int i =0; i < addresses.size(); i++){
						if(((AddressData)v.getTag()).id == addresses.get(i).id){
							id = addresses.get(i).id;
							branch_id = addresses.get(i).branch.id;
							setAddressSelected(i);}
					}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}else if(v.getTag() instanceof LoyailtyPointsData){
			LoyailtyPointsData ld = (LoyailtyPointsData) v.getTag();
			
			// A new gift is refused if its points exceed what is left. Example: with 100 points,
			// 60 already used and a 50-point gift, 50 > 40 and the error shows. A gift that is
			// already selected can still be opened for editing.
			if(!ld.selected && ld.points > (Globals.userAccount.loyaltyPoints -selectedPoints))
				Utilities.showErrorMessage(getActivity(), getActivity().getResources().getString(R.string.moneyback_error));
			else{
                // Taps are dropped while a gift dialog is open; the dialog callbacks set onClick
                // back to true.
                if(onClick){
                	onClick=false;
                    // show the Dialog here
                    if(ld.selected == false){
                        showLoyalityDialog(ld, LoyalityItemDialog.Type.NEW);
                    }else{
                        // edit Mode
                        showLoyalityDialog(ld, LoyalityItemDialog.Type.EDIT);
                    }
                }
			}
		}
	}
	/**
	 * Keeps the dialog in dialogLoy so the callbacks can dismiss it, and registers this fragment
	 * as its listener.
	 */
	void showLoyalityDialog(LoyailtyPointsData loy, LoyalityItemDialog.Type type){
		dialogLoy = new LoyalityItemDialog();
		dialogLoy.setItem(type,loy);
		dialogLoy.setLisener(this);
		dialogLoy.show(getActivity().getSupportFragmentManager(), "loyality_item_dialog");
	}
	/**
	 * Recomputes selectedPoints from zero by summing the selected items, and shows or hides each
	 * check by the shared index. Example: selected gifts of 30 and 20 points give 50. The points
	 * text is then refreshed in the light font.
	 */
	private void updateMoneyBackLayout() {
		selectedPoints = 0;
		for(int i = 0 ; i < moneyback_views.size();++i){
			LoyailtyPointsData ld = (LoyailtyPointsData) moneyback_views.get(i).getTag();
			if(ld.selected){
				check_views.get(i).setVisibility(View.VISIBLE);
				selectedPoints += ld.points;
			}
			else
				check_views.get(i).setVisibility(View.INVISIBLE);
		}
		loy_disc.setText(getloyDisc());
		loy_disc.setTypeface(Globals.lightFont);
	}
	/**
	 * Shows the check on row ind and the empty circle on every other row of the chosen list. An
	 * ind outside the list leaves every row unselected.
	 */
	private void setBranchSelected(int ind,boolean pickup) {
		if(pickup){
			for(int i = 0; i < branches_pickup.length; i++){
				if(i == ind){
					branch_selected_pickup[i].setVisibility(View.VISIBLE);
                    branch_unselected_pickup[i].setVisibility(View.INVISIBLE);
                }
				else{
					branch_selected_pickup[i].setVisibility(View.INVISIBLE);
					branch_unselected_pickup[i].setVisibility(View.VISIBLE);
				}
			}
		}else{
			for(int i = 0; i < branches_dinein.length; i++){
				if(i == ind){
					branch_selected_dinein[i].setVisibility(View.VISIBLE);
                    branch_unselected_dinein[i].setVisibility(View.INVISIBLE);
                }
				else{
					branch_selected_dinein[i].setVisibility(View.INVISIBLE);
					branch_unselected_dinein[i].setVisibility(View.VISIBLE);
				}
			}
		}
		
	}
	/**
	 * Same single-selection rule for address rows. The list picked by modifyPerBranch must match
	 * the rows in add_branch_selected in length and order.
	 */
	private void setAddressSelected(int ind) {
		ArrayList<AddressData> addresses = Globals.modifyPerBranch ? addressPerBranch : user.addresses;
		for(int i = 0; i < addresses.size(); i++){
			if(i == ind){
				add_branch_selected.get(i).setVisibility(View.VISIBLE);
                add_branch_unselected.get(i).setVisibility(View.INVISIBLE);
            }
			else{
			    add_branch_selected.get(i).setVisibility(View.INVISIBLE);
                add_branch_unselected.get(i).setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * Opens the address dialog prefilled with addressData, if clickedAddressCheckout allows it.
	 * Only the edit callback does work: it PUTs the changed fields to /addresses/{id}, replaces
	 * the account's addresses with the array the server returns, and rebuilds the delivery list.
	 */
	private void edit_address_dialog(AddressData addressData) {
    	AddAddressDialogFragment dialog = new AddAddressDialogFragment(){
    		private void parseJson(String json) {
    			try {
    				JSONArray arr = new JSONArray(json);
    				AddressData ad = AddressData.parseJson(arr.getJSONObject(arr.length() - 1));
    				Globals.userAccount.addresses.add(ad);
    				Globals.userAccount.save(getActivity());
    				addAddress(null,ad,arr.length() - 1);
    				addressPerBranch.add(ad);
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    		}

    		@Override
    		public void onAddNewAddress(String name, String city, String landMark,
                                        String street, String building_number,
                                        String appartment_number, String floor_number,
                                        String distrect, BranchData data, double lat,double lan) {
    		}

            @Override
            public void onDeleteAddress(Long addressId) {

            }

            @Override
            public void onCancelAddress() {

            }

            @Override
    		public void onEditAddress(Long addressId,String name, String city, String landMark, String street,
					String building_number,String appartment_number,String floor_number,String distrect,BranchData data, double lat,double lan) {
    				String url = Globals.baseUrl + "/addresses/" + addressId;
    				ArrayList<KeyValuePair> params = new ArrayList<KeyValuePair>();
    				params.add(new KeyValuePair("id", String.valueOf(addressId)));
    				params.add(new KeyValuePair("name", name));
    				params.add(new KeyValuePair("city", city));
    				params.add(new KeyValuePair("street", street));
    				params.add(new KeyValuePair("profile_id", String.valueOf(Globals.userId)));
    				params.add(new KeyValuePair("district", distrect));
    				params.add(new KeyValuePair("appartement",  String.valueOf(appartment_number)));
    				params.add(new KeyValuePair("floor_number",  String.valueOf(floor_number)));
    				params.add(new KeyValuePair("building_number",  String.valueOf(building_number)));
    				params.add(new KeyValuePair("country",  ""));
    				params.add(new KeyValuePair("note",  landMark));
					// Coordinates are sent only when both are nonzero.
					if(lat != 0 && lan != 0){
						params.add(new KeyValuePair("lat", String.valueOf(lat)));
						params.add(new KeyValuePair("lng", String.valueOf(lan)));
					}
    				// A zone_id of -1 means no zone, so the branch id is sent instead.
    				if(data.zone_id != -1)
					params.add(new KeyValuePair("zone[id]",  String.valueOf(data.zone_id)));
    				else
    				params.add(new KeyValuePair("branch[id]", String.valueOf(data.id)));
    				NetworkOperation operation = new NetworkOperation(Method.PUT, params, url) {
    					@Override
    					public void operationFinished(String result) {
    						Utilities.dismissPresistantProgressDialog();
    							// The lists and all rows are cleared before populateAddressMethod
    							// because it only appends. The rebuild preselects the first
    							// address again.
    							user.addresses.clear();
    							add_branch_selected.clear();
    		                    add_branch_unselected.clear();
    							try {
    								JSONArray arr = new JSONArray(result);
    								deliveryLayout.removeAllViews();
    								for(int i = 0; i < arr.length(); i++){
    									AddressData address_obj = AddressData.parseJson(arr.getJSONObject(i));
    									user.addresses.add(address_obj);
    								}
    				            	populateAddressMethod(parent,null);
    				            	
    							} catch (Exception e) {
    								e.printStackTrace();
    							}
    					}

    					@Override
    					public void operationFailed(String errorMessage, int responseCode) {
    						Utilities.dismissPresistantProgressDialog();
    					}
    				};
    				operation.addRequestHeader("X-ApiKey", Globals.apiKey);
    				operation.execute();
    				Utilities.showPresistantProgressDialog(getActivity(), getResources().getString(R.string.editing_new_address) +"...");
    			}
    	};
    	// The static gate is cleared as the dialog opens, and nothing in this class sets it back
    	// to true.
    	if(clickedAddressCheckout){
			clickedAddressCheckout = false;
			dialog.setAddress(addressData);
			dialog.show(getActivity().getSupportFragmentManager(), "address_dialog");
    	}
	}
	/**
	 * Opens an empty address dialog whose add callback POSTs the new address to /addresses. It
	 * sends the same fields as the edit path but no id.
	 */
	private void add_address_dialog() {
    	AddAddressDialogFragment dialog = new AddAddressDialogFragment(){
    		@Override
    		public void onAddNewAddress(String name, String city, String landMark,
                                        String street, String building_number,
                                        String appartment_number, String floor_number,
                                        String distrect, BranchData data,double lat, double lan) {
				String url = Globals.baseUrl + "/addresses";
				ArrayList<KeyValuePair> params = new ArrayList<KeyValuePair>();
				params.add(new KeyValuePair("name", name));
				params.add(new KeyValuePair("city", city));
				params.add(new KeyValuePair("street", street));
				params.add(new KeyValuePair("profile_id", String.valueOf(Globals.userId)));
				params.add(new KeyValuePair("district", distrect));
				params.add(new KeyValuePair("appartement",  String.valueOf(appartment_number)));
				params.add(new KeyValuePair("floor_number",  String.valueOf(floor_number)));
				params.add(new KeyValuePair("building_number",  String.valueOf(building_number)));
				params.add(new KeyValuePair("country",  ""));
				params.add(new KeyValuePair("note",  landMark));
				if(lat != 0 && lan != 0){
					params.add(new KeyValuePair("lat", String.valueOf(lat)));
					params.add(new KeyValuePair("lng", String.valueOf(lan)));
				}
				if(data.zone_id != -1)
					params.add(new KeyValuePair("zone[id]",  String.valueOf(data.zone_id)));
				else
					params.add(new KeyValuePair("branch[id]", String.valueOf(data.id)));
				NetworkOperation operation = new NetworkOperation(Method.POST, params, url) {
					@Override
					public void operationFinished(String result) {
						Log.v("Checkout", "address added: " + result);
						Utilities.dismissPresistantProgressDialog();
						// The reply is handled by this dialog's own parseJson below.
						parseJson(result);
					}
	
					@Override
					public void operationFailed(String errorMessage, int responseCode) {
						Utilities.dismissPresistantProgressDialog();
					}
				};
				operation.addRequestHeader("X-ApiKey", Globals.apiKey);
				operation.execute();
				Utilities.showPresistantProgressDialog(getActivity(), getResources().getString(R.string.adding_new_address) +"...");
			}
    		// Takes the last element of the returned array as the new address. For a 3-element
    		// reply, element 2 is added to the account, saved, shown as a new row and appended to
    		// addressPerBranch. The current selection is not changed, and a JSONException only
    		// prints its stack trace.
    		private void parseJson(String json) {
    			try {
    				JSONArray arr = new JSONArray(json);
    				AddressData ad = AddressData.parseJson(arr.getJSONObject(arr.length() - 1));
    				Globals.userAccount.addresses.add(ad);
    				Globals.userAccount.save(getActivity());
    				addAddress(null,ad,arr.length() - 1);
    				addressPerBranch.add(ad);
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    		}

            @Override
            public void onDeleteAddress(Long addressId) {

            }

            @Override
            public void onCancelAddress() {
                
            }

            @Override
    		public void onEditAddress(Long addressId,String name, String city, String landMark, String street,
					String building_number,String appartment_number,String floor_number,String distrect,BranchData branch, double lat,double lan) {	
    		}
    	};
    	// Same single-dialog gate as the edit path.
    	if(clickedAddressCheckout){
    		clickedAddressCheckout = false;
    		dialog.show(getActivity().getSupportFragmentManager(), "address_dialog");
    	}
    }
	/**
	 * 0 when the phone rows are hidden; otherwise the displayed number of the phone step.
	 * onCreateView sets it, and checkout uses it both as a switch and in the error text.
	 */
	int stepNumber;
	/**
	 * Marks checkout as left, drops references to views and per-row arrays, and then asks the VM
	 * for a garbage collection.
	 */
	public void onDestroy() {
		isInCheckout = false;
		payback_items = null;
		deliveryLayout = null;
		pickupLayout = null;
		right_on = null;
		right_off = null;
		left_on = null;
		left_off = null;
		branch_unselected_dinein = null;
		branch_unselected_pickup = null;
		branch_selected_dinein = null;
		branch_selected_pickup = null;
		add_branch_selected = null;
        add_branch_unselected = null;
		branches_dinein = null;
		branches_pickup = null;
		toggletext = null;
		deliverymethod_button = null;
		System.out.println("check out destroied");
		super.onDestroy();
		System.gc();
	}
	@Override
	public void onPause() {
		System.out.println("check out paused");
		super.onPause();
	}

    /**
     * While the NGO pager is dragged, a touch listener that consumes every event sits on the outer
     * ScrollView so it does not scroll at the same time; it is removed when the pager goes idle.
     * isdragged is true during a drag and false once the pager settles.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE:
                scroller.setOnTouchListener(null);
                break;
            case ViewPager.SCROLL_STATE_DRAGGING:
                isdragged = true;
                scroller.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return true;
                    }
                });
                break;
            case ViewPager.SCROLL_STATE_SETTLING:
                isdragged = false;
                break;
            default:
                break;
        }

    }
    boolean isdragged = false;

    /**
     * During a drag with a nonzero pixel offset, the page change is committed at once. Example
     * with five pages on page 2: dragging forward reports i as 2, the current item, so page 3 is
     * set; dragging back reports i as 1, so page 1 is set. On the last page there is no next page,
     * so forward drags are ignored.
     */
    @Override
    public void onPageScrolled(int i, float v, int i2) {
        if(i == pager.getCurrentItem() && pageAdapter.getCount() > i + 1 && isdragged && i2 != 0)
            pager.setCurrentItem(i+1, true);
        else if(i == pager.getCurrentItem() - 1 &&isdragged && i2 != 0)
            pager.setCurrentItem(i, true);

    }

    /**
     * The page index doubles as the index into Globals.ngoesList and into the adapter's
     * fragmentsCreated. A money-type NGO gets selectPercentage(0); any other type gets
     * updateifMeal.
     */
    @Override
    public void onPageSelected(int i) {
        if(Globals.ngoesList.get(i).transaction_type.equals("money")){
            pageAdapter.fragmentsCreated.get(i).selectPercentage(0);
        }else{
            pageAdapter.fragmentsCreated.get(i).updateifMeal();
        }
    }

    /**
     * Dismisses the dialog, marks the gift selected, allows gift taps again, recomputes the
     * points, and stores the edited order as the item's first order.
     */
    @Override
	public void saveClicked(OrderItem curOrder, LoyailtyPointsData loy) {
		if(dialogLoy != null){
			dialogLoy.dismiss();
			loy.selected = true;
			onClick=true;
			updateMoneyBackLayout();
			// Replaces index 0, so the item's order list must already hold at least one entry.
			loy.mItem.getOrders().set(0, curOrder);		
		}
	}
	/**
	 * Same steps as saveClicked.
	 */
	@Override
	public void editClicked(OrderItem curOrder, LoyailtyPointsData loy) {
		if(dialogLoy != null){
			dialogLoy.dismiss();
			loy.selected = true;
			onClick=true;
			updateMoneyBackLayout();
			loy.mItem.getOrders().set(0, curOrder);
		}
	}
	/**
	 * Cancel keeps the gift's current selection and only reopens gift taps.
	 */
	@Override
	public void cancelClicked() {
		if(dialogLoy != null){
			dialogLoy.dismiss();
			onClick=true;
		}
	}
	/**
	 * Any other dismissal only reopens gift taps; dialogLoy and the selection are left as they
	 * are.
	 */
	@Override
	public void dismissed() {
		onClick=true;
	}
	/**
	 * Unselects the gift and recomputes, so its points return to the balance shown.
	 */
	@Override
	public void deleteClicked(LoyailtyPointsData loy) {
		if(dialogLoy != null){
			dialogLoy.dismiss();
			loy.selected = false;
			onClick=true;
			updateMoneyBackLayout();
		}
	}
}
