package ch.rzi.timeclock;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.util.Log;

public class MyBackupAgent extends BackupAgentHelper {
    // The name of the SharedPreferences file
    private static final String PREFS = "TimeClock";
    private static final String PREFS2 = "Holiday";

    // A key to uniquely identify the set of backup data
    private static final String PREFS_BACKUP_KEY = "prefs";
    private static final String PREFS2_BACKUP_KEY = "prefs2";

    private static final String DB_BACKUP_KEY = "TimeClock.db";

    private static final String TAG = MyBackupAgent.class.getSimpleName();

    // Allocate a helper and add it to the backup agent
    @Override
    public void onCreate() {
        SharedPreferencesBackupHelper prefs =
            new SharedPreferencesBackupHelper(this, PREFS);

        SharedPreferencesBackupHelper prefs2 =
                new SharedPreferencesBackupHelper(this, PREFS2);

        // The path is relative to the app's files directory, so "../databases" reaches the app's
        // database folder.
        FileBackupHelper file = new FileBackupHelper(this, "../databases/TimeClock.db");

        // These keys tag each helper's data in the backup set; renaming one stops existing backups
        // from restoring into it.
        addHelper(DB_BACKUP_KEY,file);

        addHelper(PREFS_BACKUP_KEY, prefs);

        addHelper(PREFS2_BACKUP_KEY, prefs2);

        Log.d(TAG,"BackupHelper registered");
    }
}
