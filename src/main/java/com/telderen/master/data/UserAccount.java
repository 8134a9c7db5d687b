/*
 * Holds the signed-in user's profile. parseJson builds it from a server JSON object, and save/load
 * keep it across runs by Java-serializing the whole object into a private app file. Every field
 * type, including AddressData in the list, has to stay serializable.
 */
package com.telderen.master.data;

import android.content.Context;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * the signed in user's profile
 */
public class UserAccount implements Serializable {
	/**
	 * Fixed so that files written by save still load after compatible class changes; changing it
	 * makes load fail for files already stored.
	 */
	private static final long serialVersionUID = -1580313347761066946L;
	static final String file_name = "user_account";
	public long id;
	public String firstName = "";
	public String lastName = "";
	public String email = "";
	public String phone = "";
	public String photo = "";
	public int gender;
	public long birthDate;
	public int loyaltyPoints;
	public double spentMoney;
	public int noOfOrders;
	public ArrayList<AddressData> addresses = new ArrayList<AddressData>();

	public static UserAccount parseJson(String json) {
		UserAccount account = new UserAccount();
		try {
			JSONObject obj = new JSONObject(json);
			account.id = obj.getLong("id");
			account.firstName = obj.optString("first_name");
			account.lastName = obj.optString("last_name");
			account.email = obj.optString("email");
			// A JSON null phone becomes an empty string rather than the string "null" that
			// optString would return for it.
			account.phone = obj.isNull("phone") ? "" : obj.getString("phone");
			account.photo = obj.optString("photo");
			account.gender = obj.optInt("gender");
			// The server sends seconds and the field holds milliseconds, e.g. 1000 becomes
			// 1000000; a missing value stays 0.
			account.birthDate = obj.optLong("birthdate") * 1000;
			account.loyaltyPoints = obj.optInt("loyalty_points");
			account.spentMoney = obj.optDouble("spent_money", 0);
			account.noOfOrders = obj.optInt("orders_count");
			JSONArray arr = obj.optJSONArray("addresses");
			for (int i = 0; arr != null && i < arr.length(); i++) {
				account.addresses.add(AddressData.parseJson(arr.getJSONObject(i)));
			}
		} catch (JSONException e) {
			// A missing id or a malformed address entry stops parsing here, and the partly filled
			// account is still returned.
			e.printStackTrace();
		}
		return account;
	}

	public void save(Context context) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(file_name, Context.MODE_PRIVATE));
			out.writeObject(this);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Throws when nothing was saved yet or the stored object cannot be read; the file stream is
	 * closed either way.
	 */
	public static UserAccount load(Context context) throws Exception {
		FileInputStream file = context.openFileInput(file_name);
		try {
			return (UserAccount) new ObjectInputStream(file).readObject();
		} finally {
			file.close();
		}
	}
}
