// Stand-in for the app's cloud API: the arithmetic behind its summaries and charts. Keeps nothing;
// it works on the time series CloudServer stores (epoch ms -> one value per channel, power in W)
// and on calendar periods in a system's time zone.
package standin.cloud;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

final class Charts {

    /** Two samples further apart than this are not joined: the gap counts as no data. */
    static final long MAX_GAP = 2 * 3600_000L;

    private Charts() {
    }

    /** Adds series channel by channel; samples add up where their times are equal. */
    static TreeMap<Long, double[]> sum(Collection<TreeMap<Long, double[]>> all, int width) {
        TreeMap<Long, double[]> out = new TreeMap<>();
        for (TreeMap<Long, double[]> s : all) {
            for (Map.Entry<Long, double[]> e : s.entrySet()) {
                double[] acc = out.computeIfAbsent(e.getKey(), k -> new double[width]);
                for (int i = 0; i < width; i++) {
                    acc[i] += e.getValue()[i];
                }
            }
        }
        return out;
    }

    /**
     * Energy in kWh per channel: the trapezoid between each sample in [from, to) and the next
     * sample (which may lie after to), unless they are more than MAX_GAP apart. So energies of
     * adjacent periods add up to the energy of the whole.
     */
    static double[] energy(NavigableMap<Long, double[]> s, long from, long to, int width) {
        double[] e = new double[width];
        for (Map.Entry<Long, double[]> a : s.subMap(from, true, to, false).entrySet()) {
            Map.Entry<Long, double[]> b = s.higherEntry(a.getKey());
            if (b == null || b.getKey() - a.getKey() > MAX_GAP) {
                continue;
            }
            double hours = (b.getKey() - a.getKey()) / 3600_000.0;
            for (int i = 0; i < width; i++) {
                e[i] += (a.getValue()[i] + b.getValue()[i]) / 2 * hours / 1000;
            }
        }
        return e;
    }

    /** Channel ch of each period's energy. */
    static List<Double> energies(NavigableMap<Long, double[]> s, List<long[]> periods, int ch, int width) {
        List<Double> out = new ArrayList<>();
        for (long[] p : periods) {
            out.add(energy(s, p[0], p[1], width)[ch]);
        }
        return out;
    }

    /** Days in [from, to] of channel ch with energy above zero, for a daily average. */
    static int producingDays(NavigableMap<Long, double[]> s, long from, long to, int ch, int width, ZoneId zone) {
        int n = 0;
        for (long[] d : days(day(from, zone), day(to - 1, zone), zone)) {
            if (energy(s, d[0], d[1], width)[ch] > 0) {
                n++;
            }
        }
        return n;
    }

    /** [start, end) in epoch ms of each day from..to (inclusive). */
    static List<long[]> days(LocalDate from, LocalDate to, ZoneId zone) {
        List<long[]> out = new ArrayList<>();
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            out.add(new long[]{start(d, zone), start(d.plusDays(1), zone)});
        }
        return out;
    }

    static List<long[]> months(YearMonth from, YearMonth to, ZoneId zone) {
        List<long[]> out = new ArrayList<>();
        for (YearMonth m = from; !m.isAfter(to); m = m.plusMonths(1)) {
            out.add(new long[]{start(m.atDay(1), zone), start(m.plusMonths(1).atDay(1), zone)});
        }
        return out;
    }

    static List<long[]> years(int from, int to, ZoneId zone) {
        List<long[]> out = new ArrayList<>();
        for (int y = from; y <= to; y++) {
            out.add(new long[]{start(LocalDate.of(y, 1, 1), zone), start(LocalDate.of(y + 1, 1, 1), zone)});
        }
        return out;
    }

    static long start(LocalDate d, ZoneId zone) {
        return d.atStartOfDay(zone).toInstant().toEpochMilli();
    }

    static LocalDate day(long millis, ZoneId zone) {
        return java.time.Instant.ofEpochMilli(millis).atZone(zone).toLocalDate();
    }

    /** The number as the app's po classes carry it: a plain decimal string, at most 3 places. */
    static String num(double v) {
        return BigDecimal.valueOf(v).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    static List<String> nums(List<Double> values) {
        List<String> out = new ArrayList<>();
        for (Double v : values) {
            out.add(num(v));
        }
        return out;
    }

    static double total(List<Double> values) {
        double t = 0;
        for (Double v : values) {
            t += v;
        }
        return t;
    }
}
