/*
 * Holds one address parsed from a JSON object, with map coordinates and, when present, the id of a
 * branch, and turns it into a single line of text. parseJson fills the fields, and getAddress then
 * joins the ones that are not empty.
 */
package com.telderen.master.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressData implements Serializable {
	
	private static final long serialVersionUID = 8146978945370324857L;
	public long id;
	public String appartment;
	public String buildingNo;
	public String floorNo;
	public String phone;
	public String name;
	public String street;
	public String district;
	public String city;
	public String note;
	public double latitude;
	public double longitude;
	public BranchData branch=null;

	public static AddressData parseJson(JSONObject obj) throws JSONException{
		AddressData address = new AddressData();
		address.appartment = obj.optString("appartement");
		// Unlike the apartment, which falls back to an empty string, getString throws
		// JSONException when any of these keys is missing, so the whole parse fails.
		address.buildingNo = obj.getString("building_number");
		address.street = obj.getString("street");
		address.name = obj.getString("name");
		address.city = obj.getString("city");
		address.id = obj.getLong("id");
		address.floorNo = obj.getString("floor_number");
		address.district = obj.getString("district");
		address.note = obj.getString("note");
		// Missing or non-numeric coordinates become 0.
		address.latitude = obj.optDouble("lat",0);
		address.longitude = obj.optDouble("lng",0);
		if(obj.has("branch")){
			try{
				// Only the branch id is read. If the branch object itself can't be read, branch
				// stays null. If only its id fails, branch is left as a new BranchData with id 0.
				JSONObject branch = obj.getJSONObject("branch");
				address.branch = new BranchData();
				address.branch.id = (int) branch.getLong("id");
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return address;
	}
	/**
	 * Every text field must be non-null. For example, apartment "3", floor "2", building "12",
	 * street "Nile", an empty district and city "Cairo" give "apt:3,floor:2,12 Nile st,Cairo".
	 */
	public String getAddress(){
		StringBuilder sb = new StringBuilder();
		if(!appartment.isEmpty())
			sb.append("apt:"+appartment+",");
		if(!floorNo.isEmpty())
			sb.append("floor:"+floorNo+",");
		if(!buildingNo.isEmpty())
			sb.append(buildingNo+" ");
		if(!street.isEmpty())
			sb.append(street+" st,");
		if(!district.isEmpty())
			sb.append(district+",");
		if(!city.isEmpty())
			sb.append(city);
		return sb.toString();
	}
}
