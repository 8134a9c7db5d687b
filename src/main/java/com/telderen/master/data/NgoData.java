/*
 * Represents a charity parsed from JSON: names, messages and activities in two languages, logo,
 * transaction type, meal price, a default flag and three rounding flags. parse fills the fields in
 * order, and a missing key stops it there.
 */
package com.telderen.master.data;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NgoData {
	public String logo;
	public String name;
	public String desc;
	public int id;
	public String name_ar;
	public String desc_ar;
	public String msg;
	public String msg_ar;
	public String transaction_type;
	public double meals_price;
	public boolean isDefault;
	public ArrayList<Boolean> rounding_options;
	
	public static NgoData parse(JSONObject ngoObject){
		NgoData ngo= new NgoData();
		
		// The list is created before parsing, so it is never null, though a failure can leave it
		// with fewer than three entries.
		ngo.rounding_options = new ArrayList<Boolean>();
		try {
			ngo.id = ngoObject.getInt("id");
			ngo.name = ngoObject.getString("name");
			ngo.name_ar = ngoObject.getString("name_ar");
			ngo.logo = ngoObject.getString("logo");
			ngo.msg = ngoObject.getString("message");
			ngo.msg_ar = ngoObject.getString("message_ar");
			ngo.transaction_type = ngoObject.getString("transaction_type");
			ngo.meals_price = ngoObject.getDouble("meal_price");
			// The description comes from the "activites" keys.
			ngo.desc = ngoObject.getString("activites");
			ngo.desc_ar = ngoObject.getString("activites_ar");
			ngo.isDefault = ngoObject.getBoolean("default_ngo");
			
			// Rounding options in order: 5, 10, 50
			if(ngoObject.getBoolean("round5")){
				ngo.rounding_options.add(true);
			}else{
				ngo.rounding_options.add(false);								
			}
			// Each check simply stores the JSON boolean, keeping the index for each rounding
			// amount fixed.
			if(ngoObject.getBoolean("round10")){
				ngo.rounding_options.add(true);
			}else{
				ngo.rounding_options.add(false);								
			}
			if(ngoObject.getBoolean("round50")){
				ngo.rounding_options.add(true);
			}else{
				ngo.rounding_options.add(false);								
			}
		} catch (JSONException e) {
			// Fields after the failing key keep their defaults.
			e.printStackTrace();
		}
		return ngo;
	}
}
