/*
 * Parses a size and its price from JSON and orders sizes from cheapest to dearest.
 */
package com.telderen.master.data;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * one size of an item or of an item's option, with its price
 */
public class SizeData implements Comparable<SizeData>, Serializable {
	private static final long serialVersionUID = 4412085713203394416L;
	public int sizeId;
	public String sizeName;
	public String sizeNameAR;
	public double price;

	public static SizeData parseJson(JSONObject obj) {
		SizeData size = new SizeData();
		size.sizeId = obj.optInt("size_id");
		size.sizeName = obj.optString("name");
		size.sizeNameAR = obj.optString("name_ar");
		size.price = obj.optDouble("price", 0);
		return size;
	}

	@Override
	public int compareTo(SizeData another) {
		// Equal prices fall back to the id: two sizes at 5 with ids 2 and 7 sort with id 2 first.
		return price != another.price ? Double.compare(price, another.price) : sizeId - another.sizeId;
	}
}
