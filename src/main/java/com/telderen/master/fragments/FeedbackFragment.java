/*
 * Shows a feedback text box and posts its trimmed text to the server's feedback endpoint, tagged
 * with the signed-in account id, or opens the sign-in screen instead when no account is signed in.
 * onCreateView updates shared navigation state, pads the content frame below the app menu, records
 * an analytics screen view and inflates the layout. onStart then finds the views through the
 * activity and wires the send button. Sending shows a progress dialog that one of the two network
 * callbacks dismisses before showing a toast and returning home, or showing a generic network
 * error.
 */
package com.telderen.master.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telderen.master.MainActivity;
import com.telderen.master.R;
import com.telderen.master.data.KeyValuePair;
import com.telderen.master.network.NetworkOperation;
import com.telderen.master.utilities.Globals;
import com.telderen.master.utilities.Utilities;
import com.telderen.master.views.RoundRectangle;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;

public class FeedbackFragment extends Fragment {
		
		EditText feedback_editText;
		RoundRectangle send;
		TextView top_text;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			
			// Records the current screen in shared Globals state; the value set here is
			// HOMESCREEN.
			Globals.currentLocation = Globals.FragmentId.HOMESCREEN;
			MainActivity.setBackgroundBack(container);
			MainActivity.closeLocationListener();
			// Top padding equal to the app menu's height keeps the fragment's content below the
			// menu bar.
			getActivity().findViewById(R.id.content_frame).setPadding(0, MainActivity.mMenu.getMenuHeight(), 0, 0);

			Tracker v3EasyTracker = EasyTracker.getInstance(getActivity());
			// This screen name value will remain set on the default tracker
			// sent hits until it is set to a new value or to null.
			v3EasyTracker.set(Fields.SCREEN_NAME, "Feedback Android");
			v3EasyTracker.send(MapBuilder.createAppView().build());
			
			View v = inflater.inflate(R.layout.feed_fragment, null);

			((EditText) v.findViewById(R.id.feedback_text)).setHintTextColor(getResources().getColor(R.color.text_hint));

			return v;
			
		}
		
		@Override
	    public void onStart(){
	        super.onStart();
	        
	        // The views are looked up through the activity, which works here because by onStart
	        // this fragment's view is attached to the activity's hierarchy.
	        getActivity().findViewById(R.id.include1).bringToFront();
	        
	        top_text = (TextView) getActivity().findViewById(R.id.feedback_upper_text);
	        feedback_editText = (EditText) getActivity().findViewById(R.id.feedback_text);
	       
	        ((TextView) getActivity().findViewById(R.id.send_feedback_txt)).setTypeface(Globals.boldFont);
	        
	        send = (RoundRectangle) getActivity().findViewById(R.id.send_feedback);
	        send.setColor(getActivity().getResources().getColor(R.color.third_button_color));
	        send.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					send_feedback();				
				}
	        	
	        });
	        
	        feedback_editText.setTypeface(Globals.lightFont);
	        top_text.setTypeface(Globals.boldFont);
	        
	    }
		
		private void send_feedback() {
			
			// A userId of 0 means no one is signed in; the sign-in screen replaces this one and
			// the typed text is not sent.
			if(Globals.userId == 0){
				getActivity().getSupportFragmentManager()
						.beginTransaction()
						.replace(
								R.id.content_frame,
								new SignInUpFragment(),
								MainActivity.tag).commit();
			}else{
				String feedback = feedback_editText.getText().toString().trim();
				
				// Trimming first means whitespace-only input counts as empty, e.g. "   " trims to
				// length 0 and shows the error without any request.
				if (feedback.length() == 0) {
					Utilities.showErrorMessage(getActivity(),
							getResources().getString(R.string.feedback_empty));
					return;

				}
				
				String url = Globals.baseUrl
						+ "/feedback";
				// Sent as three form fields: the message text, the numeric account id as a string,
				// and a fixed source of "Android".
				ArrayList<KeyValuePair> params = new ArrayList<KeyValuePair>();
				
				params.add(new KeyValuePair("message", feedback));
				params.add(new KeyValuePair("account_id", String.valueOf(Globals.userId)));
				params.add(new KeyValuePair("source", "Android"));
				
				NetworkOperation op = new NetworkOperation(NetworkOperation.Method.POST, params,
						url) {

					@Override
					public void operationFinished(String result) {
						Utilities.dismissPresistantProgressDialog();
						Toast.makeText(getActivity(),
								getResources().getString(R.string.feedback_sent),
								Toast.LENGTH_SHORT).show();
						// The replace is not added to the back stack, so Back does not return to
						// the feedback screen after a successful send.
						getActivity().getSupportFragmentManager().beginTransaction()
								.replace(R.id.content_frame, new HomeScreenFragment()).commit();
					}

					@Override
					public void operationFailed(String errorMessage,
							int responseCode) {
						Utilities.dismissPresistantProgressDialog();
						Utilities.showErrorMessage(
								getActivity(),
								getResources().getString(
										R.string.genereal_network_error));
					}
				};
				// The dialog is shown before execute so it is already up when either callback
				// dismisses it.
				Utilities.showPresistantProgressDialog(getActivity(),
						getResources().getString(R.string.sending_feedback));
				// The API key header must be added before execute starts the request.
				op.addRequestHeader("X-ApiKey", Globals.apiKey);
				op.execute();
			}
		}
		
}
