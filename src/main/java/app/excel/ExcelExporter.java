/*
 * Writes a list of beans to a legacy .xls spreadsheet with the jxl library, in two passes over the
 * same file. writeStrings creates a fresh workbook whose first row holds the column titles.
 * fillBeans then reopens that file, copies it into a writable workbook and adds one row per bean,
 * holding its parameter and its value. exportList prepares the directory and file name, runs both
 * passes in that order and reports true only when both succeed. The three methods print caught
 * exceptions and return false instead of throwing them.
 */
package app.excel;

import android.content.Context;
import android.util.Log;

import com.lorsator.emapp.apStorage.bean.ZalleRioToExcelBean;

import jxl.Workbook;
import jxl.WorkbookSettings;

import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * The cell formats are static and shared. initFormats must run before anything that uses them.
 * writeStrings runs it itself. fillBeans does not, so it relies on an earlier writeStrings call,
 * as exportList does.
 */
public class ExcelExporter {


    /**
     * Font and format pairs. The highlight pair (14-point with a fill colour) is built but not
     * used by the export.
     */
    private static WritableFont highlightFont;
    private static WritableCellFormat highlightFormat;
    private static WritableFont headerFont;
    private static WritableCellFormat headerFormat;
    private static WritableFont dataFont;
    private static WritableCellFormat dataFormat;

    /**
     * Creates the fonts and cell formats used by the export.
     */
    public static void initFormats() {
        // If a WriteException interrupts this block, formats assigned before it keep their new
        // objects, and later ones stay as they were (null on a first call). The exception is only
        // printed.
        try {
            // Each call builds new objects and replaces the shared static ones.
            highlightFont = new WritableFont(WritableFont.ARIAL, 14,
                    WritableFont.BOLD);
            // Set font color
            highlightFont.setColour(Colour.LIGHT_BLUE);
            // Set style of cell
            highlightFormat = new WritableCellFormat(highlightFont);
            highlightFormat.setAlignment(Alignment.CENTRE);
            highlightFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
            // cell background color
            highlightFormat.setBackground(Colour.VERY_LIGHT_YELLOW);

            // Header cell style
            headerFont = new WritableFont(WritableFont.ARIAL, 10,
                    WritableFont.BOLD);
            headerFormat = new WritableCellFormat(headerFont);
            headerFormat.setAlignment(Alignment.CENTRE);
            headerFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
            // Set cell background color
            headerFormat.setBackground(Colour.GRAY_25);
            // Data cell style
            dataFont = new WritableFont(WritableFont.ARIAL, 10);
            dataFormat = new WritableCellFormat(dataFont);
            dataFormat.setAlignment(Alignment.CENTRE);
            dataFormat.setBorder(Border.ALL, BorderLineStyle.THIN);

        } catch (WriteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns false when an existing file cannot be deleted or any step throws, for example a null
     * strArray. A failure while closing is only printed and still gives true.
     */
    public static boolean writeStrings(String filePath,String[] strArray){
        initFormats();
        File file = null;
        WritableWorkbook book = null;
        try {
            file = new File(filePath);
            // The old file is removed so the new workbook starts with no leftover sheets or rows.
            // The result of createNewFile is not checked.
            if (file.exists()) {
                boolean isDelet = file.delete();
                if (isDelet) {
                    file.createNewFile();
                } else {
                    return false;
                }
            }else {
                file.createNewFile();
            }
            book = Workbook.createWorkbook(file);

            WritableSheet sheet = book.createSheet("sheet1", 0);
            int strLen = strArray.length;
            for (int i = 0; i < strLen; i++) {
                // Label takes column then row, so titles run across row 0: {"Parameter","Value"}
                // fills A1 and B1.
                Label label = new Label(i, 0, strArray[i], headerFormat);
                sheet.addCell(label);
            }
            sheet.setRowView(0, 340);
            // Writing has to happen before close. The finally block closes the workbook on both
            // success and failure.
            book.write();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }finally {
            if (book != null) {
                try {
                    book.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        return true;
    }

    /**
     * Returns false for a null or empty bean list without touching the disk.
     */
    public static <T> boolean exportList(String fileDir, List<T> beans,
                                         String excelName, String[] col_arr,final Context ct) {
        try {
            if (beans != null && !beans.isEmpty()) {

                File dirPath = new File(fileDir);
                if (!dirPath.exists()) {
                    // The mkdirs result is ignored. If the directory still is missing, the file
                    // creation in writeStrings throws, and that pass returns false.
                    dirPath.mkdirs();
                }
                if (excelName == null || excelName.isEmpty()) {
                    excelName = "myExcel.xls";
                }
                // For example, fileDir "/sdcard/out" with a null name gives
                // "/sdcard/out/myExcel.xls".
                String excelPath = fileDir + File.separator
                        + excelName;
                boolean isExportList = true;
                Log.e("文件保存地址为:{}", excelPath);
                // Short-circuit order matters: fillBeans runs only after writeStrings has set the
                // formats and written the header file it reopens.
                if (!writeStrings(excelPath, col_arr)
                        || !fillBeans(beans, excelPath, ct)) {
                    isExportList = false;
                }

                return isExportList;
            }
        } catch (Exception e) {
            Log.e("文件保存 失败:", e.getMessage());
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Every bean must be a ZalleRioToExcelBean. Any other type throws ClassCastException, which
     * is caught and returns false. Reads the existing file and writes the rows back to the same
     * path.
     */
    public static <T> boolean fillBeans(List<T> beans, String filePath, final Context ct) {
        boolean isFill;
        WritableWorkbook book = null;
        InputStream is = null;
        if (beans != null && beans.size() > 0) {
            try {
                WorkbookSettings ws = new WorkbookSettings();
                ws.setEncoding("UTF-8");
                is = new FileInputStream(new File(filePath));
                Workbook wb;
                // The file is read through the stream, then createWorkbook copies it into a
                // writable workbook. On write, that copy replaces the file at the same path.
                wb = Workbook.getWorkbook(is);
                book = Workbook.createWorkbook(new File(filePath), wb);
                WritableSheet sheet = book.getSheet(0);
                List<String> parList;
                for (int j = 0; j < beans.size(); j++) {
                    ZalleRioToExcelBean profile = (ZalleRioToExcelBean) beans.get(j);
                    parList = new ArrayList<String>();
                    parList.add(profile.getParameter());
                    parList.add(profile.getParameterValue());

                    for (int k = 0; k < parList.size(); k++) {
                        // Bean j goes to row j + 1 because row 0 holds the titles, so the first
                        // bean lands in the second row.
                        Label col = new Label(k, j + 1, parList.get(k), dataFormat);
                        sheet.addCell(col);

                        // Short text gets extra padding: 4 characters give width 12 and 5 give 10.
                        // The width is set again for every bean, so the last bean's text decides
                        // each column's width. A null parameter or value throws here, and the
                        // method returns false.
                        if (parList.get(k).length() <= 4) {
                            sheet.setColumnView(k, parList.get(k).length() + 8);
                        } else {
                            sheet.setColumnView(k, parList.get(k).length() + 5);
                        }
                    }
                    // Each data row gets a fixed height, slightly taller than the header row.
                    sheet.setRowView(j + 1, 350);
                }
                book.write();
                // The source workbook is closed only on this success path.
                wb.close();
                isFill = true;
            } catch (Exception e) {
                e.printStackTrace();
                isFill = false;
            } finally {
                // The writable workbook is closed before the input stream. Each close failure is
                // printed and does not change the result.
                if (book != null) {
                    try {
                        book.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            isFill = false;
        }
        return isFill;
    }


}
