/*
 * Lists branches in their natural sort order, taken from the global branch list, which is parsed
 * from stored JSON on first use. If either global coordinate is 0, onCreate shows a message that
 * depends on whether GPS is enabled. It also wires the map button in the activity's header to open
 * BranchesMapFragment with the same list. Tapping a row opens BranchDetailsFragment for that
 * branch. onResume and onPause swap visibility between the map button and label and the last-order
 * button and label, so the map pair shows only while this list is resumed.
 */
package com.telderen.master.fragments;

import android.graphics.PorterDuff;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.telderen.master.MainActivity;
import com.telderen.master.R;
import com.telderen.master.adapters.BranchesAdapter;
import com.telderen.master.data.BranchData;
import com.telderen.master.network.NetworkOperation;
import com.telderen.master.utilities.Globals;
import com.telderen.master.utilities.Utilities;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Collections;

public class BranchesFragment extends ListFragment implements View.OnClickListener{

	BranchesAdapter mBranchesAdapter;
	FragmentManager mFragmentSwitcher;
	NetworkOperation menuOperation;
	ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainActivity.closeLocationListener();
		// Pushes content below the menu bar; BranchesMapFragment sets this padding to zero and
		// restores it in its onDestroy.
		getActivity().findViewById(R.id.content_frame).setPadding(0, 
				MainActivity.mMenu.getMenuHeight(), 0, 0);
		Tracker v3EasyTracker = EasyTracker.getInstance(getActivity());
		v3EasyTracker.set(Fields.SCREEN_NAME, "Branches List Android");
		v3EasyTracker.send(MapBuilder.createAppView().build());

		mBranchesAdapter = new BranchesAdapter(getActivity());
		setListAdapter(mBranchesAdapter);
		
		// Parsed once and cached in Globals.branchesList; later instances reuse it.
		if(Globals.branchesList==null)
			Globals.parseBranchesJson(Globals.getJson(getActivity()));
		
		// Sorts the shared list in place, so the map screen, which receives the same list, sees
		// the same order.
		Collections.sort(Globals.branchesList);
		mBranchesAdapter.SetBranches(Globals.branchesList);
		
		// A coordinate of 0 counts as no location fix. The GPS_opened message is shown when the
		// GPS provider is enabled, and open_GPS otherwise.
		if (Globals.lan == 0 || Globals.lat == 0)
		{
			FragmentActivity activity = getActivity();
			LocationManager service = (LocationManager) activity
					.getSystemService(getActivity().LOCATION_SERVICE);
			boolean enabled = service
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (enabled) {
				Utilities.showErrorMessage(getActivity(),
						getResources().getString(R.string.GPS_opened));
			} else  
				Utilities.showErrorMessage(getActivity(),
						getResources().getString(R.string.open_GPS));
		}
		
		mFragmentSwitcher = getActivity().getSupportFragmentManager();
		handelMenu();
	}
	
	private void handelMenu()
	{
		// The button belongs to the activity's layout, not this fragment's view. For Arabic, its
		// image is replaced before the MULTIPLY tint is applied to its drawable.
		ImageView v = (ImageView) getActivity().findViewById(R.id.branches_map_button);
		v.setVisibility(View.VISIBLE);
		if(Globals.isArabic)
			v.setImageResource(R.drawable.map_button_ar);
		v.getDrawable().setColorFilter(getResources().
				getColor(R.color.last_order_btn_color), PorterDuff.Mode.MULTIPLY);
		v.setOnClickListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Globals.currentLocation = Globals.FragmentId.HOMESCREEN;
		View v = super.onCreateView(inflater, container, savedInstanceState);
		MainActivity.setBackgroundBack(container);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = getListView();
		listView.setDividerHeight(0);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The adapter item at the clicked position is cast to BranchData and handed to the details
		// screen through its constructor.
		BranchData bd =  (BranchData) mBranchesAdapter.getItem(position);
		mFragmentSwitcher.beginTransaction()
				.replace(R.id.content_frame, new BranchDetailsFragment(bd)).commit();
	}

	@Override
	public void onClick(View button) {
		// Passes the shared global list itself to the map screen.
		mFragmentSwitcher.beginTransaction()
		.replace(R.id.content_frame, new BranchesMapFragment(Globals.branchesList)).commit();
	}

	@Override
	public void onPause() {
		getActivity().findViewById(R.id.branches_map_button).setVisibility(View.INVISIBLE);
		getActivity().findViewById(R.id.branches_map_label).setVisibility(View.INVISIBLE);
		getActivity().findViewById(R.id.last_order).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.last_order_label).setVisibility(View.VISIBLE);
		super.onPause();
	}

	@Override
	public void onResume() {
		getActivity().findViewById(R.id.branches_map_button).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.branches_map_label).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.last_order).setVisibility(View.INVISIBLE);
		getActivity().findViewById(R.id.last_order_label).setVisibility(View.INVISIBLE);
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
