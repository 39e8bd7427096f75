/*
 * Tests the home page that the menu shows after login. Its energy and power are the sums of the
 * seeded readings over both modules, and its benefit figures are derived from that energy. The
 * range switch moves the page to the lifetime total. The page's tilt sensor listener must not be
 * registered twice when its view is built again.
 */
package com.meltato.main.data.access;

import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.meltato.LegacyTestSupport.PASSWORD;
import static com.meltato.LegacyTestSupport.USER;
import static com.meltato.LegacyTestSupport.logIn;
import static com.meltato.LegacyTestSupport.startLegacy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.hardware.SensorManager;
import android.widget.TextView;

import com.meltato.R;
import com.meltato.main.menu.MenuActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.legacy.LegacyCloudServer;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private LegacyCloudServer legacy;

    @Before
    public void setUp() throws Exception {
        legacy = startLegacy();
    }

    @After
    public void tearDown() {
        legacy.stop();
    }

    private static String text(MenuActivity menu, int id) {
        return ((TextView) menu.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsEnergyPowerAndBenefitsOfTheStoredReadings() throws Exception {
        MenuActivity menu = logIn(USER, PASSWORD);
        // The values arrive asynchronously, so the test waits for today's energy of 1.5 + 0.5 =
        // 2.00 kWh; power is 200 + 100 = 300 W.
        assertTrue(waitFor(() -> "2.00".equals(text(menu, R.id.energyval))));
        assertEquals("300", text(menu, R.id.power));
        // 2.00 kWh saves 2.00 / 1.36 kg of CO2
        assertEquals("1", text(menu, R.id.carbonval));
        // Three clicks step the range to entry 3 of timelist, the lifetime range, whose energy is
        // today's 2.00 plus yesterday's 3.3, giving 5.30.
        for (int i = 0; i < 3; i++) {
            menu.findViewById(R.id.switch_button).performClick();
        }
        assertEquals(menu.getResources().getStringArray(R.array.timelist)[3], text(menu, R.id.timelist));
        assertEquals("5.30", text(menu, R.id.energyval));
        // 5.30 / 1.36 is about 3.9, shown rounded as 4.
        assertEquals("4", text(menu, R.id.carbonval));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void frenchPhoneShowsBenefitsInTheFrenchUnits() throws Exception {
        MenuActivity menu = logIn(USER, PASSWORD);
        // Waiting for the carbon value shows the page has filled in before the French unit is
        // read.
        assertTrue(waitFor(() -> "1".equals(text(menu, R.id.carbonval))));
        // 2.00 kWh / 12 rounds to 0; the other-language formula gives 1
        assertEquals("0", text(menu, R.id.carval));
    }

    @Test
    public void homeViewMadeAgainKeepsOneTiltListener() throws Exception {
        MenuActivity menu = logIn(USER, PASSWORD);
        // Detaching and attaching the fragment destroys and rebuilds its view; exactly one sensor
        // listener afterwards shows that the rebuild did not add a second one.
        Fragment home = menu.getFragmentManager().findFragmentByTag("HomeFragment");
        menu.getFragmentManager().beginTransaction().detach(home).commitNow();
        menu.getFragmentManager().beginTransaction().attach(home).commitNow();
        assertEquals(1, shadowOf((SensorManager) menu.getSystemService(Context.SENSOR_SERVICE)).getListeners().size());
    }
}
