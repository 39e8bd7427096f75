package app.status;

/*
 * 状态码
 */
public class StatusCodes {

    public static boolean isStopState(int state) {
        // Both 4 and 7 count as stopped; every other value does not.
        return 7 == state || state == 4;
    }

    public static boolean isFirstStep(int state) {
        return 1 == state;
    }
}
