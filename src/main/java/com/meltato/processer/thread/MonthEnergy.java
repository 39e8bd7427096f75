/*
 * Builds the form request from the fields and reads the whole reply. It then reduces the series
 * under key to its non-null values, only to decide whether anything is present. The bundle sent to
 * PerformanceFragment.handler carries the raw series and time strings, not that filtered list.
 * Every failure path, exceptions included, leaves what at 0.
 */
package com.meltato.processer.thread;

import android.os.Bundle;
import android.os.Message;

import com.meltato.main.data.access.PerformanceFragment;
import com.meltato.util.format.ConnectParam;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Fetches the energy series for ecuId, filter and date, and posts it to
 * PerformanceFragment.handler. what is 2 when at least one non-null value is present, otherwise 0.
 * The other periods (DayPower, YearEnergy, LifetimeEnergy) differ only in the series' key, that
 * what, and whether a date is sent.
 */
public class MonthEnergy implements Runnable {

	private String ecuId;
	private String filter;
	private String date;
	private String access_token;
	private final String key;
	private final int found;
	
	public MonthEnergy(String ecuId, String filter, String date, String access_token) {
		this(ecuId, filter, date, access_token, "energy", 2);
	}

	/** date null: none is sent; key: the series in the reply and the bundle; found: what when there is data. */
	protected MonthEnergy(String ecuId, String filter, String date, String access_token, String key, int found) {
		super();
		this.ecuId = ecuId;
		this.filter = filter;
		this.date = date;
		this.access_token = access_token;
		this.key = key;
		this.found = found;
	}

	public void run() {
		Message message = Message.obtain();
		
		HttpURLConnection connection = null;
		StringBuilder response = new StringBuilder();
		try {
			
			URL url = new URL(ConnectParam.getPowerInfoURL);
	
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection
			.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setConnectTimeout(1000 * 10);
			connection.setReadTimeout(1000 * 10);
			
			// The date pair is left out entirely when date is null. A null ecuId, filter or token
			// is instead sent as the text "null" by String.valueOf.
			String urlParameters = "ecuId=" + URLEncoder.encode(String.valueOf(ecuId), "UTF-8")
					+ "&filter=" + URLEncoder.encode(String.valueOf(filter), "UTF-8")
					+ (date == null ? "" : "&date=" + URLEncoder.encode(String.valueOf(date), "UTF-8")) + "&access_token=" + URLEncoder.encode(String.valueOf(access_token), "UTF-8");			
			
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
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));

			String line; 
			
			while ((line = rd.readLine()) != null) {
				response.append(line);
			}
			
			JSONObject result = null;
			if(!response.toString().equals("")){
				result = new JSONObject(response.toString());
			}
			
			rd.close();
			// An empty body never reaches the JSON parser, so it yields 0 here instead of a parse
			// exception.
			if(result==null){
				Bundle bundleData = new Bundle();
				message.setData(bundleData);
				message.what = 0;
			}else{
				// A server code of 1 is reported as found, and every other code as 0.
				message.what = Integer.valueOf(result.get("code").toString());

				if (message.what == 1) {
					// Unlike a string-encoded reply, data must already be a JSON object here; a
					// string or missing value throws, and the catch reports 0.
					JSONObject data = (JSONObject) result.get("data");
					Bundle bundleData = new Bundle();
					
					String energyString = data.get(key).toString();

					
					// Example: ["1.2","null",3] becomes "1.2","null",3 " after the bracket
					// replacements, then 1.2,null,3 with two trailing spaces once quotes go. It
					// splits into 1.2, null and 3 plus spaces, and trimming and filtering keep two
					// values.
					String energyArrayList = energyString.replace("[", "");
					energyArrayList = energyArrayList.replace("]", " \" ");
					energyArrayList = energyArrayList.replace("\"", "");
					
					String[] energySplit = energyArrayList.split(",");
					
					ArrayList<String> energyList = new ArrayList<String>();
					
					int len = energySplit.length;
					
					for(int i = 0 ; i < len; i ++ ){
						
						String energy = energySplit[i].trim();
						// An empty series [] reduces to a single blank piece, which is skipped
						// here, so the list stays empty and what becomes 0.
						if(energy.equals("null") || energy.length() == 0){
							continue;
						}
						energyList.add(energy);
					}
					
					if(energyList.size() == 0 ){ 
						bundleData = new Bundle();
						message.setData(bundleData);
						message.what = 0;
					} else{
						
						// data must also contain time; without it get throws and the result is 0
						// rather than found.
						bundleData.putString("time", data.get("time").toString());
						bundleData.putString(key, data.get(key).toString());

						message.setData(bundleData);
						message.what = found;
					}
					
				} else {
					Bundle bundleData = new Bundle();
					message.setData(bundleData);
					message.what = 0;
				}
				
			}
			
		} catch (Exception e) {
			message.what = 0;
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Sent once after the finally block, whichever branch ran.
		PerformanceFragment.handler.sendMessage(message);
	}
	
	
}
