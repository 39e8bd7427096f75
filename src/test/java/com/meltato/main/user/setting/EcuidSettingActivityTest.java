/*
 * Checks through Robolectric how choosing a row in the ECU settings list changes the stored
 * default ECU, kept under the preference key "defultECU" as that key is spelled. Each test starts
 * a fresh LegacyCloudServer before it and stops it after. The test seeds the server with ECUs or
 * users, logs in, opens the ECU page from the menu's settings entry and clicks list rows, then
 * reads the preference and the texts the menu shows.
 */
package com.meltato.main.user.setting;

import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.meltato.LegacyTestSupport.ECU;
import static com.meltato.LegacyTestSupport.PASSWORD;
import static com.meltato.LegacyTestSupport.SYSTEM;
import static com.meltato.LegacyTestSupport.USER;
import static com.meltato.LegacyTestSupport.USER_ID;
import static com.meltato.LegacyTestSupport.ZONE;
import static com.meltato.LegacyTestSupport.logIn;
import static com.meltato.LegacyTestSupport.openPage;
import static com.meltato.LegacyTestSupport.openSetting;
import static com.meltato.LegacyTestSupport.prefs;
import static com.meltato.LegacyTestSupport.startLegacy;
import static com.meltato.LegacyTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.ListView;

import com.meltato.R;
import com.meltato.main.menu.MenuActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.legacy.LegacyCloudServer;

@RunWith(RobolectricTestRunner.class)
public class EcuidSettingActivityTest {
    /**
     * Added for the standard user so that the list has a second row to choose.
     */
    private static final String SECOND_ECU = "216000077778";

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
     * getChildAt takes an index among the rows on screen while the position is an adapter
     * position, and this helper passes the same number for both; that holds only while the first
     * visible position is 0, so the long-list test subtracts getFirstVisiblePosition instead.
     */
    private static void choose(EcuidSettingActivity settings, int row) {
        ListView list = settings.findViewById(R.id.ecu_setting_ecuListView);
        list.performItemClick(list.getChildAt(row), row, row);
    }

    @Test
    public void chosenEcuBecomesTheDefaultOfTheSettingAndChartPages() throws Exception {
        legacy.addEcu(USER_ID, SYSTEM, SECOND_ECU, ZONE);
        MenuActivity menu = logIn(USER, PASSWORD);
        choose(openSetting(menu, R.id.ecuid, EcuidSettingActivity.class), 1);
        assertEquals(SECOND_ECU, prefs().getString("defultECU", null));
        String label = menu.getString(R.string.setting_ecu) + "(" + SECOND_ECU + ")";
        // Polled with waitFor rather than read once, because the menu's label need not change on
        // the same step as the preference. The expected text is setting_ecu followed by the id in
        // parentheses, e.g. "...(216000077778)".
        assertTrue(waitFor(() -> label.equals(text(menu, R.id.ecuid_text))));
        // The test takes page 1 of the menu to be the chart page, as its name says; that page's
        // ecuId text must show the newly chosen ECU too.
        openPage(menu, 1);
        assertEquals(SECOND_ECU, text(menu, R.id.ecuId));
    }

    @Test
    public void sharedEcuKeepsItsDefault() throws Exception {
        legacy.addEcu(USER_ID, SYSTEM, SECOND_ECU, ZONE);
        // A second account whose shareId is ECU followed by "2"; with that set, clicking row 1
        // must leave the stored default at ECU rather than moving it to the clicked row.
        legacy.addUser("U000000099", "guest", "guest123").shareId = ECU + "2";
        legacy.addEcu("U000000099", SYSTEM, ECU, ZONE);
        MenuActivity menu = logIn("guest", "guest123");
        choose(openSetting(menu, R.id.ecuid, EcuidSettingActivity.class), 1);
        assertEquals(ECU, prefs().getString("defultECU", null));
    }

    @Test
    public void rowsFarDownALongListCanBeChosenInTurn() throws Exception {
        // Registers 30 ids, 216000080010 through 216000080039 (i = 0 gives "2160000800" + "10").
        for (int i = 0; i < 30; i++) {
            legacy.addEcu(USER_ID, SYSTEM, "2160000800" + (10 + i), ZONE);
        }
        MenuActivity menu = logIn(USER, PASSWORD);
        EcuidSettingActivity settings = openSetting(menu, R.id.ecuid, EcuidSettingActivity.class);
        ListView list = settings.findViewById(R.id.ecu_setting_ecuListView);
        // setSelection only asks for a scroll; idling the main looper lets layout run, so that
        // getFirstVisiblePosition and the children reflect row 25 being in view.
        list.setSelection(25);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        int first = list.getFirstVisiblePosition();
        list.performItemClick(list.getChildAt(25 - first), 25, 25);
        // The second click must win. The expected 216000080035 is i = 25, one below row 26, so the
        // list holds one row ahead of the 30 added here.
        list.performItemClick(list.getChildAt(26 - first), 26, 26);
        assertEquals("216000080035", prefs().getString("defultECU", null));
    }
}
