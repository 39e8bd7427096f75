package com.meltato.processer.thread;

import android.os.Bundle;
import android.os.Message;

import com.meltato.main.menu.MenuActivity;
import com.meltato.util.format.ConnectParam;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Loads the ECUs of one user with their time zones and posts them to
 * MenuActivity.getEucListhandler: 1 with "ecuMap" (the JSON object text, ECU id to time zone) on
 * success, 0 on any failure.
 */
public class GetEcuListView implements Runnable {
	private String userId;
	private String filter;
	private String tokenId;

	public GetEcuListView(String userId, String filter, String tokenId) {
		this.userId = userId;
		this.filter = filter;
		this.tokenId = tokenId;
	}

	@Override
	public void run() {
		Message message = Message.obtain();
		URL url;
		HttpURLConnection connection;
		String urlParameters;
		try {
			url = new URL(ConnectParam.getEcuListViewURL);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			urlParameters = "userId=" + userId+"&filter="+filter
					+"&access_token="+tokenId;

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
			String line;
			StringBuilder response = new StringBuilder();
			while ((line = rd.readLine()) != null) {
				response.append(line);
			}

			JSONObject result = null;
			if (!response.toString().equals("")) {
				result = new JSONObject(response.toString());
			}

			rd.close();
			
			if (result != null) {
				message.what = Integer.valueOf(result.get("code").toString());
				if (message.what == 1) {
					JSONObject data = new JSONObject(result.get("data").toString());
					Bundle bundleData = new Bundle();
					bundleData.putString("ecuMap", data.toString());
					message.setData(bundleData);
				} else {
					message.what = 0;
				}
			} else {
				message.what = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			message.what = 0;
		}

		MenuActivity.getEucListhandler.sendMessage(message);
	}

}
