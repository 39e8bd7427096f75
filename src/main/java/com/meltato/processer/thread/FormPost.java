package com.meltato.processer.thread;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * The form POST that the thread classes make to the server (10 s time-outs): returns the reply as
 * a JSON object, null for an empty reply; a network error or a reply that is not JSON throws.
 */
final class FormPost {

	private FormPost() {
	}

	static JSONObject post(String address, String urlParameters) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		connection.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes().length));
		connection.setRequestProperty("Content-Language", "en-US");
		connection.setUseCaches(false);
		connection.setDoInput(true);
		connection.setDoOutput(true);
		DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
		wr.writeBytes(urlParameters);
		wr.flush();
		wr.close();
		BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		String line;
		StringBuilder response = new StringBuilder();
		try {
			while ((line = rd.readLine()) != null) {
				response.append(line);
			}
		} finally {
			rd.close();
			connection.disconnect();
		}
		return response.toString().equals("") ? null : new JSONObject(response.toString());
	}

	/** Closes the reader and disconnects; either is null when the request failed before it. */
	static void close(BufferedReader rd, HttpURLConnection connection) {
		if (rd != null) {
			try {
				rd.close();
			} catch (IOException ignored) {
			}
		}
		if (connection != null) {
			connection.disconnect();
		}
	}
}
