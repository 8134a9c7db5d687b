/*
 * Shows every branch as a marker on a full-screen map and opens a branch's details when its
 * marker's info window is tapped. The list comes in through the constructor and is kept in the
 * arguments so onCreateView can read it back. onCreateView clears the content frame's top padding,
 * and onViewCreated sets up the map and brings the app menu above it. onDestroy restores the
 * padding to the menu height and, when this fragment is being removed, removes the map fragment.
 */
package com.telderen.master.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telderen.master.MainActivity;
import com.telderen.master.R;
import com.telderen.master.data.BranchData;
import com.telderen.master.utilities.Globals;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class BranchesMapFragment  extends Fragment {

	private GoogleMap mMap;
	ArrayList<BranchData> branches;
	
	/**
	 * Starts with an empty list, which onCreateView replaces whenever arguments are present.
	 */
	public  BranchesMapFragment() {
		branches = new ArrayList<BranchData>();
	}
	public  BranchesMapFragment(ArrayList<BranchData> b) {
		branches = b;
		Bundle args = new Bundle();
		args.putSerializable("branches", b);
		setArguments(args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (getArguments() != null)
			branches = (ArrayList<BranchData>) getArguments().getSerializable("branches");
		Globals.currentLocation = Globals.FragmentId.HOMESCREEN;
		Tracker v3EasyTracker = EasyTracker.getInstance(getActivity());
		v3EasyTracker.set(Fields.SCREEN_NAME, "Map Android");
		v3EasyTracker.send(MapBuilder.createAppView().build());

		getActivity().findViewById(R.id.content_frame).setPadding(0, 0, 0, 0);
		View v = inflater.inflate(R.layout.branches_map_fragment, null);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setUpMapIfNeeded();
		MainActivity.mMenu._appMenuView.bringToFront();
	}
	
	private void setUpMapIfNeeded() {
		if (mMap == null) {
			FragmentManager fm = getFragmentManager();
			SupportMapFragment f = ((SupportMapFragment) fm
					.findFragmentById(R.id.map));
			mMap = f.getMap();
			if (mMap != null) {
				setUpMap();
			}
		}
	}
	
	private void setUpMap() {
		// The bounds start at the int extremes, so the first branch replaces them. With an empty
		// list they stay unchanged, and the centre works out to (-0.5, -0.5), since (MIN_VALUE +
		// MAX_VALUE) / 2 is -0.5.
		double	lat_max=Integer.MIN_VALUE, lat_min=Integer.MAX_VALUE,
				lng_max=Integer.MIN_VALUE, lng_min=Integer.MAX_VALUE;
		for (BranchData branch : branches) {
			LatLng location = new LatLng(branch.lat, branch.lng);
			mMap.addMarker(new MarkerOptions().position(location)
					.title(branch.name)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker)));
			// For example, branches at (30, 31) and (32, 35) give latitude 30 to 32 and longitude
			// 31 to 35, so the centre is (31, 33).
			lat_max = Math.max(branch.lat, lat_max);
			lat_min = Math.min(branch.lat, lat_min);
			lng_max = Math.max(branch.lng, lng_max);
			lng_min = Math.min(branch.lng, lng_min);
		}
		// center the camera on the middle of the branches' bounding box
		LatLng location =  new LatLng((lat_max + lat_min) / 2, (lng_max + lng_min) / 2);
		mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {
				for (BranchData branch : branches) {
					// Markers are matched to branches by title, so when names repeat the first
					// branch in the list with that name is opened.
					if(marker.getTitle().equals(branch.name)){
						getActivity().getSupportFragmentManager().beginTransaction()
						.replace(R.id.content_frame, new BranchDetailsFragment(branch)).commit();
						break;
					}
				}
			}
		});
		// Uses zoom 10 however far apart the branches are, with a 100 ms animation.
		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 10), 100, 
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
		// Looks in getFragmentManager, the same manager setUpMapIfNeeded used to find the map.
		Fragment map = getFragmentManager().findFragmentById(R.id.map);
		if (isRemoving() && map != null)
			getFragmentManager().beginTransaction().remove(map).commit();
		getActivity().findViewById(R.id.content_frame).setPadding(0, MainActivity.mMenu.getMenuHeight(), 0, 0);
		super.onDestroy();
	}

}
