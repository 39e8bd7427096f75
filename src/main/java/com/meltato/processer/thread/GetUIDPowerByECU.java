/*
 * Posts the ECU id, date, system id and token to the per-ECU power endpoint and splits the reply
 * into per-uid value lists plus a shared time list. It stores the result in
 * EMAServer.uidPowerEntity and tells ModuleFragment.handler the outcome. what 2 means the entity
 * was replaced. what 0 covers an empty body, a code other than 1 and any exception, and in those
 * cases the stored entity is left as it was.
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

public class GetUIDPowerByECU implements Runnable {
	private String ecuId;
	private String date;
	private String systemId;
	private String access_token;

	public GetUIDPowerByECU(String ecuId,String systemId, String date,String access_token) {
		this.ecuId = ecuId;
		this.date= date;
		this.systemId=systemId;
		this.access_token=access_token;
	}

	@Override
	public void run() {
		Message message = Message.obtain();
		URL url;
		HttpURLConnection connection = null;
		BufferedReader rd = null;
		String urlParameters;
		try {
			url = new URL(ConnectParam.getUIDPowerByECUURL);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			urlParameters = "eid=" +URLEncoder.encode(String.valueOf(ecuId), "UTF-8")+"&date="+URLEncoder.encode(String.valueOf(date), "UTF-8")+"&sid="+URLEncoder.encode(String.valueOf(systemId), "UTF-8")
					+"&access_token="+URLEncoder.encode(String.valueOf(access_token), "UTF-8");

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

			// rd is also passed to FormPost.close in the finally block, which runs on every path,
			// including exceptions thrown before this line.
			rd.close();

			ECU_UID_Power_Entity powerEntity = new ECU_UID_Power_Entity();
			if (result != null) {
				message.what = Integer.valueOf(result.get("code").toString());
				if (message.what == 1) {
					String data = result.get("data").toString();

					// The reply has the form "uid/v1,v2*uid/v1,v2*...*t1,t2". The last piece is
					// the time list and the rest are uid entries.
					String[] dataArray = data.split("\\*");

					String timeList = dataArray[dataArray.length-1];
					int timeCount=0;
					// timeCount is the number of comma fields, so "t1,t2,t3" gives 3. split drops
					// trailing empty fields, so "t1,t2," gives 2. An empty last piece leaves the
					// count at 0.
					if(timeList!=null&&!timeList.equals("")){
						String[] timeArray = timeList.split(",");
						timeCount=timeArray.length;
					}
					
					powerEntity.setTimeCount(timeCount);
					powerEntity.setTime(timeList);

					HashMap<String, String[]> uidpowermap = new HashMap<String, String[]>();
					// The loop stops at length-1 so the time list is not parsed as a uid entry.
					// When data holds only one piece, the loop does not run and the map stays
					// empty.
					for (int t = 0; t < dataArray.length-1; t++) {

						String uidpower = dataArray[t];
						// An entry with no "/" gives pos -1 and the substring throws, which ends
						// with what 0. A uid that appears more than once keeps its last
						// occurrence.
						int pos = uidpower.indexOf("/");
						String uid = uidpower.substring(0, pos);
						String power = uidpower.substring(pos + 1);
						String[] powerList = power.split(",");
						uidpowermap.put(uid, powerList);
						
					}

					powerEntity.setUidpower(uidpowermap);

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
