// Stand-in for the restaurant's server: a small working replacement on the JDK's HTTP server, with its data in seed.json.
package com.telderen.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server on 127.0.0.1:port. Each instance loads a fresh copy of seed.json and starts with empty stores.
 * Routing: the first path segment picks the area class (ServiceProvider, Users, Addresses, Orders, Messages);
 * each area answers the paths it knows and returns false for the rest (404).
 *
 * Endpoints: GET /serviceprovider[/{branchId}] (ServiceProvider); POST /authenticate, POST /users,
 * GET/PUT /users/{id} (Users); POST /addresses, PUT/DELETE /addresses/{id} (Addresses); GET /orders,
 * GET /orders/get_branch_by_location, POST /orders, GET/PUT /orders/{id} (Orders); POST /feedback,
 * POST /userthread/ (Messages).
 *
 * Stores (JSONObjects kept in memory, in insertion order):
 * users: the User object's keys without addresses/last_order (plus server-only "password", "facebook_id");
 * addresses: the Address object's keys plus "user_id" and "zone_id" (the zone[id] it was saved with, or null);
 * orders: see Orders.full for the stored shape;
 * feedback and userThreads: the posted form params.
 */
public class Server {
	public static final int port = 47123;
	public static final String apiKey = "telderen-local-key";
	static final String seedResource = "com/telderen/server/seed.json";
	static final String seedFile = "stubs/com/telderen/server/seed.json";

	private final HttpServer http;
	private final JSONObject seed;
	private final List<JSONObject> users = new ArrayList<JSONObject>();
	private final List<JSONObject> addresses = new ArrayList<JSONObject>();
	private final List<JSONObject> orders = new ArrayList<JSONObject>();
	private final List<JSONObject> feedback = new ArrayList<JSONObject>();
	private final List<JSONObject> userThreads = new ArrayList<JSONObject>();

	private Server(int port) throws IOException, JSONException {
		seed = new JSONObject(readSeed());
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
	}

	public static Server start(int port) {
		try {
			Server server = new Server(port);
			server.http.start();
			return server;
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("server could not start on port " + port, e);
		}
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws InterruptedException {
		int p = args.length > 0 ? Integer.parseInt(args[0]) : port;
		start(p);
		System.out.println("Telderen server replacement on http://127.0.0.1:" + p);
		Thread.currentThread().join();
	}

	static String readSeed() throws IOException {
		InputStream in = Server.class.getClassLoader().getResourceAsStream(seedResource);
		if (in == null)
			return Files.readString(Paths.get(seedFile), StandardCharsets.UTF_8);
		try (in) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Request r = new Request(exchange);
			if (r.part(0).equals("photos")) {
				r.reply(404, Request.error("no images here"));
				return;
			}
			if (!apiKey.equals(exchange.getRequestHeaders().getFirst("X-ApiKey"))) {
				r.reply(401, Request.error("missing or wrong X-ApiKey"));
				return;
			}
			try {
				boolean handled;
				synchronized (this) {
					handled = route(r);
				}
				if (!handled)
					r.reply(404, Request.error("not found"));
			} catch (Exception e) {
				e.printStackTrace();
				r.reply(500, Request.error(String.valueOf(e)));
			}
		} finally {
			exchange.close();
		}
	}

	private boolean route(Request r) throws IOException, JSONException {
		switch (r.part(0)) {
		case "serviceprovider":
			return ServiceProvider.handle(this, r);
		case "authenticate":
		case "users":
			return Users.handle(this, r);
		case "addresses":
			return Addresses.handle(this, r);
		case "orders":
			return Orders.handle(this, r);
		case "feedback":
		case "userthread":
			return Messages.handle(this, r);
		default:
			return false;
		}
	}

	// ---- for tests and the area classes ----

	/** the live seed: changes (e.g. put("modify_per_branch", true)) show in the next replies */
	public JSONObject seed() {
		return seed;
	}

	public List<JSONObject> users() {
		return users;
	}

	public List<JSONObject> addresses() {
		return addresses;
	}

	public List<JSONObject> orders() {
		return orders;
	}

	public List<JSONObject> feedback() {
		return feedback;
	}

	public List<JSONObject> userThreads() {
		return userThreads;
	}

	/** the stored user, or null */
	public synchronized JSONObject user(long id) {
		return byId(users, id);
	}

	/** the stored address, or null */
	public synchronized JSONObject address(long id) {
		return byId(addresses, id);
	}

	/** the stored order, or null */
	public synchronized JSONObject order(long id) {
		return byId(orders, id);
	}

	/** the user's stored addresses, oldest first */
	public synchronized List<JSONObject> addressesOf(long userId) {
		return ofUser(addresses, userId);
	}

	/** the user's stored orders, oldest first */
	public synchronized List<JSONObject> ordersOf(long userId) {
		return ofUser(orders, userId);
	}

	/**
	 * stores the user (the object itself) with a new id and the User keys it lacks;
	 * an "addresses" array in it moves to the address store
	 */
	public synchronized JSONObject addUser(JSONObject user) {
		try {
			user.put("id", nextId(users));
			defaults(user, "first_name", "", "last_name", "", "email", "", "phone", "", "photo", JSONObject.NULL, "gender", 0,
					"birthdate", 0, "loyalty_points", 0);
			JSONArray arr = (JSONArray) user.remove("addresses");
			for (int i = 0; arr != null && i < arr.length(); i++) {
				addAddress(user.getLong("id"), arr.getJSONObject(i));
			}
			users.add(user);
			return user;
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** stores the address (the object itself) for the user with a new id; missing text keys become "" */
	public synchronized JSONObject addAddress(long userId, JSONObject address) {
		try {
			address.put("id", nextId(addresses));
			address.put("user_id", userId);
			defaults(address, "name", "", "appartement", "", "building_number", "", "floor_number", "", "street", "",
					"district", "", "city", "", "note", "");
			addresses.add(address);
			return address;
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** stores the order (the object itself, in the stored shape of Orders.full) with a new id and a hash */
	public synchronized JSONObject addOrder(JSONObject order) {
		try {
			order.put("id", nextId(orders));
			defaults(order, "hash", UUID.randomUUID().toString().substring(0, 8).toUpperCase(), "status_id", 1,
					"created_at", System.currentTimeMillis() / 1000, "delivery_time", JSONObject.NULL, "favorite", false,
					"delivery_type", "delivery", "address_id", JSONObject.NULL, "ngo_id", JSONObject.NULL, "donations", 0,
					"confirm_message", "", "cancel_reason", "", "lines", new JSONArray());
			orders.add(order);
			return order;
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static JSONObject byId(List<JSONObject> list, long id) {
		for (JSONObject o : list) {
			if (o.optLong("id") == id)
				return o;
		}
		return null;
	}

	static List<JSONObject> ofUser(List<JSONObject> list, long userId) {
		List<JSONObject> res = new ArrayList<JSONObject>();
		for (JSONObject o : list) {
			if (o.optLong("user_id") == userId)
				res.add(o);
		}
		return res;
	}

	static long nextId(List<JSONObject> list) {
		long max = 0;
		for (JSONObject o : list) {
			max = Math.max(max, o.optLong("id"));
		}
		return max + 1;
	}

	/** puts each key/value pair the object does not have yet */
	static void defaults(JSONObject obj, Object... keyValues) throws JSONException {
		for (int i = 0; i < keyValues.length; i += 2) {
			if (!obj.has((String) keyValues[i]))
				obj.put((String) keyValues[i], keyValues[i + 1]);
		}
	}
}
