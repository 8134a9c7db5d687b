package com.telderen.server;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST /userthread/ (the user's reply to a push about an order: message, order_id, customer_id, code; stored in
 * Server.userThreads() with an id).
 * Later here: POST /feedback (stored in Server.feedback()).
 */
class Messages {

	static boolean handle(Server s, Request r) throws IOException, JSONException {
		if (r.is("POST", "userthread")) {
			userThread(s, r);
			return true;
		}
		return false;
	}

	static void userThread(Server s, Request r) throws IOException, JSONException {
		if (r.param("message") == null || r.param("message").isEmpty() || r.param("code") == null) {
			r.reply(400, Request.error("message and code are needed"));
			return;
		}
		JSONObject thread = new JSONObject(r.params);
		thread.put("id", Server.nextId(s.userThreads()));
		s.userThreads().add(thread);
		r.reply(201, thread);
	}
}
