/*
 * Tests the module tab of MainActivity. Readings for four modules are added to a fresh CloudServer
 * before log-in, and the demo user is given a role that shows the tab. After a day is picked in
 * the calendar dialog, the tab shows each module's power for the latest reading time, and the play
 * button replays the day's times. The options dialog switches the view to daily energy, where the
 * header drops the time. Each step waits or idles the main looper so that dialogs and timed
 * updates run before the views are read.
 */
package com.lorsator.emapp.activity;

import static com.lorsator.emapp.AppTestSupport.loginToMain;
import static com.lorsator.emapp.AppTestSupport.pick;
import static com.lorsator.emapp.AppTestSupport.startCloud;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.lorsator.emapp.activity.DataFragmentTest.berlin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.cloud.CloudServer;

/** C14: power of each module on the array layout, and the replay of a day. */
@RunWith(RobolectricTestRunner.class)
public class ComponentFragmentTest {
    /**
     * Four module ids. The tab is ready once its layout holds four module views.
     */
    static final String[] MODULES = {"e5f60718293a4b5c6d7e8f0102030401", "e5f60718293a4b5c6d7e8f0102030402",
            "e5f60718293a4b5c6d7e8f0102030403", "e5f60718293a4b5c6d7e8f0102030404"};
    private CloudServer cloud;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        cloud = startCloud();
        // the module tab is offered to this role
        cloud.setRoles("demo", "15f536eb5118aca67d3df87f23cc0002");
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * The header text: the ECU id followed by the shown date and time.
     */
    private String total() {
        return ((TextView) main.findViewById(R.id.component_total)).getText().toString();
    }

    /** The power shown on each module of the layout, in the layout's order. */
    private List<String> modulePowers() {
        ViewGroup layout = main.findViewById(R.id.component_views);
        List<String> powers = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Each child view of the layout is one module, and its power is the text of its text
            // child.
            powers.add(((TextView) layout.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return powers;
    }

    @Test
    public void chosenDayShowsEachModuleAndReplays() throws Exception {
        // Module i gets 100 + i at 10:00 and 200 + i at 11:00; for example, the third module gets
        // 102 and 202.
        for (int i = 0; i < MODULES.length; i++) {
            cloud.addReading(MODULES[i], berlin("2024-06-01T10:00"), 100 + i);
            cloud.addReading(MODULES[i], berlin("2024-06-01T11:00"), 200 + i);
        }
        // Readings are added before log-in, so the tab's first load finds them.
        main = loginToMain("demo", "demo123");
        main.findViewById(R.id.navigation_component).performClick();
        assertTrue(waitFor(() -> main.findViewById(R.id.component_views) != null && modulePowers().size() == 4));

        main.findViewById(R.id.component_calendar).performClick();
        // Lets the calendar dialog show before its fields are picked.
        shadowOf(Looper.getMainLooper()).idle();
        pick(ShadowDialog.getLatestDialog(), "2024", "06", "01");
        // After a day is picked, the last reading time, 11:00, is shown with 200 to 203.
        assertTrue(waitFor(() -> total().equals("216000012345 2024-06-01 11:00")));
        assertEquals(List.of("200", "201", "202", "203"), modulePowers());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Play starts the replay at the first time, 10:00, showing 100 to 103. One second later it
        // has stepped to 11:00.
        main.findViewById(R.id.component_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("216000012345 2024-06-01 10:00", total());
        assertEquals(List.of("100", "101", "102", "103"), modulePowers());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("216000012345 2024-06-01 11:00", total());
    }

    @Test
    public void optionsSwitchToDailyEnergyOfThirtyDays() throws Exception {
        cloud.addReading(MODULES[0], berlin("2024-06-01T10:00"), 100);
        cloud.addReading(MODULES[0], berlin("2024-06-01T11:00"), 200);
        main = loginToMain("demo", "demo123");
        main.findViewById(R.id.navigation_component).performClick();
        assertTrue(waitFor(() -> main.findViewById(R.id.component_views) != null && modulePowers().size() == 4));

        main.findViewById(R.id.component_options).performClick();
        // Picks method out, then the second item of the option list that opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.component_options_method_out).performClick();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.option_list)).performItemClick(1);
        // The latest dialog is now the option list, so the dialog holding the OK button is
        // searched among all shown dialogs.
        ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.component_options_ok) != null)
                .findFirst().get().findViewById(R.id.component_options_ok).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.component_calendar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pick(ShadowDialog.getLatestDialog(), "2024", "06", "01");

        // module 1 made 0.15 kWh that day
        assertTrue(waitFor(() -> modulePowers().equals(List.of("0.15", "0", "0", "0"))));
        // In daily energy the header shows the date with no time.
        assertEquals("216000012345 2024-06-01", total());
    }
}
