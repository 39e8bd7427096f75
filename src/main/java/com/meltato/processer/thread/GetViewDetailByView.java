/*
 * Posts the view id, system id, access token and share id as a form to the view-detail URL on a
 * worker thread. It then parses the reply's data string into fixed-width position records and
 * stores the list, plus the largest x and y, in static fields of EMAServer. The outcome goes to
 * ModuleFragment.handler as message.what: 1 after parsing, 0 for an empty reply or a code other
 * than 1, and -1 on any exception, when the EMAServer fields keep their earlier values.
 */
package com.meltato.processer.thread;

import android.os.Message;

import com.meltato.main.data.access.ModuleFragment;
import com.meltato.processer.entity.ECU_UID_Position_Entity;
import com.meltato.processer.server.EMAServer;
import com.meltato.util.format.ConnectParam;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GetViewDetailByView implements Runnable{
	
	private String groupviewId;
	private String systemId;
	private String access_token;
	private String shareId;
	public GetViewDetailByView(String groupviewId, String systemId, String access_token, String shareId) {
		super();
		this.groupviewId = groupviewId;
		this.systemId = systemId;
		this.access_token = access_token;
		this.shareId = shareId;
	}

	@Override
	public void run() {
		
		Message message = Message.obtain();
		HttpURLConnection connection = null;
		BufferedReader rd = null;
		
		try{
			URL url = new URL(ConnectParam.getViewDetailByViewURL);
			
			connection = (HttpURLConnection) url
					.openConnection();
			
			connection.setRequestMethod("POST");
			connection
			.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setConnectTimeout(1000 * 10);
			connection.setReadTimeout(1000 * 10);
			
			// String.valueOf turns a null field into the text "null", which is sent as it is.
			// URL-encoded output is ASCII, so the byte count taken below matches what writeBytes
			// writes.
			String urlParameters = "vid=" + URLEncoder.encode(String.valueOf(groupviewId), "UTF-8") + "&sid=" + URLEncoder.encode(String.valueOf(systemId), "UTF-8")
					+ "&access_token=" + URLEncoder.encode(String.valueOf(access_token), "UTF-8") + "&shareId=" + URLEncoder.encode(String.valueOf(shareId), "UTF-8");
			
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
			
			rd.close();
			List<ECU_UID_Position_Entity> uidpostionList = new ArrayList<ECU_UID_Position_Entity>();
			int maxRow = 0;
			int maxCol = 0;
			
			if(result!=null){
				
				message.what = Integer.valueOf(result.get("code").toString());
				
				if(message.what == 1){
					String data = result.get("data").toString();
					/**
					 * resolve response data
					 * each record is 22 chars:
					 * uid (12 or 13)   xposition (3)   yposition (3)   angle (1)
					 */
					int length = data.length()/22;
					// Integer division drops a trailing partial record: 50 characters give 2
					// records, and the last 6 are ignored. Indexes 20 and 21 of each record are
					// never read.
					for (int t = 0; t < length; t++) {
						
						String viewsingle;
						String uid;
						viewsingle = data.substring(t*22, t*22+22);
						
						// The character at index 12 picks the uid width. "0" keeps 12 characters
						// and drops it; any other value keeps 13, which are later rewritten as the
						// first 12, a hyphen and the 13th.
						if(viewsingle.substring(12, 13).equals("0")){
							uid = viewsingle.substring(0,12);
						}else{
							uid = viewsingle.substring(0,13);
						}
						int xposition = Integer.valueOf(viewsingle.substring(13,16));
						// maxRow follows the largest x and maxCol the largest y; both start at 0,
						// so an empty data string stores 0 for each.
						if(xposition > maxRow){
							maxRow = xposition;
						}
						int yposition = Integer.valueOf(viewsingle.substring(16,19));
						if(yposition > maxCol){
							maxCol = yposition;
						}
						int angle = Integer.valueOf(viewsingle.substring(19,20));
						//创建实体并放入列表中
						ECU_UID_Position_Entity uidpostionEntity = new ECU_UID_Position_Entity();
						uidpostionEntity.setAngle(angle);
						uidpostionEntity.setXpostion(xposition);
						uidpostionEntity.setYpostion(yposition);
						if(uid.length() > 12){
							uid = uid.substring(0, 12) + "-" + uid.substring(12, 13);
						}	
						
						uidpostionEntity.setUid(uid);
						uidpostionList.add(uidpostionEntity);
					}
					
					// Published only after every record parsed; a non-numeric field throws before
					// this point.
					EMAServer.positionEntityList = uidpostionList;
					EMAServer.currentviewmaxRow = maxRow;
					EMAServer.currentviewmaxCol = maxCol;
					
					message.what = 1;	
					
				}else{
					// The static list is replaced with an empty one, but the max row and column
					// fields keep their previous values.
					EMAServer.positionEntityList = uidpostionList;
					message.what = 0; 	
				}
				
			}else{
				EMAServer.positionEntityList = uidpostionList;
				message.what = 0; 				
			}
		}catch(Exception e){
			message.what = -1;
			e.printStackTrace();
		} finally {
			FormPost.close(rd, connection);
		}
		ModuleFragment.handler.sendMessage(message);
		
	}
	
}
