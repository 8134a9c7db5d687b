/*
 * Shows one promotion image. newInstance stores a name in the fragment's arguments, and
 * onCreateView appends ".png" to that name under Globals.promotionsImagePath and asks the shared
 * image downloader to load the result into the ImageView.
 */
package com.telderen.master.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telderen.master.R;
import com.telderen.master.utilities.Globals;

public class SliderIMGFragment extends Fragment {
	
	
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    
    public static final SliderIMGFragment newInstance(String msg) { 
        SliderIMGFragment f = new SliderIMGFragment();
        Bundle bdl = new Bundle(1);
        // pass in arguments
        bdl.putString(EXTRA_MESSAGE, msg);
        f.setArguments(bdl);
        return f;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The arguments exist only when the fragment was built through newInstance. The name
		// "sale", for example, loads promotionsImagePath + "sale.png".
		String msg = getArguments().getString(EXTRA_MESSAGE);

		View v = inflater.inflate(R.layout.slider_img_fragment,
				container, false);
		
		ImageView img = (ImageView)v.findViewById(R.id.img);
		Globals.imageDownloader.downloadImage(Globals.promotionsImagePath + msg + ".png", img, null, false);

		return v;
	}

}
