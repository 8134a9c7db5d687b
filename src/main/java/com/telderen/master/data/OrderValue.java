/*
 * Holds one chosen option of an order line as an id, a name and a price. These come either from a
 * menu attribute value priced for a size, or from the server's JSON with the name in the language
 * of Globals.isArabic.
 */
package com.telderen.master.data;

import com.telderen.master.data.AttributeData.AttributeValueData;
import com.telderen.master.utilities.Globals;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * an option chosen on an order line
 */
public class OrderValue implements Serializable {
	private static final long serialVersionUID = -2703315838406302525L;
	public int value_id;
	public String value_name;
	public double value_price;

	public OrderValue(AttributeValueData value, int sizeId) {
		value_id = value.id;
		value_name = value.getValue();
		value_price = value.getPrice(sizeId);
	}

	OrderValue(JSONObject obj) {
		value_id = obj.optInt("id");
		// The language is fixed at parse time, so a later language switch does not rename an
		// already parsed value.
		value_name = obj.optString(Globals.isArabic ? "value_body_ar" : "value_body");
		value_price = obj.optDouble("price", 0);
	}
}
