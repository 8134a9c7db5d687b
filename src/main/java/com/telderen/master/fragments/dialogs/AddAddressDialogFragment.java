/*
 * Shows an add-or-edit address form as a dialog and hands the result to abstract callbacks that
 * subclasses implement. If setAddress was called before the dialog is built, the form opens in
 * edit mode: it is prefilled, and its branch is looked up in Globals.branchesList. Otherwise the
 * branch is taken from Globals in per-branch checkout mode, or fetched from the server by
 * location. The user can override the branch through a BranchesListDialog. The "locate me" button
 * reverse-geocodes Globals.lat/lan on a worker thread to fill city, street and district.
 * Validation runs on Done before onAddNewAddress or onEditAddress is called.
 */
package com.telderen.master.fragments.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telderen.master.R;
import com.telderen.master.data.AddressData;
import com.telderen.master.data.BranchData;
import com.telderen.master.data.KeyValuePair;
import com.telderen.master.fragments.ProfileFragment;
import com.telderen.master.fragments.checkoutFragment;
import com.telderen.master.network.NetworkOperation;
import com.telderen.master.utilities.Globals;
import com.telderen.master.utilities.Utilities;
import com.telderen.master.views.RoundRectangle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AddAddressDialogFragment extends DialogFragment {
	RoundRectangle chosse_adress_button,doneButton,deleteButton;
	View Loading_address;
	TextView tip_text,title;
	/**
	 * Null means add mode and non-null means edit mode; it is read throughout onCreateDialog and
	 * the button handlers, so set it before the dialog is created.
	 */
	AddressData curAddress = null;
	BranchData nearstBranch = null;
	EditText name,city,street,building,app_num,floor,distric,landMark;
	TextView chosse_address;
	BranchesListDialog dialog;
	boolean branch=false;
	/**
	 * These stay 0 unless the locate-me geocoding succeeds, and they are passed as-is to
	 * onAddNewAddress and onEditAddress.
	 */
	double lat=0,lan=0;
	public void setAddress(AddressData curAddress){
		this.curAddress = curAddress; 
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		final View v  =  inflater.inflate(R.layout.fragment_add_address_dialog, null);
		Loading_address = v.findViewById(R.id.bransh_loading);
		tip_text = (TextView) v.findViewById(R.id.tip_text);
		tip_text.setTypeface(Globals.lightFont);
		title = (TextView) v.findViewById(R.id.title);
		title.setTypeface(Globals.boldFont);
		name = (EditText) v.findViewById(R.id.name);
		name.setTypeface(Globals.lightFont);
		city = (EditText) v.findViewById(R.id.city);

		city.setTypeface(Globals.lightFont);
		street = (EditText) v.findViewById(R.id.street);

		street.setTypeface(Globals.lightFont);
		building = (EditText) v.findViewById(R.id.building);

		building.setTypeface(Globals.lightFont);
		app_num = (EditText) v.findViewById(R.id.app_numer);
		app_num.setTypeface(Globals.lightFont);
		floor = (EditText) v.findViewById(R.id.floor);
		floor.setTypeface(Globals.lightFont);
		distric = (EditText) v.findViewById(R.id.distric);
		distric.setTypeface(Globals.lightFont);	
		landMark = (EditText) v.findViewById(R.id.landmarkEditText);
		landMark.setTypeface(Globals.lightFont);	
		final RoundRectangle locateMeLayout= (RoundRectangle) v.findViewById(R.id.locate_me_layout);
		((TextView) v.findViewById(R.id.done_text)).setTypeface(Globals.lightFont);
		((TextView) v.findViewById(R.id.delete_text)).setTypeface(Globals.lightFont);
		tip_text.setText(getActivity().getResources().getString(R.string.loading_branch)+"...");
		if(curAddress!=null){
			locateMeLayout.setVisibility(View.GONE);
			title.setText(R.string.editing_new_address);
			branch=true;
			Loading_address.setVisibility(View.GONE);
			// The branches list is parsed lazily from the cached JSON the first time any path here
			// needs it.
			if(Globals.branchesList==null){
				Globals.parseBranchesJson(Globals.getJson(getActivity()));
			}
			// The address's branch is matched by id. If nothing matches, nearstBranch stays null
			// and Done reports nearest_branch_error.
			for(int i=0;i<Globals.branchesList.size();i++){
				if(Globals.branchesList.get(i).id==curAddress.branch.id){
					nearstBranch = Globals.branchesList.get(i);

					if(tip_text!=null){
						tip_text.setText(nearstBranch.name);
					}
					break;
				}
			}
			branch=true;
		}else{
			// In add mode the branch search starts now; the server request may answer after the
			// rest of the form is built.
			getTheNearstBranch();
		}


		final ProgressBar locateMeProgress= (ProgressBar) v.findViewById(R.id.locate_me_progress);
		locateMeProgress.setVisibility(View.INVISIBLE);
		final TextView locateMeText= (TextView) v.findViewById(R.id.locate_me_txt);
		final ImageView locateMeImg= (ImageView) v.findViewById(R.id.locate_me_img);
		locateMeText.setTypeface(Globals.lightFont);
		locateMeLayout.setColor(getResources().getColor(R.color.light_button_notSelected));
		locateMeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				locateMeProgress.setVisibility(View.VISIBLE);
				locateMeImg.setVisibility(View.INVISIBLE);
				// A location of exactly 0,0 is treated as "no fix yet". The user only gets a
				// message, whose wording depends on whether GPS is on, and the spinner is reset.
				if(Globals.lat==0 && Globals.lan==0){
					if(((LocationManager)getActivity()
							.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled( LocationManager.GPS_PROVIDER )) {
						// yes, it's enabled
						Utilities.showErrorMessage(getActivity(), getResources().getString(R.string.GPS_opened));
					}else{
						Utilities.showErrorMessage(getActivity(), getResources().getString(R.string.open_GPS_detect_me));
					}
					locateMeProgress.setVisibility(View.INVISIBLE);
					locateMeImg.setVisibility(View.VISIBLE);
				}else{
					// the activity as it is now: the dialog may be gone when the geocoder answers
					final Activity activity = getActivity();
					// Geocoder.getFromLocation blocks, so it runs off the UI thread. Every view
					// update is posted back through runOnUiThread.
					Thread t= new Thread(){
						public void run (){      
							Geocoder geocoder;
							
							geocoder = new Geocoder(activity, Locale.getDefault());
							
								try {
									// Only the first match is requested and used.
									final List<Address> addresses = geocoder.getFromLocation(Globals.lat,Globals.lan, 1);
									if(addresses != null && addresses.size() > 0 ) {
									activity.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
												city.setText(addresses.get(0).getAddressLine(3) ); 
												street.setText(addresses.get(0).getAddressLine(0) ); 
												distric.setText(addresses.get(0).getAddressLine(1) ); 
												lat = Globals.lat;
												lan=Globals.lan;
												// On success the whole locate-me row is hidden, so
												// its spinner is not reset.
												locateMeLayout.setVisibility(View.GONE);
										}
									});
								}else{
									// An empty result is thrown as IOException so that it shares
									// the catch path that shows locate_me_error.
									throw new IOException("no address at the location");
								}
								} catch (IOException e) {
									e.printStackTrace();
									activity.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											locateMeProgress.setVisibility(View.INVISIBLE);
											locateMeImg.setVisibility(View.VISIBLE);
											locateMeText.setText(activity.getResources().getString(R.string.locate_me_error));
										}
									});
								}
							
						}};
					t.start();
				}

			}
		});
		if(Globals.branchesList==null){
			Globals.parseBranchesJson(Globals.getJson(getActivity()));
		}
		//collect the branches that deliver
		ArrayList<BranchData> doDeliverBranches = new ArrayList<>();
		// Only branches with do_deliver are kept. In per-branch checkout mode with a known nearest
		// branch, the list narrows to that one branch. For example, with delivering branches 3 and
		// 7 and nearest id 7, only 7 remains.
		for(int i =0;i<Globals.branchesList.size();i++){
			if(Globals.branchesList.get(i).do_deliver){
				
				if(Globals.modifyPerBranch && Globals.nearestBranch!=null && checkoutFragment.isInCheckout){
					if(Globals.branchesList.get(i).id==Globals.nearestBranch.id){
						doDeliverBranches.add(Globals.branchesList.get(i));
					}
				}
				else{
					doDeliverBranches.add(Globals.branchesList.get(i));
				}
				
			}
		}
		// Sorting relies on BranchData's own Comparable ordering.
		Collections.sort(doDeliverBranches);
		dialog = new BranchesListDialog();
		dialog.setLis(new BranchesListDialog.BranchChoosedLisner() {
			
			@Override
			public void setSelectedBranch(BranchData branch) {
				// In edit mode the choice is also written into curAddress.branch, because
				// onEditAddress receives curAddress.branch rather than nearstBranch.
				nearstBranch = branch;
				if(curAddress!=null){
					curAddress.branch=nearstBranch;
				}
				if(Loading_address.getVisibility()==View.VISIBLE){
					Loading_address.setVisibility(View.GONE);
				}
				tip_text.setText(branch.name);
				dialog.dismiss();
			}
		});
		chosse_adress_button = (RoundRectangle) v.findViewById(R.id.chosse_branch);
		chosse_adress_button.setColor(getResources().getColor(R.color.light_button_notSelected));
		chosse_adress_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//show dialog with branches
				dialog.show(getActivity().getSupportFragmentManager(),"chosse_branch");
				
			}

		});
		// This is the same pinned-branch condition used in getTheNearstBranch; the user may not
		// switch away from the pinned branch.
		if(Globals.modifyPerBranch && Globals.nearestBranch!=null && checkoutFragment.isInCheckout){
			chosse_adress_button.setVisibility(View.GONE);
		}
		doneButton = (RoundRectangle) v.findViewById(R.id.done_button);
		deleteButton = (RoundRectangle) v.findViewById(R.id.cancel_button);
		if(curAddress==null){
			((TextView) v.findViewById(R.id.delete_text)).setText(getActivity().getResources().getString(R.string.cancel));

		}
		if(curAddress!=null){
			name.setText(curAddress.name);
			city.setText(curAddress.city);
			street.setText(curAddress.street);
			building.setText(curAddress.buildingNo);
			app_num.setText(curAddress.appartment);
			floor.setText(curAddress.floorNo);
			distric.setText(curAddress.district);
		}
		doneButton.setColor(getResources().getColor(R.color.dark_button_Selected));
		deleteButton.setColor(getResources().getColor(R.color.dark_button_Selected));
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				ProfileFragment.clicked=true;
				checkoutFragment.clickedAddressCheckout=true;
				// The second button cancels in add mode (it is relabelled above) and deletes the
				// stored address in edit mode.
				if(curAddress==null){
					onCancelAddress();
				}else{
					onDeleteAddress(curAddress.id);
				}
				dismiss();
			}
		});
		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				ProfileFragment.clicked=true;
				checkoutFragment.clickedAddressCheckout=true;
				// Values are re-read from the view into locals that shadow the EditText fields.
				// Landmark is optional and is not validated.
				String name = ((EditText)v.findViewById(R.id.name)).getText().toString();
				String city = ((EditText)v.findViewById(R.id.city)).getText().toString();
				String street = ((EditText)v.findViewById(R.id.street)).getText().toString();
				String building_number = ((EditText)v.findViewById(R.id.building)).getText().toString();
				String appartment_number = ((EditText)v.findViewById(R.id.app_numer)).getText().toString();
				String floor_number = ((EditText)v.findViewById(R.id.floor)).getText().toString();
				String distrect = ((EditText)v.findViewById(R.id.distric)).getText().toString();
				String landMark = ((EditText)v.findViewById(R.id.landmarkEditText)).getText().toString();
				String message="";
				// Each missing item appends its label plus a newline. For example, with name and
				// floor empty, the text shown is fill_all_fields, then the name label, then the
				// floor label; trim removes the trailing newline.
				if(nearstBranch==null){
					message+=getResources().getString(R.string.nearest_branch_error)+"\n";
				}
				if(name.length()==0){
					message+= getResources().getString(R.string.address_name)+"\n";
				}
				if(appartment_number.length()==0){
					message+= getResources().getString(R.string.apt_no)+"\n";
				}
				if(floor_number.length()==0){
					message+= getResources().getString(R.string.floor_no)+"\n";
				}
				if(street.length()==0){
					message+= getResources().getString(R.string.address_street)+"\n";
				}
				if(distrect.length()==0){
					message+= getResources().getString(R.string.district)+"\n";
				}
				if(city.length()==0){
					message+= getResources().getString(R.string.address_city)+"\n";
				}
				if(building_number.length()==0){
					message+= getResources().getString(R.string.building_number)+"\n";
				}
				if(building_number.length()==0 || distrect.length()==0 || name.length()==0 || city.length()==0 
						|| street.length()==0 || appartment_number.length()==0 || floor_number.length()==0
						|| nearstBranch==null){
					message = message.trim();
					Utilities.showErrorMessage(getActivity(), getResources().getString(R.string.fill_all_fields) +"\n" + message);

				}else{
					if(curAddress==null){
						// Only new addresses are blocked when the chosen branch does not deliver;
						// the dialog stays open with an error.
						if(nearstBranch.do_deliver){
							onAddNewAddress(name, city, landMark,street, building_number, appartment_number, floor_number, distrect, nearstBranch,lat,lan);
							dismiss();
						}else{
							Utilities.showErrorMessageWithTitle(getActivity(), getActivity().getResources().getString(R.string.branch_no_delivery), getActivity().getResources().getString(R.string.branch_no_delivery_title));	
						}
					}else{
						onEditAddress(curAddress.id, name, city, landMark,street, building_number, appartment_number, floor_number, distrect, curAddress.branch,lat,lan);
						dismiss();
					}

				}
			}
		});
		final RoundRectangle nameLayout= (RoundRectangle) v.findViewById(R.id.name_layout);
		nameLayout.setColor(Color.WHITE);
		final RoundRectangle cityLayout= (RoundRectangle) v.findViewById(R.id.city_layout);
		cityLayout.setColor(Color.WHITE);
		final RoundRectangle streetLayout= (RoundRectangle) v.findViewById(R.id.street_layout);
		streetLayout.setColor(Color.WHITE);
		final RoundRectangle districLayout= (RoundRectangle) v.findViewById(R.id.distric_layout);
		districLayout.setColor(Color.WHITE);
		final RoundRectangle buildingLayout= (RoundRectangle) v.findViewById(R.id.buildingNo_layout);
		buildingLayout.setColor(Color.WHITE);
		final RoundRectangle appNumLayout= (RoundRectangle) v.findViewById(R.id.app_num_layout);
		appNumLayout.setColor(Color.WHITE);
		final RoundRectangle floorLayout= (RoundRectangle) v.findViewById(R.id.floorNo_layout);
		floorLayout.setColor(Color.WHITE);
		final RoundRectangle branchLayout= (RoundRectangle) v.findViewById(R.id.branch_layout);
		branchLayout.setColor(Color.WHITE);
		final RoundRectangle landMarkLayout= (RoundRectangle) v.findViewById(R.id.landmarkLayout);
		landMarkLayout.setColor(Color.WHITE);

		// Runs once after the first layout, removing itself first. It clears the backgrounds of
		// the parent and grandparent so that the dialog frame does not show behind the rounded
		// shapes.
		v.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressLint("NewApi") @Override
					public void onGlobalLayout() {

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
							v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						else
							v.getViewTreeObserver().removeGlobalOnLayoutListener(this);

						((View) v.getParent()).setBackgroundColor(Color.TRANSPARENT);
						if(((View) v.getParent()).getParent()!=null){
							View temp = (View) ((View) v.getParent()).getParent();
							temp.setBackgroundColor(Color.TRANSPARENT);
						}
					}
				});
		builder.setView(v);
		return builder.create();

	}
	/**
	 * When checkout pins a nearest branch, that branch is used at once with no network call;
	 * otherwise the server is asked.
	 */
	private void getTheNearstBranch(){
		if(Globals.modifyPerBranch && Globals.nearestBranch!=null && checkoutFragment.isInCheckout){
			nearstBranch = Globals.nearestBranch;

			tip_text.setText(nearstBranch.name);
			Loading_address.setVisibility(View.GONE);
		}else{
			requestTheNearstBranch();
		}
	}
	/**
	 * Subclasses supply storage for these callbacks. Each one is invoked before the dialog
	 * dismisses itself.
	 */
	public abstract void onCancelAddress();
	public abstract void onDeleteAddress(Long id);
	public abstract void onAddNewAddress(String name, String city, String landMark, String street,
			String buildingNumber,
			String apartmentNumber, String floorNumber, String district, BranchData nearstBranch2, double lat2, double lan2);
	public abstract void onEditAddress(Long id,String name, String city, String landMark, String street,
			String buildingNumber,
			String apartmentNumber, String floorNumber, String district, BranchData nearstBranch2, double lat2, double lan2);
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Clearing tip_text is what the null checks in the asynchronous callbacks test for, so
		// responses that arrive after dismissal do not touch the old view.
		tip_text = null;
		ProfileFragment.clicked=true;
		checkoutFragment.clickedAddressCheckout=true;
		dialog.dismiss();
		super.onDismiss(dialog);


	}
	/**
	 * Asks the server for the branch covering Globals.lat/lan. The request is sent only while no
	 * branch is known yet.
	 */
	private void requestTheNearstBranch(){
		String url = Globals.baseUrl+"/orders/get_branch_by_location";
		ArrayList<KeyValuePair> params = new ArrayList<KeyValuePair>();
		params.add(new KeyValuePair("lat", String.valueOf(Globals.lat)));
		params.add(new KeyValuePair("lng", String.valueOf(Globals.lan)));
		NetworkOperation operation = new NetworkOperation(NetworkOperation.Method.GET, params, url) {
			
			

			@Override
			public void operationFinished(String result) {
				branch=true;
				Loading_address.setVisibility(View.GONE);
				try {
					JSONObject branchObject = new JSONObject(result);
					// The JSON carries the branch id under "branch". Its top-level "id" and
					// "zone_charge" are stored on the matching shared branch entry as zone_id and
					// delivery charge, so other screens reading Globals.branchesList see them.
					int id = branchObject.getJSONObject("branch").getInt("id");
					if(Globals.branchesList==null){
						Globals.parseBranchesJson(Globals.getJson(getActivity()));
					}
					boolean find = false;
					for(int i=0;i<Globals.branchesList.size();i++){
						if(Globals.branchesList.get(i).id==id){
							Globals.branchesList.get(i).zone_id = branchObject.getInt("id");
							Globals.branchesList.get(i).deliveryChargeofZone = branchObject.getDouble("zone_charge");
							nearstBranch = Globals.branchesList.get(i);
							if(tip_text!=null){
								tip_text.setText(nearstBranch.name);
							}
							find = true;
							break;
						}
					}
					if(!find){
						couldNotFindAddress();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					couldNotFindAddress();
				}
			}

			

			@Override
			public void operationFailed(String errorMessage, int responseCode) {
				branch=true;
				Loading_address.setVisibility(View.GONE);
				// A 202 response means no delivery zone matched; any other failure shows a generic
				// load error.
				if(responseCode == 202){
					couldNotFindAddress();
				}else{
					if(tip_text!=null){
						tip_text.setText( getActivity().getResources().getString(R.string.faildLoadingBranch));
					}
				}
			}
		};
		operation.addRequestHeader("X-ApiKey", Globals.apiKey);
		operation.addRequestHeader("X-ApiVersion", "1.1");
		if(nearstBranch==null){
			operation.execute();
		}
	}
	/**
	 * Tells the user that no delivery zone matched and reveals the manual branch chooser. Any
	 * exception is printed and ignored.
	 */
	void couldNotFindAddress(){
		try{
			if(tip_text!=null){
				tip_text.setText(getActivity().getResources().getString(R.string.no_match_delivery_zone));
				chosse_adress_button.setVisibility(View.VISIBLE);
			}
		}catch(Exception e){
			e.printStackTrace();
		}

	}
}
