/*
 * Tests the module page, drawer entry 2, which draws the ECU's modules on their layout. The tests
 * check its results through the DateInfo text and through static fields of EMAServer, where the
 * page's data ends up: positionEntityList holds the placed modules, and uidPowerEntity maps each
 * module to its series of values. The tests cover a day's power, choosing and replaying another
 * day, energy mode with thirty daily totals, and a day set in EMAServer.nowDate before the page is
 * built.
 */
package com.meltato.main.data.access;

import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.meltato.LegacyTestSupport.ECU;
import static com.meltato.LegacyTestSupport.MODULE_A;
import static com.meltato.LegacyTestSupport.PASSWORD;
import static com.meltato.LegacyTestSupport.USER;
import static com.meltato.LegacyTestSupport.logIn;
import static com.meltato.LegacyTestSupport.openPage;
import static com.meltato.LegacyTestSupport.startLegacy;
import static com.meltato.LegacyTestSupport.today;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meltato.R;
import com.meltato.main.menu.MenuActivity;
import com.meltato.processer.server.EMAServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import standin.legacy.LegacyCloudServer;

@RunWith(RobolectricTestRunner.class)
public class ModuleFragmentTest {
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
     * Both the date picker and the item menu open in popup windows, so their views are found
     * through the latest popup's content.
     */
    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * Waits for DateInfo to show the ECU, today and 00:00, the time of today's only reading, which
     * proves the page's data has loaded before the caller checks it.
     */
    private static MenuActivity modulePage() throws Exception {
        MenuActivity menu = logIn(USER, PASSWORD);
        openPage(menu, 2);
        TextView info = menu.findViewById(R.id.DateInfo);
        assertTrue(waitFor(() -> info.getText().toString().equals("ECU:" + ECU + "  " + today() + "  00:00")));
        return menu;
    }

    @Test
    public void modulesShowTheirPowerOnTheLayoutAndADayReplays() throws Exception {
        MenuActivity menu = modulePage();
        assertEquals(2, EMAServer.positionEntityList.size());
        // Module A has one reading today, 200 W, so its series has a single entry.
        assertArrayEquals(new String[]{"200"}, EMAServer.uidPowerEntity.getUidpower().get(MODULE_A));

        LocalDate yesterday = today().minusDays(1);
        // The date button opens the picker popup; DatePicker counts months from 0, hence the minus
        // one.
        menu.findViewById(R.id.dateBtn).performClick();
        ((DatePicker) popup().findViewById(R.id.chooseDate))
                .updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
        popup().findViewById(R.id.chooseDateButton).performClick();
        TextView info = menu.findViewById(R.id.DateInfo);
        String day = "ECU:" + ECU + "  " + yesterday + "  ";
        // After another day is chosen, the page shows that day's last reading, 16:00, and A's
        // series holds yesterday's three powers in time order.
        assertTrue(waitFor(() -> info.getText().toString().equals(day + "16:00")));
        assertArrayEquals(new String[]{"100", "300", "150"}, EMAServer.uidPowerEntity.getUidpower().get(MODULE_A));

        // Records each time that the replay shows, in order, and skips a time equal to the one
        // just recorded.
        List<String> shown = new ArrayList<>();
        info.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Every text starts with the same ECU and date prefix, so cutting off its length
                // leaves only the time.
                String time = s.toString().substring(day.length());
                // the seek bar and the frame both write the time
                if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(time)) {
                    shown.add(time);
                }
            }
        });
        menu.findViewById(R.id.playBtn).performClick();
        assertTrue(waitFor(() -> shown.contains("16:00")));
        // Only the three distinct times may appear, in order, and the seek bar ends at index 2,
        // the last of the three frames.
        assertEquals(List.of("08:00", "12:00", "16:00"), shown);
        assertEquals(2, ((SeekBar) menu.findViewById(R.id.playSeekBar)).getProgress());
    }

    @Test
    public void eachLayoutOfTheEcuKeepsItsOwnModules() throws Exception {
        // A module on a second layout, view2, must not join the two view1 modules in the list that
        // the page places.
        legacy.addModule(ECU, "802000022222-1", "view2", 0, 1, 0);
        modulePage();
        assertEquals(2, EMAServer.positionEntityList.size());
    }

    @Test
    public void energyModeShowsEachModulesDailyEnergy() throws Exception {
        MenuActivity menu = modulePage();
        // The item button opens a popup whose style button lists two modes; the second row (index
        // 1) switches to energy mode.
        menu.findViewById(R.id.selectItemBtn).performClick();
        popup().findViewById(R.id.styleBtn).performClick();
        ViewGroup rows = popup().findViewById(R.id.eculistView);
        assertTrue(waitFor(() -> rows.getChildCount() == 2));
        rows.getChildAt(1).performClick();
        TextView info = menu.findViewById(R.id.DateInfo);
        // In energy mode, DateInfo shows the date with no time.
        assertTrue(waitFor(() -> info.getText().toString().equals("ECU:" + ECU + "  " + today())));
        String[] energies = EMAServer.uidPowerEntity.getUidpower().get(MODULE_A);
        // One entry per day ends at today: index 29 is A's 1.50 for today, and index 28 is
        // yesterday's 0.4 + 1.2 + 0.6 = 2.20.
        assertEquals(30, energies.length);
        assertEquals("1.50", energies[29]);
        assertEquals("2.20", energies[28]);
    }

    @Test
    public void aDaySharedBeforeThePageIsBuiltIsShown() throws Exception {
        LocalDate yesterday = today().minusDays(1);
        // startLegacy has just cleared nowDate, so this yyyyMMdd value for yesterday is what the
        // page finds when it is built, and it opens on yesterday's last reading at 16:00.
        EMAServer.nowDate = yesterday.toString().replace("-", "");
        MenuActivity menu = logIn(USER, PASSWORD);
        openPage(menu, 2);
        TextView info = menu.findViewById(R.id.DateInfo);
        assertTrue(waitFor(() -> info.getText().toString().equals("ECU:" + ECU + "  " + yesterday + "  16:00")));
    }
}
