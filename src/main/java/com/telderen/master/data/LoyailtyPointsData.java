/*
 * Represents a reward redeemable for points. parse reads the points and item id, then builds the
 * item as a copy of the menu item from Globals.itemsMap, emptied and given a single order at its
 * default size.
 */
package com.telderen.master.data;

import com.telderen.master.utilities.Globals;

import org.json.JSONException;
import org.json.JSONObject;

public class LoyailtyPointsData {



	public int mItemId;
	public int points;
	public ItemData mItem;
	public boolean selected = false;

	public static LoyailtyPointsData parse(JSONObject obj){
		LoyailtyPointsData ld = new LoyailtyPointsData();

		try {
			ld.points = obj.getInt("points");
			ld.mItemId = obj.getInt("item_id");
			try {
				// The item id must already be present in Globals.itemsMap. Because mclone gives
				// the copy its own orders list, mclear and the add below leave the menu item
				// untouched.
				ld.mItem = Globals.itemsMap.get(ld.mItemId).mclone();
				ld.mItem.mclear();
				ld.mItem.getOrders().add(new OrderItem(ld.mItem.defaultSizeId));
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ld;
	}
}
