/*
 * Checks DeviceConfigParser.parseConfig on "&"-separated key=value strings, reading the results
 * from the parser's static fields. Coded values are mapped to words, and an empty key falls back
 * to an alternative key.
 */
package net.nornetix.wifi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeviceConfigParserTest {

    @Test
    public void parseConfigMapsCodesAndFallsBackToAlternativeKeys() {
        // wlan_mode 2 must become "AP+STA" and power_mode 1 "save"; the "+" in ap_ssid is kept
        // rather than decoded; sta_dhcp is empty, so the value of sta_dhcp_en ("0") is used.
        DeviceConfigParser.parseConfig("wlan_mode=2&power_mode=1&ap_ssid=my+net&ap_bdcast_en=1"
                + "&sta_ipaddr=10.0.0.9&sta_dhcp=&sta_dhcp_en=0&module_group=g1");

        assertEquals("AP+STA", DeviceConfigParser.wlanMode);
        assertEquals("save", DeviceConfigParser.powerMode);
        assertEquals("my+net", DeviceConfigParser.apSsid);
        assertEquals("1", DeviceConfigParser.apBdcast);
        assertEquals("10.0.0.9", DeviceConfigParser.staIp);
        assertEquals("0", DeviceConfigParser.staDhcp);
        // the last pair has no '&' of its own
        assertEquals("g1", DeviceConfigParser.moduleGroup);
    }

    @Test
    public void wifiModeIsKeptAsSentWhenWlanModeIsMissing() {
        // Without wlan_mode, the value of wifi_mode is stored unmapped ("1"), and a key absent
        // from the input, such as ap_ssid, reads as an empty string.
        DeviceConfigParser.parseConfig("wifi_mode=1&user_name=admin");

        assertEquals("1", DeviceConfigParser.wlanMode);
        assertEquals("admin", DeviceConfigParser.userName);
        assertEquals("", DeviceConfigParser.apSsid);
    }
}
