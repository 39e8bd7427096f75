package common;

import java.nio.charset.StandardCharsets;

import app.util2.ParseUtils;

/**
 * Reads the text frames of the local devices.
 * <p>
 * A reply frame is ASCII: "APS" + 2-character protocol version ("11") + 4 decimal digits giving
 * the frame length + JSON payload + "\n". The length counts every byte before the closing "\n",
 * header included, so a frame is length + 1 bytes long. Example: "APS110013[{}]\n" (13 + 1 bytes).
 */
public class ByteUtils {

    /**
     * Text of len bytes at off, up to the first zero byte.
     */
    public static String readString(byte[] buf, int off, int len) {
        return ParseUtils.readCString(buf, off, len);
    }

    /**
     * The decimal number written as len ASCII digits at off, e.g. the frame length at offset 5.
     */
    public static int readInt(byte[] buf, int off, int len) {
        return Integer.parseInt(readString(buf, off, len).trim());
    }

    /**
     * The payload of a reply: the JSON between the 9-byte header and the closing "\n" of an APS
     * frame, or, for bytes that are not a frame (Bluetooth replies), the whole text without
     * trailing zero bytes and line breaks.
     */
    public static String readFrame(byte[] data) {
        if (data.length >= 9 && "APS".equals(readString(data, 0, 3))) {
            int length = readInt(data, 5, 4);
            return new String(data, 9, length - 9, StandardCharsets.UTF_8);
        }
        int end = data.length;
        while (end > 0 && (data[end - 1] == 0 || data[end - 1] == '\n' || data[end - 1] == '\r')) {
            end--;
        }
        return new String(data, 0, end, StandardCharsets.UTF_8);
    }
}
