package com.telderen.server;

import java.io.IOException;

import org.json.JSONException;

/**
 * Later here: POST /feedback (stored in Server.feedback()) and POST /userthread/ (stored in Server.userThreads()).
 */
class Messages {

	static boolean handle(Server s, Request r) throws IOException, JSONException {
		return false;
	}
}
