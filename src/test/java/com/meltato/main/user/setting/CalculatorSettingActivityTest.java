/*
 * Tests the calculator screen reached from the setting page. It shows the day energy and the
 * lifetime energy, and when a rate is entered and the button pressed, it shows each energy
 * multiplied by that rate. Products from 10,000 on are written in thousands with a K.
 */
package com.meltato.main.user.setting;

import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.meltato.LegacyTestSupport.PASSWORD;
import static com.meltato.LegacyTestSupport.USER;
import static com.meltato.LegacyTestSupport.logIn;
import static com.meltato.LegacyTestSupport.openSetting;
import static com.meltato.LegacyTestSupport.prefs;
import static com.meltato.LegacyTestSupport.startLegacy;
import static com.meltato.LegacyTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.meltato.R;
import com.meltato.main.menu.MenuActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.legacy.LegacyCloudServer;

@RunWith(RobolectricTestRunner.class)
public class CalculatorSettingActivityTest {
    private LegacyCloudServer legacy;

    @Before
    public void setUp() throws Exception {
        legacy = startLegacy();
    }

    @After
    public void tearDown() {
        legacy.stop();
    }

    /**
     * Types the rate into the field and presses the calculate button.
     */
    private static void calculate(CalculatorSettingActivity calculator, String rate) {
        ((EditText) calculator.findViewById(R.id.editText)).setText(rate);
        calculator.findViewById(R.id.button).performClick();
    }

    @Test
    public void benefitsAreTheEnergiesAtTheRate() throws Exception {
        MenuActivity menu = logIn(USER, PASSWORD);
        // The calculator reads DayEnergy from the preferences, so the test waits until the home
        // page has stored 2.00 there before opening it.
        assertTrue(waitFor(() -> "2.00".equals(prefs().getString("DayEnergy", null))));
        CalculatorSettingActivity calculator = openSetting(menu, R.id.calculator, CalculatorSettingActivity.class);
        assertEquals("2.00", text(calculator, R.id.set_calc_one_second));
        assertEquals("5.30", text(calculator, R.id.set_calc_four_second));
        calculate(calculator, "0.5");
        // At rate 0.5: 2.00 × 0.5 = 1.00 and 5.30 × 0.5 = 2.65.
        assertTrue(waitFor(() -> "1.00".equals(text(calculator, R.id.set_calc_one_third))));
        assertEquals("2.65", text(calculator, R.id.set_calc_four_third));
        // from 10,000 on in thousands
        calculate(calculator, "10000");
        // 5.30 × 10000 = 53,000, which is shown as 53.00 followed by K.
        assertTrue(waitFor(() -> "53.00K".equals(text(calculator, R.id.set_calc_four_third))));
    }
}
