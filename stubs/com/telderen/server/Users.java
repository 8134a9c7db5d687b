package com.telderen.server;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET /users/{id}, and the User object built from a stored user.
 * Later here: POST /authenticate, POST /users, PUT /users/{id}.
 */
class Users {

	static boolean handle(Server s, Request r) throws IOException, JSONException {
		if (r.is("GET", "users", "*")) {
			JSONObject user = s.user(r.id(1));
			if (user == null)
				return false;
			JSONObject res = full(s, user);
			res.put("last_order", lastOrder(s, user.getLong("id")));
			r.reply(200, res);
			return true;
		}
		return false;
	}

	/**
	 * the spec's User object (without last_order): the stored keys minus password and facebook_id, with the
	 * user's addresses, and orders_count / spent_money counted from the user's orders that are not cancelled
	 */
	static JSONObject full(Server s, JSONObject user) throws JSONException {
		JSONObject res = new JSONObject(user.toString());
		res.remove("password");
		res.remove("facebook_id");
		long id = user.getLong("id");
		JSONArray addresses = new JSONArray();
		for (JSONObject a : s.addressesOf(id)) {
			addresses.put(Addresses.full(a));
		}
		res.put("addresses", addresses);
		int count = 0;
		double spent = 0;
		for (JSONObject stored : s.ordersOf(id)) {
			if (stored.optInt("status_id", 1) == 4)
				continue;
			JSONObject order = Orders.full(s, stored);
			count++;
			spent += order.getDouble("total") + order.getDouble("taxes") + order.getDouble("delivery_charges");
		}
		res.put("orders_count", count);
		res.put("spent_money", Orders.round(spent));
		return res;
	}

	/** the Order object of the user's newest order (latest created_at, then highest id), or JSONObject.NULL */
	static Object lastOrder(Server s, long userId) throws JSONException {
		JSONObject newest = null;
		List<JSONObject> orders = s.ordersOf(userId);
		for (JSONObject o : orders) {
			if (newest == null || o.optLong("created_at") > newest.optLong("created_at")
					|| o.optLong("created_at") == newest.optLong("created_at") && o.optLong("id") > newest.optLong("id"))
				newest = o;
		}
		return newest == null ? JSONObject.NULL : Orders.full(s, newest);
	}
}
