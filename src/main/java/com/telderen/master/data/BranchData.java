/*
 * Represents a store branch parsed from JSON: its address, coordinates, hours, offered services,
 * charges and tax rate, plus its distance from the location held in Globals. Branches compare by
 * that distance, so sorting a list puts the nearest first.
 */
package com.telderen.master.data;

import com.telderen.master.utilities.Globals;
import com.telderen.master.utilities.Utilities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BranchData implements Comparable<BranchData>, Serializable {

	private static final long serialVersionUID = -7118177777042300749L;
	public int id;
	public String name;
	public AddressData address;
	public double lng;
	public double lat;
	public Double distance;
	public String opening;
	public String closing;
	public boolean do_deliver;
	public boolean do_pickup;
	public boolean do_dineIn;
	public double deliveryChargeofBranch;
	/**
	 * parse never sets the zone charge or zone id, so they stay at -1 unless assigned elsewhere.
	 */
	public double deliveryChargeofZone= -1;
	public double minAmount;
	public String phone_number;
	public int zone_id=-1;
	public double taxRate;
	
	/**
	 * A missing key stops parsing at that point. The exception is printed and the partly filled
	 * object is still returned, with later fields left at their defaults.
	 */
	public static BranchData parse(JSONObject branchObject, int position) {

		BranchData b = new BranchData();
		try {
			b.id = branchObject.getInt("id");
			b.name = branchObject.getString("name");
			b.address = AddressData.parseJson(branchObject.getJSONObject("address"));
			// The coordinates are read again with getDouble, so a missing lat or lng fails here
			// even though AddressData.parseJson would have defaulted it to 0.
			b.lng = branchObject.getJSONObject("address").getDouble("lng");
			b.lat = branchObject.getJSONObject("address").getDouble("lat");
			// The distance is computed once, from Globals.lat and Globals.lan as they stand at
			// parse time.
			b.distance = Utilities.getDistance(Globals.lat, Globals.lan, b.lat,
					b.lng);
			b.opening = branchObject.getString("openning_time");
			b.closing = branchObject.getString("closing_time");
			b.do_deliver = branchObject.getBoolean("do_deliver");
			b.do_pickup = branchObject.getBoolean("do_pickup");
			b.do_dineIn = branchObject.getBoolean("do_dinein");
			b.deliveryChargeofBranch = branchObject.getDouble("delivery_charges");
			b.minAmount = branchObject.getDouble("min_order_amount");
			b.taxRate = branchObject.getDouble("tax_percentage");
			b.phone_number  = branchObject.getString("phone");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return b;
	}

	public String getAddress(){
		return address.getAddress(); 
	}
	/**
	 * distance must be non-null. It stays null when parsing failed before it was computed.
	 */
	@Override
	public int compareTo(BranchData another) {
		return this.distance.compareTo(another.distance);
	}
}
