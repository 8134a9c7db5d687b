package com.telderen.master.data;

/**
 * one parameter of a request
 */
public class KeyValuePair {
	public String key;
	public String value;

	/**
	 * Both values are stored as given; no checks, not even for null.
	 */
	public KeyValuePair(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
