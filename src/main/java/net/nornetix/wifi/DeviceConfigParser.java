/*
 * Turns a device configuration response, a body of key=value pairs joined by '&', into public
 * static string fields for wireless, UART, socket and device settings. parseConfig appends a
 * closing '&' to the body and then calls findValue once per setting, passing one of the static key
 * strings and start index 0. Where a setting has two key spellings, the second is read only if the
 * first gives an empty string, and a few numeric codes are swapped for names. Because every result
 * goes to shared static fields, each parse overwrites the previous one, except the socket B
 * fields, which change only when socketMultiEn is "1".
 */
package net.nornetix.wifi;

/**
 * No instance state is used: parseConfig writes its results into the public fields instead of
 * returning them, so callers read those fields after it returns. Every value stays a String, and a
 * setting that parseConfig reads but does not find ends up as the empty string.
 */
public class DeviceConfigParser {
	
	/**************************************************************************************************************************
	 *  The following variables store the current device configuration settings
	 **************************************************************************************************************************/
	/* Wireless Configuration Parameters */
	public static String wlanMode = "";
	public static String powerMode = "";
	public static String apSsid = "";
	/**
	 * Read from ap_bdcast= or, when that gives an empty string, from ap_bdcast_en=; the same
	 * two-key pattern fills apSecMode, apIp, staSecMode, staDhcp, staIp, staDns1 and staDns2.
	 */
	public static String apBdcast = "";
	public static String apMaxClients = "";
	public static String apChannel = "";
	public static String apSecMode = "";
	public static String apPsk = "";
	public static String apIp = "";
	public static String apNetmask = "";
	public static String staSsid = "";
	public static String staSecMode = "";
	public static String staPsk = "";
	public static String staDhcp = "";
	public static String staIp = "";
	public static String staNetmask = "";
	public static String staGateway = "";
	public static String staDns1 = "";
	public static String staDns2 = "";
	/* UART Configuration Parameters */
	public static String uartBaudrate = "";
	public static String uartDatalen = "";//"uart_datalen=8&"
	public static String uartParityEn = "";//"uart_parity_en=0&"
	public static String uartStoplen = "";//"uart_stoplen=1&"
	public static String uartRtsctsEn = "";//"uart_rtscts_en=0&"
	public static String uartTimeout = "";//"uart_timeout=2&"
	public static String uartRecvLen = "";//"uart_recvlenout=512&"
	/* Socket Configuration Parameters */
	public static String socketMultiEn = "";//"socket_multi_en=0&"
	/**
	 * Holds "tcp", "ltcp", "udp" or "ludp" when the device sent code 0, 1, 2 or 3; other text is
	 * kept unchanged, and socketBType follows the same table.
	 */
	public static String socketAType = "";//"socketA_type=1&"
	public static String socketAMaxClients = "";//"socketA_max_clts=1&"
	public static String socketADestIp = "";//"socketA_destip=192.168.1.132&"
	public static String socketADestPort = "";//"socketA_destport=8080&"
	public static String socketALocalPort = "";//"socketA_localport=8086&"
	public static String socketATcpTimeout = "";//"socketA_tcp_timeout=0&" 
	public static String socketATcpReconVal = "";//"socketA_tcp_reconval=10&"
	/**
	 * Socket B fields are assigned only when socketMultiEn parses as exactly "1", so otherwise
	 * they still hold the values of an earlier parse, or the initial empty string.
	 */
	public static String socketBType = "";//"socketB_type=1&"
	public static String socketBMaxClients = "";// "socketB_max_clts=1&"
	public static String socketBDestIp = "";//"socketB_destip=192.168.1.132&"
	public static String socketBDestPort = "";//"socketB_destport=8082&"
	public static String socketBLocalPort = "";//"socketB_localport=8082&"
	public static String socketBTcpTimeout = "";//"socketB_tcp_timeout=0&" 
	public static String socketBTcpReconVal = "";//"socketB_tcp_reconval=10&"
	/* Device Properties */
	public static String userName = "";
	public static String userPassword = "";
	public static String moduleName = "";
	public static String moduleGroup = "";
	
