package ch.rzi.timeclock;

import android.app.backup.BackupManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Objects;

/**
 * Writes the table to a semicolon-separated text file and reads it back. Import only runs on an
 * empty table.
 */
class ExportImportHelper {
    private static final String TAG = "ExportImportHelper";

    private final DbHelper dbHelper;
    private final Context context;

    ExportImportHelper(Context context) {
        this.context = context;
        dbHelper = new DbHelper(context);
        Log.d(TAG, "OnCreate");
    }

    /** Call this to check if storage is usable **/
    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /** Call this to check if storage is usable **/
    private boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Exports (SQLite) DB to the file at the given Uri
     *
     * @param outputFile the Uri as selected by user
     * @return Number of exported records, or negative number on error
     */
    int ExportDB(Uri outputFile) {

        if (!isExternalStorageWritable()) {
            Log.e("TAG", "External storage is not writable !");
            return -1;
        }
        int iRows = 0;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor myCursor = db.rawQuery("select * from " + DbHelper.TIME_TABLE, null);

        if (myCursor != null) {
            try (OutputStream fileOutputStream = context.getContentResolver().openOutputStream(outputFile);
                 OutputStreamWriter streamWriter = new OutputStreamWriter(fileOutputStream)) {

                // DB_Version
                streamWriter.append(String.valueOf(dbHelper.getDbVersion())).append("\n");

                // The returned count comes from the cursor, not from the lines actually written.
                iRows = myCursor.getCount();
                Log.d(TAG, "RecordCount: " + iRows);
                int iColumns = myCursor.getColumnCount();
                Log.d(TAG, "ColumnCount: " + iColumns);

                if (myCursor.moveToFirst()) {
                    StringBuilder sRecord = new StringBuilder();
                    for (int iCol = 0; iCol < iColumns; iCol++) {
                        try {
                            sRecord.append(myCursor.getColumnName(iCol));
                        } catch (Exception e) {
                            Log.d(TAG, e.getMessage());
                        }
                        sRecord.append(";");
                    }
                    Log.d(TAG, "Column-Names: " + sRecord);
                    sRecord.append("\n");
                    streamWriter.append(sRecord.toString());
                    do {
                        sRecord = new StringBuilder();
                        for (int iCol = 0; iCol < iColumns; iCol++) {
                            try {
                                // NULL values are written as empty fields.
                                if (myCursor.getString(iCol) != null) {
                                    sRecord.append(myCursor.getString(iCol));
                                }
                            } catch (Exception e) {
                                Log.d(TAG, e.getMessage());
                            }
                            sRecord.append(";");
                        }

                        sRecord.append("\n");
                        streamWriter.append(sRecord.toString());

                    } while (myCursor.moveToNext());
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                iRows = -1;
            }
            if (!myCursor.isClosed()) {
                myCursor.close();
            }
        }
        db.close();
        return iRows;
    }

    /**
     * Imports a (csv) file to SQLite DB
     *
     * @param inputFile the Uri as selected by user
     * @return Number of imported records, or negative number on error
     */
    int ImportDB(Uri inputFile) {
        int iRows = 0;

        // check if DB is empty, and not filled !
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Imported rows keep their _id, so a filled table could collide on the primary key. -2
        // tells the caller that nothing was imported.
        Cursor myCursor = db.rawQuery("select * from " + DbHelper.TIME_TABLE, null);
        if (myCursor != null) {
            if (myCursor.getCount() > 0) {
                Log.d(TAG, "Database is not empty. Import canceled...");
                myCursor.close();
                return -2;  // Database data exists.
                // Import should be canceled, data could get lost !!
            }
            myCursor.close();
        }

        if (!isExternalStorageReadable()) {
            Log.e("TAG", "External storage is not readable !");
            return -1;
        }

        try (InputStream inputStream = context.getContentResolver().openInputStream(inputFile);
             BufferedReader streamReader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(inputStream)))) {

            ContentValues cValues = new ContentValues();
            String sRecord;

            // An empty file makes readLine return null and parseInt throw, and the catch below
            // then returns -1. A version mismatch is only logged, and the import goes on.
            int iRecVersion = Integer.parseInt(streamReader.readLine());
            if (iRecVersion != dbHelper.getDbVersion()) {
                Log.e(TAG, "DB Version ist not compatible. Import canceled...");
            }
            // Skip the column-names line
            sRecord = streamReader.readLine();


            // All inserts are committed together in one transaction.
            db.beginTransaction();

            iRows = 0;
            while ((sRecord = streamReader.readLine()) != null) {
                // The ";" that ends each row is cut off, and with limit -1 split keeps empty fields,
                // so a row yields the 15 columns of the table built in DbHelper.onCreate. A ";"
                // typed into the remarks adds parts, which are joined back into sRemarks.
                String[] RowData = sRecord.replaceFirst(";$", "").split(";", -1);
                if (RowData.length >= 15) {
                    cValues.clear();

                    // This is the perfect order, to match the Record's values - do not change !
                    cValues.put(DbHelper.C_ID, RowData[0]);
                    cValues.put(DbHelper.C_ISTARTTIME, RowData[1]);
                    cValues.put(DbHelper.C_IENDTIME, RowData[2]);
                    cValues.put(DbHelper.C_SSTARTTIME, RowData[3]);
                    cValues.put(DbHelper.C_SSTARTDATE, RowData[4]);
                    cValues.put(DbHelper.C_SLISTBOXTEXT, RowData[5]);
                    cValues.put(DbHelper.C_SENDTIME, RowData[6]);
                    cValues.put(DbHelper.C_IYEAR, RowData[7]);
                    cValues.put(DbHelper.C_IMONTH, RowData[8]);
                    cValues.put(DbHelper.C_IWEEK, RowData[9]);
                    cValues.put(DbHelper.C_IDAYOFYEAR, RowData[10]);
                    cValues.put(DbHelper.C_ITYPE, RowData[11]);
                    cValues.put(DbHelper.C_RHOURSWORKED, RowData[12]);
                    cValues.put(DbHelper.C_SREMARKS, TextUtils.join(";", Arrays.copyOfRange(RowData, 13, RowData.length - 1)));
                    cValues.put(DbHelper.C_SHOURSWORKED, RowData[RowData.length - 1]);

                    try {
                        // A duplicate _id or other constraint failure throws SQLException. It is
                        // caught per row, so the remaining lines still import.
                        long recId = db.insertOrThrow(DbHelper.TIME_TABLE, null, cValues);
                        if (recId < 0) {
                            Log.e(TAG, "DB insert failed ");
                        } else {
                            iRows++;
                        }
                    } catch (SQLException e) {
                        Log.d(TAG, "SQL Insert Exception");
                    }
                } else {
                    Log.d(TAG, "Invalid Line detected:");
                    Log.d(TAG, sRecord);
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();

            Log.d(TAG, "Inserted Records: " + iRows);

            context.getContentResolver().notifyChange(DbProvider.CONTENT_URI_TIMERECORDS, null);

        } catch (Exception ex) {
            ex.printStackTrace();
            if (db.isOpen() && db.inTransaction()) {
                db.endTransaction();
            }
            iRows = -1;
        }

        // Trigger also a Google Backup
        BackupManager backupManager = new BackupManager(context);
        backupManager.dataChanged();
        return iRows;
    }

}
