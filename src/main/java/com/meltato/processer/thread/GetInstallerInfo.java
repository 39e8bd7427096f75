/*
 * Builds a URL-encoded form from the user id, filter and token, posts it through FormPost and
 * turns the JSON reply into one Message for MenuActivity. A reply code other than 1, an empty
 * reply or any thrown error becomes what 0 with no data.
 */
package com.meltato.processer.thread;

import android.os.Bundle;
import android.os.Message;

import com.meltato.main.menu.MenuActivity;
import com.meltato.util.format.ConnectParam;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Loads the installer of one user (filter "i") and posts it to
 * MenuActivity.getInstallerInfohandler: 1 with "installerName", "installerEmail" and
 * "installerTel" on success, 0 on any failure.
 */
public class GetInstallerInfo implements Runnable {
	private String userId;
	private String filter;
	private String tokenId;

	public GetInstallerInfo(String userId, String filter, String tokenId) {
		this.userId = userId;
		this.filter = filter;
		this.tokenId = tokenId;
	}

	@Override
	public void run() {
		Message message = Message.obtain();
		try {
			// String.valueOf turns a null field into the text "null" before encoding, so the
			// request is still sent.
			JSONObject result = FormPost.post(ConnectParam.getUserURL, "userId=" + URLEncoder.encode(String.valueOf(userId), "UTF-8") + "&filter=" + URLEncoder.encode(String.valueOf(filter), "UTF-8")
					+ "&access_token=" + URLEncoder.encode(String.valueOf(tokenId), "UTF-8"));
			if (result != null) {
				// A missing or non-numeric "code" throws here and ends as 0 in the catch.
				message.what = Integer.valueOf(result.get("code").toString());
				if (message.what == 1) {
					JSONObject data = new JSONObject(result.get("data").toString());
					Bundle bundleData = new Bundle();
					// A missing installer key throws before setData, so the handler never gets a
					// partial bundle.
					bundleData.putString("installerName", data.get("installerName").toString());
					bundleData.putString("installerEmail", data.get("installerEmail").toString());
					bundleData.putString("installerTel", data.get("installerTel").toString());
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

		// Reached after success and after each caught failure alike, so the handler gets one
		// message per run.
		MenuActivity.getInstallerInfohandler.sendMessage(message);
	}

}
