/*
 * Static slot for the shared ApiRequester, read by the re-login in GetCallback and PostCallback.
 */
package network;

public class ApiRequesterHolder {
    private static ApiRequester requester;

    public static void setRequester(ApiRequester requester) {
        ApiRequesterHolder.requester = requester;
    }

    public static ApiRequester getRequester() {
        return requester;
    }
}
