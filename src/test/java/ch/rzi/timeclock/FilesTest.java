/*
 * Runs the report, export, import, data-directory and automatic-report features against a
 * temporary folder served as a documents provider. Before each test, storage() registers that
 * folder and reports external storage as mounted. A test then either picks the folder through a
 * tree-picker result or persists a permission on it directly, after which the features write there
 * without asking. Background work finishes later, so waitForToast keeps running the main looper
 * until the expected toast appears. The written files are then read back with Apache POI, plain
 * line reading or a ZipInputStream.
 */
package ch.rzi.timeclock;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.widget.ListView;

import com.android.externalstorage.FolderDocumentsProvider;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DateUtil;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipInputStream;

import static ch.rzi.timeclock.AppHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Report, export, import, data directory and auto-report. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File folder;
    /**
     * The current year, which the report's file name, year cell and mail subject are checked
     * against.
     */
    private final int year = Calendar.getInstance().get(Calendar.YEAR);

    @Before
    public void storage() {
        // TemporaryFolder gives each test a new root, so every test starts with an empty
        // "Documents" folder.
        folder = new File(tmp.getRoot(), "Documents");
        FolderDocumentsProvider.register(folder);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Waits for the background task until the toast `text` is shown. */
    private static void waitForToast(String text) {
        // Each settle() idles the looper 16 times with 15 pauses of 30 ms, so 200 rounds allow
        // roughly 90 seconds before the final assertion fails with the awaited text as its
        // message.
        for (int i = 0; i < 200 && !ShadowToast.showedToast(text); i++) {
            settle();
        }
        assertTrue(text, ShadowToast.showedToast(text));
    }

    /**
     * Registers a package whose activity accepts ACTION_SEND with type message/rfc822, and stores
     * that package and a recipient in the preferences.
     */
    private static void installMailApp() {
        PackageInfo mail = new PackageInfo();
        mail.packageName = "org.example.mail";
        shadowOf(app().getPackageManager()).installPackage(mail);
        ComponentName send = new ComponentName("org.example.mail", "org.example.mail.Send");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(send);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        try {
            filter.addDataType("message/rfc822");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(send, filter);
        prefs().edit().putString("Mailpackage", "org.example.mail").putString("Mailaddress", "boss@example.org").commit();
    }

    @Test
    public void reportAsksForADirectoryWritesTheFileAndMailsIt() throws Exception {
        installMailApp();
        prefs().edit().putString("Username", "Muster").putString("targetMonday", "8:00").commit();
        // One four-hour record from 0:00 to 4:00 today, an 8:00 Monday target and a user name give
        // the report known values to check.
        ClockHelper.addDbRecord(app().getContentResolver(), at(0, 0, 0), at(0, 4, 0), true);
        MainActivity main = launchMain().get();

        shadowOf(main).clickMenuItem(R.id.itemReport);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        // Without a stored directory the report first asks for a directory tree; the picked tree's
        // permission is persisted, leaving exactly one grant.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(main).receiveResult(picker, android.app.Activity.RESULT_OK, FolderDocumentsProvider.pickTree(main));
        waitForToast("Report written");
        assertEquals(1, main.getContentResolver().getPersistedUriPermissions().size());

        File xls = new File(folder, "TimeReport_" + year + ".xls");
        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(xls))) {
            // The checked cells of the first sheet hold the year, the user name and the 8:00
            // target, the last as an Excel fraction of a day.
            assertEquals(year, (int) book.getSheetAt(0).getRow(25).getCell(2).getNumericCellValue());
            assertEquals("Muster", book.getSheetAt(0).getRow(27).getCell(2).getStringCellValue());
            assertEquals(DateUtil.convertTime("8:00"), book.getSheetAt(0).getRow(33).getCell(2).getNumericCellValue(), 1e-9);
            HSSFSheet report = book.getSheetAt(1);
            int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
            // On the second sheet today's row is its day of year plus 2; column 5 holds today's
            // 4:00 as the fraction 4/24 and column 4 holds zero.
            assertEquals(0.0, report.getRow(day + 2).getCell(4).getNumericCellValue(), 1e-9);
            assertEquals(DateUtil.convertTime("4:00"), report.getRow(day + 2).getCell(5).getNumericCellValue(), 1e-9);
            assertEquals("New Year's Day", report.getRow(3).getCell(2).getStringCellValue());
        }
        // After the file is written, a send intent is started for the installed mail package, with
        // the year in the subject and the .xls as its stream.
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("org.example.mail", mail.getPackage());
        assertEquals("Time report " + year, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(".xls"));

        ShadowToast.reset();
        shadowOf(main).clearNextStartedActivities();
        // The directory granted above is reused, so no picker starts, and the second run leaves
        // the folder holding the one report file.
        shadowOf(main).clickMenuItem(R.id.itemReport);   // the stored directory: no picker
        assertNull(shadowOf(main).getNextStartedActivity());
        waitForToast("Report written");
        assertArrayEquals(new String[]{xls.getName()}, folder.list());
    }

    @Test
    public void dataDirectoryThenExport() throws Exception {
        // One record yesterday and one today; the export below counts both.
        ClockHelper.addDbRecord(app().getContentResolver(), at(-1, 8, 0), at(-1, 9, 0), true);
        ClockHelper.addDbRecord(app().getContentResolver(), at(0, 8, 0), at(0, 9, 30), true);
        prefs().edit().putString("Mailaddress", "boss@example.org").commit();
        MainActivity main = launchMain().get();
        // This menu item only picks the folder and persists its grant; export then writes there
        // without starting any activity.
        shadowOf(main).clickMenuItem(R.id.itemDatadir);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(picker, android.app.Activity.RESULT_OK, FolderDocumentsProvider.pickTree(main));
        assertEquals(1, main.getContentResolver().getPersistedUriPermissions().size());

        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).clickMenuItem(R.id.itemExport);
        assertNull(shadowOf(main).getNextStartedActivity());
        waitForToast("2 records exported");
        // With a mail address set but no mail package stored, the export is still written and a
        // toast names com.google.android.gm as not installed.
        assertTrue(ShadowToast.showedToast("The mail app com.google.android.gm is not installed"));
        List<String> lines = Files.readAllLines(new File(folder, "TimeClockExport.csv").toPath());
        // Four lines: the first holds "15", the second the column header, then one line per record
        // in id order.
        assertEquals(4, lines.size());
        assertEquals("15", lines.get(0));
        assertTrue(lines.get(1).startsWith("_id;iStartTime;iEndTime;sStartTime;"));
        // Row id 2 is today's record: its start and end in epoch milliseconds as at() gives them,
        // then the sStartTime text "8:00".
        assertTrue(lines.get(3), lines.get(3).startsWith("2;" + at(0, 8, 0) + ";" + at(0, 9, 30) + ";8:00;"));
    }

    @Test
    public void importRestoresIntoAnEmptyTableOnly() {
        ClockHelper.addDbRecord(app().getContentResolver(), at(0, 8, 0), at(0, 9, 0), true);
        ClockHelper.addDbRecord(app().getContentResolver(), at(0, 10, 0), at(0, 12, 0), true);
        ContentValues remarks = new ContentValues();
        // A remark that contains the field separator ";" has to come back intact through export
        // and import.
        remarks.put("sRemarks", "client; on site");
        // Picks out the 10:00 record by its sStartTime text.
        app().getContentResolver().update(RECORDS, remarks, "sStartTime=?", new String[]{"10:00"});
        // Persisting the folder grant up front lets the export below write without a picker.
        app().getContentResolver().takePersistableUriPermission(FolderDocumentsProvider.pickTree(app()).getData(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        MainActivity main = launchMain().get();
        shadowOf(main).clickMenuItem(R.id.itemExport);
        waitForToast("2 records exported");
        // Empties the table, the only state in which import is accepted.
        app().getContentResolver().delete(RECORDS, null, null);

        shadowOf(main).clickMenuItem(R.id.itemImport);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Import asks for a single document, here the CSV written by the export above.
        shadowOf(main).receiveResult(picker, android.app.Activity.RESULT_OK, FolderDocumentsProvider.pickFile(main, "TimeClockExport.csv"));
        waitForToast("2 records imported");
        settle();
        assertEquals(2, records().size());
        // The rebuilt rows keep list text, remarks and hours text, and the main list shows both
        // records after the import.
        assertEquals("10:00 - 12:00", records().get(1).getAsString("sListboxText"));
        assertEquals("client; on site", records().get(1).getAsString("sRemarks"));
        assertEquals("2:00", records().get(1).getAsString("sHoursWorked"));
        assertEquals(2, ((ListView) main.findViewById(R.id.listClockRecords)).getCount());

        // Importing the same file again is refused because the table is no longer empty, and the
        // row count stays at 2.
        shadowOf(main).clickMenuItem(R.id.itemImport);
        picker = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(picker, android.app.Activity.RESULT_OK, FolderDocumentsProvider.pickFile(main, "TimeClockExport.csv"));
        waitForToast("The database holds records already: import refused");
        assertEquals(2, records().size());
    }

    @Test
    public void autoreportBroadcastWritesReportAndExport() throws Exception {
        ClockHelper.addDbRecord(app().getContentResolver(), at(0, 8, 0), at(0, 9, 0), true);
        // With ZipReport set, the automatic report is written as a .zip that holds the .xls.
        prefs().edit().putString("ZipReport", "true").commit();
        Intent alarm = new Intent("ch.rzi.timeclock.autoreport").setClass(app(), BcastReceiver.class);
        // After the broadcast, JobScheduler holds a pending job with id 100 that runs
        // AutoreportService.
        app().sendBroadcast(alarm);
        settle();
        JobScheduler jobs = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = jobs.getPendingJob(100);
        assertNotNull(job);
        assertEquals(AutoreportService.class.getName(), job.getService().getClassName());

        // the job runs the service's work, as JobScheduler would: nothing without a directory
        AutoreportService service = Robolectric.buildService(AutoreportService.class).create().get();
        // Without a persisted folder grant the service's work writes nothing.
        service.onHandleWork(alarm);
        assertEquals(0, folder.list().length);

        app().getContentResolver().takePersistableUriPermission(FolderDocumentsProvider.pickTree(app()).getData(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Once a folder is granted, the same work writes both the CSV export and the zipped
        // report.
        service.onHandleWork(alarm);
        String[] files = folder.list();
        // Sorting puts "TimeClockExport.csv" before "TimeReport_….zip", since 'C' sorts before
        // 'R'.
        java.util.Arrays.sort(files);
        assertEquals(2, files.length);
        assertEquals("TimeClockExport.csv", files[0]);
        assertTrue(files[1], files[1].matches("TimeReport_\\d{4}\\.zip"));
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(folder, files[1])))) {
            // The zip's first entry is the workbook, named like the zip but ending in .xls, and it
            // has two sheets.
            assertEquals(files[1].replace(".zip", ".xls"), zip.getNextEntry().getName());
            assertEquals(2, new HSSFWorkbook(zip).getNumberOfSheets());
        }
    }
}
