package com.telderen.server;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST /feedback (stored in Server.feedback(): the posted message, account_id and source, with an id).
 * Later here: POST /userthread/ (stored in Server.userThreads()).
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
			JSONObject stored = new JSONObject(r.params);
			stored.put("id", Server.nextId(s.feedback()));
			s.feedback().add(stored);
			r.reply(201, stored);
			return true;
		}
		return false;
	}
}
