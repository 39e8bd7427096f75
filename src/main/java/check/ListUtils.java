package check;

import java.util.List;

/**
 * Time periods given as 12 digits "HHmmssHHmmss" (start, then end). A start after the end means
 * the period runs over midnight, e.g. "220000080000".
 */
public class ListUtils {

    /** True when any two of the periods overlap. */
    public static boolean hasOverlap(List<String> periods) {
        for (int i = 0; i < periods.size(); i++) {
            for (int j = i + 1; j < periods.size(); j++) {
                if (overlap(periods.get(i), periods.get(j))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasTimeOverlap(List<String> periods) {
        return hasOverlap(periods);
    }

    private static boolean overlap(String a, String b) {
        for (int[] x : ranges(a)) {
            for (int[] y : ranges(b)) {
                if (x[0] < y[1] && y[0] < x[1]) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The period as seconds of the day; a period over midnight gives two ranges. */
    private static int[][] ranges(String period) {
        int start = seconds(period.substring(0, 6));
        int end = seconds(period.substring(6, 12));
        if (start <= end) {
            return new int[][]{{start, end}};
        }
        return new int[][]{{start, 24 * 3600}, {0, end}};
    }

    private static int seconds(String hhmmss) {
        return Integer.parseInt(hhmmss.substring(0, 2)) * 3600
                + Integer.parseInt(hhmmss.substring(2, 4)) * 60
                + Integer.parseInt(hhmmss.substring(4, 6));
    }
}
