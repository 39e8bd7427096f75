/*
 * Signs API requests and decodes component layouts sent as fixed-width strings. buildSignString
 * orders a map's keys with isAlphabeticallyBefore and joins each key with its value. hmacSha1Hex
 * URL-encodes that string and returns an uppercase HMAC-SHA1 hex digest under secretKey. The
 * static block runs initKeys at class load, so ApiUrls.isTest must already be set. parseComponents
 * reads records into ComponentDetail objects; expandComponents appends copies of existing ones.
 */
package app.util;

import android.text.TextUtils;

import com.lorsator.emapp.po.ComponentDetail;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignUtils {

	public static String appId = "";
	public static String appSecret = "";
	/**
	 * HmacSHA1 key read by hmacSha1Hex; built from appSecret in initKeys.
	 */
	public static SecretKeySpec secretKey = null;

	static {
			// 获取appId app_secret
			initKeys();
		}


	/**
	 * True when first sorts before or equals second, comparing by position in an
	 * uppercase-then-lowercase alphabet, so "Zeta" precedes "alpha" and a prefix such as "ab"
	 * precedes "abc".
	 */
	private static boolean isAlphabeticallyBefore(String first, String second) {
		int count1 = first.length();
		int count2 = second.length();

		if (count1 <= count2) {
			for(int i = 0; i < count1; ++i) {
				String letter1 = first.substring(i, i + 1);
				String letter2 = second.substring(i, i + 1);
				String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
				// Characters outside the alphabet give -1 and so sort before every letter.
				int offset1 = alphabet.indexOf(letter1);
				int offset2 = alphabet.indexOf(letter2);
				if (offset1 < offset2) {
					return true;
				}

				if (offset1 > offset2) {
					return false;
				}
			}

			return true;
		} else {
			for(int i = 0; i < count2; ++i) {
				String letter1 = first.substring(i, i + 1);
				String letter2 = second.substring(i, i + 1);
				String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
				int offset1 = alphabet.indexOf(letter1);
				int offset2 = alphabet.indexOf(letter2);
				if (offset1 < offset2) {
					return true;
				}

				if (offset1 > offset2) {
					return false;
				}
			}

			return false;
		}
	}

	public static void expandComponents(List<ComponentDetail> componentDetailList, String bundles) {

		try {
			if(TextUtils.isEmpty(bundles)) {return;};
			// Each '/'-separated entry is 38 characters: a 32-character inverterInfoId, a 3-digit
			// up count and a 3-digit down count, so id + "002" + "001" gives up = 2, down = 1.
			String[] insertList = bundles.split("/");
			for(String info : insertList) {
				String row = info.substring(0, 32);
				int up = Integer.parseInt(info.substring(32, 35));
				int down = Integer.parseInt(info.substring(35, 38));
				ComponentDetail orig = null;
				// Only the first item with that id is expanded; copies are appended after their
				// original, so they never shadow it, and an id with no match is skipped.
				for(ComponentDetail candidate : componentDetailList) {
					if(row.equals(candidate.getInverterInfoId())) {
						orig = candidate;
						break;
					}
				}
				if(orig != null) {
					for (int i = 0; i < up; i++) {
						ComponentDetail componentDetail = new ComponentDetail();
						componentDetail.setInverterdevid(orig.getInverterdevid());
						componentDetail.setChannel(orig.getChannel());
						componentDetail.setType(orig.getType());
						componentDetail.setInverterInfoId(row);
						componentDetail.setXposition(orig.getXposition() + 2);
						componentDetail.setYposition(orig.getYposition());
						componentDetail.setPanelangle(orig.getPanelangle());
						componentDetail.setPanelinfoId(orig.getPanelinfoId());
						componentDetail.setStringinfoId(orig.getStringinfoId());
						componentDetail.setEcuinfoId(orig.getEcuinfoId());
						componentDetail.setSubstringNum(orig.getSubstringNum());
						componentDetail.setMainModule(false);
						if(up - 1 > i) {
							componentDetail.setConnectionLine(5);
						}else {
							componentDetail.setConnectionLine(4);
						}
						orig.setConnectionLine(1);
						// Counts the original plus all copies, e.g. 2 + 1 + 1 = 4.
						orig.setConnect_module(up+down+1);
						componentDetailList.add(componentDetail);
					}

					for (int i = 0; i < down; i++) {
						ComponentDetail componentDetail = new ComponentDetail();
						componentDetail.setInverterdevid(orig.getInverterdevid());
						componentDetail.setChannel(orig.getChannel());
						componentDetail.setType(orig.getType());
						componentDetail.setInverterInfoId(row);
						componentDetail.setXposition(orig.getXposition());
						componentDetail.setYposition(orig.getYposition() + 2);
						componentDetail.setPanelangle(orig.getPanelangle());
						componentDetail.setPanelinfoId(orig.getPanelinfoId());
						componentDetail.setStringinfoId(orig.getStringinfoId());
						componentDetail.setEcuinfoId(orig.getEcuinfoId());
						componentDetail.setSubstringNum(orig.getSubstringNum());
						componentDetail.setMainModule(false);
						if(down - 1 > i) {
							componentDetail.setConnectionLine(10);
						}else {
							componentDetail.setConnectionLine(8);
						}
						orig.setConnectionLine(2);
						orig.setConnect_module(up+down+1);
						componentDetailList.add(componentDetail);
					}
				}
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	public static List<ComponentDetail> parseComponents(String bundles) {
		List<ComponentDetail> componentDetailList = new ArrayList<>();
		try {
			if (bundles == null || "".equals(bundles)) return componentDetailList;

			// 每条记录固定155个字符，i 在读取各字段时前移
			for(int i = 0; i < bundles.length(); ) {
				ComponentDetail componentDetail = new ComponentDetail();
				// Widths in order: inverterdevid 12, channel 1, type 2, inverterInfoId 32, x 4, y
				// 4, angle 1, panelinfoId, ecuinfoId and stringinfoId 32 each, substringNum 3.
				String inverterdevid = bundles.substring(i, i += 12);
				String channel = bundles.substring(i, i += 1);
				String type = bundles.substring(i, i += 2);
				String inverterInfoId = bundles.substring(i, i += 32);
				int xposition = Integer.parseInt(bundles.substring(i, i += 4));
				int yposition = Integer.parseInt(bundles.substring(i, i += 4));
				int panelangle = Integer.parseInt(bundles.substring(i, i += 1));
				String panelinfoId = bundles.substring(i, i += 32);
				String ecuinfoId = bundles.substring(i, i += 32);
				String stringinfoId = bundles.substring(i, i += 32);
				int substringNum = Integer.parseInt(bundles.substring(i, i += 3));
				componentDetail.setInverterdevid(inverterdevid);
				componentDetail.setChannel(channel);
				componentDetail.setType(type);
				componentDetail.setInverterInfoId(inverterInfoId);
				componentDetail.setXposition(xposition);
				componentDetail.setYposition(yposition);
				componentDetail.setPanelangle(panelangle);
				componentDetail.setPanelinfoId(panelinfoId);
				componentDetail.setStringinfoId(stringinfoId);
				componentDetail.setEcuinfoId(ecuinfoId);
				componentDetail.setSubstringNum(substringNum);
				componentDetailList.add(componentDetail);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return componentDetailList;

	}


	public static String buildSignString(Map param){
		StringBuilder encryStr = new StringBuilder();
		List<String> keyList = new ArrayList();
		Iterator iterator = param.keySet().iterator();

		String paramKey;
		while(iterator.hasNext()) {
			paramKey = (String)iterator.next();
			keyList.add(paramKey);
		}

		// Exchange sort: after pass i, position i holds the key that sorts first among those
		// remaining.
		for(int i = 0; i < keyList.size(); ++i) {
			for(int j = i + 1; j < keyList.size(); ++j) {
				if (!isAlphabeticallyBefore(keyList.get(i), keyList.get(j))) {
					paramKey = keyList.get(i);
					keyList.set(i, keyList.get(j));
					keyList.set(j, paramKey);
				}
			}
		}

		iterator = keyList.iterator();

		while(iterator.hasNext()) {
			paramKey = (String)iterator.next();
			// Values are appended as strings, so a null value adds "null"; {b=2, a=1} gives
			// "a1b2".
			encryStr.append(paramKey).append(param.get(paramKey));
		}

		return encryStr.toString();
	}

	public static String hmacSha1Hex(String encryStr) {
		String resultStr = null;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(secretKey);
			String urlEncryStr = URLEncoder.encode(encryStr, "utf-8");
			// Spaces become %20 instead of the '+' URLEncoder emits; the encoded string is ASCII,
			// so the default charset does not change the bytes.
			byte[] bytes = mac.doFinal(urlEncryStr.replaceAll("\\+", "%20").getBytes());

			if (bytes != null) {
				// A SHA-1 MAC is 20 bytes, 40 hex digits; BigInteger drops leading zeros, so %40s
				// pads with spaces that become '0', keeping the leading "0A" of a digest starting
				// 0x0A.
				resultStr = String.format("%40s", new BigInteger(1, bytes).toString(16)).replace(" ", "0").toUpperCase();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return resultStr;
	}


	public static void initKeys() {
		if (ApiUrls.isTest) {
			appId = "YOUR_TEST_APP_ID";
			appSecret = "YOUR_TEST_APP_SECRET";
		} else {
			appId = "YOUR_APP_ID";
			appSecret = "YOUR_APP_SECRET";
		}

		secretKey = new SecretKeySpec(appSecret.getBytes(), "HmacSHA1");
		// app.util2.ApiClient signs with the same keys
		ApiUrls.apiUser = appId;
		ApiUrls.appSecret = appSecret;
	}

}
