/*
 * Represents a menu item with text in two languages, a base price, size price variations and
 * attributes, plus the OrderItem entries added for it. Pricing goes through those entries:
 * getPrice sums each entry's calcPrice, and getItemPrice and getSizeName look up one entry by
 * index. getOrders creates the list lazily, mclear empties it, and mclone yields a copy with its
 * own list.
 */
package com.telderen.master.data;

import com.telderen.master.utilities.Globals;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemData implements Cloneable, Serializable {
	private static final long serialVersionUID = 1694631334974817271L;
	public String currency = "";
	public double price;
	public String desc;
	public String desc_ar;
	public int id;
	public String name;
	public String photo="";
	public boolean sizable;
	public int defaultSizeId;
	
	public int categoryId;
	public String name_ar;
	public ArrayList<OrderItem> orders;
	public boolean isOutOfStock;
	public int categoryIndex;
	
	public ArrayList<SizeData> priceVariations;
	public ArrayList<AttributeData> attributes;
	
	/**
	 * Returns 0 when there are no entries.
	 */
	public double getPrice() {
		double p = 0;
		for(OrderItem it: getOrders()){
			p+= it.calcPrice(priceVariations, price, sizable);
		}
		return p;
	}
	/**
	 * When the item is not sizable, the base price is returned whatever ind is. Otherwise ind must
	 * be a valid index into the orders.
	 */
	public double getItemPrice(int ind) {
		return (!sizable  )?  price: getOrders().get(ind).getprice(priceVariations);
	}
	/**
	 * Returns the localized name of the first variation matching the entry's size_id, or "" when
	 * none matches or the item is not sizable.
	 */
	public String getSizeName(int ind) {
		if(sizable){
			String s= "";
			for (int i = 0; i < priceVariations.size(); i++) {
				if (getOrders().get(ind).size_id == priceVariations.get(i).sizeId){
					return Globals.isArabic ? priceVariations.get(i).sizeNameAR : priceVariations.get(i).sizeName;
					
				}
			}
			return s;
		}else{
			return "";
		}
	}
	public int orderCount=0;
	public String notes="";

	/**
	 * Lazily creating the list means callers never receive null.
	 */
	public ArrayList<OrderItem> getOrders (){
		if(orders == null){
			orders = new ArrayList<OrderItem>();
		}
		return orders;
	}

	public String getName() {
		return Globals.isArabic ? name_ar : name;
	}
	public String getDesc() {
		return Globals.isArabic ? desc_ar: desc;
	}
	/**
	 * Does not create the list when it is absent.
	 */
	public void mclear() {
		if (orders != null)
			orders.clear();
		orderCount=0;
	}

	public static ItemData parse(JSONObject itemObject, int index, int categoryId){
		ItemData item = new ItemData();
		try {
			item.currency = itemObject.optString("currency").trim();
			item.desc = itemObject.getString("desc");
			item.desc_ar = itemObject.getString("desc_ar");
			item.id = itemObject.getInt("id");
			item.name = itemObject.getString("name");
			item.name_ar = itemObject.getString("name_ar");
			item.photo = itemObject.getString("photo");
			// optDouble yields NaN when price is missing, and 0 is used for a missing
			// default_size_id.
			item.price = itemObject.optDouble("price");
			item.isOutOfStock = itemObject.optBoolean("OutOfStock");
			item.sizable = itemObject.optBoolean("sizable");
			item.defaultSizeId = itemObject.optInt("default_size_id");
			
			
			JSONArray arr = itemObject.optJSONArray("price_variations");
			if(arr!=null){
				item.priceVariations = new ArrayList<SizeData>(arr.length());
				for(int i=0; i < arr.length(); i++)
				{
					item.priceVariations.add(SizeData.parseJson(arr.optJSONObject(i)));
				}
				// Sorting uses SizeData's natural ordering.
				Collections.sort(item.priceVariations);
			}else{
				item.priceVariations = new ArrayList<SizeData>();
			}
			// Unlike priceVariations, which becomes an empty list, attributes stays null when the
			// key is absent.
			arr = itemObject.optJSONArray("attributes");
			if(arr!=null){
				item.attributes = new ArrayList<AttributeData>(arr.length());
				for(int i=0; i < arr.length(); i++)
				{
					item.attributes.add(AttributeData.parseJson(arr.optJSONObject(i)));
				}
			}
			
			// These are set last, so after an earlier JSON error both stay 0.
			item.categoryId = categoryId;
			item.categoryIndex = index;
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return item;
	}
	/**
	 * Joins non-empty notes with ", ". For example, "no onions", "" and "extra cheese" give "no
	 * onions, extra cheese". getOrders in the loop condition runs before orders is read, so orders
	 * is non-null there.
	 */
	public String getNotes() {
		String notes ="";

		for (int i = 0; i < getOrders().size(); i++) {
			if (!orders.get(i).note.isEmpty()) {
				if (notes.length() > 0)
					notes+=", ";
				notes+= orders.get(i).note;

			}
		}

		return notes;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	/**
	 * clone is shallow. Copying the orders list lets the copy add or remove entries without
	 * touching the original, but the OrderItem objects, priceVariations and attributes stay
	 * shared.
	 */
	public ItemData mclone()throws CloneNotSupportedException {
		
		ItemData temp = (ItemData) this.clone();
		temp.orders = (ArrayList<OrderItem>) getOrders().clone();
		return temp;
	}
}
