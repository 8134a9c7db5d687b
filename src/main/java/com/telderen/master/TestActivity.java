/*
 * Shows ProfileFragment with a hard-coded sample account. It builds a UserAccount with two
 * addresses, stores it in Globals.userAccount, then puts a new ProfileFragment into
 * content_layout. The account is assigned before the transaction, so it is already in Globals when
 * the fragment is added.
 */
package com.telderen.master;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.telderen.master.data.AddressData;
import com.telderen.master.data.UserAccount;
import com.telderen.master.fragments.ProfileFragment;
import com.telderen.master.utilities.Globals;

import java.util.ArrayList;

public class TestActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);

		UserAccount u=new UserAccount();
		u.firstName="Jorin";
		u.lastName="Halden";
		u.email="jorin.halden@mail.example";
		u.loyaltyPoints=123;
		u.photo="";
		u.addresses=new ArrayList<AddressData>();
		
		AddressData add=new AddressData();
		add.name="bane";
		add.street="hsdf  aksdjf oo";
		add.city="Cairot";
		u.addresses.add(add);
		
		AddressData add2=new AddressData();
		add2.name="mak";
		add2.street="hsdf  aksdjf oo";
		add2.city="Alex";
		u.addresses.add(add2);
		
		Globals.userAccount=u;
		
		Fragment f=new  ProfileFragment();
		// replace removes any fragment already in content_layout; commit schedules the change
		// rather than applying it at once.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_layout, f).commit();
	}

}
