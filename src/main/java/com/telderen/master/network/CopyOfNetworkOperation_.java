/*
 * Runs one HTTP request on a new background thread and reports the outcome through two abstract
 * callbacks that a subclass implements. The constructor, setters and addRequestHeader supply the
 * method, URL, form parameters and headers. execute then builds a URL-encoded query or body from
 * the parameters, sends it, reads the reply as text, and posts operationFinished or
 * operationFailed to the Handler created with the object. Set everything before calling execute,
 * because the worker thread reads the fields directly.
 */
package com.telderen.master.network;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

public abstract class CopyOfNetworkOperation_ {
	
	public static enum Method {
		
		POST(), GET(), PUT(), DELETE();
	}	
	
	HashMap<String, String> params;
	HashMap<String, String> requestHeaders;
	/**
	 * Created with the object, so it posts callbacks to the looper of the constructing thread;
	 * construct on a thread that has one, usually the UI thread.
	 */
	Handler mHandler = new Handler();
	Method mMethod;
	String url, mResult;
	int mResponseCode;
	Thread th;
	/**
	 * Written by the worker thread and read in the failure callback; if an exception occurs before
	 * the status is read, it keeps its earlier value, which is 0 on a first run.
	 */
	int responseCode;
	
	public CopyOfNetworkOperation_(Method method, HashMap<String, String> params, String url) {
		this.url = url;
		this.params = params;
		mMethod = method;
	}
	
	public abstract void operationFinished(String result);
	
	public abstract void operationFailed(String result, int code);
	
	/**
	 * Headers are keyed by name, so adding the same name twice keeps only the last value.
	 */
	public void addRequestHeader(String header, String value) {
		if (requestHeaders == null) {
			requestHeaders = new HashMap<String, String>();
		}
		
		requestHeaders.put(header, value);
	}
	
	public void execute() {
		
		th = new Thread() {
			public void run() {
				String tempResult="";
				try {				
										
					// Builds key=value pairs joined by '&'; only the values are URL-encoded, and
					// HashMap iteration decides the pair order, e.g. {q: "a b"} gives q=a+b.
					StringBuffer buff = new StringBuffer();
					if (params != null) {					
						for (String key : params.keySet()) {
							buff.append(key);
							buff.append("=");
							buff.append(URLEncoder.encode(params.get(key), "UTF-8"));
							buff.append("&");
						}					
					}
					
					// Drops the trailing '&' left by the loop; an empty or null map leaves the
					// buffer empty.
					if (buff.length() > 0) {
						buff.replace(buff.length()- 1, buff.length(), "");
					}
					URLConnection connection;
					URL u;
					if (mMethod == Method.GET) {
						// With no parameters the URL still ends in a bare '?'.
						u = new URL(url + "?" + buff.toString());
						connection = u.openConnection();
						connection.setDoInput(true);
						if (requestHeaders != null) {
							for (String header : requestHeaders.keySet()) {
								connection.addRequestProperty(header, requestHeaders.get(header));
							}						
						}
					} else {
						u = new URL(url);
						connection = u.openConnection();
						if (mMethod == Method.PUT) {
							((HttpURLConnection)connection).setRequestMethod("PUT");
						} else if (mMethod == Method.DELETE) {
							((HttpURLConnection)connection).setRequestMethod("DELETE");
						}
						if (requestHeaders != null) {
							for (String header : requestHeaders.keySet()) {
								connection.addRequestProperty(header, requestHeaders.get(header));
							}						
						}
						// POST sets no method here, so enabling output and writing the encoded
						// pairs as the body is what carries the parameters.
						connection.setDoOutput(true);			
						OutputStream out = connection.getOutputStream();
						out.write(buff.toString().getBytes());
						out.close();
					}
					connection.connect();
					// Reading the status completes the request; for codes of 400 and above the
					// body is read from the error stream instead.
					responseCode = getResponseCode(connection);
					final String reply = readReply(responseCode >= 400 ? ((HttpURLConnection)connection).getErrorStream() : connection.getInputStream());
					// Only 200 and 201 count as success; any other status, such as 204 or 404,
					// goes to operationFailed with the reply text and the code.
					if (responseCode == 200 || responseCode == 201) {
						mHandler.post(new Runnable() {
							public void run() {
								operationFinished(reply);
							}});
						return;
					} else {
						tempResult = reply;
					}
					
				} catch (MalformedURLException e) {
					e.printStackTrace();
					// The exception message takes the place of the reply text in operationFailed.
					tempResult = e.getMessage();
				} catch (IOException e) {
					e.printStackTrace();
					tempResult = e.getMessage();
					
				}
				final String m = tempResult;
				mHandler.post(new Runnable() {
					public void run() {
						operationFailed(m, responseCode);
					}});				
			}
		};
		
		th.start();
		
	}


	public void setMethod(Method m) {
		mMethod = m;
	}
	
	public void setUrl(String u) {
		url = u;
	}
	
	public void setParameters(HashMap<String, String> params) {
		this.params = params;
	}
	
	private String readReply(InputStream is) throws IOException {
		
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader reader = new BufferedReader(isr);
		StringBuffer buff = new StringBuffer();
		String s;
		// readLine strips line endings, so a two-line reply "a" and "b" comes back as "ab";
		// decoding uses the platform default charset.
		while ((s = reader.readLine()) != null) {
			buff.append(s);
		}
		reader.close();
		return buff.toString();
	}
	
	private int getResponseCode(URLConnection connection) throws IOException {
		if (connection instanceof HttpURLConnection) {
			return ((HttpURLConnection)connection).getResponseCode();
		} 

		return ((HttpsURLConnection)connection).getResponseCode();
	}
}
