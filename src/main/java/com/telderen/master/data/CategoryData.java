/*
 * Represents one menu category with names and descriptions in two languages and its list of menu
 * items. parse reads the category fields and then builds each item with ItemData.parse, passing
 * down the category's position and id.
 */
package com.telderen.master.data;

import com.telderen.master.utilities.Globals;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryData {
	public int id;
	public String name;
	public String name_ar;
	public String desc;
	public String desc_ar;
	public ArrayList<ItemData> items;
	public String getName() {
		// Using Locale.US keeps the uppercase result the same whatever the device locale is.
		return Globals.isArabic ? name_ar : name.toUpperCase(Locale.US);
	}
	public String getDesc() {
		return Globals.isArabic ? desc_ar : desc;
	}

	public static CategoryData parse(JSONObject menuObject, int index){
		CategoryData cat = new CategoryData();

		try {

			cat.id = menuObject.getInt("id");
			cat.name = menuObject.getString("name");
			cat.name_ar = menuObject.getString("name_ar");
			cat.desc = menuObject.getString("desc");
			// Only the Arabic description is optional and becomes an empty string. Every other key
			// is required.
			cat.desc_ar = menuObject.optString("desc_ar");

			JSONArray itemsArray = menuObject.getJSONArray("menu_items");

			cat.items = new ArrayList<ItemData>(itemsArray.length());
			for(int itemIndex=0; itemIndex<itemsArray.length(); itemIndex++)
			{
				JSONObject itemObject = itemsArray.getJSONObject(itemIndex);
				// The category id is read first, so each item receives it as its categoryId, and
				// index as its categoryIndex.
				ItemData item = ItemData.parse(itemObject, index, cat.id);
				cat.items.add(item);
			}

		} catch (JSONException e1) {
			// On failure, items may be null or only partly filled.
			e1.printStackTrace();
		}
		return cat;
	}
}