	/**************************************************************************************************************************
	 *  These variables store field names for parsing device configuration settings including alternative key names
	 **************************************************************************************************************************/
	public static String wlanModeKey = "wlan_mode=";
	/**
	 * Alternative to wlan_mode=; a value found under this key is stored in wlanMode without the
	 * numeric mapping, so the field may hold either a mapped name or this raw text.
	 */
	public static String wifiModeKey = "wifi_mode=";
	public static String powerModeKey = "power_mode=";
	public static String apSsidKey = "ap_ssid=";
	public static String apBdcastKey = "ap_bdcast=";
	public static String apBdcastEnKey = "ap_bdcast_en=";
	public static String apMaxClientsKey = "ap_max_clts=";
	public static String apChannelKey = "ap_channel=";
	public static String apSecModeKey = "ap_sec_mode=";
	public static String apSecuEnKey = "ap_secu_en=";
	public static String apPskKey = "ap_psk=";
	public static String apIpKey = "ap_ip=";
	public static String apIpAddrKey = "ap_ipaddr=";
	public static String apNetmaskKey = "ap_netmask=";
	public static String staSsidKey = "sta_ssid=";
	public static String staSecModeKey = "sta_sec_mode=";
	public static String staSecuEnKey = "sta_secu_en=";
	public static String staPskKey = "sta_psk=";
	public static String staDhcpKey = "sta_dhcp=";
	public static String staDhcpEnKey = "sta_dhcp_en=";
	public static String staIpKey = "sta_ip=";
	public static String staIpAddrKey = "sta_ipaddr=";
	public static String staNetmaskKey = "sta_netmask=";
	public static String staGatewayKey = "sta_gateway=";
	public static String staDns1Key = "sta_dns1=";
	/**
	 * Keys are matched character for character by indexOf in findValue, so only this exact
	 * spelling is found; the same holds for every key field.
	 */
	public	static String staDnsServer1Key = "sta_dnssever1=";
	public static String staDns2Key = "sta_dns2=";
	public static String staDnsServer2Key = "sta_dnssever2=";
	/* UART Configuration Parameters */
	public static String uartBaudrateKey = "uart_baudrate=";
	public static String uartDatalenKey = "uart_datalen=";
	public static String uartParityEnKey = "uart_parity_en=";
	public static String uartStoplenKey = "uart_stoplen=";
	public static String uartRtsctsEnKey = "uart_rtscts_en=";
	public static String uartTimeoutKey = "uart_timeout=";
	public static String uartRecvLenKey = "uart_recvlenout=";
	/* Socket Parameters */
	public static String socketMultiEnKey = "socket_multi_en=";
	public static String socketATypeKey = "socketA_type=";
	public static String socketAMaxClientsKey = "socketA_max_clts=";
	public static String socketADestIpKey = "socketA_destip=";
	public static String socketADestPortKey = "socketA_destport=";
	public static String socketALocalPortKey = "socketA_localport=";
	public static String socketATcpTimeoutKey = "socketA_tcp_timeout=";
	public static String socketATcpReconValKey = "socketA_tcp_reconval=";
	public static String socketBTypeKey = "socketB_type=";
	public static String socketBMaxClientsKey = "socketB_max_clts=";
	public static String socketBDestIpKey = "socketB_destip=";
	public static String socketBDestPortKey = "socketB_destport=";
	public static String socketBLocalPortKey = "socketB_localport=";
	public static String socketBTcpTimeoutKey = "socketB_tcp_timeout=";
	public static String socketBTcpReconValKey = "socketB_tcp_reconval=";
	/* Device Properties */
	public static String userNameKey = "user_name=";
	public static String userPasswordKey = "user_password=";
	public static String moduleNameKey = "module_name=";
	public static String moduleGroupKey = "module_group=";
	
