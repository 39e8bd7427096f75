/*
 * Loads the list of group views for a system by posting sid, token and share id. It cuts each
 * "/"-separated entry of the reply into fixed-width fields and stores the list in
 * EMAServer.moduleviewentityList, with its first element as EMAServer.nowmoduleView. An empty
 * body, a code other than 1 or any exception replaces the list with an empty one and sets the
 * current view to null. The results reach other code through these EMAServer fields.
 */
package com.meltato.processer.thread;

import android.os.Message;

import com.meltato.processer.entity.Module_View_Entity;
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

public class GetViewBySystemId implements Runnable {

	private String systemId;
	private String access_token;
	private String shareId;

	public GetViewBySystemId(String systemId,String access_token, String shareId) {
		this.systemId = systemId;
		this.access_token=access_token;
		this.shareId=shareId;
	}

	@Override
	public void run() {
		Message message = Message.obtain();
		HttpURLConnection connection = null;
		BufferedReader rd = null;
		try {
			URL url = new URL(ConnectParam.getViewListBySystemIdURL);
			connection = (HttpURLConnection) url
					.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// The values are URL-encoded, so the body is ASCII and its Content-Length from
			// getBytes equals the bytes that writeBytes sends.
			String urlParameters = "sid=" + URLEncoder.encode(String.valueOf(systemId), "UTF-8")
					+"&access_token="+URLEncoder.encode(String.valueOf(access_token), "UTF-8")+"&shareId="+URLEncoder.encode(String.valueOf(shareId), "UTF-8");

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
			// The list is built before the code check so the failure branches can store the same
			// empty list.
			List<Module_View_Entity> moduleviewentityList = new ArrayList<Module_View_Entity>();
			if (result != null) {
				message.what = Integer.valueOf(result.get("code").toString());
				if (message.what == 1) {
					String data = result.get("data").toString();

					// Each entry is laid out by character index: 0-31 group view id, 32-34 cfg
					// order, 35-46 ECU id, and 47 to the end the view name. For a 52-char entry
					// the name is its last 5 characters.
					String[] viewList = data.split("/");
					
					for (int t = 0; t < viewList.length; t++) {
						String view = viewList[t];
						Module_View_Entity view_entity = new Module_View_Entity();
						// Every entry gets the systemId this task was created with, not a value
						// from the reply.
						view_entity.setSystem_id(systemId);
						view_entity.setGroup_view_id(view.substring(0, 32));
						// The int round-trip strips leading zeros, so "007" is stored as "7". A
						// non-numeric field or an entry shorter than 47 chars throws. The catch
						// then empties the list and clears the current view.
						int ecgid = Integer.valueOf(view.substring(32, 35));
						String ecuid = view.substring(35, 47);
						view_entity.setEcu_cfg_order_id(String.valueOf(ecgid));
						view_entity.setEcu_id(ecuid);
						view_entity.setGroup_view_name(view
								.substring(47, view.length()));
						
						moduleviewentityList.add(view_entity);
					}
					EMAServer.moduleviewentityList=moduleviewentityList;

					// The first entry in reply order becomes the current view.
					EMAServer.nowmoduleView= moduleviewentityList.get(0);

				} else {
					EMAServer.moduleviewentityList=moduleviewentityList;

					EMAServer.nowmoduleView= null;
				}
			} else {
				EMAServer.moduleviewentityList=moduleviewentityList;

				EMAServer.nowmoduleView= null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A fresh empty list is used here, because the list built in the try may already hold
			// entries parsed before the failure.
			EMAServer.moduleviewentityList = new ArrayList<Module_View_Entity>();
			EMAServer.nowmoduleView = null;
		} finally {
			FormPost.close(rd, connection);
		}
	}

}
