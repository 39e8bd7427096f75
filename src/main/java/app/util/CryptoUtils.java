/*
 * Encrypts login credentials with a one-off AES key and carries that key and its IV under RSA.
 * buildLoginParams makes a random 32-hex-character key and a 16-digit IV string, RSA-encrypts both
 * with the fixed public key, and AES-CBC encrypts the user name and password with them. aesEncrypt
 * zero-pads the plaintext to whole blocks and returns hex. The static block registers Bouncy
 * Castle as a security provider when the class loads.
 */
package app.util;

import android.os.Build;

import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.RSA;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

public class CryptoUtils {

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    public static String aesEncrypt(String content, String key, String iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // NoPadding means the plaintext must be padded here to a multiple of the 16-byte block,
        // and the IV string must encode to exactly 16 bytes.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8));
        cipher.init(Cipher.ENCRYPT_MODE, aesKey(key), ivSpec);
        int blockSize = cipher.getBlockSize();
        int plaintextLength = content.getBytes(StandardCharsets.UTF_8).length;

        // 以0补齐到块大小的整数倍，长度已对齐时也补一整块
        plaintextLength = plaintextLength + (blockSize - (plaintextLength % blockSize));

        // For a 20-byte input the length becomes 20 + (16 - 4) = 32, and the last 12 bytes stay
        // zero as created by the new array.
        byte[] plaintext = new byte[plaintextLength];
        System.arraycopy(content.getBytes(StandardCharsets.UTF_8), 0, plaintext, 0, content.getBytes(StandardCharsets.UTF_8).length);
        return toHex(cipher.doFinal(plaintext));
    }

    private static String toHex(byte[] bytes) {
        return Hex.toHexString(bytes);
    }

    public static Map<String, String> buildLoginParams(String userName, String password) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // 16 random bytes become 32 hex characters, so aesKey leaves the key unpadded and AES runs
        // with a 32-byte key.
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        String key = Hex.toHexString(bytes);
        // Sixteen digits give exactly the 16 UTF-8 bytes CBC needs as its IV.
        String version = randomDigits();
        String encryptedKey = rsaEncrypt(key, "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgdwBhVodMQ84lYZhDSGOUDQAks+NMa7WQ83mR1OyHiIWtZ1wWAh4H7fclkdNS3lWCmDH9ldF7Kf6JlEvZTc0Textv+YMLXO2gdDIoBvg7vlhY4HxOjXUIFQ+s7cWRrmEIgVVnTBLZU1GMC8zld7WH9v9EYCAqK7rvGJP0STZ/g6BP8RGJKhdpY6b+ndMXRUBYwkqy8m1SDJHm1FeHSLQWTaWbP5pz1yrGkkwvx+pib6wli+WE70/uPHp0zXZK5iUwmRQfOkTjDOGJyEE1dqkfHDTqne5ED81M4fCIEFYhyvnr1rifVJKHCDRGYQpJ0CiffjjH1ZOGSIN4JPG1EEIjQIDAQAB");
        String encryptedVersion = rsaEncrypt(version, "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgdwBhVodMQ84lYZhDSGOUDQAks+NMa7WQ83mR1OyHiIWtZ1wWAh4H7fclkdNS3lWCmDH9ldF7Kf6JlEvZTc0Textv+YMLXO2gdDIoBvg7vlhY4HxOjXUIFQ+s7cWRrmEIgVVnTBLZU1GMC8zld7WH9v9EYCAqK7rvGJP0STZ/g6BP8RGJKhdpY6b+ndMXRUBYwkqy8m1SDJHm1FeHSLQWTaWbP5pz1yrGkkwvx+pib6wli+WE70/uPHp0zXZK5iUwmRQfOkTjDOGJyEE1dqkfHDTqne5ED81M4fCIEFYhyvnr1rifVJKHCDRGYQpJ0CiffjjH1ZOGSIN4JPG1EEIjQIDAQAB");
        Map<String, String> result = new HashMap<>();
        result.put("key", encryptedKey);
        result.put("version", encryptedVersion);

        // A null user name or password is left out of the map rather than encrypted.
        if (userName != null) {
            userName = aesEncrypt(userName, key, version);
            result.put("username", userName);
        }

        if (password != null) {
            password = aesEncrypt(password, key, version);
            result.put("password", password);
        }

        return result;
    }

    //生成一个长度为16的数字字符串
    private static String randomDigits() {
        // nextDouble is below 1, so the product stays below 10^16 and fits in 16 digits; %016d
        // left-pads with zeros, so 42 becomes 0000000000000042.
        return String.format("%016d", (long)(new SecureRandom().nextDouble()*Math.pow(10.0, 16.0)));
    }

    /**
     * Keys shorter than 16 chars get '0' appended on the right. Longer keys pass through
     * unchanged, so their byte length must be a valid AES key size.
     */
    private static SecretKeySpec aesKey(String key) {
        key = padRight(key, 16, "0");
        return new SecretKeySpec(key.getBytes(), "AES");
    }

    private static String rsaEncrypt(String key, String publicKeyStr) throws UnsupportedEncodingException {
        byte[] decryptelBytes = key.getBytes("UTF-8");
        // Hutool's RSA is built with only a public key (private key null) and encrypts with PKCS#1
        // v1.5 padding.
        byte[] encyptedBytes = new RSA("RSA/ECB/PKCS1Padding", null, publicKeyStr).encrypt(decryptelBytes, KeyType.PublicKey);

        // Both branches give standard Base64 on a single line: java.util.Base64 from API 26,
        // android.util.Base64 with NO_WRAP below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            key = Base64.getEncoder().encodeToString(encyptedBytes);
        } else {
            key = android.util.Base64.encodeToString(encyptedBytes, android.util.Base64.NO_WRAP);
        }

        return key;
    }

    private static String padRight(String str, int size, String repeat) {
        int strSize = str.length();

        if (strSize < size) {
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append(str);
            // Appends repeat once per missing character, so padRight("abc", 16, "0") gives "abc"
            // plus thirteen '0's; strings at or over size come back unchanged.
            for (int i = 0; i < (size - strSize); i++) {
                strBuilder.append(repeat);
            }
            str = strBuilder.toString();
        }

        return str;
    }
}
