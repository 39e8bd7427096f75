package com.meltato.processer.thread;

import com.meltato.util.format.ConnectParam;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Tells the server that userId has logged out. Nobody waits for the answer, so the reply is read
 * and dropped.
 */
public class LoginOutEMAApp implements Runnable {
	private String userId;

	public LoginOutEMAApp(String userId) {
		this.userId = userId;
	}

	@Override
	public void run() {
		try {
			URL url = new URL(ConnectParam.loginOutEMAURL);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			String urlParameters = "userId=" + userId + "&devicetype=android";

			connection.setRequestProperty("Content-Length",
					""
							+ Integer.toString(urlParameters.getBytes().length));
			connection.setRequestProperty("Content-Language", "en-US");

			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			DataOutputStream wr = new DataOutputStream(
					connection.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();
			InputStream is = connection.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			while (rd.readLine() != null) {
			}
			rd.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
