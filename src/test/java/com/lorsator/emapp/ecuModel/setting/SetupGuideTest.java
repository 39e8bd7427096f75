/*
 * Drives the guided setup chain under Robolectric against an EcuDevice started for each test. Each
 * step screen is launched from the Intent that the previous step started when its next button was
 * clicked, and every one of those Intents must carry the From extra set to setupGuide. After the
 * last step's next button is clicked, all five step activities must be finishing.
 */
package com.lorsator.emapp.ecuModel.setting;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.nextStarted;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.click;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.connected;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.settle;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.startEcu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.lorsator.emapp.ecuModel.setting.idManagement.IdManagementActivityByEcu;
import com.lorsator.emapp.ecuModel.setting.network.WlanNetworkActivityByEcu;
import com.lorsator.emapp.ecuModel.setting.zalleRio.ZalleRioActivityByEcu;
import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.ecu.EcuDevice;

/** E25 the guided first setup: time, inverter IDs, grid profile, Wi-Fi, hotspot password, then done. */
@RunWith(RobolectricTestRunner.class)
public class SetupGuideTest {
    /**
     * The device the test talks to. It is started fresh in setUp and stopped in tearDown, so no
     * test sees another test's state.
     */
    private EcuDevice ecu;

    @Before
    public void setUp() throws Exception {
        ecu = startEcu();
    }

    @After
    public void tearDown() throws Exception {
        ecu.stop();
    }

    /**
     * Clicks the next button on from, takes the Intent it started for the class to, checks that
     * the Intent still names the setup guide as its origin, and launches that screen from it so
     * the chain can continue. settle runs first so from has finished any pending work before the
     * click.
     */
    private static <T extends Activity> T next(Activity from, Class<T> to) throws Exception {
        settle();
        click(from.findViewById(R.id.tv_next));
        Intent intent = nextStarted(to);
        assertEquals("setupGuide", intent.getStringExtra("From"));
        return launch(to, intent);
    }

    @Test
    public void theGuideLeadsThroughEachStepAndFinishClosesThemAll() throws Exception {
        // Brings the app into its connected state before the first step is launched by hand.
        connected();
        // the guide's first screen is not in the app; its steps take the guide's extra
        List<Activity> steps = new ArrayList<>();
        // The first step is launched directly with the From extra, because every later step is
        // only accepted if that extra travels on.
        steps.add(launch(TimeSettingActivityByEcu.class, new Intent(RuntimeEnvironment.getApplication(), TimeSettingActivityByEcu.class)
                .putExtra("From", "setupGuide")));
        steps.add(next(steps.get(0), IdManagementActivityByEcu.class));
        steps.add(next(steps.get(1), ZalleRioActivityByEcu.class));
        steps.add(next(steps.get(2), WlanNetworkActivityByEcu.class));
        steps.add(next(steps.get(3), ApSettingActivityByEcu.class));
        // The last step's next button ends the guide and starts no further screen, so what follows
        // checks only that every step is finishing.
        click(steps.get(4).findViewById(R.id.tv_next));
        for (Activity step : steps) {
            // The class name is the failure message, so a step left open is named.
            assertTrue(step.getClass().getSimpleName(), step.isFinishing());
        }
    }
}
