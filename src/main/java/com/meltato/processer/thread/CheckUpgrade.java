package com.meltato.processer.thread;

import android.os.Message;

import com.meltato.load.LoadingActivity;
import com.meltato.util.format.ConnectParam;

import org.json.JSONObject;

/**
 * Compares the installed version with the newest one on the server and posts to
 * LoadingActivity.checkUpgradeHandler: 1 without network (nothing is asked), 3 when a newer APK
 * exists and the SD card can take it, 0 when up to date, 2 on a failed check.
 */
public class CheckUpgrade implements Runnable {
	private boolean checkNetWorkFlag;
	private boolean checkSdCardFlag;
	private Float versionName;

	public CheckUpgrade(boolean checkNetWorkFlag, boolean checkSdCardFlag, Float versionName) {
		this.checkNetWorkFlag = checkNetWorkFlag;
		this.checkSdCardFlag = checkSdCardFlag;
		this.versionName = versionName;
	}

	@Override
	public void run() {
		Message message = Message.obtain();
		if (!checkNetWorkFlag) {
			message.what = 1;
			LoadingActivity.checkUpgradeHandler.sendMessage(message);
			return;
		}
		try {
			JSONObject result = FormPost.post(ConnectParam.checkUpgradeURL, "devicetype=android");
			if (result != null && Integer.valueOf(result.get("code").toString()) == 1) {
				// data is the newest version name, e.g. "1.3". An unknown local version (null)
				// throws here and ends as 2.
				Float serverVersion = Float.valueOf(result.get("data").toString());
				if (checkSdCardFlag && serverVersion > versionName) {
					message.what = 3;
				} else {
					message.what = 0;
				}
			} else {
				message.what = 2;
			}
		} catch (Exception e) {
			e.printStackTrace();
			message.what = 2;
		}

		LoadingActivity.checkUpgradeHandler.sendMessage(message);
	}

}
