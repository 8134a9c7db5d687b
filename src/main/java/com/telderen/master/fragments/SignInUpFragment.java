/*
 * Fragment that switches one form between sign-in and sign-up and sends what the user typed, or
 * the user's Facebook profile, to the server's /authenticate and /users endpoints. onCreateView
 * wires the views and calls changeLayout once, so the screen opens in sign-in mode, and the shared
 * button then runs login() or createNewAccount() according to showingSignUp. Each of the four
 * network requests, on success, hands the server reply to parseJson. parseJson stores the account
 * in Globals and shared preferences, then replaces the content frame with source, or with a new
 * HomeScreenFragment when none was set. On the Facebook path the fragment tries to log in first
 * and registers the account only when the server answers 404.
 */
package com.telderen.master.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telderen.master.MainActivity;
import com.telderen.master.R;
import com.telderen.master.SplashActivity;
import com.telderen.master.data.KeyValuePair;
import com.telderen.master.data.UserAccount;
import com.telderen.master.network.NetworkOperation;
import com.telderen.master.utilities.Globals;
import com.telderen.master.utilities.Utilities;
import com.telderen.master.views.RoundRectangle;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class SignInUpFragment extends Fragment implements View.OnClickListener {
	EditText email;
	EditText password;
	EditText phone;
	EditText name;
	
	RoundRectangle nameRect, phoneRect, accountBtn;
	
	View facebookButton;
	
	TextView forgetpass;
	
	TextView accountTxt;
	
	/**
	 * True while the sign-up form is shown. It starts as true because the changeLayout call in
	 * onCreateView takes the else branch, shows the sign-in form and flips this to false.
	 */
	boolean showingSignUp = true;
	
	 TextView signUp_Login;
	 
	/**
	 * Fragment shown after a successful sign-in or sign-up. When null, parseJson creates a
	 * HomeScreenFragment and keeps it here, so setSource only has an effect if called before a
	 * request completes.
	 */
	Fragment source = null;
	
	View layout;
	
	View socialLayout;


	boolean animationLock = false;
	
	public  void setSource(Fragment source) {
		this.source = source;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Globals.currentLocation = Globals.FragmentId.HOMESCREEN;
		MainActivity.setBackgroundBack(container);
		MainActivity.closeLocationListener();
		
		// Adds top padding to the activity's content frame equal to the menu height, so this form
		// starts below the menu.
		getActivity().findViewById(R.id.content_frame).setPadding(0, MainActivity.mMenu.getMenuHeight(), 0, 0);
		
		View v = inflater.inflate(R.layout.fragment_signup, null);
		
		//typeface
		 TextView tv = (TextView)v.findViewById(R.id.welcome);
		 tv.setTypeface(Globals.boldFont);
		 tv = (TextView)v.findViewById(R.id.act_btn_text);
		 tv.setTypeface(Globals.boldFont);
		 
		 forgetpass = (TextView) v.findViewById(R.id.forget_password);
		 forgetpass.setTypeface(Globals.boldFont);
		 forgetpass.setPaintFlags(forgetpass.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG);  
		 
		 forgetpass.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The reset link comes from a string resource and is opened with ACTION_VIEW,
					// so whichever app handles that URL shows it.
					CharSequence url = getActivity().getResources().getText(R.string.forget_password_link);				
					
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) url));
					startActivity(myIntent);
				}
			});
		
		layout = v.findViewById(R.id.layout);
		
		RoundRectangle rect1 = (RoundRectangle) v.findViewById(R.id.roundRectangle1);
		rect1.setColor(Color.WHITE);
		email=(EditText) v.findViewById(R.id.emailSign);
		email.setHintTextColor(getResources().getColor(R.color.text_hint));
		email.setTypeface(Globals.lightFont);

		RoundRectangle rect2 = (RoundRectangle) v.findViewById(R.id.roundRectangle2);
		rect2.setColor(Color.WHITE);
		
		phoneRect = (RoundRectangle) v.findViewById(R.id.roundRectangle4);
		phoneRect.setColor(Color.WHITE);
		
		password=(EditText) v.findViewById(R.id.password);
		password.setHintTextColor(getResources().getColor(R.color.text_hint));
		password.setTypeface(Globals.lightFont);
		
		phone=(EditText) v.findViewById(R.id.phone);
		phone.setHintTextColor(getResources().getColor(R.color.text_hint));
		phone.setTypeface(Globals.lightFont);
		
		
		nameRect = (RoundRectangle) v.findViewById(R.id.roundRectangle3);
		nameRect.setColor(Color.WHITE);
		name=(EditText) v.findViewById(R.id.name);
		// The name hint resource is a format string, and "&" is substituted into its placeholder.
		name.setHint(String.format(getResources().getString(R.string.name), "&"));
		
		name.setHintTextColor(getResources().getColor(R.color.text_hint));
		name.setTypeface(Globals.lightFont);
		
		
		RoundRectangle signUpBtn = (RoundRectangle)v.findViewById(R.id.sign_up_btn);
		signUpBtn.setColor(getResources().getColor(R.color.dark_button_Selected));
		signUpBtn.setOnClickListener(this);
		signUp_Login = (TextView) v.findViewById(R.id.sign_up_text);
		signUp_Login.setTypeface(Globals.lightFont);
		
		
	    facebookButton  = v.findViewById(R.id.facebook_btn);
		facebookButton.setOnClickListener(this);
		socialLayout = v.findViewById(R.id.social_layout);
		
		accountTxt = (TextView) v.findViewById(R.id.act_btn_text);
		
		accountBtn = (RoundRectangle)v.findViewById(R.id.account_button);
		accountBtn.setColor(getResources().getColor(R.color.third_button_color));
		accountBtn.setOnClickListener(this);
		
		// Called once with showingSignUp still true, which sets up the sign-in views and leaves
		// the flag false.
		changeLayout();
		
		return v;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	public static String TAG = "Foool Tank - facebook";
	
	private void initAnimations() {}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		// The same button submits both forms. With showingSignUp false the sign-in fields are
		// visible, so login() reads only email and password.
		case R.id.sign_up_btn:
			if(!showingSignUp) 
				login();
			else
				createNewAccount();

			break;

		case R.id.facebook_btn:
			facebookAuthentication();			
			break;
			
		case R.id.account_button:
			changeLayout();
			break;
			
		default:
			break;
		}	
	}


	/**
	 * Registers a callback on the activity's callbackManager and then starts the Facebook login.
	 * The result comes back through onActivityResult, which forwards it to that manager. On
	 * success a Graph "me" request is sent, and its reply drives login(email, id).
	 */
	private void facebookAuthentication() {
		MainActivity mainActivity = (MainActivity) getActivity();
		LoginManager loginManager = LoginManager.getInstance();
		loginManager.registerCallback(mainActivity.callbackManager,
		        new FacebookCallback<LoginResult>() {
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
						GraphRequest request = GraphRequest.newMeRequest(
						        loginResult.getAccessToken(),
						        new GraphRequest.GraphJSONObjectCallback() {
						            @Override
						            public void onCompleted(JSONObject object, GraphResponse response) {
						            	try {
						                	
						                	// getString throws a JSONException when a field is
						                	// absent, for example "email" when that permission was
						                	// not granted. The catch below then shows the Facebook
						                	// error toast instead of logging in.
						                	String firstname = object.getString("first_name");
						                	String lastname = object.getString("last_name");
										    
										    String email = object.getString("email");
										    String id =  object.getString("id");
											  System.out.println("got user facebook data successfully ");
										    // The full name goes into the name field because
										    // login(email, id) reads it back from there when it
										    // has to register the user after a 404.
										    name.setText(firstname + " " + lastname);
										    login(email, id);

						                } catch (Exception e) {
						                    e.printStackTrace();
						                    Toast.makeText(getActivity(), R.string.facebooklLoginError, Toast.LENGTH_LONG).show();
						                }
						            }
						        });
						Bundle parameters = new Bundle();
						
						request.setParameters(parameters);
						request.executeAsync();
					}
		    });

		// Requests the public_profile and email read permissions, which the Graph reply above
		// needs in order to contain an email.
		loginManager.logInWithReadPermissions(mainActivity, Arrays.asList("public_profile", "email"));
		
	}
	
	// Facebook 
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarding to the activity's callbackManager is what makes the FacebookCallback
		// registered in facebookAuthentication fire.
		super.onActivityResult(requestCode, resultCode, data);
		((MainActivity)getActivity()).callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	
	
	/**
	 * Registers a Facebook user. The form's password and phone are not sent; facebook_id is sent
	 * in their place. The email is checked against the same pattern as the form.
	 */
	private void createNewAccount(final String email, final String id, final String first_name, final String last_name) {
		
		if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches())
		{
			Utilities.showErrorMessage(getActivity(), getResources().getString(R.string.invalid_email));
			return;
		}
		
		String url = Globals.baseUrl+"/users";
		
		ArrayList<KeyValuePair> params = new ArrayList<KeyValuePair>();
		params.add(new KeyValuePair("email", email));
		params.add(new KeyValuePair("facebook_id", id));
		// last_name is sent only when first_name is present. For the name "Ann", login passes ""
		// as the last name, so only first_name is sent.
		if(first_name.length() > 0) {
			params.add(new KeyValuePair("first_name", first_name));
			if(last_name.length() > 0 ) {
				params.add(new KeyValuePair("last_name", last_name));
			}
		}
		
		NetworkOperation signUpOperation = new NetworkOperation(NetworkOperation.Method.POST, params, url) {
			
			@Override
			public void operationFinished(String result) {
				Utilities.dismissPresistantProgressDialog();
				parseJson(result);
			}
			
			@Override
			public void operationFailed(String errorMessage, int responseCode) {
				Utilities.dismissPresistantProgressDialog();
				
				// A 500 response is reported as an existing account. Any other failure code gets
				// the general network error.
				String message = getResources().getString(
						responseCode == 500 ? R.string.account_exists : 
							R.string.genereal_network_error);

				Utilities.showErrorMessage(getActivity(), message);
			}
		};
		
		// The API key header has to be added before execute().
		signUpOperation.addRequestHeader("X-ApiKey", Globals.apiKey);
		signUpOperation.execute();
		// The progress dialog is shown after execute() starts the request, and operationFinished
		// or operationFailed dismisses it.
		try {
			Utilities.showPresistantProgressDialog(getActivity(), getResources().getString(R.string.creating_account));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Registers a user from the form. All four fields must be non-empty, and the email must match
	 * Patterns.EMAIL_ADDRESS, before anything is sent.
	 */
	private void createNewAccount() {
		
		String email = this.email.getText().toString();
		String password = this.password.getText().toString();
		String phone = this.phone.getText().toString();
		
		String first_name, last_name;
		StringBuffer obuffer = new StringBuffer();
		String name = this.name.getText().toString();

		if(email.length() == 0 || password.length() == 0 || phone.length() == 0
				|| name.length() == 0) {
			Utilities.showErrorMessage(getActivity(), getResources().getString(R.string.validation));
			return;
		}
		
		else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches() && email.length() != 0)
		{
			Utilities.showErrorMessage(getActivity(), getResources().getString(R.string.invalid_email));
			return;
		}
		
		else {		
				// Splits the name on single spaces. The first part becomes first_name and the rest
				// is rejoined as the last name, so "Mary Ann Lee" gives "Mary" and "Ann Lee". A
				// leading space, as in " Bob", gives an empty first_name, so neither name is sent.
				String nameSplit[] = name.split(" ");
				first_name = nameSplit[0];
				// split last name
				for(int i = 1; i < nameSplit.length; i++) {
					// A space is added only between the second and later parts, so the last name
					// has no leading space.
					if(i > 1) obuffer.append(" ");
					obuffer.append(nameSplit[i]);
				} 
				
		}
		
		String url = Globals.baseUrl+"/users";
		
		ArrayList<KeyValuePair> params = new ArrayList<KeyValuePair>();
		params.add(new KeyValuePair("email", email));
		params.add(new KeyValuePair("password", password));
		params.add(new KeyValuePair("phone", phone));
		if(first_name.length() > 0) {
			params.add(new KeyValuePair("first_name", first_name));
			if(obuffer.length() > 0 ) {
				params.add(new KeyValuePair("last_name", obuffer.toString()));
			}
		}
		
		NetworkOperation signUpOperation = new NetworkOperation(NetworkOperation.Method.POST, params, url) {
			
			@Override
			public void operationFinished(String result) {
				Utilities.dismissPresistantProgressDialog();
				parseJson(result);
			}
			
			@Override
			public void operationFailed(String errorMessage, int responseCode) {
				Utilities.dismissPresistantProgressDialog();
				String message = getResources().getString(
						responseCode == 500 ? R.string.account_exists : 
							R.string.genereal_network_error);
				Utilities.showErrorMessage(getActivity(), message);
			}
		};
		
		signUpOperation.addRequestHeader("X-ApiKey", Globals.apiKey);
		signUpOperation.execute();
		Utilities.showPresistantProgressDialog(getActivity(), getResources().getString(R.string.creating_account));
	}
	
	/**
	 * Logs in a Facebook user by email and facebook_id. A 404 is taken to mean the server has no
	 * such user, and the account is then created with the same email and id.
	 */
	private void login(final String email, final String id) {
		
		String url = Globals.baseUrl+"/authenticate";
		
		ArrayList<KeyValuePair> params = new ArrayList<KeyValuePair>();
		params.add(new KeyValuePair("email", email));
		params.add(new KeyValuePair("facebook_id", id));

		
		NetworkOperation loginOperation = new NetworkOperation(NetworkOperation.Method.POST, params, url) {
			
			@Override
			public void operationFinished(String result) {
				Utilities.dismissPresistantProgressDialog();
				SplashActivity.userUpdated = false;
				parseJson(result);
			}
			
			@Override
			public void operationFailed(String errorMessage, int responseCode) {
				Utilities.dismissPresistantProgressDialog();
				// unknown facebook user: register a new account
				if(responseCode == 404) {
					// The limit of 2 keeps everything after the first space as the last name: "Ann
					// Marie Lee" gives "Ann" and "Marie Lee".
					String [] userName = name.getText().toString().split(" ", 2);
					createNewAccount(email, id, userName[0], userName.length > 1 ? userName[1] : "");
					
				} else
					Utilities.showErrorMessage(getActivity(), getResources().getString(R.string.genereal_network_error));

			}
		};
		
		loginOperation.addRequestHeader("X-ApiKey", Globals.apiKey);
		loginOperation.execute();
		Utilities.showPresistantProgressDialog(getActivity(), getResources().getString(R.string.loging_in));
	}
	
	/**
	 * Signs in with the email and password from the form. Both must be non-empty and the email
	 * must match the pattern. A 404 reply is shown as login_not_found.
	 */
	private void login() {
		
		String email = this.email.getText().toString();
		String password = this.password.getText().toString();

		if(email.length() == 0 || password.length() == 0) {
			Utilities.showErrorMessage(getActivity(), getResources().getString(R.string.validation));
			return;
		}

		else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches() && 
				email.length() != 0) {
				Utilities.showErrorMessage(getActivity(), getResources().getString(R.string.invalid_email));
				return;
		}
		
		
		
		String url = Globals.baseUrl+"/authenticate";
		
		ArrayList<KeyValuePair> params = new ArrayList<KeyValuePair>();
		params.add(new KeyValuePair("email", email));
		params.add(new KeyValuePair("password", password));
		
		NetworkOperation loginOperation = new NetworkOperation(NetworkOperation.Method.POST, params, url) {
			
			@Override
			public void operationFinished(String result) {
				Utilities.dismissPresistantProgressDialog();
				SplashActivity.userUpdated = false;
				parseJson(result);
			}
			
			@Override
			public void operationFailed(String errorMessage, int responseCode) {
				Utilities.dismissPresistantProgressDialog();
				String message = getResources().getString(
						responseCode == 404 ? R.string.login_not_found : 
							R.string.genereal_network_error);
				Utilities.showErrorMessage(getActivity(), message);
			}
		};
		
		loginOperation.addRequestHeader("X-ApiKey", Globals.apiKey);
		loginOperation.execute();
		Utilities.showPresistantProgressDialog(getActivity(), getResources().getString(R.string.loging_in));
	}
	
	/**
	 * Shared success handler for all four requests. It sets Globals.userAccount and
	 * Globals.userId, saves the id to preferences, greets the user by first name and hides the
	 * keyboard, then saves the account and swaps in the destination fragment.
	 */
	protected void parseJson(String result) {
		
		UserAccount account = UserAccount.parseJson(result);
		Globals.userAccount = account;
		Globals.userId = account.id;
		
		SharedPreferences preferences = getActivity().getSharedPreferences(Globals.preferences_file_name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// commit() writes the user id to the private preferences file synchronously, before the
		// fragment is replaced.
		editor.putLong(Globals.preference_userId, account.id).commit();
		
		String toastMessage =  getResources().getString(R.string.welcome) +
				" " + account.firstName;
		Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_SHORT).show();
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			// Any view in this window can supply the token, so the password field is used to close
			// the soft keyboard.
			imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
		
		if(source == null) {
			source = new HomeScreenFragment();
		}
		
		account.save(getActivity());
		getActivity().getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.content_frame, source)
			.commit();
		
	}

	
	/**
	 * Toggles between the two forms and records a screen view in analytics each time. Sign-up
	 * shows the name and phone fields and hides the Facebook button and reset link. Sign-in does
	 * the reverse. The branch is chosen by the mode shown before the call.
	 */
	void changeLayout() {
		
		if(!showingSignUp) {
			Tracker tracker = EasyTracker.getInstance(getActivity());
			tracker.set(Fields.SCREEN_NAME, "Sign Up Android");
			tracker.send(MapBuilder.createAppView().build());
			
			nameRect.setVisibility(View.VISIBLE);
			
			accountTxt.setText(R.string.i_have_account);
			
			phoneRect.setVisibility(View.VISIBLE);
			
			socialLayout.setVisibility(View.GONE);
			
			forgetpass.setVisibility(View.GONE);
			
			signUp_Login.setText(R.string.sign_up);
			
		} else {
			
			Tracker tracker = EasyTracker.getInstance(getActivity());
			tracker.set(Fields.SCREEN_NAME, "Sign In Android");
			tracker.send(MapBuilder.createAppView().build());
			
			nameRect.setVisibility(View.GONE);
			
			accountTxt.setText(R.string.i_dont_have_account);
			
			socialLayout.setVisibility(View.VISIBLE);
			
			forgetpass.setVisibility(View.VISIBLE);
			
			signUp_Login.setText(R.string.login);
			
			phoneRect.setVisibility(View.GONE);
		}
		
		// The flag is flipped only after the views change, so afterwards it again names the form
		// on screen.
		showingSignUp = (showingSignUp) ? false : true;
	}
}