	/**************************************************************************************************************************
	 *  Convert the RAK Configuration response into wireless and device configuration attributes
	 **************************************************************************************************************************/			
	public static void parseConfig(String body){

        /**
         * Parse the file in the form of a configuration file delimited by &
         * [attribute] =[value]&
         * Append an & to perform parsing on the last attribute
         */
        body = body + "&"; 
		
		/**************************************************************************************************************************
		 * Wireless Tags
		 **************************************************************************************************************************/
		/* < WIRELESS TAGS >*/
		wlanMode = findValue(body, wlanModeKey, 0);
		// Empty means wlan_mode= was not found or had nothing before its '&', and only then is
		// wifi_mode= tried. Otherwise codes 0, 1 and 2 become STA, AP and AP+STA; for example
		// "wlan_mode=1&" leaves wlanMode as "AP", while "wlan_mode=7&" leaves "7".
		if (wlanMode.equals("")){
			wlanMode = findValue(body, wifiModeKey, 0);
		}
		else {
			/* Map numeric codes to their names */
			if (wlanMode.equals("0")){
				wlanMode = "STA";
			}
			else if (wlanMode.equals("1")){
				wlanMode = "AP";
			}
			else if (wlanMode.equals("2")){
				wlanMode = "AP+STA";
			}
		}
		// power_mode= has no alternative key; 0 becomes "full", 1 becomes "save", and any other
		// value, empty included, is stored unchanged.
		powerMode = findValue(body, powerModeKey, 0);
		/* Map numeric codes to their names */
		if (powerMode.equals("0")){
			powerMode = "full";
		}
		else if (powerMode.equals("1")){
			powerMode = "save";
		}
		apSsid = findValue(body, apSsidKey, 0);
		apBdcast = findValue(body, apBdcastKey, 0);
		// As with wlanMode, when both spellings are present the first key wins, because the
		// fallback runs only on an empty result; an explicitly empty value such as "ap_bdcast=&"
		// also triggers the fallback.
		if (apBdcast.equals(""))
			apBdcast = findValue(body, apBdcastEnKey, 0);
		apMaxClients = findValue(body, apMaxClientsKey, 0);
		apChannel = findValue(body, apChannelKey, 0);
		apSecMode = findValue(body, apSecModeKey, 0);
		if (apSecMode.equals("")){
			apSecMode = findValue(body, apSecuEnKey, 0);
		}
		apPsk = findValue(body, apPskKey, 0);
		apIp = findValue(body, apIpKey, 0);
		if (apIp.equals("")){
			apIp = findValue(body, apIpAddrKey, 0);
		}
		apNetmask = findValue(body, apNetmaskKey, 0);
		staSsid = findValue(body, staSsidKey, 0);
		staSecMode = findValue(body, staSecModeKey, 0); 
		if (staSecMode.equals("")){
			staSecMode = findValue(body, staSecuEnKey, 0);
		}
		staPsk = findValue(body, staPskKey, 0);
		staDhcp = findValue(body, staDhcpKey, 0);
		if (staDhcp.equals(""))
			staDhcp = findValue(body, staDhcpEnKey, 0);
		staIp = findValue(body, staIpKey, 0);	
		if (staIp.equals("")){
			staIp = findValue(body, staIpAddrKey, 0);
		}
		staNetmask = findValue(body, staNetmaskKey, 0);
		staGateway = findValue(body, staGatewayKey, 0);	
		staDns1 = findValue(body, staDns1Key, 0);	
		if (staDns1.equals("")){
			staDns1 = findValue(body, staDnsServer1Key, 0);
		}
		staDns2 = findValue(body, staDns2Key, 0);
		if (staDns2.equals("")){
			staDns2 = findValue(body, staDnsServer2Key, 0);
		}		
		/**************************************************************************************************************************
		 * UART Tags
		 **************************************************************************************************************************/
		/* < UART TAGS >*/
		uartBaudrate = findValue(body, uartBaudrateKey, 0);
		uartDatalen = findValue(body, uartDatalenKey, 0);//"uart_datalen=8&"
		uartParityEn = findValue(body, uartParityEnKey, 0);//"uart_parity_en=0&"
		uartStoplen = findValue(body, uartStoplenKey, 0);//"uart_stoplen=1&"
		uartRtsctsEn = findValue(body, uartRtsctsEnKey, 0);//"uart_rtscts_en=0&"
		uartTimeout = findValue(body, uartTimeoutKey,0);
		uartRecvLen = findValue(body, uartRecvLenKey, 0);//"uart_recvlenout=512&"
		/**************************************************************************************************************************
		 * Socket Tags
		 **************************************************************************************************************************/
		/* < SOCKET TAGS >*/
		socketMultiEn = findValue(body, socketMultiEnKey, 0); 
		// Comparison is on the exact substring findValue returns, with no trimming, so for example
		// "1" maps to ltcp but " 1" is stored unchanged.
		socketAType = findValue(body, socketATypeKey, 0);
		/* Map numeric codes to their names */
		if(socketAType.equals("0")){
			socketAType = "tcp";
		}
		else if (socketAType.equals("1")){
			socketAType = "ltcp";
		}
		else if (socketAType.equals("2")){
			socketAType = "udp";
		}
		else if (socketAType.equals("3")){
			socketAType = "ludp";
		}
		socketAMaxClients = findValue(body, socketAMaxClientsKey, 0);
		socketADestIp = findValue(body, socketADestIpKey, 0);//"socketA_destip=192.168.1.132&"
		socketADestPort = findValue(body, socketADestPortKey, 0);//"socketA_destport=8080&"
		socketALocalPort = findValue(body, socketALocalPortKey, 0);//"socketA_localport=8086&"
		socketATcpTimeout = findValue(body, socketATcpTimeoutKey, 0); 
		socketATcpReconVal = findValue(body, socketATcpReconValKey, 0); 
		// Uses the socketMultiEn value assigned earlier in this same call, so that read must stay
		// above this check; only the exact text "1" enables the block.
		if (socketMultiEn.equals("1")){
			socketBType = findValue(body, socketBTypeKey, 0);//"socketB_type=1&"
			
			/* Map numeric codes to their names */
			if(socketBType.equals("0")){
				socketBType = "tcp";
			}
			else if (socketBType.equals("1")){
				socketBType = "ltcp";
			}
			else if (socketBType.equals("2")){
				socketBType = "udp";
			}
			else if (socketBType.equals("3")){
				socketBType = "ludp";
			}
			socketBMaxClients = findValue(body, socketBMaxClientsKey, 0);
			socketBDestIp = findValue(body, socketBDestIpKey, 0);//"socketB_destip=192.168.1.132&"
			socketBDestPort = findValue(body, socketBDestPortKey, 0);//"socketB_destport=8082&"
			socketBLocalPort = findValue(body, socketBLocalPortKey, 0);//"socketB_localport=8082&"
			socketBTcpTimeout = findValue(body, socketBTcpTimeoutKey, 0); 
			socketBTcpReconVal = findValue(body, socketBTcpReconValKey, 0);
		}
		/**************************************************************************************************************************
		 * Miscellaneous Setting Tags
		 **************************************************************************************************************************/
		/* < MISCELLANEOUS TAGS >*/
		userName = findValue(body, userNameKey, 0);
		userPassword = findValue(body, userPasswordKey, 0);
		moduleName = findValue(body, moduleNameKey, 0);
		moduleGroup = findValue(body, moduleGroupKey, 0);
	}
	/**************************************************************************************************************************
	 * Find a value with a specified key in the string indicated by text
	 **************************************************************************************************************************/
	public static String findValue(String text, String attributeTag, int currentIndex){	
		// Returns the text between the first match of attributeTag at or after currentIndex and
		// the next '&', or an empty string if either is missing; the result is never null, so
		// callers compare it with equals directly.
		int startIndex = 0;
		int endIndex= 0;
		String delim = "&";
		
		/* Format is wlan_mode=X& - searching for 'wlan_mode=' */
		startIndex = text.indexOf(attributeTag, currentIndex);
		// indexOf finds the first occurrence only; parseConfig always passes 0, so if a key
		// appears twice the earlier value is returned.
		if (startIndex != -1) 
		{
			// The key includes its '=', so this index is the first character of the value.
			// Example: text "power_mode=1&ap_ssid=x&" and key "power_mode=" give startIndex 0,
			// currentIndex 11, endIndex 12 and the result "1".
			currentIndex = startIndex+attributeTag.length();
			endIndex = text.indexOf(delim, currentIndex);
			// With no '&' after the key the value counts as missing and "" is returned, which is
			// why parseConfig adds a trailing '&' so the last pair of the body is still found.
			if (endIndex != -1) {
				/* Extract string between 'wlan_mode=' and '&' */
				return text.substring(currentIndex, endIndex);
			}
		}
		
		/* Return an empty string if nothing matches */
		return "";
	}
	
	
}
