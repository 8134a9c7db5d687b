// Part of the stand-in for the restaurant's server (see Server.java): the service provider endpoints and the seed lookups.
package com.telderen.server;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET /serviceprovider and GET /serviceprovider/{branchId}, and lookups in the seed (menu, branches, zones).
 */
class ServiceProvider {

	static boolean handle(Server s, Request r) throws IOException, JSONException {
		if (r.is("GET", "serviceprovider")) {
			r.reply(200, s.seed());
			return true;
		}
		if (r.is("GET", "serviceprovider", "*")) {
			JSONObject branch = branch(s.seed(), r.id(1));
			if (branch == null)
				return false;
			r.reply(200, forBranch(s.seed(), branch));
			return true;
		}
		return false;
	}

	/**
	 * a copy of the seed whose categories are the branch's "menu_category_ids" (all when it has none),
	 * and whose loyalty gifts are only those still on that menu
	 */
	static JSONObject forBranch(JSONObject seed, JSONObject branch) throws JSONException {
		JSONObject res = new JSONObject(seed.toString());
		JSONArray ids = branch.optJSONArray("menu_category_ids");
		if (ids == null)
			return res;
		JSONArray categories = new JSONArray();
		JSONArray all = res.getJSONArray("categories");
		for (int i = 0; i < all.length(); i++) {
			if (contains(ids, all.getJSONObject(i).getLong("id")))
				categories.put(all.getJSONObject(i));
		}
		res.put("categories", categories);
		JSONArray gifts = new JSONArray();
		JSONArray allGifts = res.getJSONArray("loyalty_points");
		for (int i = 0; i < allGifts.length(); i++) {
			if (item(res, allGifts.getJSONObject(i).getLong("item_id")) != null)
				gifts.put(allGifts.getJSONObject(i));
		}
		res.put("loyalty_points", gifts);
		return res;
	}

	static boolean contains(JSONArray arr, long id) {
		for (int i = 0; i < arr.length(); i++) {
			if (arr.optLong(i) == id)
				return true;
		}
		return false;
	}

	/** the object with this "id" in the seed's array named key, or null */
	static JSONObject find(JSONObject seed, String key, long id) {
		JSONArray arr = seed.optJSONArray(key);
		for (int i = 0; arr != null && i < arr.length(); i++) {
			JSONObject o = arr.optJSONObject(i);
			if (o != null && o.optLong("id") == id)
				return o;
		}
		return null;
	}

	static JSONObject branch(JSONObject seed, long id) {
		return find(seed, "branches", id);
	}

	static JSONObject ngo(JSONObject seed, long id) {
		return find(seed, "ngos", id);
	}

	/** the menu item with this id in any category, or null */
	static JSONObject item(JSONObject seed, long id) {
		return findIn(seed, "categories", "menu_items", id);
	}

	/** the attribute value with this id among the item's attributes, or null */
	static JSONObject value(JSONObject item, long id) {
		return findIn(item, "attributes", "attribute_values", id);
	}

	/** the object with this "id" in the array named inner of any element of parent's array named outer, or null */
	static JSONObject findIn(JSONObject parent, String outer, String inner, long id) {
		JSONArray arr = parent.optJSONArray(outer);
		for (int i = 0; arr != null && i < arr.length(); i++) {
			JSONObject found = find(arr.optJSONObject(i), inner, id);
			if (found != null)
				return found;
		}
		return null;
	}

	/** as the app prices it: the price_variations entry of this size, else the first one, else "price" (else 0) */
	static double price(JSONObject priced, long sizeId) {
		JSONArray sizes = priced.optJSONArray("price_variations");
		if (sizes == null || sizes.length() == 0)
			return priced.optDouble("price", 0);
		for (int i = 0; i < sizes.length(); i++) {
			if (sizes.optJSONObject(i).optLong("size_id") == sizeId)
				return sizes.optJSONObject(i).optDouble("price", 0);
		}
		return sizes.optJSONObject(0).optDouble("price", 0);
	}

	/** the zone of the seed's "zones" that holds the point (the one with the nearest centre), or null */
	static JSONObject zoneAt(JSONObject seed, double lat, double lng) {
		JSONArray zones = seed.optJSONArray("zones");
		JSONObject best = null;
		double bestKm = Double.MAX_VALUE;
		for (int i = 0; zones != null && i < zones.length(); i++) {
			JSONObject zone = zones.optJSONObject(i);
			double km = distanceKm(lat, lng, zone.optDouble("lat"), zone.optDouble("lng"));
			if (km <= zone.optDouble("radius_km", 0) && km < bestKm) {
				best = zone;
				bestKm = km;
			}
		}
		return best;
	}

	/** great-circle distance */
	static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
