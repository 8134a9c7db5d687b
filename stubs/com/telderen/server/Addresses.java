package com.telderen.server;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Address object built from a stored address.
 * Later here: POST /addresses, PUT /addresses/{id}, DELETE /addresses/{id} (each answering the user's whole list).
 */
class Addresses {

	static boolean handle(Server s, Request r) throws IOException, JSONException {
		return false;
	}

	/** the spec's Address object: the stored keys without user_id */
	static JSONObject full(JSONObject stored) throws JSONException {
		JSONObject res = new JSONObject(stored.toString());
		res.remove("user_id");
		return res;
	}
}
