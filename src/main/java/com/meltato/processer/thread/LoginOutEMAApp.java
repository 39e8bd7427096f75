package com.meltato.processer.thread;

import com.meltato.util.format.ConnectParam;

import java.net.URLEncoder;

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
			FormPost.post(ConnectParam.loginOutEMAURL, "userId=" + URLEncoder.encode(String.valueOf(userId), "UTF-8") + "&devicetype=android");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
