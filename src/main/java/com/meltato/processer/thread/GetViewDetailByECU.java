/*
 * Loads the panel layout of an ECU by posting eid, sid, cfg, token and share id, then parses the
 * reply into named views of positioned uids. It stores them in EMAServer along with the largest x
 * and y seen. Success sends what 1. An empty body or a code other than 1 sends 0, and both also
 * store an empty view map. Any exception sends -1 and leaves the EMAServer fields as they were.
 * The result code goes to ModuleFragment.handler.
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
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class GetViewDetailByECU implements Runnable {
	private String ecuId;
	private String systemId;
	private String ecucfgorderId;
	private String access_token;
	private String shareId;

	public GetViewDetailByECU(String ecuId,String systemId, String ecucfgorderId,String access_token, String shareId) {
		this.ecuId = ecuId;
		this.systemId= systemId;
		this.ecucfgorderId=ecucfgorderId;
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
			url = new URL(ConnectParam.getViewDetailByECUURL);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			urlParameters = "eid=" +URLEncoder.encode(String.valueOf(ecuId), "UTF-8")+"&sid="+URLEncoder.encode(String.valueOf(systemId), "UTF-8")
					+"&cfg="+URLEncoder.encode(String.valueOf(ecucfgorderId), "UTF-8")+"&access_token="+URLEncoder.encode(String.valueOf(access_token), "UTF-8")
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
			while ((line = rd.readLine()) != null) {
				response.append(line);
			}

			JSONObject result = null;
			if (!response.toString().equals("")) {
				result = new JSONObject(response.toString());
			}

			rd.close();

			List<ECU_UID_Position_Entity> uidpostionList= new ArrayList<ECU_UID_Position_Entity>();
			
			HashMap<String,List<ECU_UID_Position_Entity>> viewMap = new HashMap<String,List<ECU_UID_Position_Entity>>();
			
			if (result != null) {
				message.what = Integer.valueOf(result.get("code").toString());
				if (message.what == 1) {
					String data = result.get("data").toString();
					
					// data has the form "name/records,name/records,...". Each view is cut at its
					// first "/" into a name and a run of 22-char records.
					String[] viewList = data.split(",");
					int maxRow=0;
					int maxCol=0;
					for(int m=0;m<viewList.length;m++){
						String autoview = viewList[m];
						// A fresh list is made for each view, so each map entry owns its own
						// positions.
						uidpostionList = new ArrayList<ECU_UID_Position_Entity>();
						int pos = autoview.indexOf("/");
						String viewname = autoview.substring(0, pos);
						String view = autoview.substring(pos + 1);
						// Integer division drops a trailing partial record. For example, 50
						// characters give 2 records and the last 6 characters are ignored.
						int length = view.length() / 22;
						for (int t = 0; t < length; t++) {
							String viewsingle = view.substring(t * 22, t * 22
									+ 22);
							String uid;

							// Each record is laid out as: 0-11 uid, 12 a suffix digit appended as
							// "-d" unless it is "0", 13-15 x, 16-18 y, 19 angle; characters 20-21
							// are not read. For example, suffix "2" turns uid U into "U-2".
							if (viewsingle.substring(12, 13).equals("0")) {
								uid = viewsingle.substring(0, 12);
							} else {
								uid = viewsingle.substring(0, 12) + "-"
										+ viewsingle.substring(12, 13);
							}
							int xposition = Integer.valueOf(viewsingle
									.substring(13, 16));
							int yposition = Integer.valueOf(viewsingle
									.substring(16, 19));
							
							// maxRow and maxCol are not reset per view, so they hold the largest x
							// and y across all views in the reply.
							if(xposition>maxRow){
								maxRow=xposition;
							}
							if(yposition>maxCol){
								maxCol=yposition;
							}
							
							int angle = Integer.valueOf(viewsingle
									.substring(19, 20));
							ECU_UID_Position_Entity uidpostionEntity = new ECU_UID_Position_Entity();
							uidpostionEntity.setAngle(angle);
							uidpostionEntity.setXpostion(xposition);
							uidpostionEntity.setYpostion(yposition);
							uidpostionEntity.setUid(uid);

							uidpostionList.add(uidpostionEntity);

						}
						
						// A repeated view name replaces the earlier list.
						viewMap.put(viewname, uidpostionList);
					}
					
					EMAServer.multiviewPostionEntity=viewMap;
					// The current view list is the one named "view1". If the reply has no view
					// with that name, positionEntityList becomes null.
					EMAServer.positionEntityList=viewMap.get("view1");
					
					EMAServer.currentviewmaxRow=maxRow;
					EMAServer.currentviewmaxCol=maxCol;

					message.what = 1;
				} else {
					EMAServer.multiviewPostionEntity=viewMap;
					message.what = 0;
				}
			} else {
				EMAServer.multiviewPostionEntity=viewMap;
				message.what = 0;
			}
		} catch (Exception e) {
			message.what = -1;
			e.printStackTrace();
		} finally {
			FormPost.close(rd, connection);
		}

		ModuleFragment.handler.sendMessage(message);
	}

}
