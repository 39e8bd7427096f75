package com.lorsator.emapp.apStorage;

import static com.lorsator.emapp.AppTestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.meltato.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

/**
 * Tests the battery serial scan screen by feeding it decoded barcodes through the BarcodeView's
 * private callback and reading the message of the latest dialog. A serial is rejected with a scan
 * error, or as a repeat when it was already passed in or already scanned, and submit returns only
 * the newly accepted serials as a JSON array.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryScanTest {

    /** The barcode view's decoder found this code, as the camera would hand it on. */
    private static void scan(BatteryScanActivity screen, String code) throws Exception {
        BarcodeView barcode = ((DecoratedBarcodeView) screen.findViewById(R.id.scan_barcode)).getBarcodeView();
        // The field is taken from BarcodeView.class, so it is found wherever the view's runtime
        // class is a subclass.
        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(barcode)).barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.CODE_128), null));
    }

    /**
     * Reads the most recently shown dialog, so each check must come straight after the scan that
     * should raise it; a scan that opens no dialog leaves the earlier one in place.
     */
    private static String errorShown() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString();
    }

    @Test
    public void batterySerialsAreCheckedAndReturned() throws Exception {
        // the phone plays the scanner's beep
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // One serial is already in the list passed in, and type is 2.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BatteryScanActivity.class)
                .putExtra(BatteryScanActivity.batteryListExtra, "[\"216000000010\"]").putExtra("type", 2);
        BatteryScanActivity screen = launch(BatteryScanActivity.class, intent);
        // This serial is refused with the general scan error.
        scan(screen, "215000024000");
        assertEquals(screen.getString(R.string.msg_battery_scan_error), errorShown());
        // A serial given in the incoming list counts as a repeat.
        scan(screen, "216000000010");
        assertEquals(screen.getString(R.string.scan_battery_error_repeat), errorShown());
        // The first scan of a new serial is accepted; the identical second scan is refused as a
        // repeat.
        scan(screen, "216000000011");
        scan(screen, "216000000011");
        assertEquals(screen.getString(R.string.scan_battery_error_repeat), errorShown());
        // One row: the new serial only, so the serial from the incoming list is not among the
        // rows.
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.rv_battery_list)).getAdapter().getItemCount());
        screen.findViewById(R.id.bt_submit).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The returned "data" holds just the newly scanned serial, not the one passed in.
        assertEquals("[\"216000000011\"]", shadowOf(screen).getResultIntent().getStringExtra("data"));
    }
}
