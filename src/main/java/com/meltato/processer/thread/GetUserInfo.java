/*
 * Fetches a user's profile with a form POST of userId, filter and token. On success it copies
 * fourteen string fields of the reply into a Bundle and sends the result to
 * LoadingActivity.checkUpgradeHandler. what 6 carries the Bundle. what 7 means an empty body, a
 * code other than 1, or any exception.
 */
package com.meltato.processer.thread;

import android.os.Bundle;
import android.os.Message;

import com.meltato.load.LoadingActivity;
import com.meltato.util.format.ConnectParam;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class GetUserInfo implements Runnable {
	private String userId;
	private String filter;
	private String tokenId;

	public GetUserInfo(String userId, String filter, String tokenId) {
		this.userId = userId;
		this.filter = filter;
		this.tokenId = tokenId;
	}

	@Override
	public void run() {
		Message message = Message.obtain();
		URL url;
		HttpURLConnection connection = null;
		BufferedReader rd = null;
		String urlParameters;
		try {
			url = new URL(ConnectParam.getUserURL);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// All three values are URL-encoded so the body stays ASCII, which keeps it in step
			// with the Content-Length header and writeBytes.
			urlParameters = "userId=" + URLEncoder.encode(String.valueOf(userId), "UTF-8")+"&filter="+URLEncoder.encode(String.valueOf(filter), "UTF-8")
					+"&access_token="+URLEncoder.encode(String.valueOf(tokenId), "UTF-8");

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
			rd = new BufferedReader(new InputStreamReader(is));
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
				// The server code is read only to test for 1. It is then replaced by 6 or 7, so
				// the receiver never sees the raw code.
				message.what = Integer.valueOf(result.get("code").toString());

				// data is parsed before the code check. A reply whose "data" is missing or is not
				// a JSON object therefore throws and ends as what 7, even when the code is not 1.
				JSONObject data = new JSONObject(result.get("data").toString());
				if (message.what == 1) {
					message.what = 6;

					Bundle bundleData = new Bundle();

					// Each (String) cast needs a JSON string. A missing key makes get throw, and a
					// number or JSON null fails the cast, so one bad field turns the whole reply
					// into what 7.
					bundleData.putString("firstname", (String) data.get("firstname"));
					bundleData.putString("lastname", (String) data.get("lastname"));
					bundleData.putString("username", (String) data.get("username"));
					bundleData.putString("inverterNum", (String) data.get("inverterNum"));
					bundleData.putString("email", (String) data.get("email"));
					bundleData.putString("country", (String) data.get("country"));
					bundleData.putString("state", (String) data.get("state"));
					bundleData.putString("city", (String) data.get("city"));
					bundleData.putString("userAddr", (String) data.get("userAddr"));
					bundleData.putString("userTel", (String) data.get("userTel"));
					bundleData.putString("ecuId", (String) data.get("ecuId"));
					bundleData.putString("userId", (String) data.get("userId"));
					bundleData.putString("systemId", (String) data.get("systemId"));
					bundleData.putString("shareId", (String) data.get("shareId"));
					
					message.setData(bundleData);
					
				} else {
					message.what = 7;
				}
			} else {
				message.what = 7;
			}
		} catch (Exception e) {
			e.printStackTrace();
			message.what = 7;
		} finally {
			FormPost.close(rd, connection);
		}

		// The message is sent after the finally block, on success and failure alike.
		LoadingActivity.checkUpgradeHandler.sendMessage(message);
	}

}
