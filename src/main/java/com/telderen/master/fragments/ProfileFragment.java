/*
 * Shows and edits the signed-in user's profile: name, phone, gender, birth date, loyalty points,
 * order totals and saved delivery addresses. onCreateView uses the cached Globals.userAccount, or
 * loads it from the users endpoint first, and then setUpUi binds the views and fills them from the
 * account. Edits stay in the views and in is_male until the update button sends them in one PUT;
 * on success the global account is overwritten and saved. Address rows and the add button open one
 * shared dialog whose add, edit and delete callbacks call the addresses endpoint, and every
 * response rebuilds the list through update_address.
 */
package com.telderen.master.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telderen.master.MainActivity;
import com.telderen.master.R;
import com.telderen.master.SplashActivity;
import com.telderen.master.data.AddressData;
import com.telderen.master.data.BranchData;
import com.telderen.master.data.KeyValuePair;
import com.telderen.master.data.OrderData;
import com.telderen.master.data.UserAccount;
import com.telderen.master.fragments.dialogs.AddAddressDialogFragment;
import com.telderen.master.fragments.dialogs.DatePickerFragment;
import com.telderen.master.network.NetworkOperation;
import com.telderen.master.utilities.Globals;
import com.telderen.master.utilities.Utilities;
import com.telderen.master.views.RoundRectangle;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class ProfileFragment extends Fragment implements OnClickListener
{
	RoundRectangle logout;
	EditText phone, password;
	UserAccount user;
	TextView birth;
	/**
	 * Gender picked on screen; true is sent as gender 0 and false as 1. maleOn and femaleOn set
	 * it, and setUpUi sets it from the stored gender.
	 */
	boolean  is_male=true;
	ImageView male_off, female_off;
	TextView male_on, female_on;
	View male, female;
	/**
	 * Assigned just before setUpUi runs, in both the cached and the freshly loaded paths.
	 */
	View pointsLayout;
	TextView pointsView;
	RoundRectangle addAddressButton;
	/**
	 * The address dialog opens only while this is true, and opening it sets it to false, so
	 * repeated taps open one dialog. Nothing in this class sets it back to true; it is static, so
	 * its value outlives this fragment instance.
	 */
	public static boolean clicked = true;

	/**
	 * Returns the inflated layout at once, but the edit fields are bound and filled only once user
	 * is known, which can happen later, inside the network callback.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Records the home screen id as the current location, not a profile id.
		Globals.currentLocation = Globals.FragmentId.HOMESCREEN;
		MainActivity.setBackgroundBack(container);MainActivity.closeLocationListener();
		// Pushes the fragment container down by the menu's height so the profile is not drawn
		// under the menu.
		getActivity().findViewById(R.id.content_frame).setPadding(0, MainActivity.mMenu.getMenuHeight(), 0, 0);	

		//tracking code
		Tracker v3EasyTracker = EasyTracker.getInstance(getActivity());
		String screenName = "Profile Android";
		// The screen name has to be set on the tracker before the app-view hit is sent, because
		// the hit picks up the tracker's current fields.
		v3EasyTracker.set(Fields.SCREEN_NAME, screenName);
		v3EasyTracker.send(MapBuilder.createAppView().build());		
		
		View layout = inflater.inflate(R.layout.fragment_profile, null);
		((RoundRectangle)layout.findViewById(R.id.roundRectangle1)).setColor(Color.WHITE);
		((RoundRectangle)layout.findViewById(R.id.roundRectangle3)).setColor(Color.WHITE);
		((RoundRectangle)layout.findViewById(R.id.roundRectangle2)).setColor(Color.WHITE);
		((RoundRectangle)layout.findViewById(R.id.roundRectangle4)).setColor(Color.WHITE);
		((RoundRectangle)layout.findViewById(R.id.roundRectangle5)).setColor(Color.WHITE);
		((RoundRectangle)layout.findViewById(R.id.roundRectangle6)).setColor(Color.WHITE);
		logout = (RoundRectangle)layout.findViewById(R.id.logout);
		logout.setColor(getResources().getColor(R.color.dark_button_Selected));
		logout.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				logout_user();
				
			}
		});
		
		
		RoundRectangle update = (RoundRectangle)layout.findViewById(R.id.update_button);
		update.setColor(getResources().getColor(R.color.dark_button_Selected));
		update.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				updateUserData();
				
			}
		});
		addAddressButton = (RoundRectangle) layout.findViewById(R.id.add_address_button);
		RoundRectangle inviteFriendsButton  = (RoundRectangle) layout.findViewById(R.id.inviteFriendslayout);
		// The invite button is hidden here, so its click handler below runs only if something
		// makes the view visible again.
		inviteFriendsButton.setVisibility(View.GONE);
		inviteFriendsButton.setColor(getResources().getColor(R.color.light_button_notSelected));
		addAddressButton.setColor(getResources().getColor(R.color.light_button_notSelected));
		addAddressButton.setOnClickListener(this);
		inviteFriendsButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AccessToken accessToken = AccessToken.getCurrentAccessToken();
				// A valid, unexpired token goes straight to the invite; otherwise a login runs
				// first and the invite follows on success.
				if(accessToken != null && !accessToken.isExpired()){
					inviteFriends();
				}else{
					facebookAuthenticationandInviteFriends();
				}
			}
		});
		
		// With no cached account, the profile is fetched first and the UI is built in the success
		// callback; with a cached one, the UI is built right away.
		if (Globals.userAccount == null) 
		{
			String url = Globals.baseUrl + "/users/" + Globals.userId;
			NetworkOperation operatoin = new NetworkOperation(NetworkOperation.Method.GET, null, url)
			{
				
				@Override
				public void operationFinished(String result)
				{
					// Fills the global cache, so the next visit skips the request. On failure only
					// the progress dialog is dismissed and the fields stay unbound.
					Globals.userAccount = UserAccount.parseJson(result);
					user = Globals.userAccount;
					pointsLayout = layout.findViewById(R.id.points_layout);
					setUpUi(layout,inflater);
					Utilities.dismissPresistantProgressDialog();
					
				}
				
				@Override
				public void operationFailed(String errorMessage, int responseCode)
				{
					Utilities.dismissPresistantProgressDialog();
				}
			};
			Utilities.showPresistantProgressDialog(getActivity(), getResources()
					.getString(R.string.loading_profile));
			// Each request in this class sends the API key header, added before execute.
			operatoin.addRequestHeader("X-ApiKey", Globals.apiKey);
			operatoin.execute();
		} else
		{
			user = Globals.userAccount;
			System.out.println("jordan user id is "+user.id);
			pointsLayout = layout.findViewById(R.id.points_layout);
			setUpUi(layout,inflater);

		}


		return layout;
	}

	/**
	 * Resets the session: Facebook logout, zeroed ids in memory and in shared preferences, a fresh
	 * empty last order and a null hash, then a move to the home screen.
	 */
	void logout_user()
	{
		//logout user from facebook
		LoginManager.getInstance().logOut();
		//Delete login data from shared prefernces.
		SplashActivity.userUpdated = false;
		// Both ids are also written as 0 to preferences below, so a restart sees no signed-in user
		// either.
		Globals.userId = 0;
		Globals.customerID = 0;
		Globals.lastOrder = new OrderData();
		Globals.setLastOrderId(0);
		Globals.hash = null;
		SharedPreferences.Editor edit = this.getActivity().getSharedPreferences(
				Globals.preferences_file_name, Context.MODE_PRIVATE).edit();
		edit.putLong(Globals.preference_userId, 0).commit();
		edit.putLong(Globals.preference_customerId, 0).commit();
		
		Globals.clear(this.getActivity(),false);
		// Clears the static adapters so the order lists are rebuilt for the next user rather than
		// showing this user's history and favourites.
		OrderListFragment.historyAdapter = null;
		OrderListFragment.favsAdapter = null;
		
		// Registers for notifications again now that the user id is 0.
		SplashActivity.registerWithNotificationHubs();
		
		
		//go to homescreen.
		getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new HomeScreenFragment()).commit();
		
	}
	
	/**
	 * Sends a PUT with every profile field from the edit views. Email is taken from the stored
	 * account, not from emailEdit, so edits to the email field are not sent. It relies on setUpUi
	 * having bound these views.
	 */
	private void updateUserData(){
		String url =  Globals.baseUrl + "/users/" + Globals.userId;
		final ArrayList<KeyValuePair> params = new ArrayList<KeyValuePair>();
		final String firstName = firstNameEdit.getText().toString();
		final String lastName= lastNameEdit.getText().toString();
		final String ph = phone.getText().toString();
		final String date = birth.getText().toString();
		params.add(new KeyValuePair("id", String.valueOf(user.id)));
		params.add(new KeyValuePair("first_name", firstName));
		params.add(new KeyValuePair("last_name", lastName));
		params.add(new KeyValuePair("email", user.email));
		params.add(new KeyValuePair("phone", ph));
		// Example: is_male true sends "0" and false sends "1", the same mapping setUpUi reads
		// back, where gender 1 means female.
		params.add(new KeyValuePair("gender", String.valueOf(is_male?0:1)));
		// trying is the typed date parsed as day, month number and four-digit year; it falls back
		// to the current time when the text is empty or does not parse.
		Date trying;
		if (date.isEmpty())
			trying= new Date();
		else{
			SimpleDateFormat formatDate = new SimpleDateFormat("d M yyyy");
			try
			{
				trying = formatDate.parse(date);
			}
			catch (ParseException e)
			{
				trying = null;
				e.printStackTrace();
			}
			if (trying == null)
				trying= new Date();
			
		}
		// When the parsed text gives the stored timestamp exactly, the stored value is sent again,
		// in seconds.
		if (user.birthDate == trying.getTime())
		{
			
			params.add(new KeyValuePair("birthdate", String.valueOf(user.birthDate/1000)));
		} else if (date.length() > 0 && getBirthDate(date) == 0){
			params.add(new KeyValuePair("birthdate", ""));
		} else{
			// Other cases send the parsed epoch milliseconds divided by 1000 as seconds. Empty
			// text reaches this line too, and getBirthDate then returns 0, so "0" is sent.
			params.add(new KeyValuePair("birthdate", String.valueOf(getBirthDate(date)/1000)));
		}
		final Date date1 = trying;
		NetworkOperation operation = new NetworkOperation(NetworkOperation.Method.PUT, params, url)
		{		
			@Override
			public void operationFinished(String result)
			{
				Utilities.dismissPresistantProgressDialog();
				// Mirrors the sent values into the global account only after the server accepts
				// them, so a failed request leaves the cache untouched.
				Globals.userAccount.phone = ph;
				// Repeats the birth-date comparison from the request so the cache holds what was
				// sent, kept in milliseconds.
				if (user.birthDate == date1.getTime())
					Globals.userAccount.birthDate = user.birthDate;
				else
					Globals.userAccount.birthDate = getBirthDate(date);
				Globals.userAccount.firstName=firstName;
				Globals.userAccount.lastName=lastName;
				Globals.userAccount.gender =is_male?0:1;
				// Saves the updated account, then refreshes user and redisplays the views from it.
				save_();
				user = Globals.userAccount;
				phone.setText(user.phone);
				// The new date goes into the birth view's tag only; its text keeps what the user
				// picked.
				birth.setTag(user.birthDate);
				emailEdit.setText(user.email);
				firstNameEdit.setText(user.firstName);
				lastNameEdit.setText(user.lastName);
				String msg_arabic = "\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd";
				Toast.makeText(getActivity(),Globals.isArabic?msg_arabic:"Profile Updated", Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void operationFailed(String errorMessage, int responseCode)
			{
				Utilities.dismissPresistantProgressDialog();
				String msg_arabic = "\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd \ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd";
				Toast.makeText(getActivity(),Globals.isArabic?msg_arabic:"Error occured. Please try again." ,Toast.LENGTH_LONG).show();
			}
		};
		operation.addRequestHeader("X-ApiKey", Globals.apiKey);
		operation.execute();
		// The progress dialog opens after execute has started; both callbacks dismiss it.
		Utilities.showPresistantProgressDialog(getActivity(), 
				Globals.isArabic?"\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd ...":"Updating your profile...");
	}
	
	void save_(){
		Globals.userAccount.save(getActivity());
	}
	
	/**
	 * Returns epoch milliseconds for text in day, month-number, four-digit-year form, read by
	 * SimpleDateFormat in the default time zone. Empty text, text equal to the pattern itself and
	 * text that fails to parse all return 0, which callers treat as no date.
	 */
	private long getBirthDate(String d){
		Date date = null;
		long l = 0;
		try
		{
			if(!(d.equals("d M yyyy") || d.equals("") )){
			SimpleDateFormat f = new SimpleDateFormat("d M yyyy");
			 date = f.parse(d);
			 l = date.getTime();
			}
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		 
		    
		return l;
	}
	
	
	/**
	 * Bound in setUpUi; until then they are null, which updateUserData depends on not being the
	 * case.
	 */
	EditText emailEdit, firstNameEdit, lastNameEdit;
	/**
	 * Binds every edit view and gender control, wires the birth-date picker, fills all fields from
	 * user, and builds the address rows. Needs user set before it is called.
	 */
	private void setUpUi(View layout, LayoutInflater inflater)
	{
		emailEdit = (EditText) layout.findViewById(R.id.email);
		emailEdit.setTypeface(Globals.boldFont);

		firstNameEdit = (EditText) layout.findViewById(R.id.first_name);
		firstNameEdit.setTypeface(Globals.boldFont);

		lastNameEdit = (EditText) layout.findViewById(R.id.last_name);
		lastNameEdit.setTypeface(Globals.boldFont);
		
		phone = (EditText) layout.findViewById(R.id.phone_number);
		phone.setTypeface(Globals.boldFont);

		birth = (TextView)layout.findViewById(R.id.birth_date);
		birth.setTypeface(Globals.boldFont);
		
		
		male_off = (ImageView)layout.findViewById(R.id.male_off);
		male_on = (TextView)layout.findViewById(R.id.male_on);	
		female_off = (ImageView)layout.findViewById(R.id.female_off);
		female_on = (TextView)layout.findViewById(R.id.female_on);
		male = layout.findViewById(R.id.male_layout);
		female = layout.findViewById(R.id.female_layout);
		
		male_on.setTypeface(Globals.icon);
		female_on.setTypeface(Globals.icon);
		male.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				maleOn();
				
			}
		});
		
		female.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				femaleOn();
				
			}
		});

		
		phone.setText(user.phone);
		String date = Utilities.formatUserDate(user.birthDate);
		birth.setText(date);
		// The picker's behaviour is fixed here, when the view is set up: an empty stored date
		// gives a picker with no preset date, and a stored date gives one that opens on it.
		if (date.equals(""))
		{
			birth.setHint("d MMM yyyy");
			birth.setHintTextColor(getResources().getColor(R.color.text_hint));
			((RoundRectangle) layout.findViewById(R.id.roundRectangle6)).setOnClickListener(new OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					DialogFragment newFragment = new DatePickerFragment()
					{
						
						@Override
						public void updateDeliveryDate(int year, int month, int day)
						{
							// Calendar.set keeps the current time of day, so the resulting
							// milliseconds depend on when the date was picked.
							Calendar c = Calendar.getInstance();
							c.set(year, month, day);
							 Calendar currentc = Calendar.getInstance();
						        int currentYear = currentc.get(Calendar.YEAR);
						        int birthYear = c.get(Calendar.YEAR);
						        // birth dates less than three years back are rejected
						        if (currentYear - birthYear < 3)
						        {
						        	String s = Globals.isArabic?"\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd":"please enter a valid birth date ";
									Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
						        	// In this branch a rejected year also clears the text, so the
						        	// field goes back to its hint.
						        	birth.setText("");
						        } else
						        	birth.setText(Utilities.formatUserDate(c.getTimeInMillis()));
						}
					};
					newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
					
				}
			});
		
			
		}else
		{
			// Opens the picker on the stored birth date; c is captured once when the view is set
			// up, so later picks do not move the picker's start date.
			final Calendar c =  Calendar.getInstance();
			c.setTime(new Date(user.birthDate));
			((RoundRectangle) layout.findViewById(R.id.roundRectangle6)).setOnClickListener(new OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					DialogFragment newFragment = new DatePickerFragment(c)
					{
						
						@Override
						public void updateDeliveryDate(int year, int month, int day)
						{
							Calendar c = Calendar.getInstance();
							c.set(year, month, day);
							 Calendar currentc = Calendar.getInstance();
						        int currentYear = currentc.get(Calendar.YEAR);
						        int birthYear = c.get(Calendar.YEAR);
						        // Same year check as the empty-date branch. Example: with the
						        // current year minus two, 2 < 3 rejects it; minus three passes.
						        // Here a rejected pick leaves the previous text in place.
						        if (currentYear - birthYear < 3)
						        {
						        	String s = Globals.isArabic?"\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd":"please enter a valid birth date ";
									Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
						        } else
						        	birth.setText(Utilities.formatUserDate(c.getTimeInMillis()));
						}
					};
					newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
					
				}
			});
		
		}
		emailEdit.setText(user.email);
		firstNameEdit.setText(user.firstName);
		lastNameEdit.setText(user.lastName);
		// Gender 1 shows female; any other value, 0 included, shows male.
		if (user.gender == 1)
		{
			femaleOn();
		} else
			maleOn();

		pointsView = (TextView) layout.findViewById(R.id.points);
		pointsView.setTypeface(Globals.boldFont);
		pointsView.setText(String.valueOf(user.loyaltyPoints) + " "
				+ getResources().getString(R.string.points));
		pointsView
				.setTextColor(getActivity().getResources().getColor(R.color.title_color));
		// The points text is set either way and only hidden when loyalty points are turned off.
		if (!Globals.LoyailyPoints)
		{
		
			pointsView.setVisibility(View.GONE);
		}

		LinearLayout addressesLayout = (LinearLayout) layout.findViewById(R.id.addresses_layout);

		// Builds one row per saved address into the addresses container.
		setupAddresses(addressesLayout, inflater);

	    ((TextView)layout.findViewById(R.id.spent_money_view)).setText(Globals.currency + " " + user.spentMoney);
		((TextView)layout.findViewById(R.id.spent_money_view)).setTypeface(Globals.boldFont);
		((TextView)layout.findViewById(R.id.spent_money_view)).setTextColor(getActivity().getResources().getColor(R.color.description_color));
		((TextView)layout.findViewById(R.id.spent_money)).setTypeface(Globals.boldFont);
		((TextView)layout.findViewById(R.id.total_orders_view)).setText(user.noOfOrders+"");
		((TextView)layout.findViewById(R.id.total_orders_view)).setTypeface(Globals.boldFont);
		((TextView)layout.findViewById(R.id.total_orders_view)).setTextColor(getActivity().getResources().getColor(R.color.description_color));
		((TextView)layout.findViewById(R.id.total_orders)).setTypeface(Globals.boldFont);
		((TextView)layout.findViewById(R.id.delete_text)).setTypeface(Globals.boldFont);
		((TextView)layout.findViewById(R.id.profile_bd)).setTypeface(Globals.boldFont);
		((TextView)layout.findViewById(R.id.profile_femal)).setTypeface(Globals.boldFont);
		((TextView)layout.findViewById(R.id.profile_fn)).setTypeface(Globals.boldFont);
		((TextView)layout.findViewById(R.id.profile_gender)).setTypeface(Globals.boldFont);
		((TextView)layout.findViewById(R.id.profile_ln)).setTypeface(Globals.boldFont);
		((TextView)layout.findViewById(R.id.profile_male)).setTypeface(Globals.boldFont);
		((TextView)layout.findViewById(R.id.profile_phone)).setTypeface(Globals.boldFont);
		((TextView)layout.findViewById(R.id.profile_email)).setTypeface(Globals.boldFont);
		
		((TextView)layout.findViewById(R.id.profile_update)).setTypeface(Globals.lightFont);
		((TextView)layout.findViewById(R.id.profile_add_address)).setTypeface(Globals.lightFont);
		((TextView)layout.findViewById(R.id.inviteFriendsTv)).setTypeface(Globals.lightFont);

	}

	/**
	 * Turns on the female indicator and off the male one, and records the choice for the next
	 * update.
	 */
	private void femaleOn()
	{
		is_male=false;
		female_on.setVisibility(View.VISIBLE);
		female_off.setVisibility(View.INVISIBLE);
		male_on.setVisibility(View.INVISIBLE);
		male_off.setVisibility(View.VISIBLE);
	}

	/**
	 * Mirror of femaleOn: shows the male indicator and hides the female one.
	 */
	private void maleOn()
	{
		is_male=true;
		female_off.setVisibility(View.VISIBLE);
		female_on.setVisibility(View.INVISIBLE);
		male_on.setVisibility(View.VISIBLE);
		male_off.setVisibility(View.INVISIBLE);
	}
	

	/**
	 * Rows are numbered from 1 through the address_no format string, with a tab between the number
	 * and the address name. update_address rebuilds rows with the same layout.
	 */
	private void setupAddresses(LinearLayout layout, LayoutInflater inflater)
	{
		for (int i = 0; i < user.addresses.size(); i++)
		{
			View addView = inflater.inflate(R.layout.address_layout, null);
			String address = String.format(getResources().getString(R.string.address_no), (i+1));
			((TextView)addView.findViewById(R.id.address_number)).setText(address+"	"+ user.addresses.get(i).name);
			((TextView)addView.findViewById(R.id.address_number)).setTypeface(Globals.boldFont);


			String details = user.addresses.get(i).getAddress();

			((TextView)addView.findViewById(R.id.address_details)).setText(details);
			((TextView)addView.findViewById(R.id.address_details)).setTypeface(Globals.boldFont);

			// The tag carries the AddressData, which tells onClick to open the dialog in edit mode
			// for this address; the add button has no tag.
			addView.setTag(user.addresses.get(i));
			addView.setOnClickListener(this);
			layout.addView(addView);
		}
	}

	/**
	 * Serves both the add button and the address rows, and builds a new dialog on each click. A
	 * tagged view preloads that address; an untagged one opens an empty form.
	 */
	@Override
	public void onClick(View view)
	{
		final AddAddressDialogFragment dialog = new AddAddressDialogFragment()
		{
			
			@Override
			public void onAddNewAddress(String name, String city,
					String landMark, String street, String building_number,
					String appartment_number, String floor_number, String distrect,
					BranchData data, double lat, double lan)
			{	String url = Globals.baseUrl + "/addresses";
				ArrayList<KeyValuePair> params = new ArrayList<KeyValuePair>();
				params.add(new KeyValuePair("name", name));
				params.add(new KeyValuePair("city", city));
				params.add(new KeyValuePair("street", street));
				params.add(new KeyValuePair("profile_id", String.valueOf(Globals.userId)));
				params.add(new KeyValuePair("district", distrect));
				params.add(new KeyValuePair("appartement", String.valueOf(appartment_number)));
				params.add(new KeyValuePair("floor_number", String.valueOf(floor_number)));
				params.add(new KeyValuePair("building_number", String.valueOf(building_number)));
				params.add(new KeyValuePair("country", ""));
				params.add(new KeyValuePair("note", landMark));
				// Coordinates are sent only when both are non-zero, so a point on the equator or
				// the prime meridian is left out.
				if(lat != 0d && lan != 0d){
					params.add(new KeyValuePair("lat", String.valueOf(lat)));
					params.add(new KeyValuePair("lng", String.valueOf(lan)));
				}
				// A zone id other than -1 links the address to a zone; otherwise it is linked to
				// the branch id.
				if (data.zone_id != -1)
				{
					params.add(new KeyValuePair("zone[id]", String.valueOf(data.zone_id)));
				} else
					params.add(new KeyValuePair("branch[id]", String.valueOf(data.id)));

				NetworkOperation operation = new NetworkOperation(NetworkOperation.Method.POST, params, url){

					@Override
					public void operationFinished(String result)
					{				
						Utilities.dismissPresistantProgressDialog();
						// The response body is handed to update_address, which expects the full
						// address list as a JSON array.
						update_address(result);
						
					}

					@Override
					public void operationFailed(String errorMessage, int responseCode)
					{
						Utilities.dismissPresistantProgressDialog();
						
					}
					
				};
				operation.addRequestHeader("X-ApiKey", Globals.apiKey);
				operation.execute();
				Utilities.showPresistantProgressDialog(getActivity(), getResources()
						.getString(R.string.adding_new_address)+"...");
			}
			
			@Override
			public void onDeleteAddress(Long addressId)
			{
				// Uses DELETE with an empty parameter list; the id is only in the path.
				String url = Globals.baseUrl + "/addresses/" + addressId;
				ArrayList<KeyValuePair> params = new ArrayList<KeyValuePair>();
				NetworkOperation operation = new NetworkOperation(NetworkOperation.Method.DELETE, params, url){

					@Override
					public void operationFinished(String result)
					{				
						Utilities.dismissPresistantProgressDialog();
						update_address(result);
						
					}

					@Override
					public void operationFailed(String errorMessage, int responseCode)
					{
						Utilities.dismissPresistantProgressDialog();
						
					}
					
				};
				operation.addRequestHeader("X-ApiKey", Globals.apiKey);
				operation.execute();
				Utilities.showPresistantProgressDialog(getActivity(), getResources()
						.getString(R.string.deleting_new_address)+"...");
			}
			
			// Does nothing, so cancelling makes no request.
			@Override
			public void onCancelAddress()
			{
				
			}
			
			@Override
			public void onEditAddress(Long addressId, String name, String city,
					String landMark, String street, String building_number,
					String appartment_number, String floor_number, String distrect,
					BranchData data, double lat, double lan)
			{
				// Sends the same fields as adding, plus the id, as a PUT to the address's own URL.
				String url = Globals.baseUrl + "/addresses/" + addressId;
				ArrayList<KeyValuePair> params = new ArrayList<KeyValuePair>();
				params.add(new KeyValuePair("id", String.valueOf(addressId)));
				params.add(new KeyValuePair("name", name));
				params.add(new KeyValuePair("city", city));
				params.add(new KeyValuePair("street", street));
				params.add(new KeyValuePair("profile_id", String.valueOf(Globals.userId)));
				params.add(new KeyValuePair("district", distrect));
				params.add(new KeyValuePair("appartement", String.valueOf(appartment_number)));
				params.add(new KeyValuePair("floor_number", String.valueOf(floor_number)));
				params.add(new KeyValuePair("building_number", String.valueOf(building_number)));
				params.add(new KeyValuePair("country", ""));
				params.add(new KeyValuePair("note", landMark));
				if(lat != 0d && lan != 0d){
					params.add(new KeyValuePair("lat", String.valueOf(lat)));
					params.add(new KeyValuePair("lng", String.valueOf(lan)));
				}
				if (data.zone_id != -1)
				{
					params.add(new KeyValuePair("zone[id]", String.valueOf(data.zone_id)));
				} else
					params.add(new KeyValuePair("branch[id]", String.valueOf(data.id)));

				NetworkOperation operation = new NetworkOperation(NetworkOperation.Method.PUT, params, url){

					@Override
					public void operationFinished(String result)
					{				
						Utilities.dismissPresistantProgressDialog();
						update_address(result);
						
					}

					@Override
					public void operationFailed(String errorMessage, int responseCode)
					{
						Utilities.dismissPresistantProgressDialog();
						
					}
					
				};
				operation.addRequestHeader("X-ApiKey", Globals.apiKey);
				operation.execute();
				Utilities.showPresistantProgressDialog(getActivity(), getResources()
						.getString(R.string.editing_new_address)+"...");
			}
		};
		// Only address rows carry a tag, so this preload happens only for edits.
		if(view.getTag()!= null){
			AddressData data = (AddressData)view.getTag();
			
			dialog.setAddress(data);
		}
		if(clicked){
			clicked = false;
			dialog.show(getActivity().getSupportFragmentManager(), "address_dialog");
		}

		
		
	}
	
	/**
	 * Replaces the cached addresses and their rows with the list from the server, then saves the
	 * account once every row is built.
	 */
	private void update_address(String json)
	{
		// The cache is emptied before parsing, so a response that is not a JSON array leaves the
		// list empty and the rows on screen unchanged.
		Globals.userAccount.addresses.clear();
		try
		{
			JSONArray arr = new JSONArray(json);
			// getView is the layout returned by onCreateView, so the rows go into the same
			// container that setupAddresses filled.
			LinearLayout layout = (LinearLayout)getView().findViewById(R.id.addresses_layout);
			layout.removeAllViews();
			// Numbering starts again from 1, in the server's order.
			for(int i= 0 ; i < arr.length() ; i++){
				AddressData address_obj = AddressData.parseJson(arr.getJSONObject(i));
				Globals.userAccount.addresses.add(address_obj);
				View addView = getActivity().getLayoutInflater().inflate(R.layout.address_layout, null);
				String address = String.format(getResources().getString(R.string.address_no), (i+1));
				((TextView)addView.findViewById(R.id.address_number)).setText(address+"	"+ address_obj.name);
				((TextView)addView.findViewById(R.id.address_number)).setTypeface(Globals.boldFont);


				String details = address_obj.getAddress();

				((TextView)addView.findViewById(R.id.address_details)).setText(details);
				((TextView)addView.findViewById(R.id.address_details)).setTypeface(Globals.boldFont);

				addView.setTag(address_obj);
				addView.setOnClickListener(this);
				layout.addView(addView);
			}
			Globals.userAccount.save(getActivity());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	
			
	}
	//facebook invite friends
	private void facebookAuthenticationandInviteFriends(){
		MainActivity mainActivity; 
		mainActivity = (MainActivity) this.getActivity();
		// The login result reaches this callback only because onActivityResult passes results to
		// the activity's shared callback manager.
		LoginManager loginManager = LoginManager.getInstance();
		loginManager.registerCallback(mainActivity.callbackManager, new FacebookCallback<LoginResult>() {

			@Override
			public void onCancel() {
				
			}

			@Override
			public void onError(FacebookException e) {
				Toast.makeText(getActivity(), R.string.facebooklLoginError, Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}

			@Override
			public void onSuccess(LoginResult loginResult) {
				System.out.println("logged in to facebook successfuly");
				inviteFriends();
				
			}
		});
		// Asks for read permissions only; the success callback then opens the invite.
		loginManager.logInWithReadPermissions(mainActivity, Arrays.asList("public_profile","email"));
	}
	//create invite friend dialog
	public void inviteFriends(){
		String appLinkUrl = "https://fb.me/APP_LINK_ID";
		// The invite dialog is shown only when the library says it can be; otherwise the call does
		// nothing.
		if (AppInviteDialog.canShow()) {
		    AppInviteContent content = new AppInviteContent.Builder()
		            .setApplinkUrl(appLinkUrl)
		            .build();
		    AppInviteDialog.show(this, content);
		}
	}
	/**
	 * Passes the activity result on to the activity's callback manager so the login callbacks
	 * registered above are called.
	 */
	@Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data)
	 {
	     super.onActivityResult(requestCode, resultCode, data);
	     ((MainActivity)getActivity()).callbackManager.onActivityResult(requestCode, resultCode, data);
	 }
}
