/*
 * Models an item attribute as a question with a list of selectable values, each value carrying its
 * own price per size. Globals.isArabic picks which language the question and value text are
 * returned in. parseJson builds the attribute and then each value through
 * AttributeValueData.parseJson.
 */
package com.telderen.master.data;

import com.telderen.master.utilities.Globals;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttributeData implements Cloneable{

	public int attributeId;
	public String name;
	public boolean isRequired;
	public String question;
	public String question_ar;
	public ArrayList<AttributeValueData> attributeValues;
	public String getQuestion(){
		return Globals.isArabic? question_ar : question;
	}
	public static AttributeData parseJson(JSONObject obj){
		
		AttributeData att = new AttributeData();
		
		att.attributeId = obj.optInt("item_attribute_id");
		// Required only when the string is exactly "on".
		att.isRequired = (obj.optString("is_required").equals("on"));
		att.name= obj.optString("name");
		att.question = obj.optString("question_body");
		att.question_ar = obj.optString("question_body_ar");
		
		// The object must carry an array under attribute_values, because optJSONArray gives null
		// otherwise and length() is called on it directly.
		JSONArray arr = obj.optJSONArray("attribute_values");
		att.attributeValues = new ArrayList<AttributeData.AttributeValueData>(arr.length());
		
		for (int i = 0; i < arr.length(); i++) {
			att.attributeValues.add(AttributeValueData.parseJson(arr.optJSONObject(i)));
		}
		
		return att;
	}
	/**
	 * Object.clone is shallow, so the copy shares the same attributeValues list and value objects.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	


	/**
	 * One selectable answer with text in both languages, stock and quantity limits, and prices per
	 * size. Values order by chosenPrice.
	 */
	public static class AttributeValueData implements Cloneable, Comparable<AttributeValueData>{
		public int id;
		public String photo;
		public boolean sizable;
		public String valueBody;
		public String valueBody_ar;
		public boolean outOfStock;
		public int maxQuantity;

		public Double chosenPrice;

		public String getValue(){
			return !Globals.isArabic?valueBody : valueBody_ar;
		}
		public ArrayList<SizeData> priceVariations;

		public static AttributeValueData parseJson(JSONObject jsonObject){
			AttributeValueData value = new AttributeValueData();
			
			value.id = jsonObject.optInt("id");
			value.photo = jsonObject.optString("photo");
			value.sizable = (jsonObject.optString("sizable").equals("on"));
			value.valueBody = jsonObject.optString("value_body");
			value.valueBody_ar = jsonObject.optString("value_body_ar");
			value.outOfStock = jsonObject.optBoolean("outofstock");
			// isNull is true both for a missing key and for JSON null, and either case stores -1.
			if(jsonObject.isNull("max_quantity")){
				value.maxQuantity = -1;
			}else{
				value.maxQuantity = jsonObject.optInt("max_quantity");	
			}
			
			// price_variations must be present as an array, as with attribute_values above.
			JSONArray arr = jsonObject.optJSONArray("price_variations");
			value.priceVariations = new ArrayList<SizeData>(arr.length());
			
			for (int i = 0; i < arr.length(); i++) {
				SizeData size = SizeData.parseJson(arr.optJSONObject(i));
				value.priceVariations.add(size);
			}

			// -1.0 marks that no price has been chosen yet. It also keeps chosenPrice non-null,
			// which compareTo relies on.
			value.chosenPrice = (-1.0);
			return value;
		}

		/**
		 * Every variation is scanned and the last one whose sizeId matches wins. With no match the
		 * first variation's price is used, so the list must not be empty. For example, with (1,
		 * 5.0) and (2, 7.5), sizeId 3 gives 5.0. A matched price of exactly -1.0 also falls back.
		 */
		public double getPrice(int sizeId) {
			double res = -1.0;
			for (int i = 0; i < priceVariations.size(); i++) {
				if (priceVariations.get(i).sizeId == sizeId)
					res = priceVariations.get(i).price;
			}
			if (res == -1.0) {
				res = priceVariations.get(0).price;
			}
			return res;
		}
		/**
		 * Sorts ascending by chosenPrice using Double.compareTo.
		 */
		@Override
		public int compareTo(AttributeValueData another){
			return this.chosenPrice.compareTo(another.chosenPrice);
		}
	}
}
