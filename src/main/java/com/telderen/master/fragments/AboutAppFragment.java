package com.telderen.master.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telderen.master.MainActivity;
import com.telderen.master.R;
import com.telderen.master.utilities.Globals;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class AboutAppFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Globals.currentLocation = Globals.FragmentId.HOMESCREEN;
		MainActivity.setBackgroundBack(container);
		MainActivity.closeLocationListener();
		// Top padding equal to the menu height keeps this screen's content from sitting under the
		// menu bar.
		getActivity().findViewById(R.id.content_frame).setPadding(0, 
				MainActivity.mMenu.getMenuHeight(), 0, 0);
		View v = inflater.inflate(R.layout.about_app_fragment, null);
		TextView copyright = (TextView) v.findViewById(R.id.textView1);
		copyright.setText(Globals.copyright);
		copyright.setTypeface(Globals.boldFont );
		Tracker v3EasyTracker = EasyTracker.getInstance(getActivity());
		v3EasyTracker.set(Fields.SCREEN_NAME, "About App Android");
		v3EasyTracker.send(MapBuilder.createAppView().build());
		return v;
	}
}
