package com.meltato.processer.thread;

import android.os.Bundle;
import android.os.Message;

import com.meltato.main.menu.MenuActivity;
import com.meltato.util.format.ConnectParam;

import java.net.URLEncoder;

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
		try {
			JSONObject result = FormPost.post(ConnectParam.getEcuListViewURL, "userId=" + URLEncoder.encode(String.valueOf(userId), "UTF-8") + "&filter=" + URLEncoder.encode(String.valueOf(filter), "UTF-8")
					+ "&access_token=" + URLEncoder.encode(String.valueOf(tokenId), "UTF-8"));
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
