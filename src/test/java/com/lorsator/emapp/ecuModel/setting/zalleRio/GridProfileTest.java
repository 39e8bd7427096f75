/*
 * Tests choosing a grid profile, editing its parameters, sending them to the ECU and exporting
 * them to an Excel sheet. Each test opens the profile page through the settings menu, picks a
 * region, country and profile with chooseFrance, and then edits values in the parameter list by
 * the label on each row. The device is read back for the chosen profile and its parameters, and
 * the export test reads the written file back with jxl.
 */
package com.lorsator.emapp.ecuModel.setting.zalleRio;

import static com.lorsator.emapp.AppTestSupport.launch;
import static com.lorsator.emapp.AppTestSupport.waitFor;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.click;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.connected;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.dialog;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.dialogMessage;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.layOut;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.openSetting;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.pickWith;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.rowShowing;
import static com.lorsator.emapp.ecuModel.EcuTestSupport.startEcu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meltato.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import jxl.Sheet;
import jxl.Workbook;

import standin.ecu.EcuDevice;

/** E12 choose and apply a grid profile, E13 export its parameters to an Excel file. */
@RunWith(RobolectricTestRunner.class)
public class GridProfileTest {
    private EcuDevice ecu;

    @Before
    public void setUp() throws Exception {
        ecu = startEcu();
    }

    @After
    public void tearDown() throws Exception {
        ecu.stop();
    }

    /** Opens the grid profile page and chooses Europe / France / its profile. */
    private ZalleRioActivityByEcu chooseFrance() throws Exception {
        ZalleRioActivityByEcu page = launch(ZalleRioActivityByEcu.class,
                openSetting(connected(), R.string.protection60, ZalleRioActivityByEcu.class));
        // settle lets the page finish loading before the profile picker is opened.
        com.lorsator.emapp.ecuModel.EcuTestSupport.settle();
        click(page.findViewById(R.id.linearLayout_select_profile));
        // Picks indexes 0, 1 and 0 in the three picker columns and submits. The country label must
        // then read France.
        pickWith(R.id.btnSubmit, 0, 1, 0);
        assertEquals("France", ((TextView) page.findViewById(R.id.tv_country)).getText().toString());
        return page;
    }

    /**
     * Finds the value field by the row showing the parameter name, after layOut has bound the
     * rows. The field is focused before its text is set.
     */
    private static void typeValue(ZalleRioActivityByEcu page, String parameter, String value) {
        ListView list = page.findViewById(R.id.protection_listView);
        layOut(list);
        EditText field = rowShowing(list, parameter).findViewById(R.id.edittext_value);
        field.requestFocus();
        field.setText(value);
    }

    @Test
    public void theChosenProfileAndItsParametersAreSetOnTheEcu() throws Exception {
        ZalleRioActivityByEcu page = chooseFrance();
        // The chosen profile lists four parameters.
        assertEquals(4, ((ListView) page.findViewById(R.id.protection_listView)).getAdapter().getCount());
        typeValue(page, "Over-voltage limit", "260");
        click(page.findViewById(R.id.btn_update));
        click(dialog().findViewById(R.id.dialog_builder_positive));
        // The device reports profile 2 after the update. The row labelled Over-voltage limit is
        // sent under key AC with the typed 260, and AF keeps 47.5 untouched.
        assertTrue(waitFor(() -> "2".equals(ecu.getGridProfile())));
        assertEquals("260", ecu.getGridParams().get("AC"));
        assertEquals("47.5", ecu.getGridParams().get("AF"));
    }

    @Test
    public void aParameterOutsideItsRangeIsRefused() throws Exception {
        ZalleRioActivityByEcu page = chooseFrance();
        // 290 is outside the allowed range for this parameter, so the update is refused and the
        // device's profile stays 0.
        typeValue(page, "Over-voltage limit", "290");
        click(page.findViewById(R.id.btn_update));
        assertEquals(page.getString(R.string.protection60_valuenotallow), dialogMessage());
        assertEquals("0", ecu.getGridProfile());
    }

    @Test
    public void theShownParametersAreExportedToAnExcelFileInDownloads() throws Exception {
        ZalleRioActivityByEcu page = chooseFrance();
        typeValue(page, "Under-voltage limit", "190");
        click(page.findViewById(R.id.tv_next));
        // The dialog shows the file path relative to the parent of the public downloads folder,
        // and the test keeps that path to locate the file.
        String shownPath = ((TextView) dialog().findViewById(R.id.message)).getText().toString();
        click(dialog().findViewById(R.id.positive));
        assertEquals(page.getString(R.string.ess_grid_file_export_success), ShadowToast.getTextOfLatestToast());
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile(), shownPath);
        // The name starts with the ECU ID and a fixed profile string, followed by a part the test
        // does not check.
        assertTrue(file.getName(), file.getName().startsWith("216000012345_VDE0126-1-1_A1_VFR_"));
        Workbook book = Workbook.getWorkbook(file);
        Sheet sheet = book.getSheet(0);
        assertEquals(page.getString(R.string.ecu_parameters), sheet.getCell(0, 0).getContents());
        assertEquals(page.getString(R.string.ecu_data), sheet.getCell(1, 0).getContents());
        // Five rows: one header row and the four parameters. Row 1 keeps the profile's 264.5 for
        // the untouched over-voltage limit, and row 2 holds the typed 190.
        assertEquals(5, sheet.getRows());
        assertEquals("Over-voltage limit", sheet.getCell(0, 1).getContents());
        assertEquals("264.5", sheet.getCell(1, 1).getContents());
        assertEquals("Under-voltage limit", sheet.getCell(0, 2).getContents());
        assertEquals("190", sheet.getCell(1, 2).getContents());
        // Closes the workbook to release the file.
        book.close();
    }
}
