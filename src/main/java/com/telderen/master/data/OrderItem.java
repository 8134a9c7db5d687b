/*
 * Models one line of an order, which is either read from the server's JSON or built by the screens
 * with a size. The line prices itself, describes itself and writes itself into request parameters.
 * Extras picked with counts in extra_values_cnt become separate entries of extra_values only when
 * load_extraValues runs. calcPrice and build_param therefore see the extras as of the last load,
 * while getDescription reads the counts directly.
 */
package com.telderen.master.data;

import com.telderen.master.data.AttributeData.AttributeValueData;
import com.telderen.master.utilities.Globals;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * one line of an item in the order: its size, options, extras, note and quantity
 */
public class OrderItem implements Serializable {
	private static final long serialVersionUID = 6392114960353528411L;
	public int quantity = 1;
	/**
	 * -1 stands for no size chosen, and getprice then falls back to the first size.
	 */
	public int size_id = -1;
	public String note = "";
	public double price;
	public ArrayList<OrderValue> values = new ArrayList<OrderValue>();
	public ArrayList<OrderValue> extra_values = new ArrayList<OrderValue>();
	public HashMap<AttributeValueData, Integer> extra_values_cnt = new HashMap<AttributeValueData, Integer>();
	public HashMap<Integer, Integer> values_chossen = new HashMap<Integer, Integer>();
	/**
	 * Set only by the list constructor; without it getDescription names no size.
	 */
	ArrayList<SizeData> priceVariations;

	public OrderItem(ArrayList<SizeData> priceVariations) {
		this.priceVariations = priceVariations;
	}

	public OrderItem(int sizeId) {
		size_id = sizeId;
	}

	OrderItem(JSONObject line) {
		quantity = line.optInt("quantity", 1);
		size_id = line.optInt("size_id", -1);
		price = line.optDouble("price", 0);
		note = line.isNull("note") ? "" : line.optString("note");
		JSONArray arr = line.optJSONArray("values");
		// The null check lets a line with no values array parse with an empty list.
		for (int i = 0; arr != null && i < arr.length(); i++) {
			values.add(new OrderValue(arr.optJSONObject(i)));
		}
		arr = line.optJSONArray("extra_values");
		for (int i = 0; arr != null && i < arr.length(); i++) {
			extra_values.add(new OrderValue(arr.optJSONObject(i)));
		}
	}

	/**
	 * the price of the whole line: the size's price or the item's, with the options and extras, times the quantity
	 */
	public double calcPrice(ArrayList<SizeData> priceVariations, double basePrice, boolean sizable) {
		// With size price 10, one option at 2, two extras at 1 each and quantity 3, this gives
		// (10+2+1+1)*3 = 42.
		double p = sizable ? getprice(priceVariations) : basePrice;
		for (OrderValue v : values) {
			p += v.value_price;
		}
		for (OrderValue v : extra_values) {
			p += v.value_price;
		}
		return p * quantity;
	}

	/**
	 * the price of the chosen size
	 */
	public double getprice(ArrayList<SizeData> priceVariations) {
		for (SizeData size : priceVariations) {
			if (size.sizeId == size_id)
				return size.price;
		}
		// When no size matches size_id, the first listed size's price is used, or 0 when there are
		// no sizes.
		return priceVariations.isEmpty() ? 0 : priceVariations.get(0).price;
	}

	/**
	 * one entry in extra_values for each unit counted in extra_values_cnt
	 */
	public void load_extraValues() {
		// Clearing first stops repeated loads from doubling entries; a value counted 2 gives two
		// entries, each priced for size_id.
		extra_values.clear();
		for (Map.Entry<AttributeValueData, Integer> e : extra_values_cnt.entrySet()) {
			for (int i = 0; i < e.getValue(); i++) {
				extra_values.add(new OrderValue(e.getKey(), size_id));
			}
		}
	}

	public String getDescription() {
		StringBuilder sb = new StringBuilder(quantity + " x");
		if (priceVariations != null) {
			for (SizeData size : priceVariations) {
				if (size.sizeId == size_id)
					sb.append(" ").append(Globals.isArabic ? size.sizeNameAR : size.sizeName);
			}
		}
		for (OrderValue v : values) {
			sb.append(", ").append(v.value_name);
		}
		// Extras with a count of 0 are skipped, and the HashMap gives them in no fixed order.
		for (Map.Entry<AttributeValueData, Integer> e : extra_values_cnt.entrySet()) {
			if (e.getValue() > 0)
				sb.append(", ").append(e.getValue()).append(" ").append(e.getKey().getValue());
		}
		if (!note.isEmpty())
			sb.append(", ").append(note);
		return sb.toString();
	}

	/**
	 * adds this line to the order's request as paramName[index][...]
	 */
	public void build_param(ArrayList<KeyValuePair> params, String paramName, int index, ItemData parentItem, int orderIndex,
			boolean isMoneyBack) {
		// With paramName "items" and index 0, the keys read like "items[0][quantity]".
		String line = paramName + "[" + index + "]";
		params.add(new KeyValuePair(line + "[menu_item_id]", String.valueOf(parentItem.id)));
		params.add(new KeyValuePair(line + "[quantity]", String.valueOf(quantity)));
		params.add(new KeyValuePair(line + "[size_id]", String.valueOf(size_id)));
		// The price sent comes from parentItem.getItemPrice(orderIndex), not from calcPrice.
		params.add(new KeyValuePair(line + "[price]", String.valueOf(parentItem.getItemPrice(orderIndex))));
		params.add(new KeyValuePair(line + "[note]", note));
		params.add(new KeyValuePair(line + "[loyalty]", isMoneyBack ? "1" : "0"));
		for (int j = 0; j < values.size(); j++) {
			params.add(new KeyValuePair(line + "[values][" + j + "]", String.valueOf(values.get(j).value_id)));
		}
		// Each extra unit is its own indexed entry, so an extra taken twice is sent twice.
		for (int j = 0; j < extra_values.size(); j++) {
			params.add(new KeyValuePair(line + "[extra_values][" + j + "]", String.valueOf(extra_values.get(j).value_id)));
		}
	}
}
