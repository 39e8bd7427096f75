package com.meltato.processer.thread;

import android.os.Bundle;
import android.os.Message;

import com.meltato.load.LoadingActivity;
import com.meltato.load.LoginActivity;
import com.meltato.util.format.ConnectParam;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Asks for an access token for appId. The reply goes to LoadingActivity.tokenHandler when flag is
 * "0" and to LoginActivity.tokenHandler otherwise: what 1 with "tokenId", 0 on any failure.
 */
public class GetToken implements Runnable {
	private String appId;
	private String flag;

	public GetToken(String appId, String flag) {
		this.appId = appId;
		this.flag = flag;
	}

	@Override
	public void run() {
		Message message = Message.obtain();
		URL url;
		HttpURLConnection connection;
		String urlParameters;
		try {
			url = new URL(ConnectParam.getTokenURL);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			urlParameters = "appId=" + appId;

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
					// data is the token text itself.
					Bundle bundleData = new Bundle();
					bundleData.putString("tokenId", result.get("data").toString());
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

		if (flag.equals("0")) {
			LoadingActivity.tokenHandler.sendMessage(message);
		} else {
			LoginActivity.tokenHandler.sendMessage(message);
		}
	}

}
