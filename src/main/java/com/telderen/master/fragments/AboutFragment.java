/*
 * Builds the about screen from the locally stored JSON. onCreateView calls getJson, which fills
 * branchPhotos and the static desc. onStart then binds these to views found through the activity,
 * downloading up to three branch photos into fixed image slots or hiding the image strip when
 * there are none. Both buttons use this fragment as their click listener. A click swaps the
 * content frame to the branches list, to the feedback screen, or to sign-in first when no user is
 * signed in; when feedback is switched off, an error message is shown instead.
 */
package com.telderen.master.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telderen.master.MainActivity;
import com.telderen.master.R;
import com.telderen.master.utilities.Globals;
import com.telderen.master.utilities.Utilities;
import com.telderen.master.views.RoundRectangle;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutFragment extends Fragment implements View.OnClickListener{

	TextView about_text;
	RoundRectangle feedback, branches;
	ArrayList<String> branchPhotos;
	FragmentManager mFragmentSwitcher;
	/**
	 * Static, so the text is shared by all instances; getJson resets it to "" before parsing.
	 */
	static String desc = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Globals.currentLocation = Globals.FragmentId.HOMESCREEN;
		MainActivity.setBackgroundBack(container);
		MainActivity.closeLocationListener();
		getActivity().findViewById(R.id.content_frame).setPadding(0, 
				MainActivity.mMenu.getMenuHeight(), 0, 0);
		mFragmentSwitcher = getActivity().getSupportFragmentManager();

		View v = inflater.inflate(R.layout.about_fragment, null);
		branchPhotos = new ArrayList<String>();
		// Must run before onStart, which reads branchPhotos and desc.
		getJson();
		Tracker v3EasyTracker = EasyTracker.getInstance(getActivity());
		v3EasyTracker.set(Fields.SCREEN_NAME, "About Android");
		v3EasyTracker.send(MapBuilder.createAppView().build());
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Every lookup here goes through the activity, so it relies on the inflated layout already
		// being attached, as it is by onStart.
		RelativeLayout aboutBranchesImages = (RelativeLayout) getActivity().findViewById(R.id.about_images_view);
		feedback = (RoundRectangle) getActivity().findViewById(R.id.feedback_button);
		feedback.setColor(getResources().getColor(R.color.dark_button_Selected));
		branches = (RoundRectangle) getActivity().findViewById(R.id.branches_button);
		branches.setColor(getResources().getColor(R.color.dark_button_Selected));

		about_text = (TextView) getActivity().findViewById(R.id.about_text);
		
		branches.setOnClickListener(this);
		about_text.setTypeface( Globals.lightFont);
		about_text.setText(Html.fromHtml(desc));
		int id = 0;
		if (branchPhotos.isEmpty())
			aboutBranchesImages.setVisibility(View.GONE);
		else {
			// Photo j (1-based) goes to slot image1 to image3, and getJson adds at most three
			// entries. Each URL is the branch image path plus the photo name plus ".png", e.g.
			// name "x" gives path + "x.png".
			for(int j=1;j<=branchPhotos.size();j++)
			{
				id = 0;
				switch (j) {
				case 1:
					id = R.id.image1;
					break;
				case 2:
					id = R.id.image2;
					break;
				case 3:
					id = R.id.image3;
					break;
				default:
					break;
				}
				Globals.imageDownloader.downloadImage(Globals.aboutStoreBranchImagePath+
						branchPhotos.get(j-1)+".png",
						(ImageView) getActivity().findViewById(id),Globals.mask,false);
			}
			
			
		}
		((TextView)getActivity().findViewById(
				R.id.feedback_text)).setTypeface( Globals.lightFont);
		((TextView) getActivity().findViewById(
				R.id.branches_text)).setTypeface( Globals.lightFont);
		feedback.setOnClickListener(this);
        getActivity().findViewById(R.id.include1).bringToFront();
	}

	private void getJson() {
		desc = "";
		try {
			JSONObject obj = new JSONObject(Globals.getJson(getActivity()));
			
			// JSONObject.isNull is true for both missing and null keys. Those keys are skipped, so
			// the list keeps only the photos that are present, in key order.
			for(int i=1;i<=3;i++)
			{
				if (! obj.isNull("branch_photo_" + i))
					branchPhotos.add(obj.getString("branch_photo_" + i));
			}
	
			// A missing desc or desc_ar key throws JSONException, which is only printed, so desc
			// stays "" and the photos already read are kept.
			if (!Globals.isArabic)
				desc = obj.getString("desc");
			else
				desc = obj.getString("desc_ar");

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View view) {
		// Only the branches and feedback buttons register this listener, so any other id is
		// handled as the feedback button.
		if (R.id.branches_button == view.getId()) {
			MainActivity.mMenu._menuState = Globals.MenuState.CLOSED;
			mFragmentSwitcher.beginTransaction()
					.replace(R.id.content_frame, new BranchesFragment())
					.commit();
		} else {
			MainActivity.mMenu._menuState = Globals.MenuState.CLOSED;
			if (Globals.feedbackON) {
				// A userId of 0 sends the user to SignInUpFragment, with a FeedbackFragment passed
				// as its source; any other id goes straight to feedback.
				if (Globals.userId == 0) {
					SignInUpFragment frag = new SignInUpFragment();
					frag.setSource(new FeedbackFragment());
					mFragmentSwitcher.beginTransaction()
							.replace(R.id.content_frame, frag).commit();
				} else
					mFragmentSwitcher.beginTransaction()
							.replace(R.id.content_frame, new FeedbackFragment())
							.commit();
			} else
				Utilities.showErrorMessage(getActivity(), getActivity()
						.getResources()
						.getString(R.string.feedback_not_supported));
		}
	}

}
