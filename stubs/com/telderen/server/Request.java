// Part of the stand-in for the restaurant's server (see Server.java): one HTTP request and its reply.
package com.telderen.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request: method, decoded path segments, and the params of the query and (POST/PUT) the form body.
 */
class Request {
	final HttpExchange exchange;
	final String method;
	final List<String> parts = new ArrayList<String>();
	/** decoded form/query params; a repeated key keeps its last value */
	final Map<String, String> params = new LinkedHashMap<String, String>();

	Request(HttpExchange exchange) throws IOException {
		this.exchange = exchange;
		method = exchange.getRequestMethod();
		for (String s : exchange.getRequestURI().getRawPath().split("/")) {
			if (!s.isEmpty())
				parts.add(decode(s));
		}
		parse(exchange.getRequestURI().getRawQuery());
		if (method.equals("POST") || method.equals("PUT"))
			parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
	}

	private void parse(String form) {
		if (form == null)
			return;
		for (String pair : form.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			if (eq < 0)
				params.put(decode(pair), "");
			else
				params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
		}
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/** the i-th path segment, "" past the end */
	String part(int i) {
		return i < parts.size() ? parts.get(i) : "";
	}

	/** true for this method and exactly these segments, where "*" matches any one segment */
	boolean is(String method, String... segments) {
		if (!this.method.equals(method) || parts.size() != segments.length)
			return false;
		for (int i = 0; i < segments.length; i++) {
			if (!segments[i].equals("*") && !segments[i].equals(parts.get(i)))
				return false;
		}
		return true;
	}

	/** the path segment as an id, or -1 when it is not a number */
	long id(int i) {
		try {
			return Long.parseLong(part(i));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	String param(String key) {
		return params.get(key);
	}

	/** replies with the JSON text of body (a JSONObject, a JSONArray or JSONObject.NULL) */
	void reply(int status, Object body) throws IOException {
		byte[] bytes = String.valueOf(body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static JSONObject error(String message) {
		try {
			return new JSONObject().put("error", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
