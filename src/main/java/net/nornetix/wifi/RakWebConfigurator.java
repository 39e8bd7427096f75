package net.nornetix.wifi;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class RakWebConfigurator {
	
	/* Request types, passed back in the result */
	public static int saveRequest = 1;
	public static int configRequest = 2;
	public static int rebootRequest = 3;
	public static int parameterRequest = 4;
	public static int resetRequest = 5;
	public static int statusRequest = 6;
	public static int ledRequest = 7;
	public static int scanRequest = 0;

	/* Device Configuration Keys */
	private String deviceModel; //similar to RAK475, RAK415 
	private String username = "admin"; //default RAK module username
	private String password = "admin"; //the default RAK module login password
	private String ipAddress; //IP address of the RAK device
	private ResponseCallback listener; //the interface that should receive the request response 
	private ArrayList<String> levelList = new ArrayList<String>(); //signal strengths of the networks found by the last parsed scan
	
	/* Result of a request */
	public  class HttpResult {	
		public String body = "";
		public int responseCode = 0;
		public int requestType;
	}
	
	public interface ResponseCallback {
		public void onResponse(HttpResult result);
	}
	
	/**
	 * login_pass and deviceModelText must not be null, because matches and the later equals calls
	 * dereference them. An empty login_pass keeps the default password; the user name always stays
	 * at its default.
	 */
	public RakWebConfigurator (String ip, String login_pass, String deviceModelText) {
		/**
		 * Set IP address of the RAK Module
		 */
		ipAddress = ip;
		
		/**
		 * Set the login password of the RAK Module (may be changed by the user)
		 */
		if (!login_pass.matches(""))
			password = login_pass;
		
		/**
		 * Set the model of the RAK Module this application is connected to
		 */
		deviceModel = deviceModelText;

	}
	
	private void sendRequest(String url, String parameters, int requestType)
	{
		/**
		 * Create a task instance and execute the requested task
		 */
		ConfigTask task = new ConfigTask();
		// Each call creates a new task because an AsyncTask instance can be executed only once.
		task.execute(new String[] {url, parameters, Integer.toString(requestType)});
	}
	
	/**************************************************************************************************************************
	 *  configureWifi function
	 **************************************************************************************************************************/
	/**
	 * Configure the RAK Module with the Client (station) WIFI SSID and Password
	 * @param  ssid 
	 			the WIFI SSID (Service Set Identifier) of the Station - client
	 * @param  pass 
	 * 			the WIFI password (WPA/ WPA2) of the Station - client
	 */
	public void configureWifi(String ssid, String pass) {
		/**
		 * Declare local variables for this method
		 */
		String urlParameter = "";
		String urlAction = "";		

		// Encoding happens before the empty check, which still works because an empty string
		// encodes to empty. URLEncoder turns a space into '+', e.g. my net becomes my+net.
		ssid = formEncode(ssid);
		pass = formEncode(pass);

		if (pass.toString().equals(""))
		{
			/**
			 * Construct the message parameters without security
			 * *** RAK475 ***
			 * wlan_mode=0
			 * sta_ssid=<ssid>
			 * sta_sec_mode=0
			 * sta_dhcp=1
			 */
			if (deviceModel.equals("RAK475") || deviceModel.equals("RAK477"))
			{
				urlParameter = "wlan_mode=0"+"&sta_ssid="+ssid+"&sta_sec_mode=0"+"&sta_dhcp=1";

			}
			else if (deviceModel.equals("RAK473") || deviceModel.equals("RAK476"))
			{
				urlParameter = "net_type"+"=STA"+"&ssid="+ssid+"&sec_mode=0"+"&dhcp_mode=1";
			}
			else if (deviceModel.equals("RAK415") || deviceModel.equals("RAK425"))
			{
				urlParameter = "wifi_mode"+"=STA"+"&sta_ssid="+ssid;
			}
			else if ((deviceModel.equals("RAK413")) || (deviceModel.equals("RAK423")))
			{
				urlParameter = "net_type"+"=STA"+"&sec_mode=0"+"&dhcp_mode=1"+"&ssid="+ssid;
	    	}
		}
		else {
			/**
			 * Construct the message parameters with security
			 */
			if (deviceModel.equals("RAK475") || deviceModel.equals("RAK477"))
			{

				/**
				 * RAK475
				 * wlan_mode=0
				 * sta_ssid=<ssid>
				 * sta_sec_mode=1
				 * sta_psk=<password>
				 * sta_dhcp=1	
				 */			
				urlParameter = "wlan_mode=0"+"&sta_ssid="+ssid+"&sta_sec_mode=1"+"&sta_psk="+pass+"&sta_dhcp=1";
			}
			else if (deviceModel.equals("RAK473") || deviceModel.equals("RAK476"))
			{
				urlParameter = "net_type"+"=STA"+"&ssid="+ssid+"&sec_mode=1"+"&psk="+pass+"&dhcp_mode=1";
			}
			else if (deviceModel.equals("RAK415") || deviceModel.equals("RAK425"))
			{
				urlParameter = "wifi_mode"+"=STA"+"&sta_ssid="+ssid+"&sta_psk="+pass;
			}
			else if ((deviceModel.equals("RAK413")) || (deviceModel.equals("RAK423")))
			{	
				urlParameter = "net_type"+"=STA&sec_mode=1"+"&dhcp_mode=1"+"&ssid="+ssid+"&psk="+pass;
	    	}
		}
		/**
		 * Select the page that receives the settings
		 */
		if (deviceModel.equals("RAK473") || deviceModel.equals("RAK475") || deviceModel.equals("RAK476") || deviceModel.equals("RAK477"))
		{
			urlAction = "parameter.cgi";
		}
		else
		{
			urlAction = "save_success.html";
		}
		/**
		 * Generate the URL for the request
		 */
		String url = "http://" + ipAddress + "/" + urlAction;	
		
		// A model not listed above leaves urlParameter empty, so the request goes to the page as a
		// GET with no settings.
		sendRequest(url, urlParameter, saveRequest);	
	}

	private static String formEncode(String value) {
		try {
			// UTF-8 is a charset every Java platform must support, so the catch is not expected to
			// run.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**************************************************************************************************************************
	 *  parseScanResults function
	 **************************************************************************************************************************/
	public ArrayList<String> parseScanResults(String scan_results)
	{
		String[] results;
		ArrayList<String> nameList = new ArrayList<String>();
		String startDelim, nextDelim, endDelim;
		String dbStartDelim, dbEndDelim;

		int ssidStartIndex, ssidEndIndex;
		int dbStartIndex, dbEndIndex;
		// The list is cleared and refilled in place, so a reference obtained from getSsidList sees
		// the new contents after each parse.
		levelList.clear();
		
		if ((deviceModel.equals("RAK473")) || (deviceModel.equals("RAK475")) || (deviceModel.equals("RAK476")) || (deviceModel.equals("RAK477")))
			{
			startDelim = "\"ssid\":";
			nextDelim = "\"";
			// The space before the comma is part of the delimiter. An SSID ends only where a
			// quote, a space and a comma follow.
			endDelim = "\" ,";
			
			dbStartDelim = "\"rssi\":";
			dbEndDelim = "}";

			}
		else
			{
			startDelim = "selectedSSIDChange";
			nextDelim = "'";
			endDelim = "'";
			
			dbStartDelim = "<td class=\"tab_r tab_b\">-";
			dbEndDelim = "</td>";

			}		
		
		/* Each part holds one network: the SSID between nextDelim and endDelim, then the signal strength between dbStartDelim and dbEndDelim */
		results = scan_results.split(startDelim); 
		// Part 0 holds the text before the first start delimiter and is checked like the rest.
		// split reads startDelim as a regular expression, and both values contain only characters
		// that match literally.
		for (int i = 0; i < results.length; i++)
		{
			int currentIndex = 0;
			ssidStartIndex = results[i].indexOf(nextDelim, currentIndex);
			if (ssidStartIndex != -1)
			{
				currentIndex = ssidStartIndex + nextDelim.length();
				ssidEndIndex = results[i].indexOf(endDelim, currentIndex);
				if (ssidEndIndex != -1)
				{	
					currentIndex = ssidEndIndex + endDelim.length();
					dbStartIndex = results[i].indexOf(dbStartDelim, currentIndex);
					if (dbStartIndex != -1)
					{
						currentIndex = dbStartIndex + dbStartDelim.length();
						dbEndIndex = results[i].indexOf(dbEndDelim, currentIndex);
						if (dbEndIndex != -1)
						{
							// A name and its strength are added together only when all four
							// delimiters are found, so nameList and levelList stay index-aligned.
							// Example on the JSON models: the part "home" ,"rssi":-60} yields name
							// home and strength -60.
							nameList.add(results[i].substring((ssidStartIndex+nextDelim.length()), ssidEndIndex));
							String strength = results[i].substring(currentIndex, dbEndIndex);
							// Strengths are stored with a leading '-'. The HTML cell delimiter
							// already consumes the minus sign, so 55 read from that page becomes
							// -55.
							if (strength.startsWith("-")) {
								levelList.add(strength);
							}
							else{
								levelList.add("-"+ strength);
							}
						}
					}
				}				
			}
		}
		return nameList; 
	}
	
	/**************************************************************************************************************************
	 *  fetchParameters function
	 **************************************************************************************************************************/	
	public void fetchParameters()
	{
		String url = "";
		String urlAction = "";
		String urlParameter = "";
		
		// Only these models get a request. For the others no task runs and the listener is never
		// called. The empty parameters make it a GET.
		if (deviceModel.equals("RAK473") || deviceModel.equals("RAK475") || deviceModel.equals("RAK476") || deviceModel.equals("RAK477"))
		{
			/**
			 * Fetch all configuration parameters
			 * response: e.g. keyword=value [ [& delimiter keyword=value]  ] 
			 */
			urlAction = "parameter.cgi";
			url = "http://"+ ipAddress+ "/" + urlAction;	
			sendRequest(url, urlParameter, parameterRequest);
		}
		else if (deviceModel.equals("RAK415") || deviceModel.equals("RAK425"))			
		{
			/* No parameter request is sent for these models */
		}
		else if ((deviceModel.equals("RAK413")) || (deviceModel.equals("RAK423")))
		{
		
		}
	}
	
	/**************************************************************************************************************************
	 *	 getSsidList function
	 **************************************************************************************************************************/		
	public ArrayList<String> getSsidList()
	{
		return levelList; 
	}

	
	/**************************************************************************************************************************
	 *  scanNetworks function
	 **************************************************************************************************************************/	
	public void scanNetworks() {

		String url = "";

		String urlParameter = "";
		/**
		 * Select the scan page of the module
		 */
		if (deviceModel.equals("RAK473") || deviceModel.equals("RAK475") || deviceModel.equals("RAK476") || deviceModel.equals("RAK477"))
		{
			String urlAction = "scanlist.cgi";
			url = "http://" + ipAddress + "/" + urlAction;
		}	
		else 
		{
			String urlAction = "sta_search.html";
			url = "http://" + ipAddress + "/" + urlAction;
		}
		// Empty parameters make the scan a GET; the result comes back with requestType
		// scanRequest, which is 0.
		sendRequest(url, urlParameter, scanRequest);	
	}
	
	/**************************************************************************************************************************
	 *   setListener
	 *  set the listener
	 **************************************************************************************************************************/	
	public void setListener(ResponseCallback thisActivity) {
			this.listener=thisActivity;
	}
	
	/**************************************************************************************************************************
	 *  ConfigTask 
	 **************************************************************************************************************************/	
	class ConfigTask extends AsyncTask<String, Void, HttpResult> { 
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected HttpResult doInBackground(String... params) {
			URL url = null;
			String strurl = params[0];
			String urlParameters = params[1];
			String login = params[1];
			// The request type travels as a string because execute takes only String arguments. It
			// is copied into the result so the listener can tell responses apart.
			int req_type = Integer.parseInt(params[2]);
					
			String line;
			InputStream inputStream = null;
			HttpURLConnection urlConnection= null;

			HttpResult httpRes = new HttpResult();
			String RequestMethod;
			
			httpRes.requestType = req_type;
			
			BufferedReader reader;
			
			/**
			 * Determine if an actual message exists
			 */
			if (login.equals(""))
			{
				// The method follows the parameter string alone. Requests built with empty
				// parameters, such as scans and parameter fetches, go out as GET; anything else
				// goes out as POST with the parameters as the body.
				RequestMethod = "GET";
			}
			else 
			{
				RequestMethod = "POST";
			}
		
			
			
			try {
			    // Create the BufferedReader object here and
			    // initialize it to null.
			    reader = null;
			    
				url = new URL(strurl);
				// The module's fixed address goes through the device address setting, like the
				// ECU's TCP clients (ApiUrls.deviceAddress).
				java.net.InetSocketAddress module = app.util.ApiUrls.deviceAddress(ipAddress, 80);
				url = new URL(url.getProtocol(), module.getHostString(), module.getPort(), url.getFile());
				
				urlConnection = (HttpURLConnection) url.openConnection();

				byte[] postBytes = urlParameters.getBytes();
				
				String authString = username + ":" + password;
				
				byte[] authStringBytes = authString.getBytes();
				// NO_WRAP keeps the encoded credentials free of line breaks, which a header value
				// cannot contain.
				String encoded = Base64.encodeToString(authStringBytes, Base64.NO_WRAP);
				urlConnection.setDoInput(true);
				urlConnection.setRequestProperty("Accept", "*/*");
			
				urlConnection.setRequestProperty("connection", "close");
				urlConnection.setRequestProperty("Authorization", "Basic " + encoded);
				/**
				 * Set the URL POST Parameters to the Connections
				 */
				if (RequestMethod.equals("POST"))
				{
					urlConnection.setDoOutput(true);
					// The encoded parameters are ASCII only, so the byte count equals the number
					// of characters sent.
					urlConnection.setRequestProperty("Content-Length",  String.valueOf(postBytes.length));
				}
				else
				{
					urlConnection.setDoOutput(false);
				}
				urlConnection.setRequestMethod(RequestMethod);
				// Connecting gives up after 5 s; each read waits up to 15 s.
				urlConnection.setConnectTimeout(5000);
				urlConnection.setReadTimeout(15000);
				// Request properties and the method must be set before connect(); the body is
				// written only after the connection is open.
				urlConnection.connect();
				
				/**
				 * Write the post parameters to the stream
				 */
				if (RequestMethod.equals("POST"))
				{
					OutputStream os = urlConnection.getOutputStream();
					try {
						os.write(postBytes);
						os.flush();
					} finally {
						os.close();
					}
				}
				
				// getInputStream throws for an error status as well as for a failed connection.
				// The catch below then leaves responseCode at 0 and body empty. A failure while
				// reading keeps the code and the lines read so far.
				inputStream = urlConnection.getInputStream();
				reader= new BufferedReader(new InputStreamReader(inputStream));
				httpRes.responseCode = urlConnection.getResponseCode();
				    /**
				     * Build a single string from the HTTP response
				     */
				    while((line = reader.readLine()) != null)
				    {
				        // readLine strips line terminators, so the body is the response lines
				        // joined with no separator between them.
				        httpRes.body += line;
				    }
				    
				Log.d("body",httpRes.body);

				} catch (Exception e) {
					// Every exception is only logged; the partly filled result is still returned
					// and delivered to the listener.
					Log.e("error",e.toString());
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
							Log.e("error",e.toString());
						}
					}
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
			
			return  httpRes;
		}// doInBackground
		
		@Override
		protected void onPostExecute(HttpResult result) {
			// Runs on the UI thread once the request ends, failed or not. setListener must have
			// been called before then, since listener is dereferenced without a check.
			listener.onResponse(result);	
		}
		
	}
	
}
