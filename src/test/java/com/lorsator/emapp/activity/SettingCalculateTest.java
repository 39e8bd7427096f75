/*
 * Checks the earnings screen reached from the settings tab, using a CloudServer that is started
 * and stopped for each test. Each of the four rows (today, month, year, lifetime) shows an energy
 * in its centre column. After a rate is entered and the button pressed, the right column must
 * equal that energy times the rate.
 */
package com.lorsator.emapp.activity;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.loginToMain;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.lorsator.emapp.AppTestSupport.startCloud;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;

/** C21: earnings of the system's energy at an electricity rate. */
@RunWith(RobolectricTestRunner.class)
public class SettingCalculateTest {
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = startCloud();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * The rows share the same inner ids, so the row view limits the lookup to one row.
     */
    private static String column(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void energiesTimesTheRate() throws Exception {
        MainActivity main = loginToMain("demo", "demo123");
        main.findViewById(R.id.navigation_setting).performClick();
        // The settings tab is built after the click, so the calculate entry is waited for.
        assertTrue(waitFor(() -> main.findViewById(R.id.calculate) != null));
        main.findViewById(R.id.calculate).performClick();
        SettingCalculateActivity calc = launch(SettingCalculateActivity.class, nextStarted(SettingCalculateActivity.class));
        View lifetime = calc.findViewById(R.id.calculate_lifetime);
        // An empty lifetime energy means the figures have not arrived, and calculating before then
        // would compare against empty text.
        assertTrue(waitFor(() -> !column(lifetime, R.id.calc_setting_center_name).isEmpty()));

        ((EditText) calc.findViewById(R.id.editText)).setText("0.5");
        calc.findViewById(R.id.button).performClick();
        // Runs the main looper's pending work so the computed earnings are written before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        for (int row : new int[]{R.id.calculate_today, R.id.calculate_month, R.id.calculate_year, R.id.calculate_lifetime}) {
            View unit = calc.findViewById(row);
            double energy = Double.parseDouble(column(unit, R.id.calc_setting_center_name));
            // At rate 0.5 an energy of 12.4 must show 6.2; the 0.01 delta allows for rounding in
            // the shown value.
            assertEquals(energy * 0.5, Double.parseDouble(column(unit, R.id.calc_setting_right_name)), 0.01);
        }
        // A zero lifetime energy would make every product zero and the loop above pass trivially.
        assertTrue(Double.parseDouble(column(lifetime, R.id.calc_setting_center_name)) > 0);
    }
}
