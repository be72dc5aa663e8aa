/*
 * Checks the rules behind the yearly spreadsheet report and the CSV import and export. report()
 * writes one year's report into a temporary file and opens its second sheet with Apache POI. On
 * that sheet, day-of-year d sits in row d + 2, so 1 January is row 3. importLines() writes its
 * lines joined by newlines to a temporary file and returns ImportDB's result code.
 */
package ch.rzi.timeclock;

import android.net.Uri;
import android.os.Environment;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Calendar;

import static ch.rzi.timeclock.AppHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the report and the import. */
@RunWith(RobolectricTestRunner.class)
public class ReportImportRulesTest {
    /**
     * TemporaryFolder hands each test fresh files and removes them after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HSSFSheet report(int year) throws Exception {
        File file = tmp.newFile();
        // writeReportFile returns a status text. "Report written" must come back before the file
        // is opened.
        assertEquals("Report written", new ReportHelper(app()).writeReportFile(year, Uri.fromFile(file), false));
        return new HSSFWorkbook(new FileInputStream(file)).getSheetAt(1);
    }

    @Test
    public void leapTemplateAndDaysBeforeTheFirstRecord() throws Exception {
        ClockHelper.addDbRecord(app().getContentResolver(), time(2024, Calendar.MARCH, 10, 8, 0), time(2024, Calendar.MARCH, 10, 12, 0), true);
        HSSFSheet leap = report(2024);
        // A leap year has 366 day rows, so the last row index is 366 + 2.
        assertEquals(366 + 2, leap.getLastRowNum());
        for (int day = 1; day < 70; day++) {   // 10 March 2024 is day 70
            // Days before the first record must be hidden (zero height) and hold 0 in column 3.
            assertTrue("day " + day, leap.getRow(day + 2).getZeroHeight());
            assertEquals(0.0, leap.getRow(day + 2).getCell(3).getNumericCellValue(), 0);
        }
        // Row 72 is day 70, the record's day. It is visible, and column 5 holds the 12:00 end as a
        // time value.
        assertFalse(leap.getRow(72).getZeroHeight());
        assertEquals(DateUtil.convertTime("12:00"), leap.getRow(72).getCell(5).getNumericCellValue(), 1e-9);

        HSSFSheet plain = report(2025);
        // 2025 has 365 days, so the last row index is 367.
        assertEquals(365 + 2, plain.getLastRowNum());
        // The only record lies before 2025, so no day of this year precedes it, and 1 January
        // stays visible.
        assertFalse(plain.getRow(3).getZeroHeight());
    }

    @Test
    public void dayCellRules() throws Exception {
        // Eleven pairs on 2 June: 1:00–1:30, 2:00–2:30, up to 11:00–11:30.
        for (int pair = 1; pair <= 11; pair++) {
            ClockHelper.addDbRecord(app().getContentResolver(), time(2025, Calendar.JUNE, 2, pair, 0), time(2025, Calendar.JUNE, 2, pair, 30), true);
        }
        // A record from 22:00 on 3 June to midnight on 4 June. Its end must show as the text
        // "24:00" in the 3 June row, not as 0:00 on the next day.
        ClockHelper.addDbRecord(app().getContentResolver(), time(2025, Calendar.JUNE, 3, 22, 0), time(2025, Calendar.JUNE, 4, 0, 0), false);
        new Holiday(app()).setEnabled(29, true);   // Christmas Eve, half a day
        HSSFSheet sheet = report(2025);

        HSSFRow tenPairs = sheet.getRow(153 + 2);   // 2 June
        // Column 23 holds 10:30, the end of the tenth pair. The eleventh pair does not get a cell,
        // and column 33 notes that instead.
        assertEquals(DateUtil.convertTime("10:30"), tenPairs.getCell(23).getNumericCellValue(), 1e-9);
        assertEquals("More than ten entries on this day", tenPairs.getCell(33).getStringCellValue());
        assertFalse(sheet.isColumnHidden(23));

        HSSFRow midnight = sheet.getRow(154 + 2);
        assertEquals(DateUtil.convertTime("22:00"), midnight.getCell(4).getNumericCellValue(), 1e-9);
        assertEquals("24:00", midnight.getCell(5).getStringCellValue());

        // Row 360 is day 358, 24 December 2025. Its target is a formula halved by "/2".
        String target = sheet.getRow(358 + 2).getCell(3).getCellFormula();   // 24 December
        assertTrue(target, target.startsWith("CHOOSE(") && target.endsWith("/2"));
        assertEquals("Christmas Eve", sheet.getRow(360).getCell(2).getStringCellValue());
        // 1 January is a full-day holiday, so its target cell is a plain number, not a formula.
        assertEquals(CellType.NUMERIC, sheet.getRow(3).getCell(3).getCellType());   // New Year, all day
    }

    private int importLines(String... lines) throws Exception {
        File file = tmp.newFile();
        // The lines are joined with "\n" and written in the platform's default charset.
        Files.write(file.toPath(), String.join("\n", lines).getBytes());
        return new ExportImportHelper(app()).ImportDB(Uri.fromFile(file));
    }

    @Test
    public void importLineRules() throws Exception {
        // Marks external storage as mounted before any import runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String header = "_id;iStartTime;iEndTime;sStartTime;sStartDate;sListboxText;sEndTime;iYear;iMonth;iWeek;iDayOfYear;iType;rHoursWorked;sRemarks;sHoursWorked;";
        String good = "7;1000;3601000;8:00;Mon 2. Jun 2025;8:00 - 9:00;9:00;2025;6;23;153;0;1.0;;1:00;";
        // A first line that is not a version number makes the import return -1 and store nothing.
        assertEquals(-1, importLines("version?", header, good));
        assertEquals(0, records().size());

        // In a version 14 file, the cut-off line with only four fields is not stored. The line
        // with id 9 and an empty hour text is stored, so 2 rows result.
        assertEquals(2, importLines("14", header, good, "8;1000;2000;8:00", good.replace("7;", "9;").replace(";1:00;", ";;")));
        assertEquals(2, records().size());
        // The imported rows keep the _id values from the file.
        assertEquals("7", records().get(0).getAsString("_id"));
        assertEquals("1:00", records().get(0).getAsString("sHoursWorked"));
        assertEquals("", records().get(1).getAsString("sHoursWorked"));
        // The import must notify observers of the records URI so that open lists reload.
        assertTrue(shadowOf(app().getContentResolver()).getNotifiedUris().stream().anyMatch(n -> n.uri.equals(RECORDS)));
        // A version 15 file with id 8 makes the import return -2.
        assertEquals(-2, importLines("15", header, good.replace("7;", "8;")));

        // Exporting into a folder that does not exist returns -1.
        assertEquals(-1, new ExportImportHelper(app()).ExportDB(Uri.fromFile(new File(tmp.getRoot(), "gone/export.csv"))));
    }
}
