// Stand-in for the Android-PickerView library (not served here): year, month, day, hour, minute and
// second wheels (those set by setType are shown), limited to the range, handing a Date to the listener.
package com.bigkoo.pickerview.view;

import android.view.View;

import com.bigkoo.pickerview.configure.PickerOptions;
import com.contrarywind.view.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class TimePickerView extends BasePickerView {
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

    private final Calendar calendar;
    private final WheelView[] wheels = new WheelView[6];
    private final int[] start;
    private final int[] end;
    private final int[] values;
    private final int[] mins = new int[6];
    private boolean updating;

    public TimePickerView(PickerOptions options) {
        super(options, "timepicker");
        calendar = (Calendar) (options.date != null ? options.date : Calendar.getInstance()).clone();
        values = fieldsOf(calendar);
        start = options.startDate != null ? fieldsOf(options.startDate) : new int[]{1900, 1, 1, 0, 0, 0};
        end = options.endDate != null ? fieldsOf(options.endDate) : new int[]{2100, 12, 31, 23, 59, 59};
        if (compare(values, start) < 0) {
            System.arraycopy(start, 0, values, 0, 6);
        } else if (compare(values, end) > 0) {
            System.arraycopy(end, 0, values, 0, 6);
        }
        for (int i = 0; i < 6; i++) {
            final int field = i;
            wheels[i] = addWheel();
            wheels[i].setLabel(options.labels[i]);
            wheels[i].setVisibility(options.type[i] ? View.VISIBLE : View.GONE);
            wheels[i].setOnItemSelectedListener(new WheelView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(int index) {
                    if (!updating) {
                        values[field] = mins[field] + index;
                        refresh(field + 1);
                    }
                }
            });
        }
        refresh(0);
    }

    private static int[] fieldsOf(Calendar c) {
        int[] f = new int[6];
        for (int i = 0; i < 6; i++) {
            f[i] = c.get(FIELDS[i]);
        }
        f[1] += 1;
        return f;
    }

    private static int compare(int[] a, int[] b) {
        for (int i = 0; i < 6; i++) {
            if (a[i] != b[i]) {
                return a[i] < b[i] ? -1 : 1;
            }
        }
        return 0;
    }

    /** Refills the wheels from field `from` on, each limited by the range while the fields above sit on its bounds. */
    private void refresh(int from) {
        updating = true;
        for (int i = from; i < 6; i++) {
            boolean atStart = true;
            boolean atEnd = true;
            for (int j = 0; j < i; j++) {
                atStart &= values[j] == start[j];
                atEnd &= values[j] == end[j];
            }
            int min = atStart ? start[i] : (i == 1 || i == 2 ? 1 : 0);
            int max = atEnd ? end[i] : naturalMax(i);
            values[i] = Math.max(min, Math.min(values[i], max));
            List<String> items = new ArrayList<>();
            for (int v = min; v <= max; v++) {
                items.add(i == 0 ? String.valueOf(v) : String.format(Locale.ROOT, "%02d", v));
            }
            mins[i] = min;
            wheels[i].setItems(items);
            wheels[i].setCurrentItem(values[i] - min);
        }
        updating = false;
    }

    private int naturalMax(int field) {
        switch (field) {
            case 1:
                return 12;
            case 2:
                Calendar c = (Calendar) calendar.clone();
                c.clear();
                c.set(values[0], values[1] - 1, 1);
                return c.getActualMaximum(Calendar.DAY_OF_MONTH);
            case 3:
                return 23;
            default:
                return 59;
        }
    }

    @Override
    public void returnData() {
        if (options.timeSelectListener == null) {
            return;
        }
        // the chosen fields are read in the phone's time zone, whatever zone the start date had
        Calendar c = Calendar.getInstance();
        c.set(Calendar.MILLISECOND, 0);
        c.set(mins[0] + wheels[0].getCurrentItem(), mins[1] + wheels[1].getCurrentItem() - 1,
                mins[2] + wheels[2].getCurrentItem(), mins[3] + wheels[3].getCurrentItem(),
                mins[4] + wheels[4].getCurrentItem(), mins[5] + wheels[5].getCurrentItem());
        options.timeSelectListener.onTimeSelect(c.getTime(), null);
    }
}
