package com.meltato.processer.thread;

import android.os.Bundle;
import android.os.Message;

import com.meltato.load.LoadingActivity;
import com.meltato.load.LoginActivity;
import com.meltato.util.format.ConnectParam;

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
		try {
			JSONObject result = FormPost.post(ConnectParam.getTokenURL, "appId=" + appId);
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
