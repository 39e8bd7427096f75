/*
 * Classifies the code field of a BaseData response: 1 counts as success, 8 as an invalid token
 * that triggers re-login in the callbacks, and 9999 as a forced logout.
 */
package network;

public class ResponseCodes {
    public static boolean isLoginRequired(int code) {
        return 4 == code || 7 == code;
    }

    public static boolean isForceLogout(int code) {
        return 9999 == code;
    }

    public static boolean isSuccess(int code) {
        return 1 == code;
    }

    public static boolean isTokenInvalid(int code) {
        return 8 == code;
    }
}
