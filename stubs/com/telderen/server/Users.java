// Part of the stand-in for the restaurant's server (see Server.java): the sign-in and user endpoints.
package com.telderen.server;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST /authenticate, POST /users, GET /users/{id}, PUT /users/{id}, and the User object built from a stored user.
 */
class Users {

	static boolean handle(Server s, Request r) throws IOException, JSONException {
		if (r.is("POST", "authenticate")) {
			JSONObject user = authenticate(s, r.param("email"), r.param("password"), r.param("facebook_id"));
			if (user == null)
				return false;
			r.reply(200, full(s, user));
			return true;
		}
		if (r.is("POST", "users")) {
			String email = r.param("email");
			if (email == null || email.isEmpty()) {
				r.reply(400, Request.error("email is needed"));
				return true;
			}
			if (byEmail(s, email) != null) {
				r.reply(500, Request.error("an account with this email exists"));
				return true;
			}
			JSONObject user = new JSONObject();
			for (String key : new String[] { "first_name", "last_name", "email", "phone", "password", "facebook_id" }) {
				if (r.param(key) != null)
					user.put(key, r.param(key));
			}
			r.reply(201, full(s, s.addUser(user)));
			return true;
		}
		if (r.is("PUT", "users", "*")) {
			JSONObject user = s.user(r.id(1));
			if (user == null)
				return false;
			for (String key : new String[] { "first_name", "last_name", "email", "phone" }) {
				if (r.param(key) != null)
					user.put(key, r.param(key));
			}
			if (r.param("gender") != null)
				user.put("gender", Integer.parseInt(r.param("gender")));
			if (r.param("birthdate") != null)
				user.put("birthdate", r.param("birthdate").isEmpty() ? 0 : Long.parseLong(r.param("birthdate")));
			r.reply(200, full(s, user));
			return true;
		}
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
	 * the user with this email and password, or with this facebook_id when one is given; null when none matches
	 */
	static JSONObject authenticate(Server s, String email, String password, String facebookId) {
		for (JSONObject user : s.users()) {
			if (facebookId != null ? facebookId.equals(user.optString("facebook_id", null))
					: email != null && email.equalsIgnoreCase(user.optString("email"))
							&& password != null && password.equals(user.optString("password", null)))
				return user;
		}
		return null;
	}

	/** the user with this email (case ignored), or null */
	static JSONObject byEmail(Server s, String email) {
		for (JSONObject user : s.users()) {
			if (email.equalsIgnoreCase(user.optString("email")))
				return user;
		}
		return null;
	}

	/**
	 * the User object the app reads (without last_order): the stored keys minus password and facebook_id, with the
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
