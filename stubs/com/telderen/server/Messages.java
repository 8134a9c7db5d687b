// Part of the stand-in for the restaurant's server (see Server.java): the feedback and user-thread endpoints.
package com.telderen.server;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST /feedback (stored in Server.feedback(): the posted message, account_id and source, with an id) and
 * POST /userthread/ (the user's reply to a push about an order: message, order_id, customer_id, code; stored in
 * Server.userThreads() with an id).
 */
class Messages {

	static boolean handle(Server s, Request r) throws IOException, JSONException {
		if (r.is("POST", "feedback")) {
			String message = r.param("message");
			String account = r.param("account_id");
			if (message == null || message.trim().isEmpty() || account == null || !account.matches("\\d+")
					|| s.user(Long.parseLong(account)) == null) {
				r.reply(400, Request.error("a message from a known account_id is needed"));
				return true;
			}
			keep(s.feedback(), r);
			return true;
		}
		if (r.is("POST", "userthread")) {
			if (r.param("message") == null || r.param("message").isEmpty() || r.param("code") == null) {
				r.reply(400, Request.error("message and code are needed"));
				return true;
			}
			keep(s.userThreads(), r);
			return true;
		}
		return false;
	}

	/** stores the posted params with a new id and answers them */
	static void keep(List<JSONObject> list, Request r) throws IOException, JSONException {
		JSONObject stored = new JSONObject(r.params);
		stored.put("id", Server.nextId(list));
		list.add(stored);
		r.reply(201, stored);
	}
}
