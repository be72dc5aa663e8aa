/*
 * Exercises the records content provider through ContentResolver and checks the database upgrade.
 * A table in an older layout is written straight to the database file with an older version
 * number. The first provider query then opens it through DbHelper, which upgrades it to
 * DB_VERSION. The upgraded rows are read back and exported to CSV to check the new columns' values
 * and their order.
 */
package ch.rzi.timeclock;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static ch.rzi.timeclock.AppHelper.*;
import static org.junit.Assert.*;

/** The records' content provider and the database's upgrade from older versions. */
@RunWith(RobolectricTestRunner.class)
public class DbProviderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void queryInsertUpdateDelete() {
        ContentResolver resolver = app().getContentResolver();
        ContentValues v = new ContentValues();
        v.put("iType", 0);
        v.put("sHoursWorked", "1:00");
        // The returned URI carries the new row's id, which the update, query and deletes below
        // select with "_id=?".
        Uri row = resolver.insert(RECORDS, v);
        long id = ContentUris.parseId(row);
        assertTrue(id > 0);
        v.put("sHoursWorked", "2:00");
        assertEquals(1, resolver.update(RECORDS, v, "_id=?", new String[]{String.valueOf(id)}));
        try (Cursor c = resolver.query(RECORDS, new String[]{"sHoursWorked"}, "_id=?", new String[]{String.valueOf(id)}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("2:00", c.getString(0));
        }
        // Deleting an id that does not exist removes nothing and returns 0 rather than failing.
        assertEquals(0, resolver.delete(RECORDS, "_id=?", new String[]{"999"}));
        assertEquals(1, resolver.delete(RECORDS, "_id=?", new String[]{String.valueOf(id)}));
        try {
            // Only the table URI is served; the single-row URI returned by insert is rejected with
            // an IllegalArgumentException whose message starts with "Unknown URI".
            resolver.query(row, null, null, null, null);
            fail("a record's own URI is not served");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().startsWith("Unknown URI"));
        }
    }

    /** Version 13 lacks sRemarks and sHoursWorked, version 14 only sHoursWorked. */
    @Test
    public void upgradeFromVersion13AddsRemarksAndHoursText() throws Exception {
        upgradeFrom(13, "");
    }

    @Test
    public void upgradeFromVersion14AddsHoursText() throws Exception {
        upgradeFrom(14, ", sRemarks text");
    }

    private void upgradeFrom(int version, String remarksColumn) throws Exception {
        // Creates the file under DbHelper's name before the app opens it, so the provider finds
        // this old layout instead of creating a new database.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath(DbHelper.DB_NAME), null);
        old.execSQL("create table timerecords (_id integer primary key, iStartTime int, iEndTime int, sStartTime text, "
                + "sStartDate text, sListboxText text, sEndTime text, iYear int, iMonth int, iWeek int, iDayOfYear int, "
                + "iType int, rHoursWorked real" + remarksColumn + ")");
        // Only start time, type and decimal hours are filled, so the upgrade has to derive the
        // hours text from rHoursWorked.
        old.execSQL("insert into timerecords (iStartTime, iType, rHoursWorked) values (1000, 0, 7.75), (2000, 1, 0.5)");
        old.setVersion(version);
        old.close();

        try (Cursor c = app().getContentResolver().query(RECORDS, new String[]{"sHoursWorked", "sRemarks"}, null, null, "iStartTime")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            // 7.75 hours become "7:45" (0.75 × 60 = 45 minutes) and 0.5 becomes "0:30"; the
            // remarks column exists after the upgrade but stays null.
            assertEquals("7:45", c.getString(0));
            assertTrue(c.isNull(1));
            c.moveToNext();
            assertEquals("0:30", c.getString(0));
        }
        assertEquals(DbHelper.DB_VERSION, new DbHelper(app()).getReadableDatabase().getVersion());

        // Storage is reported as mounted before the export writes to the temporary file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File export = tmp.newFile();
        assertEquals(2, new ExportImportHelper(app()).ExportDB(Uri.fromFile(export)));
        List<String> lines = Files.readAllLines(export.toPath());
        // The header is the second line; for both starting versions sRemarks and then sHoursWorked
        // follow rHoursWorked.
        assertEquals("_id;iStartTime;iEndTime;sStartTime;sStartDate;sListboxText;sEndTime;iYear;iMonth;iWeek;iDayOfYear;"
                + "iType;rHoursWorked;sRemarks;sHoursWorked;", lines.get(1));
        // The first row ends with type 0, hours 7.75, an empty remarks field and the derived
        // "7:45", each field closed by a semicolon.
        assertTrue(lines.get(2), lines.get(2).endsWith(";0;7.75;;7:45;"));
    }
}
