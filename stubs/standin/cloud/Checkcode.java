// Stand-in for the app's cloud API: the request signature check. Keeps nothing; it recomputes the
// "checkcode" a request carries the two ways the app makes it (network.OkHttpRequester with
// app.util.SignUtils, and app.util2.ApiClient) so CloudServer can compare.
package standin.cloud;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Checkcode {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    private Checkcode() {
    }

    /**
     * As OkHttpRequester signs: SignUtils.buildSignString (keys in SignUtils' letter order, each
     * followed by its value), URL-encoded with %20 for spaces, HMAC-SHA1 with the app secret, 40
     * upper-case hex digits. params are all request parameters except checkcode, in the order sent.
     */
    static String signUtils(Map<String, String> params, String secret) {
        return hmacHex(joinSorted(params), secret);
    }

    /**
     * As app.util2.ApiClient signs: the same joined string, then split again on "&" and "=" into a
     * TreeMap and joined in String order (buildParamString), then as above.
     */
    static String apiClient(Map<String, String> params, String secret) {
        StringBuilder out = new StringBuilder();
        Map<String, String> pairs = new TreeMap<>();
        for (String piece : joinSorted(params).split("&")) {
            String[] kv = piece.split("=");
            pairs.put(kv[0], kv.length < 2 ? "" : kv[1]);
        }
        for (Map.Entry<String, String> e : pairs.entrySet()) {
            out.append(e.getKey()).append(e.getValue());
        }
        return hmacHex(out.toString(), secret);
    }

    /** The exchange sort of SignUtils.buildSignString / ApiClient.buildSortedParams. */
    private static String joinSorted(Map<String, String> params) {
        List<String> keys = new ArrayList<>(params.keySet());
        for (int i = 0; i < keys.size(); i++) {
            for (int j = i + 1; j < keys.size(); j++) {
                if (!before(keys.get(i), keys.get(j))) {
                    String t = keys.get(i);
                    keys.set(i, keys.get(j));
                    keys.set(j, t);
                }
            }
        }
        StringBuilder s = new StringBuilder();
        for (String k : keys) {
            s.append(k).append(params.get(k));
        }
        return s.toString();
    }

    /** Letter by letter in A-Z a-z order (other characters count as -1); a prefix comes first. */
    private static boolean before(String a, String b) {
        int n = Math.min(a.length(), b.length());
        for (int i = 0; i < n; i++) {
            int pa = ALPHABET.indexOf(a.charAt(i));
            int pb = ALPHABET.indexOf(b.charAt(i));
            if (pa != pb) {
                return pa < pb;
            }
        }
        return a.length() <= b.length();
    }

    private static String hmacHex(String s, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(), "HmacSHA1"));
            byte[] bytes = mac.doFinal(URLEncoder.encode(s, "utf-8").replaceAll("\\+", "%20").getBytes());
            return String.format("%40s", new BigInteger(1, bytes).toString(16)).replace(" ", "0").toUpperCase();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
