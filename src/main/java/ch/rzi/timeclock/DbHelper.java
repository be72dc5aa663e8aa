package ch.rzi.timeclock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Locale;

/**
 * Opens TimeClock.db with a single table. Every column name used by the provider and by
 * export/import comes from the constants here.
 */
class DbHelper extends SQLiteOpenHelper {

    /**
     * Stored as the first line of every export file and compared on import. Raising it makes
     * SQLiteOpenHelper call onUpgrade on existing installs.
     */
    static final int DB_VERSION = 15;   // <-- Changes on Database must be reflected by adjusting version !
    static final String DB_NAME = "TimeClock.db";
    static final String TIME_TABLE = "timerecords";
    static final String C_ID = "_id";
    static final String C_ISTARTTIME = "iStartTime";
    static final String C_IENDTIME = "iEndTime";
    static final String C_SSTARTTIME = "sStartTime";
    static final String C_SSTARTDATE = "sStartDate";
    static final String C_SLISTBOXTEXT = "sListboxText";
    static final String C_SENDTIME = "sEndTime";
    static final String C_IYEAR = "iYear";
    static final String C_IMONTH = "iMonth";
    static final String C_IWEEK = "iWeek";
    static final String C_IDAYOFYEAR = "iDayOfYear";
    static final String C_ITYPE = "iType";
    static final String C_RHOURSWORKED = "rHoursWorked";
    static final String C_SREMARKS = "sRemarks";
    static final String C_SHOURSWORKED = "sHoursWorked";

    // don't change TYPE-Constants' Values !!
    // The values are stored in the Database at the record's iType Row
    static final int TYPE_CLOCK = 0;
    static final int TYPE_ABSENCE = 1;
    static final int TYPE_OVERTIME = 2;

    private static final String TAG = "DbHelper";

    DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Creates the whole Database
     * @param db SQLite database
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order here is the order "select *" returns. Export writes columns in that order,
        // and import reads them back by position.
        final String sSql = "create table if not exists " + TIME_TABLE + " (" + DbHelper.C_ID
                + " integer primary key, " + DbHelper.C_ISTARTTIME + " int, " +
                DbHelper.C_IENDTIME + " int, " + DbHelper.C_SSTARTTIME + " text, " +
                DbHelper.C_SSTARTDATE + " text, " + DbHelper.C_SLISTBOXTEXT + " text, " +
                DbHelper.C_SENDTIME + " text, " + DbHelper.C_IYEAR + " int, " +
                DbHelper.C_IMONTH + " int, " + DbHelper.C_IWEEK + " int, " +
                DbHelper.C_IDAYOFYEAR + " int, " + DbHelper.C_ITYPE + " int, " +
                DbHelper.C_RHOURSWORKED + " real, " + DbHelper.C_SREMARKS + " text, " +
                DbHelper.C_SHOURSWORKED + " text)";

        db.execSQL(sSql);
        Log.d(TAG, "onCreated, sql: " + sSql);
    }

    /**
     * Upgrades DB. Check carefully the DbVersions and perform appropriate actions !
     * @param db SQLite database
     * @param oldVersion old DB Version
     * @param newVersion new DB Version
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Add column sRemarks if upgrading from a version below 14
        if (oldVersion < 14) {
            // Each step checks only oldVersion, so an upgrade across several versions runs every
            // older step in turn, top to bottom.
            String sSql = "alter table " + TIME_TABLE + " add column " + DbHelper.C_SREMARKS + " text";
            db.execSQL(sSql);
            Log.d(TAG, "onUpgrade, sql: " + sSql);
        }

        // Add column sHoursWorked if upgrading from a version below 15
        if (oldVersion < 15) {
            String sSql = "alter table " + TIME_TABLE + " add column " + DbHelper.C_SHOURSWORKED + " text";
            db.execSQL(sSql);
            Log.d(TAG, "onUpgrade, sql: " + sSql);
        }

        // onUpgrade only runs when oldVersion is below DB_VERSION, so this block runs on every
        // upgrade.
        if (oldVersion < 16) {
            // Convert rHoursWorked (real) to sHoursWorked (String H:MM)
            String[] projection = {DbHelper.C_ID, DbHelper.C_RHOURSWORKED};

            Log.d(TAG, "Upgrade DB Records");
            Cursor myCursor =
                    db.query(DbHelper.TIME_TABLE, projection, null, null, null, null, C_ISTARTTIME
                            + " ASC");

            ContentValues contentValues = new ContentValues();

            if (myCursor != null) {
                if (myCursor.moveToFirst()) {
                    do {
                        double rHoursWorked = myCursor.getDouble(myCursor.getColumnIndexOrThrow(DbHelper.C_RHOURSWORKED));
                        int iId = myCursor.getInt(myCursor.getColumnIndexOrThrow(DbHelper.C_ID));

                        // The one ContentValues is reused for every row, so it must be cleared
                        // before each put.
                        contentValues.clear();
                        // Rounded to whole minutes, as the stored times are: 7.75 gives "7:45" and
                        // 8.2 gives "8:12". The fixed locale keeps the digits the same on every device.
                        int iMinutes = (int) Math.round(60 * rHoursWorked);
                        String sHoursWorked = String.format(Locale.GERMAN, "%d:%02d",
                                iMinutes / 60, iMinutes % 60);
                        contentValues.put(DbHelper.C_SHOURSWORKED, sHoursWorked);
                        db.update(DbHelper.TIME_TABLE, contentValues, DbHelper.C_ID + "=?", new String[]{String.valueOf(iId)});
                    } while (myCursor.moveToNext());
                }
                if (!myCursor.isClosed()) myCursor.close();
            }
        }
    }

    /**
     * Get actual DB Version
     * @return DB Version
     */
    int getDbVersion () {
        return DB_VERSION;
    }

}
