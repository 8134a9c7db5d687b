/*
 * Shows one branch's name, its address with opening hours, its distance, and a map marker. The
 * BranchData handed to the constructor is also put in the arguments bundle, and onCreate reads it
 * back from there, so the branch is restored when the fragment is re-created. onCreateView fills
 * the text views, then onViewCreated sets up the map once. onDestroy drops the map reference and,
 * if this fragment is being removed, also removes the map fragment from the activity's fragment
 * manager.
 */
package com.telderen.master.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telderen.master.R;
import com.telderen.master.data.BranchData;
import com.telderen.master.utilities.Globals;
import com.telderen.master.views.RoundRectangle;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

@SuppressLint("ValidFragment")
public class BranchDetailsFragment extends Fragment{

	BranchData branch;
	TextView  branch_name, branch_address, working_hours, distance; 
	private GoogleMap mMap;
	
	public  BranchDetailsFragment() {
	}
	
	/**
	 * The branch is serialized under the key "branch"; onCreate overwrites the field with the
	 * value read from that key.
	 */
	public  BranchDetailsFragment(BranchData bd) {
		branch = bd;
		Bundle args = new Bundle();
		args.putSerializable("branch", bd);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		branch = (BranchData) getArguments().getSerializable("branch");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Globals.currentLocation = Globals.FragmentId.HOMESCREEN;
		Tracker v3EasyTracker = EasyTracker.getInstance(getActivity());
		v3EasyTracker.set(Fields.SCREEN_NAME, "Branch Details Android");
		v3EasyTracker.send(MapBuilder.createAppView().build());

		View v = inflater.inflate(R.layout.branch_details_fragment, null);
		v.findViewById(R.id.map_details).setId(branch.id);
		
		branch_name =(TextView) v.findViewById(R.id.branch_name);
		branch_name.setTypeface( Globals.boldFont);
		branch_name.setText(branch.name);
		branch_address =(TextView) v.findViewById(R.id.branch_address);
		String s ;
		
		// The format takes the address, opening and closing times. For example, address "Main St",
		// opening "09:00" and closing "22:00" give "Main St \n Working Hours (09:00 - 22:00)". The
		// Arabic format uses the same three placeholders.
		if(!Globals.isArabic)
			s = "%s \n Working Hours (%s - %s)";
		else
			s = "%s \n \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd (%s - %s)";
		branch_address.setText(
						String.format(s,
				branch.address.getAddress(), branch.opening, branch.closing));
		branch_address.setTypeface(Globals.lightFont );

		RoundRectangle btnBack = (RoundRectangle) v.findViewById(R.id.branch_distancy_roundbtn);
		btnBack.setColor(getActivity().getResources().getColor(R.color.third_button_color));
		
		distance =(TextView) v.findViewById(R.id.branch_distance);
		distance.setTypeface(Globals.boldFont );
		// Both global coordinates must be non-zero to count as a known location. A distance of
		// 3.456 then prints "3.5 KM"; otherwise only " KM" is shown.
		if (Globals.lat != 0 && Globals.lan != 0)
			distance.setText(String.format("%.1f KM", branch.distance));
		else
			distance.setText(" KM");
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setUpMapIfNeeded();
	}
	
	/**
	 * The map fragment is looked up in the activity's fragment manager by R.id.map_details. If
	 * getMap returns null, no marker is added and mMap stays null.
	 */
	private void setUpMapIfNeeded() {
		if (mMap == null) {
			mMap = ((SupportMapFragment) getActivity().getSupportFragmentManager()
					.findFragmentById(R.id.map_details)).getMap();
			if (mMap != null) {
				setUpMap();
			}
		}
	}
	
	private void setUpMap() {
		LatLng location =  new LatLng(branch.lat, branch.lng);
		mMap.addMarker(new MarkerOptions().position(location).
				title(branch.name).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker)));
		// Centres on the branch at zoom 12 with a 100 ms animation; both callbacks do nothing.
		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 12), 100, 
				new GoogleMap.CancelableCallback() {

					@Override
					public void onFinish() {
						
					}
					@Override
					public void onCancel() {
						
					}
				});
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		mMap = null;
		// The map fragment is held by the activity's fragment manager, so it is removed
		// explicitly, and only when isRemoving() is true.
		Fragment fragment = (getActivity().getSupportFragmentManager()
				.findFragmentById(R.id.map_details));
		if (isRemoving() && fragment != null) {
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.remove(fragment);
			ft.commit();
		}
		super.onDestroy();
	}
}
