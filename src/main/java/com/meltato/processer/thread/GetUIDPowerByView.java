/*
 * Requests per-uid power for one group view, sending the view id, ECU id and share id along with
 * the date, system id and token. It parses the reply with the same "*"-separated layout as
 * GetUIDPowerByECU. On code 1 it replaces EMAServer.uidPowerEntity and sends what 2 to
 * ModuleFragment.handler. Every other outcome, exceptions included, sends 0 and leaves the stored
 * entity untouched.
 */
package com.meltato.processer.thread;

import android.os.Message;

import com.meltato.main.data.access.ModuleFragment;
import com.meltato.processer.entity.ECU_UID_Power_Entity;
import com.meltato.processer.server.EMAServer;
import com.meltato.util.format.ConnectParam;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class GetUIDPowerByView implements Runnable {
	private String groupviewid;
	private String date;
	private String systemId;
	private String ecuId;
	private String access_token;
	private String shareId;

	public GetUIDPowerByView(String groupviewid,String systemId, String ecuId, String date,String access_token, String shareId) {
		this.groupviewid = groupviewid;
		this.date= date;
		this.systemId=systemId;
		this.ecuId =ecuId;
		this.access_token=access_token;
		this.shareId=shareId;
	}

	@Override
	public void run() {
		Message message = Message.obtain();
		URL url;
		HttpURLConnection connection = null;
		BufferedReader rd = null;
		String urlParameters;
		try {
			url = new URL(ConnectParam.getUIDPowerByViewURL);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// The body fields go in the order vid, date, sid, eid, access_token, shareId. Each
			// value is URL-encoded, and String.valueOf turns a null into the text "null".
			urlParameters = "vid="+URLEncoder.encode(String.valueOf(groupviewid), "UTF-8")+"&date="+URLEncoder.encode(String.valueOf(date), "UTF-8")
					+"&sid="+URLEncoder.encode(String.valueOf(systemId), "UTF-8")+"&eid="+URLEncoder.encode(String.valueOf(ecuId), "UTF-8")
					+"&access_token="+URLEncoder.encode(String.valueOf(access_token), "UTF-8")+"&shareId="+URLEncoder.encode(String.valueOf(shareId), "UTF-8");

			// Content-Length counts the bytes of the already encoded body, which is ASCII only, so
			// it matches what writeBytes sends.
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
			// An empty reply leaves result null and skips JSON parsing. A body that is not JSON
			// makes the constructor throw into the catch.
			if (!response.toString().equals("")) {
				result = new JSONObject(response.toString());
			}

			rd.close();

			ECU_UID_Power_Entity powerEntity = new ECU_UID_Power_Entity();
			if (result != null) {
				// what first holds the server code so it can be compared with 1. It is then
				// overwritten with 2 or 0 before sending.
				message.what = Integer.valueOf(result.get("code").toString());
				if (message.what == 1) {
					String data = result.get("data").toString();

					String[] dataArray = data.split("\\*");

					// The time list is taken before the loop because the last piece is the time
					// axis, not a uid entry.
					String timeList = dataArray[dataArray.length-1];
					
					int timeCount=0;
					if(timeList!=null&&!timeList.equals("")){
						String[] timeArray = timeList.split(",");
						timeCount=timeArray.length;
					}
					
					powerEntity.setTimeCount(timeCount);
					powerEntity.setTime(timeList);

					HashMap<String, String[]> uidpowermap = new HashMap<String, String[]>();
					// Each entry is split at its first "/". For "A1/3,4" the key is "A1" and the
					// value array is {"3","4"}.
					for (int t = 0; t < dataArray.length-1; t++) {

						String uidpower = dataArray[t];
						int pos = uidpower.indexOf("/");
						String uid = uidpower.substring(0, pos);
						String power = uidpower.substring(pos + 1);
						String[] powerList = power.split(",");
						uidpowermap.put(uid, powerList);

					}

					powerEntity.setUidpower(uidpowermap);

					// The entity is written before the message is sent, so the handler sees the
					// new entity when it receives what 2.
					EMAServer.uidPowerEntity = powerEntity;

					message.what = 2;
				} else {
					message.what = 0;
				}
			} else {
				message.what = 0;
			}
		} catch (Exception e) {
			message.what = 0;
			e.printStackTrace();
		} finally {
			FormPost.close(rd, connection);
		}

		ModuleFragment.handler.sendMessage(message);
	}

}
