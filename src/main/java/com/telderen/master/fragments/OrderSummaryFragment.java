/*
 * Shows an order summary screen whose checkout button replaces the content frame with the checkout
 * fragment.
 */
package com.telderen.master.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.telderen.master.MainActivity;
import com.telderen.master.R;

public class OrderSummaryFragment extends Fragment{
	FragmentManager mFragmentSwitcher;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment manager is taken in onCreate so the click handler can use it later.
		mFragmentSwitcher = getActivity().getSupportFragmentManager();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_order_summary, null);
		v.findViewById(R.id.check_list_btn).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.println("check out clicked");
				// The checkout fragment is added under MainActivity.tag so it can be found by that
				// tag; nothing is added to the back stack.
				mFragmentSwitcher.beginTransaction()
				.replace(R.id.content_frame, new checkoutFragment(), MainActivity.tag)
				.commit();
			}
		});
		return v;
	}





}
