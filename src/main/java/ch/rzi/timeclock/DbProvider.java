/*
 * Exposes the timerecords table of DbHelper's database to other components through one content
 * URI. Query, insert, update and delete each accept only the table URI and pass the caller's
 * selection and values straight to SQLite. onCreate builds the DbHelper and the BackupManager that
 * every other method uses, so it must run before them. Each write then asks the backup service to
 * back up the changed data; a query does not.
 */
package ch.rzi.timeclock;

import android.app.backup.BackupManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class DbProvider extends ContentProvider {

    // path
    private static final String PATH_TIMERECORDS = DbHelper.TIME_TABLE;

    // database
    private DbHelper dbHelper;

    private BackupManager backupManager;


    // used for the UriMatcher
    private static final int TIMERECORD = 10;
    /**
     * Registered below for URIs with a trailing row number, but every method here throws for it,
     * since each accepts only TIMERECORD.
     */
    private static final int TIMERECORD_ID = 20;

    private static final String AUTHORITY = "ch.rzi.timeclock.DbProvider";

    static final Uri CONTENT_URI_TIMERECORDS =
            Uri.parse("content://" + AUTHORITY + "/" + PATH_TIMERECORDS);


    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, PATH_TIMERECORDS, TIMERECORD);
        sURIMatcher.addURI(AUTHORITY, PATH_TIMERECORDS + "/#", TIMERECORD_ID);
    }
    private static final String TAG = "DbProvider";

    @Override
    public boolean onCreate() {
        dbHelper = new DbHelper(getContext());
        backupManager = new BackupManager(getContext());
        Log.d(TAG, "OnCreate");

        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
        int rowsDeleted;
        if (sURIMatcher.match(uri) == TIMERECORD)
        {
            rowsDeleted = sqlDB.delete(DbHelper.TIME_TABLE, selection, selectionArgs);
        } else {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Runs after the delete even when no rows matched, so a backup is requested on every
        // delete call.
        backupManager.dataChanged();
        return rowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
        long id;
        if (sURIMatcher.match(uri) == TIMERECORD) {
            // SQLiteDatabase.insert returns -1 on failure instead of throwing, so the returned URI
            // then ends in /-1.
            id = sqlDB.insert(DbHelper.TIME_TABLE, null, values);
        } else {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        backupManager.dataChanged();
        return Uri.withAppendedPath(CONTENT_URI_TIMERECORDS, String.valueOf(id));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase sqlDB = dbHelper.getReadableDatabase();
        Cursor cursor;

        if (sURIMatcher.match(uri) == TIMERECORD) {
            // The leading true makes the query DISTINCT, so rows that are identical in the
            // projected columns collapse into one.
            cursor = sqlDB.query(true, DbHelper.TIME_TABLE, projection, selection, selectionArgs, null, null, sortOrder, null);
        } else {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return cursor;

    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
        int rowsUpdated;
        if (sURIMatcher.match(uri) == TIMERECORD)
        {
            rowsUpdated =
                    sqlDB.update(DbHelper.TIME_TABLE, values, selection, selectionArgs);
        } else  {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        backupManager.dataChanged();
        return rowsUpdated;
    }
}
