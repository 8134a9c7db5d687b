// Part of the stand-in for the restaurant's server (see Server.java): the address endpoints.
package com.telderen.server;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST /addresses, PUT /addresses/{id}, DELETE /addresses/{id}, each answering the user's whole list (oldest first,
 * so a new address is last), and the Address object built from a stored address.
 */
class Addresses {
	static boolean handle(Server s, Request r) throws IOException, JSONException {
		if (r.is("POST", "addresses")) {
			JSONObject user = s.user(parseId(r.param("profile_id")));
			if (user == null)
				return false;
			JSONObject address = new JSONObject();
			if (!fill(s, r, address))
				return true;
			s.addAddress(user.getLong("id"), address);
			r.reply(200, listOf(s, user.getLong("id")));
			return true;
		}
		if (r.is("PUT", "addresses", "*")) {
			JSONObject address = s.address(r.id(1));
			if (address == null)
				return false;
			if (fill(s, r, address))
				r.reply(200, listOf(s, address.getLong("user_id")));
			return true;
		}
		if (r.is("DELETE", "addresses", "*")) {
			JSONObject address = s.address(r.id(1));
			if (address == null)
				return false;
			s.addresses().remove(address);
			r.reply(200, listOf(s, address.getLong("user_id")));
			return true;
		}
		return false;
	}

	/**
	 * puts the request's address params into the address: the texts, lat/lng when sent, and the branch, from zone[id]
	 * (the zone's branch, the zone kept as "zone_id") or branch[id]; replies 400 and returns false when the branch is unknown
	 */
	static boolean fill(Server s, Request r, JSONObject address) throws IOException, JSONException {
		JSONObject branch, zone = null;
		if (r.param("zone[id]") != null) {
			zone = ServiceProvider.find(s.seed(), "zones", parseId(r.param("zone[id]")));
			branch = zone == null ? null : ServiceProvider.branch(s.seed(), zone.getLong("branch_id"));
		} else {
			branch = ServiceProvider.branch(s.seed(), parseId(r.param("branch[id]")));
		}
		if (branch == null) {
			r.reply(400, Request.error("a known zone[id] or branch[id] is needed"));
			return false;
		}
		for (String key : new String[] { "name", "city", "street", "district", "appartement", "floor_number",
				"building_number", "note" }) {
			if (r.param(key) != null)
				address.put(key, r.param(key));
		}
		if (r.param("lat") != null && r.param("lng") != null) {
			address.put("lat", Double.parseDouble(r.param("lat")));
			address.put("lng", Double.parseDouble(r.param("lng")));
		}
		address.put("branch", new JSONObject().put("id", branch.getLong("id")));
		address.put("zone_id", zone == null ? JSONObject.NULL : zone.get("id"));
		return true;
	}

	static long parseId(String id) {
		try {
			return Long.parseLong(id);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	static JSONArray listOf(Server s, long userId) throws JSONException {
		JSONArray res = new JSONArray();
		for (JSONObject a : s.addressesOf(userId)) {
			res.put(full(a));
		}
		return res;
	}

	/** the Address object the app reads: the stored keys without user_id and zone_id */
	static JSONObject full(JSONObject stored) throws JSONException {
		JSONObject res = new JSONObject(stored.toString());
		res.remove("user_id");
		res.remove("zone_id");
		return res;
	}
}
