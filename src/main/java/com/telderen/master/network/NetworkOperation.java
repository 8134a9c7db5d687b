/*
 * Sends one HTTP request on a new background thread and delivers the result to the abstract
 * operationFinished or operationFailed, posted through the Handler made at construction. The
 * caller sets the method, URL, parameters and headers, then calls execute. Parameters are an
 * ordered list of key/value pairs, with both sides URL-encoded. They go into the query string for
 * GET and into the body for POST and PUT; DELETE sends none. Replies marked gzip are decompressed
 * before they are handed over as text.
 */
package com.telderen.master.network;

import android.os.Handler;

import com.telderen.master.data.KeyValuePair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public abstract class NetworkOperation {
	
	public static enum Method {
		
		POST(), GET(), PUT(), DELETE();
	}	
	
	ArrayList<KeyValuePair> params;
	HashMap<String, String> requestHeaders;
	/**
	 * Bound to the looper of the thread that constructs the object, which is where both callbacks
	 * run.
	 */
	Handler mHandler = new Handler();
	Method mMethod;
	String url, mResult;
	int mResponseCode;
	Thread th;
	/**
	 * Holds the last status read; an exception before that point leaves the previous value, 0 on a
	 * first run, to be passed to operationFailed.
	 */
	int responseCode;
	
	public NetworkOperation(Method method, ArrayList<KeyValuePair> params, String url) {
		this.url = url;
		this.params = params;
		mMethod = method;
	}
	
	public abstract void operationFinished(String result);
	
	public abstract void operationFailed(String result, int code);
	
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
										
					StringBuffer buff = new StringBuffer();
					if (params != null) {
						
						// The list keeps the caller's order and allows repeated keys, e.g. [(tag,
						// a), (tag, b)] gives tag=a&tag=b.
						for (KeyValuePair pair : params) {
							buff.append(URLEncoder.encode(pair.key,"UTF-8"));
							buff.append("=");
							buff.append(URLEncoder.encode(pair.value,"UTF-8"));
							buff.append("&");
						}
					}
					
					// Removes the trailing '&'; with no pairs the buffer stays empty.
					if (buff.length() > 0) {
						buff.replace(buff.length()- 1, buff.length(), "");
					}
					URLConnection connection;
					URL u;
					if (mMethod == Method.GET) {
						// An empty parameter list still leaves a trailing '?' on the URL.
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
						// DELETE carries no body. POST and PUT write the encoded pairs, and for
						// POST, which sets no method, enabling output is what gives the request a
						// body.
						if (mMethod != Method.DELETE) {
							connection.setDoOutput(true);			
							OutputStream out = connection.getOutputStream();
							out.write(buff.toString().getBytes());
							out.close();
						}
					}
					connection.connect();					
					// Asking for the status sends the request and waits for the response headers.
					responseCode = getResponseCode(connection);
					String reply;
					// Statuses of 400 and above expose their body only through the error stream.
					InputStream in = responseCode >= 400 ? ((HttpURLConnection)connection).getErrorStream() : connection.getInputStream();
					// The Content-Encoding header picks the reader: gzip replies are decompressed
					// as UTF-8, and anything else is read line by line.
					if (connection.getContentEncoding() != null && connection.getContentEncoding().equalsIgnoreCase("gzip")) {
						reply = readReplyZip(in);
					} else {
						reply = readReply(in);
					}
					// Only 200 and 201 succeed; any other status reaches operationFailed with its
					// body and code.
					if (responseCode == 200 || responseCode == 201) {
						final String s=reply;
						mHandler.post(new Runnable() {
							public void run() {
								operationFinished(s);
							}});
						return;
					} else {
						tempResult = reply;
					}
					
				} catch (MalformedURLException e) {
					e.printStackTrace();
					tempResult = e.getMessage();
				} catch (IOException e) {
					e.printStackTrace();
					tempResult = e.getMessage();
				} catch (Exception e) {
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
	
	public void setParameters(ArrayList<KeyValuePair> params) {
		this.params = params;
	}
	
	/**
	 * Unzips the stream and copies it as UTF-8 text in 10240-char chunks until read returns -1,
	 * keeping line breaks, unlike readReply.
	 */
	private String readReplyZip(InputStream is) throws IOException {
		Reader reader = null;
		StringWriter writer = null;
		String charset = "UTF-8";
		InputStream gzippedResponse = is;
		try {
			InputStream ungzippedResponse = new GZIPInputStream(gzippedResponse);
			reader = new InputStreamReader(ungzippedResponse, charset);
			writer = new StringWriter();

			char[] buffer = new char[10240];
			for (int length = 0; (length = reader.read(buffer)) > 0;) {
				writer.write(buffer, 0, length);
			}
		} finally {
			reader.close();
			writer.close();
		}
		return writer.toString();
	}
	
	/**
	 * Decodes with the platform default charset and joins lines without their line endings.
	 */
	private String readReply(InputStream is) throws IOException {
		
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader reader = new BufferedReader(isr);
		StringBuffer buff = new StringBuffer();
		String s;
		while ((s = reader.readLine()) != null) {
			buff.append(s);
		}
		reader.close();
		return buff.toString();
	}
	
	/**
	 * Returns the HTTP status; the first branch matches both plain and TLS connections, since
	 * HttpsURLConnection is a subclass of HttpURLConnection.
	 */
	private int getResponseCode(URLConnection connection) throws IOException {
		if (connection instanceof HttpURLConnection) {
			return ((HttpURLConnection)connection).getResponseCode();
		} 

		return ((HttpsURLConnection)connection).getResponseCode();
	}
}
