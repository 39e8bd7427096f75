/*
 * Posts the view id, date, system id, token and share id as a form to the day-energy endpoint. It
 * parses the reply into an ECU_UID_Power_Entity with a fixed 30-day time axis, stores it in
 * EMAServer.uidPowerEntity and posts a result code to ModuleFragment.handler. Success sends what
 * 2. An empty body, a code other than 1 or any exception sends 0. The entity is stored before the
 * message is sent, so the handler can read it when it gets what 2.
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

public class GetUIDDayEnergyByView implements Runnable {
	private String groupviewid;
	private String date;
	private String systemId;
	private String access_token;
	private String shareId;

	public GetUIDDayEnergyByView(String groupviewid,String systemId, String date,String access_token, String shareId) {
		this.groupviewid = groupviewid;
		this.date= date;
		this.systemId=systemId;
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
			url = new URL(ConnectParam.getUIDDayEnergyByViewURL);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Each value passes through URLEncoder, so the body is plain ASCII and the
			// Content-Length from getBytes matches the one byte per char that writeBytes sends. A
			// null field is sent as the text "null".
			urlParameters = "vid=" +URLEncoder.encode(String.valueOf(groupviewid), "UTF-8")
					+"&date="+URLEncoder.encode(String.valueOf(date), "UTF-8")
					+"&sid="+URLEncoder.encode(String.valueOf(systemId), "UTF-8")
					+"&access_token="+URLEncoder.encode(String.valueOf(access_token), "UTF-8")
					+"&shareId="+URLEncoder.encode(String.valueOf(shareId), "UTF-8");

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
			// readLine drops line breaks, so a multi-line reply is joined into one string before
			// JSON parsing.
			while ((line = rd.readLine()) != null) {
				response.append(line);
			}

			JSONObject result = null;
			if (!response.toString().equals("")) {
				result = new JSONObject(response.toString());
			}

			rd.close();

			ECU_UID_Power_Entity energyEntity = new ECU_UID_Power_Entity();
			if (result != null) {
				// A non-numeric "code" throws here and ends in the catch with what 0.
				message.what = Integer.valueOf(result.get("code").toString());
				if (message.what == 1) {
					String data = result.get("data").toString();

					// Every "*"-separated piece, the last one included, is read below as
					// "uid/v1,v2,..."; no piece is taken as a time list.
					String[] dataArray = data.split("\\*");

					String s=dataArray[dataArray.length-1];
					
					StringBuffer buff = new StringBuffer();
					// The axis is built locally. t runs 0..29 and subtracts 29-t days, so the
					// first entry is 29 days before date and the last is date itself, each
					// followed by a comma. date must parse as yyyyMMdd or the parse throws and
					// what becomes 0.
					for(int t=0;t<30;t++){
						Calendar cal = Calendar.getInstance();
						cal.setTime(new SimpleDateFormat("yyyyMMdd").parse(date));
						cal.add(Calendar.DAY_OF_MONTH, -(29-t));
						String time = new SimpleDateFormat("yyyyMMdd").format(cal.getTime());
						
						buff.append(time);
						buff.append(",");
					}
					
					energyEntity.setTimeCount(30);
					energyEntity.setTime(buff.toString());

					HashMap<String, String[]> uidpowermap = new HashMap<String, String[]>();
					for (int t = 0; t < dataArray.length; t++) {

						String uidenergy = dataArray[t];
						// A piece without "/" gives pos -1, so substring(0, -1) throws into the
						// catch. A repeated uid replaces its earlier values in the map.
						int pos = uidenergy.indexOf("/");
						String uid = uidenergy.substring(0, pos);
						String power = uidenergy.substring(pos + 1);
						String[] powerList = power.split(",");
						uidpowermap.put(uid, powerList);

					}

					energyEntity.setUidpower(uidpowermap);

					EMAServer.uidPowerEntity = energyEntity;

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
