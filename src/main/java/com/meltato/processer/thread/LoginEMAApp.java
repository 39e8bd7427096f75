/*
 * Posts the username, password and token to the login URL on a worker thread and reports the
 * result to one of two handlers, chosen by filter. On a reply code of 1, the string fields of the
 * reply's data object are copied into the message's bundle. Other codes pass through, and an empty
 * reply or any exception gives 0. When filter is "0" the code is remapped and sent to
 * LoadingActivity.checkUpgradeHandler; otherwise it goes unchanged to LoginActivity.handler.
 */
package com.meltato.processer.thread;

import android.os.Bundle;
import android.os.Message;

import com.meltato.load.LoadingActivity;
import com.meltato.load.LoginActivity;
import com.meltato.util.format.ConnectParam;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class LoginEMAApp implements Runnable {

	private String username;
	
	private String password;
	private String tokenId;
	private String filter;

	public LoginEMAApp(String username, String password, String tokenId, String filter) {
		super();
		this.username = username;
		this.password = password;
		this.tokenId = tokenId;
		this.filter = filter;
	}

	public void run() {
		
		Message message = Message.obtain();
		HttpURLConnection connection = null;
		BufferedReader rd = null;
		try {
			URL url = new URL(ConnectParam.loginEMAURL);
			connection = (HttpURLConnection) url
					.openConnection();
			
			connection.setRequestMethod("POST");
			connection
			.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setConnectTimeout(1000 * 10);
			connection.setReadTimeout(1000 * 10);
			
			/**
			 * 字符编码问题
			 */
			String urlParameters = "username=" + URLEncoder.encode(username,"utf-8") + "&password=" + URLEncoder.encode(password,"utf-8")
					+ "&access_token=" + tokenId + "&devicetype=android";
			
			connection.setRequestProperty("Content-Length",
					"" + Integer.toString(urlParameters.getBytes().length));
			
			connection.setRequestProperty("Content-Language", "en-US");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			
			/**call http service*/
			DataOutputStream wr = new DataOutputStream(
					connection.getOutputStream());
			
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();
			
			/**receive http service response*/
			InputStream is = connection.getInputStream();
			rd = new BufferedReader(new InputStreamReader(is));
			String line;
			StringBuilder response = new StringBuilder();
			
			while ((line = rd.readLine()) != null) {
				response.append(line);
			}
			
			JSONObject result = null;
			if(!response.toString().equals("")){
				result = new JSONObject(response.toString());
			}
			
			// Closing here and again in finally is harmless, because BufferedReader.close does
			// nothing on a reader already closed. The finally call covers readers left open by an
			// exception.
			rd.close();
			if(result!=null){
				message.what = Integer.valueOf(result.get("code").toString());

				if (message.what == 1) {
					// data arrives as a string holding JSON, so it is parsed a second time. A
					// missing key makes get throw and a non-string value fails the cast; both are
					// caught below, turning the code 1 already set into 0.
					JSONObject data = new JSONObject(result.get("data").toString());
					Bundle bundleData = new Bundle();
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
					bundleData.putString("viewList", (String) data.get("viewList"));
					message.setData(bundleData);
				}
				// Any other server code (2 wrong username or password, 3 ECU missing, 4 UID
				// missing) is passed on as it is.
			} else {
				message.what = 0;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			message.what = 0;
		} finally {
			if (rd != null) {
				try {
					rd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// connection is null only when new URL or openConnection threw, so every opened
			// connection is disconnected.
			if (connection != null) {
				connection.disconnect();
			}
		}
		
		// filter must not be null, since equals runs on it outside the try block.
		if(filter.equals("0")){
			if(message.what != 1){
				// For the loading screen the result is remapped: any failure becomes 7 and success
				// 1 becomes 6.
				message.what = 7;
			}else{
				message.what = 6;
			}
			// For example, a reply with code 2 arrives here as 7, while the same reply with
			// another filter reaches LoginActivity.handler as 2.
			LoadingActivity.checkUpgradeHandler.sendMessage(message);
		}else{
			LoginActivity.handler.sendMessage(message);
		}
	}

}
