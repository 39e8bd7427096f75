/*
 * Builds request signatures and encrypted payloads for storage communication. sortEncryptData
 * turns an "a=1&b=2" query into sorted name-value text, and encryptCode signs that text with
 * HMAC-SHA1 under ApiUrls.signKey. encode joins a map's entries in CompareTwoString order, and
 * aesEncrypt returns Base64 AES ciphertext. All methods are static and share only the cipher
 * transformation constant.
 */
package com.lorsator.emapp.apStorage.StorageCommunication;

import android.os.Build;

import androidx.annotation.RequiresApi;

import app.util.ApiUrls;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class StorageCommunicationUtil {
    private static final String ALGORITHMSTR = "AES/ECB/PKCS5Padding";

    /**
     * Returns true if strC sorts before (or equal to) str by letter order A-Z then a-z;
     * when the common prefix matches, the shorter string comes first.
     */
    public static boolean CompareTwoString(String strC, String str) {
        // When one string is a prefix of the other, the result is true if strC is not longer
        // (equal strings give true) and false otherwise. Characters outside A-Z and a-z get index
        // -1, so they sort before every letter. Example: "Zb" vs "ab" compares 25 < 26 at the
        // first character and gives true; "abc" vs "ab" finds no difference and gives false.
        boolean bb = true;
        String matchStr = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        int len = strC.length();
        int len1 = str.length();
        if (len <= len1) {

            for (int i = 0; i < len; i++) {
                int b0 = matchStr.indexOf(strC.substring(i, i + 1));
                int b1 = matchStr.indexOf(str.substring(i, i + 1));
                if (b0 < b1) {
                    bb = true;
                    break;
                } else if (b0 > b1) {
                    bb = false;
                    break;
                }

            }

        } else {
            bb = false;
            for (int i = 0; i < len1; i++) {
                int b0 = matchStr.indexOf(strC.substring(i, i + 1));
                int b1 = matchStr.indexOf(str.substring(i, i + 1));
                if (b0 < b1) {
                    bb = true;
                    break;
                } else if (b0 > b1) {
                    bb = false;
                    break;
                }

            }
        }
        return bb;
    }

    // aes encrypt
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static String aesEncrypt(String orgEntityJson, String Secret) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return base64Encode(aesEncryptToBytes(orgEntityJson, Secret));

    }

    private static byte[] aesEncryptToBytes(String content, String password) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(128);

        Cipher cipher = Cipher.getInstance(ALGORITHMSTR);
        // The password's bytes, in the platform default charset, are the raw AES key, so they must
        // be 16, 24 or 32 bytes long or init throws InvalidKeyException; the content is UTF-8
        // encoded before padding.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(password.getBytes(), "AES"));
        byte[] result = cipher.doFinal(content.getBytes("utf-8"));
        return result; // 加密
    }


    @RequiresApi(api = Build.VERSION_CODES.O)
    private static String base64Encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * encode
     *
     * @param params params
     * @return 拼接body
     */
    public static String encode(HashMap params) {
        StringBuffer sb = new StringBuffer();
        List<String> keyList = new ArrayList<>();
        for (Object key : params.keySet()) {
            keyList.add((String) key);
        }
        // Exchange sort: after pass i, position i holds the key that CompareTwoString ranks first
        // among those left, so the list ends in ascending order under that comparison.
        for (int i = 0; i < keyList.size(); i++) {
            for (int j = i + 1; j < keyList.size(); j++) {
                if (!(StorageCommunicationUtil.CompareTwoString(keyList.get(i), keyList.get(j)))) {
                    String temp = keyList.get(i);
                    keyList.set(i, keyList.get(j));
                    keyList.set(j, temp);
                }
            }
        }
        for (String key : keyList) {
            // Keys and values are joined with no separators, and a null value appends "null".
            // Example: {b=2, a=1} gives "a1b2".
            sb.append(key).append(params.get(key));
        }
        return sb.toString();
    }

    /**
     * 参数签名计算
     *
     * @param parems param
     * @return codestring
     */
    public static String encryptCode(String parems) {
        SecretKeySpec keySpec = new SecretKeySpec((ApiUrls.signKey).getBytes(), "HmacSHA1");
        Mac mac;
        String secret = null;
        try {
            parems = sortEncryptData(parems);
            mac = Mac.getInstance("HmacSHA1");
            mac.init(keySpec);
            // The sorted text is URL-encoded as UTF-8 with "+" turned into "%20", so spaces are
            // signed as %20.
            byte[] digest = mac.doFinal((URLEncoder.encode(parems, "utf-8").replaceAll("\\+", "%20")).getBytes());
            if (digest != null) {
                // BigInteger drops leading zero bytes, so the 20-byte digest's hex is
                // right-aligned in 40 characters and the padding spaces become "0". For example, a
                // 39-digit hex form gains one leading "0". Any exception in this block leaves the
                // result null.
                secret = String.format("%40s", new BigInteger(1, digest).toString(16)).
                        replace(" ", "0").toUpperCase();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return secret;
    }

    /**
     * 按参数名排序，再拼加密字符串
     */
    public static String sortEncryptData(String parems) {
        // Splits on "&" and then on "=". A pair without "=" maps to "", text after a second "=" is
        // dropped, and a repeated name keeps its last value. Example: "b=2&a=1&c" gives "a1b2c".
        String[] strs = parems.split("&");
        Map params = new TreeMap();

        for (String str : strs) {
            String[] imoms = str.split("=");
            if (imoms.length < 2)
                params.put(imoms[0], "");
            else
                params.put(imoms[0], imoms[1]);

        }

        if (params.isEmpty()) {
            return "";
        }
        String result = "";
        // Entries are copied into a map ordered by MapKeyComparator, that is String.compareTo over
        // UTF-16 units, so uppercase names precede lowercase ones.
        Map tm = new TreeMap(new MapKeyComparator());
        tm.putAll(params);
        Iterator iter = tm.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            result += (String) entry.getKey() + (String) entry.getValue();
        }
        return result;
    }

    /**
     * Natural string ordering used by sortEncryptData; unlike CompareTwoString, it ranks every
     * character by its code, not only letters.
     */
    static class MapKeyComparator implements Comparator<String> {

        @Override
        public int compare(String str1, String str2) {

            return str1.compareTo(str2);
        }
    }
}
