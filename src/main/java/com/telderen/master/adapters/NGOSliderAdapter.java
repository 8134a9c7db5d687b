/*
 * Pages one NGOSliderFragment per NgoData, giving each fragment only its position as a string.
 * Every fragment getItem creates is appended to the public fragmentsCreated list so callers can
 * reach it. Because saveState returns null, no page state survives recreation.
 */
package com.telderen.master.adapters;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.telderen.master.data.NgoData;
import com.telderen.master.fragments.NGOSliderFragment;

import java.util.ArrayList;

public class NGOSliderAdapter extends FragmentStatePagerAdapter {

    public ArrayList<NGOSliderFragment> fragmentsCreated = new ArrayList<NGOSliderFragment>();
	private ArrayList<NgoData> ngos;
	public NGOSliderAdapter(FragmentManager fm,
							ArrayList<NgoData> ngos) {
		super(fm);
		this.ngos = ngos;

	}

	@Override
	public Fragment getItem(int pos) {
        NGOSliderFragment x = NGOSliderFragment.newInstance(String.valueOf(pos));
        // The list grows on every getItem call, including repeat calls for the same position.
        fragmentsCreated.add(x);
		return x;
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public int getCount() {
		return ngos.size();
	}
}
