// Part of the stand-in for the restaurant's server (see Server.java): the order endpoints.
package com.telderen.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET /orders/get_branch_by_location, GET /orders (a user's orders), POST /orders, GET /orders/{id},
 * PUT /orders/{id} (status_id, favorite), and the Order object built from a stored order.
 *
 * A stored order (Server.orders()) keeps what was ordered, by id:
 * {"id", "hash", "user_id", "status_id", "created_at" (epoch s), "delivery_time" (epoch s or null), "favorite",
 *  "delivery_type", "branch_id", "address_id" (or null), "ngo_id" (or null), "donations", "confirm_message",
 *  "cancel_reason", "delivery_charges" (optional amount; absent: the branch's for delivery, 0 otherwise),
 *  "lines": [{"menu_item_id", "quantity", "size_id", "price" (unit price of the item or its size, without options),
 *             "note", "loyalty" (bool), "values": [valueId], "extra_values": [valueId, one per unit],
 *             "name", "name_ar" (optional: the item's names when ordered, shown once the menu no longer has it)}]}
 */
class Orders {
	static final String[] statusNames = { "", "New", "Confirmed", "In progress", "Cancelled" };

	static boolean handle(Server s, Request r) throws IOException, JSONException {
		if (r.is("GET", "orders", "get_branch_by_location")) {
			branchByLocation(s, r);
			return true;
		}
		if (r.is("GET", "orders")) {
			list(s, r);
			return true;
		}
		if (r.is("POST", "orders")) {
			place(s, r);
			return true;
		}
		if (r.is("GET", "orders", "*")) {
			JSONObject stored = s.order(r.id(1));
			if (stored == null)
				return false;
			r.reply(200, full(s, stored));
			return true;
		}
		if (r.is("PUT", "orders", "*")) {
			update(s, r);
			return true;
		}
		return false;
	}

	/** GET /orders?offset&asize&userid&favorites: the user's orders (favourites only with favorites=1), newest first */
	static void list(Server s, Request r) throws IOException, JSONException {
		long userId = Long.parseLong(r.param("userid"));
		boolean favorites = "1".equals(r.param("favorites"));
		List<JSONObject> orders = new ArrayList<JSONObject>(s.ordersOf(userId));
		Collections.reverse(orders);
		JSONArray res = new JSONArray();
		int offset = Integer.parseInt(r.param("offset")), size = Integer.parseInt(r.param("asize"));
		for (JSONObject stored : orders) {
			if (favorites && !stored.optBoolean("favorite"))
				continue;
			if (offset-- <= 0 && res.length() < size)
				res.put(full(s, stored));
		}
		r.reply(200, res);
	}

	/**
	 * POST /orders: checks the user, the branch and (for delivery) the user's address, prices the lines from the menu,
	 * charges the delivery of the address's zone (the zone[id] it was saved with) when it is the branch's, else the
	 * branch's, spends the points of the gifts and earns one point for each unit of the total; answers hash, id,
	 * customer_id and the user's new loyalty points
	 */
	static void place(Server s, Request r) throws IOException, JSONException {
		JSONObject seed = s.seed();
		JSONObject user = s.user(Long.parseLong(r.param("user[id]")));
		JSONObject branch = ServiceProvider.branch(seed, Long.parseLong(r.param("branch[id]")));
		boolean delivery = "delivery".equals(r.param("delivery_type"));
		JSONObject address = delivery ? s.address(Long.parseLong(r.param("address[id]"))) : null;
		if (user == null || branch == null || delivery && (address == null || address.getLong("user_id") != user.getLong("id"))) {
			r.reply(400, Request.error("unknown user, branch or address"));
			return;
		}
		JSONArray lines = new JSONArray();
		int points = user.optInt("loyalty_points");
		for (int i = 0; r.param("order_items[" + i + "][menu_item_id]") != null; i++) {
			String prefix = "order_items[" + i + "]";
			JSONObject item = ServiceProvider.item(seed, Long.parseLong(r.param(prefix + "[menu_item_id]")));
			if (item == null) {
				r.reply(400, Request.error("not on the menu: " + r.param(prefix + "[menu_item_id]")));
				return;
			}
			JSONObject line = new JSONObject();
			long sizeId = Long.parseLong(r.param(prefix + "[size_id]"));
			line.put("menu_item_id", item.getLong("id"));
			line.put("quantity", Integer.parseInt(r.param(prefix + "[quantity]")));
			line.put("size_id", sizeId);
			line.put("price", ServiceProvider.price(item, sizeId));
			line.put("note", r.param(prefix + "[note]"));
			line.put("loyalty", "1".equals(r.param(prefix + "[loyalty]")));
			line.put("values", ids(r, prefix + "[values]"));
			line.put("extra_values", ids(r, prefix + "[extra_values]"));
			line.put("name", item.optString("name"));
			line.put("name_ar", item.optString("name_ar"));
			if (line.getBoolean("loyalty"))
				points -= giftPoints(seed, item.getLong("id")) * line.getInt("quantity");
			lines.put(line);
		}
		if (lines.length() == 0 || points < 0) {
			r.reply(400, Request.error(lines.length() == 0 ? "no order_items" : "not enough loyalty points"));
			return;
		}
		JSONObject stored = new JSONObject();
		stored.put("user_id", user.getLong("id"));
		stored.put("branch_id", branch.getLong("id"));
		stored.put("delivery_type", r.param("delivery_type"));
		stored.put("address_id", delivery ? address.getLong("id") : JSONObject.NULL);
		if (delivery) {
			JSONObject zone = ServiceProvider.find(seed, "zones", address.optLong("zone_id", -1));
			boolean inZone = zone != null && zone.getLong("branch_id") == branch.getLong("id");
			stored.put("delivery_charges", inZone ? zone.getDouble("zone_charge") : branch.getDouble("delivery_charges"));
		}
		if (r.param("ngo_id") != null) {
			stored.put("ngo_id", Long.parseLong(r.param("ngo_id")));
			stored.put("donations", Double.parseDouble(r.param("donations")));
		}
		if (r.param("delivery_time") != null)
			stored.put("delivery_time", Long.parseLong(r.param("delivery_time")));
		stored.put("lines", lines);
		s.addOrder(stored);
		if (user.isNull("customer_id") || !user.has("customer_id"))
			user.put("customer_id", 1000 + user.getLong("id"));
		user.put("loyalty_points", points + (int) full(s, stored).getDouble("total"));
		JSONObject res = new JSONObject();
		res.put("hash", stored.getString("hash"));
		res.put("id", stored.getLong("id"));
		res.put("customer_id", user.getLong("customer_id"));
		res.put("new_loyalty_points", user.getInt("loyalty_points"));
		r.reply(201, res);
	}

	/** the ids sent as key[0], key[1], ... */
	static JSONArray ids(Request r, String key) {
		JSONArray res = new JSONArray();
		for (int j = 0; r.param(key + "[" + j + "]") != null; j++) {
			res.put(Long.parseLong(r.param(key + "[" + j + "]")));
		}
		return res;
	}

	/** the points the seed's loyalty gifts ask for this item */
	static int giftPoints(JSONObject seed, long itemId) {
		JSONArray gifts = seed.optJSONArray("loyalty_points");
		for (int i = 0; gifts != null && i < gifts.length(); i++) {
			if (gifts.optJSONObject(i).optLong("item_id") == itemId)
				return gifts.optJSONObject(i).optInt("points");
		}
		return 0;
	}

	/**
	 * PUT /orders/{id}: sets the sent status_id (1 to 4) and favorite ("true"/"false"); answers the Order object.
	 * An order the restaurant has confirmed (status 2 or 3) can no longer be cancelled (status 4).
	 */
	static void update(Server s, Request r) throws IOException, JSONException {
		JSONObject stored = s.order(r.id(1));
		if (stored == null) {
			r.reply(404, Request.error("no such order"));
			return;
		}
		int statusId = stored.optInt("status_id", 1);
		try {
			if (r.param("status_id") != null)
				statusId = Integer.parseInt(r.param("status_id"));
		} catch (NumberFormatException e) {
			statusId = 0;
		}
		if (statusId < 1 || statusId >= statusNames.length) {
			r.reply(400, Request.error("unknown status_id"));
			return;
		}
		if (statusId == 4 && (stored.optInt("status_id", 1) == 2 || stored.optInt("status_id", 1) == 3)) {
			r.reply(400, Request.error("the order is confirmed, it can no longer be cancelled"));
			return;
		}
		stored.put("status_id", statusId);
		if (r.param("favorite") != null)
			stored.put("favorite", r.param("favorite").equals("true") || r.param("favorite").equals("1"));
		r.reply(200, full(s, stored));
	}

	static void branchByLocation(Server s, Request r) throws IOException, JSONException {
		double lat, lng;
		try {
			lat = Double.parseDouble(r.param("lat"));
			lng = Double.parseDouble(r.param("lng"));
		} catch (NullPointerException | NumberFormatException e) {
			r.reply(400, Request.error("lat and lng are needed"));
			return;
		}
		JSONObject zone = ServiceProvider.zoneAt(s.seed(), lat, lng);
		if (zone == null) {
			r.reply(202, Request.error("no delivery zone holds this location"));
			return;
		}
		JSONObject res = new JSONObject();
		res.put("id", zone.getLong("id"));
		res.put("zone_charge", zone.getDouble("zone_charge"));
		res.put("branch", new JSONObject().put("id", zone.getLong("branch_id")));
		r.reply(200, res);
	}

	/** the Order object the app reads, built from a stored order, names and option prices taken from the seed's menu */
	static JSONObject full(Server s, JSONObject stored) throws JSONException {
		JSONObject seed = s.seed();
		JSONObject order = new JSONObject();
		int statusId = stored.optInt("status_id", 1);
		order.put("id", stored.getLong("id"));
		order.put("hash", stored.optString("hash"));
		order.put("status_id", statusId);
		order.put("status", statusId > 0 && statusId < statusNames.length ? statusNames[statusId] : "");
		order.put("created_at", stored.optLong("created_at"));
		order.put("delivery_time", stored.opt("delivery_time") == null ? JSONObject.NULL : stored.opt("delivery_time"));
		order.put("favorite", stored.optBoolean("favorite"));
		String type = stored.optString("delivery_type", "delivery");
		order.put("delivery_type", type);
		order.put("branch", new JSONObject().put("id", stored.optLong("branch_id")));
		order.put("address", stored.isNull("address_id") ? JSONObject.NULL
				: new JSONObject().put("id", stored.getLong("address_id")));
		order.put("ngo_id", stored.isNull("ngo_id") ? JSONObject.NULL : stored.opt("ngo_id"));
		order.put("donations", stored.optDouble("donations", 0));
		order.put("confirm_message", stored.optString("confirm_message"));
		order.put("cancel_reason", stored.optString("cancel_reason"));

		double total = 0;
		JSONArray lines = new JSONArray();
		JSONArray storedLines = stored.optJSONArray("lines");
		for (int i = 0; storedLines != null && i < storedLines.length(); i++) {
			JSONObject line = line(seed, storedLines.getJSONObject(i));
			lines.put(line);
			if (!line.getBoolean("loyalty"))
				total += line.getDouble("subtotal");
			line.remove("subtotal");
		}
		JSONObject branch = ServiceProvider.branch(seed, stored.optLong("branch_id"));
		double taxRate = branch != null ? branch.optDouble("tax_percentage", 0) : seed.optDouble("taxes", 0);
		double delivery;
		if (stored.has("delivery_charges"))
			delivery = stored.optDouble("delivery_charges", 0);
		else
			delivery = type.equals("delivery") && branch != null ? branch.optDouble("delivery_charges", 0) : 0;
		order.put("total", round(total));
		order.put("taxes", round(total * taxRate / 100));
		order.put("delivery_charges", round(delivery));
		order.put("order_items", lines);
		return order;
	}

	/** an order_items line of the Order object, plus "subtotal" = (price + values + extras) x quantity */
	static JSONObject line(JSONObject seed, JSONObject stored) throws JSONException {
		long itemId = stored.getLong("menu_item_id");
		long sizeId = stored.optLong("size_id", -1);
		int quantity = stored.optInt("quantity", 1);
		JSONObject item = ServiceProvider.item(seed, itemId);
		JSONObject line = new JSONObject();
		line.put("menu_item_id", itemId);
		line.put("name", item == null ? stored.optString("name") : item.optString("name"));
		line.put("name_ar", item == null ? stored.optString("name_ar") : item.optString("name_ar"));
		line.put("photo", item == null || item.isNull("photo") ? JSONObject.NULL : item.opt("photo"));
		line.put("quantity", quantity);
		line.put("size_id", sizeId);
		line.put("price", stored.optDouble("price", 0));
		line.put("note", stored.optString("note"));
		line.put("loyalty", stored.optBoolean("loyalty"));
		double unit = stored.optDouble("price", 0);
		unit += values(line, "values", item, stored.optJSONArray("values"), sizeId);
		unit += values(line, "extra_values", item, stored.optJSONArray("extra_values"), sizeId);
		line.put("subtotal", unit * quantity);
		return line;
	}

	/** puts the named list of {id, value_body, value_body_ar, price} into the line; returns the sum of the prices */
	static double values(JSONObject line, String key, JSONObject item, JSONArray ids, long sizeId) throws JSONException {
		JSONArray res = new JSONArray();
		double sum = 0;
		for (int i = 0; ids != null && i < ids.length(); i++) {
			JSONObject value = item == null ? null : ServiceProvider.value(item, ids.getLong(i));
			double price = value == null ? 0 : ServiceProvider.price(value, sizeId);
			res.put(new JSONObject()
					.put("id", ids.getLong(i))
					.put("value_body", value == null ? "" : value.optString("value_body"))
					.put("value_body_ar", value == null ? "" : value.optString("value_body_ar"))
					.put("price", price));
			sum += price;
		}
		line.put(key, res);
		return sum;
	}

	static double round(double amount) {
		return Math.round(amount * 100) / 100.0;
	}
}
