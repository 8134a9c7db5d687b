/*
 * Settings screen where the user picks English or Arabic, with each option shown by an on/off
 * indicator pair. On creation it reads the saved preference and shows the matching pair. Tapping
 * the option that is not active saves it through Globals.setLanguage, and the indicators change
 * only if Globals.isArabic then agrees with the choice.
 */
package com.telderen.master.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telderen.master.MainActivity;
import com.telderen.master.R;
import com.telderen.master.utilities.Globals;
import com.telderen.master.utilities.Globals.Language;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class SettingsFragment extends Fragment {

	/**
	 * Preference key used both to read the saved language and to write a new choice.
	 */
	public static String lang_settings = "lang_settings";
	TextView f_on,s_on;
	ImageView f_off,s_off;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Globals.currentLocation=Globals.FragmentId.HOMESCREEN;
		MainActivity.setBackgroundBack(container);
		MainActivity.closeLocationListener();
		getActivity().findViewById(R.id.content_frame).setPadding(0, MainActivity.mMenu.getMenuHeight(), 0, 0);

		Tracker easyTracker = EasyTracker.getInstance(getActivity());
		easyTracker.set(Fields.SCREEN_NAME, "Settings Android");
		easyTracker.send(MapBuilder.createAppView().build());
		View holader= (LinearLayout)inflater.inflate(R.layout.fragment_settings, null);
		f_on=(TextView)holader.findViewById(R.id.f_on);
		f_off=(ImageView)holader.findViewById(R.id.f_off);

		s_on=(TextView)holader.findViewById(R.id.s_on);
		s_off=(ImageView)holader.findViewById(R.id.s_off);

		// The "on" indicators are drawn with the icon typeface.
		f_on.setTypeface(Globals.icon);

		s_on.setTypeface(Globals.icon);
		// A stored true means Arabic; any other value shows English as selected.
		boolean arabic=Globals.getFromPrefrences( getActivity(),lang_settings);
		if(arabic) {
			setLanguage(Language.ARABIC);
		}else {
			setLanguage(Language.ENGLISH);
		}


		((TextView)holader.findViewById(R.id.size_name_item)).setTypeface(Globals.boldFont);


		((TextView)holader.findViewById(R.id.english_text)).setTypeface(Globals.boldFont);
		holader.findViewById(R.id.english_Select).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Acts only when English's on-indicator is hidden, meaning Arabic is selected. The
				// indicators switch only once Globals.isArabic reports English after the save.
				if(f_on.getVisibility()==View.INVISIBLE) {
					Globals.setLanguage(Language.ENGLISH,getActivity(),lang_settings);
					if(!Globals.isArabic) {
						setLanguage(Language.ENGLISH);
					}
				}
			}
		});

		((TextView)holader.findViewById(R.id.arabic_text)).setTypeface(Globals.boldFont);	
		holader.findViewById(R.id.arabic_Select).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirror of the English handler: acts only while English is active, and updates
				// the indicators once Globals.isArabic is true.
				if(s_on.getVisibility()==View.INVISIBLE) {
					Globals.setLanguage(Language.ARABIC,getActivity(),lang_settings);
					if(Globals.isArabic) {
						setLanguage(Language.ARABIC);
					}
				}
			}
		});


		return holader;


	}
	/**
	 * The f views belong to English and the s views to Arabic, and exactly one "on" view is
	 * visible after each call. Any Language other than ARABIC is treated as English.
	 */
	private void setLanguage(Language lang) {
		if(lang.equals(Language.ARABIC)) {
			f_off.setVisibility(View.VISIBLE);
			f_on.setVisibility(View.INVISIBLE);
			s_on.setVisibility(View.VISIBLE);
			s_off.setVisibility(View.INVISIBLE);

		}else {
			f_off.setVisibility(View.INVISIBLE);
			f_on.setVisibility(View.VISIBLE);
			s_on.setVisibility(View.INVISIBLE);
			s_off.setVisibility(View.VISIBLE);
		}

	}

}
