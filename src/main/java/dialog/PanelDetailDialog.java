/*
 * Builds a scrollable white card, entirely in code, listing one inverter's readings from a
 * string-keyed map. The card has a centered title with the "inverter_id" value, then one dark-grey
 * line for each FIELDS entry whose value is present. The constructor only keeps the map and lets a
 * touch outside cancel the dialog. All views are made in onCreate, so the map is read when the
 * dialog is first created rather than when it is constructed.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * Shows the values of one inverter from the ECU component data as "label: value unit" lines,
 * titled with its UID. Keys without a value are left out. The view is built in code.
 */
public class PanelDetailDialog extends Dialog {
    /** key, label, unit */
    private static final String[][] FIELDS = {
            {"inverter_type", "Type", ""},
            {"date_time", "Time", ""},
            {"power_1", "Power 1", "W"}, {"power_2", "Power 2", "W"},
            {"power_3", "Power 3", "W"}, {"power_4", "Power 4", "W"},
            {"power_5", "Power 5", "W"}, {"power_6", "Power 6", "W"},
            {"power_7", "Power 7", "W"}, {"power_8", "Power 8", "W"},
            {"grid_voltage_1", "Grid voltage 1", "V"}, {"grid_voltage_2", "Grid voltage 2", "V"},
            {"grid_voltage_3", "Grid voltage 3", "V"},
            {"grid_frequency", "Grid frequency", "Hz"},
            {"temperature", "Temperature", "°C"},
            {"temperature_rs", "RSD temperature", "°C"},
            {"equipment_status", "Equipment status", ""},
            {"mos_status", "MOS status", ""},
            {"rapid_shutdown_status", "Rapid shutdown status", ""},
            {"pv1_status", "PV1 status", ""}, {"pv2_status", "PV2 status", ""},
            {"pv1_voltage", "PV1 voltage", "V"}, {"pv2_voltage", "PV2 voltage", "V"},
            {"pv1_electricity", "PV1 current", "A"}, {"pv2_electricity", "PV2 current", "A"},
            {"pv1_energy", "PV1 energy", "kWh"}, {"pv2_energy", "PV2 energy", "kWh"},
            {"pv_output_voltage", "Output voltage", "V"},
            {"pv_output_electricity", "Output current", "A"},
            {"pv_output_power", "Output power", "W"},
            {"pv_output_energy", "Output energy", "kWh"},
            {"off_times", "Off times", ""},
            {"shutdown_num", "Shutdowns", ""},
            {"mos_close_num", "MOS closings", ""},
            {"rssi", "RSSI", ""},
            {"version", "Version", ""},
    };

    /**
     * Held by reference, so entries added to the map before onCreate runs still appear.
     */
    private final Map<String, Object> panelData;

    public PanelDetailDialog(@NonNull Context context, int themeResId, Map<String, Object> panelData) {
        super(context, themeResId);
        this.panelData = panelData;
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        // Converts 16 dp to pixels; at density 2.0 this gives 32 px of padding around the card,
        // and the title gets 16 px below it.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        content.setBackgroundColor(Color.WHITE);

        TextView title = new TextView(context);
        // A missing "inverter_id" yields the title "UID: null", because string concatenation turns
        // null into "null".
        title.setText("UID: " + panelData.get("inverter_id"));
        title.setTextSize(16);
        title.setTextColor(Color.BLACK);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 0, 0, padding / 2);
        content.addView(title);

        // Lines follow the order of FIELDS, not the map's order, and map keys not listed in FIELDS
        // are never shown.
        for (String[] field : FIELDS) {
            Object value = panelData.get(field[0]);
            // A key present with an empty text value is skipped just like a missing one.
            if (value == null || String.valueOf(value).isEmpty()) continue;
            TextView line = new TextView(context);
            // The unit is added after a space only when it is not empty: power_1 = 245 gives
            // "Power 1: 245 W", and mos_status = 1 gives "MOS status: 1".
            line.setText(field[1] + ": " + value + (field[2].isEmpty() ? "" : " " + field[2]));
            line.setTextColor(Color.DKGRAY);
            content.addView(line);
        }
        // The ScrollView lets all 36 possible value lines be reached on a short screen.
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(content);
        setContentView(scrollView);
    }
}
