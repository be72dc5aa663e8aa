/*
 * Runs the automatic yearly report and the database export as background work. BcastReceiver hands
 * the alarm intent to enqueueWork, and onHandleWork later looks through the app's persisted folder
 * grants for the first writable tree. It then calls generateReport and generateExport on that
 * tree, in that order. Both outputs replace any file of the same name in that folder. When no
 * writable grant exists, both steps are skipped and nothing is written.
 */
package ch.rzi.timeclock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.documentfile.provider.DocumentFile;

import java.io.FileNotFoundException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Handle Auto-Report
 *
 */

public class AutoreportService extends JobIntentService {

    private static final String TAG = "AutoreportService";
    /**
     * Job id passed with every enqueue; JobIntentService groups this class's work under it, so it
     * must not clash with another job id in the app.
     */
    private static final int JOB_ID = 100;

    /**
     * Convenience method for enqueuing work.
     */
    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, AutoreportService.class, JOB_ID, work);
        Log.d(TAG,"Enqueue Work...");
    }

    /**
     * Handle Intent
     */
    @Override
    protected void onHandleWork(Intent intent) {
        Log.d(TAG,"Intent received");
        String action = intent.getAction();

        // An intent without an action is handled as an autoreport request, so an intent that only
        // names the target class still produces a report.
        if (action == null) {
            Log.d(TAG, "Old Style Autopreport Intent received");
            action = "ch.rzi.timeclock.autoreport";
        }

        if (action.equals("ch.rzi.timeclock.autoreport")) {
            Uri UriToWrite = null;
            boolean hasPermission = false;

            // check if we still have permission to write to the user selected directory
            List<UriPermission> perms = getContentResolver().getPersistedUriPermissions();
            // Only the first grant whose tree is writable is used; read-only grants are passed
            // over.
            Iterator<UriPermission> i = perms.iterator();
            while (i.hasNext()) {
                UriPermission p = i.next();
                DocumentFile pickedDir = DocumentFile.fromTreeUri(AutoreportService.this, p.getUri());
                // check if we have write access
                if (pickedDir.canWrite()) {
                    Log.d(TAG,"persisted URI " + p.getUri().getPath() + " is writable");
                    hasPermission = true;
                    UriToWrite = p.getUri();
                    break;
                }
            }

            // Both methods receive the same tree URI, and each resolves it to a DocumentFile on
            // its own.
            if (hasPermission && UriToWrite!=null) {
                generateReport(UriToWrite);
                generateExport(UriToWrite);
            } else {
                Log.d(TAG, "No persisted URI found, AutoReport and AutoExport skipped");
            }

        } else {
            Log.e(TAG, "Unknown Intent received");
        }
    }

    /**
     * Writes the yearly report into the granted folder. It picks the year and takes the format
     * from the ZipReport preference, deletes an existing file of the same name, and creates a
     * fresh one that ReportHelper fills.
     */
    private void generateReport(Uri UriToWrite) {
        // generate report
        Calendar now = Calendar.getInstance();

        int year = now.get(Calendar.YEAR);

        // check if today is the first of January and report last year
        if (now.get(Calendar.DAY_OF_YEAR) == 1) {
            year = year - 1;
        }

        Log.d(TAG, "AutoReport Intent received for Year " + year);
        ReportHelper generator = new ReportHelper(AutoreportService.this);
        SharedPreferences pref = AutoreportService.this.getSharedPreferences("TimeClock", Context.MODE_PRIVATE);
        // The preference is stored as a string; any value other than "true" (case ignored) selects
        // the plain spreadsheet.
        boolean useZip = Boolean.parseBoolean(pref.getString("ZipReport", "false"));

        String fileName;
        String mimeType;
        DocumentFile pickedDir = DocumentFile.fromTreeUri(AutoreportService.this, UriToWrite);
        DocumentFile oldFile;
        Uri fileUri;
        if (useZip) {
            fileName = getString(R.string.OutFile, year) + ".zip";
            mimeType = "application/zip";
        } else {
            fileName = getString(R.string.OutFile, year) + ".xls";
            mimeType = "application/vnd.ms-excel";
        }

        // check if old file exists, if yes delete it
        oldFile = pickedDir.findFile(fileName);
        // Deleting first lets the new file take the exact name; a failed delete is only printed,
        // and creation still goes ahead.
        if (oldFile != null) {
            Log.d(TAG, "Removing old " + oldFile.getName());
            try {
                DocumentsContract.deleteDocument(getContentResolver(), oldFile.getUri());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        // create new file
        fileUri = pickedDir.createFile(mimeType, fileName).getUri();

        // write report
        Log.d(TAG, "Generate Auto-Report " + fileUri.getPath());
        // useZip is passed on so the writer matches the extension and MIME type chosen above.
        generator.writeReportFile(year, fileUri, useZip);
    }

    /**
     * Writes a CSV export of the database under the fixed ExportFile name, replacing an earlier
     * export the same way generateReport does.
     */
    private void generateExport(Uri UriToWrite) {
        Log.d(TAG, "AutoExport Intent received");

        DocumentFile pickedDir = DocumentFile.fromTreeUri(AutoreportService.this, UriToWrite);
        DocumentFile oldFile;
        Uri fileUri;
        String fileName;

        fileName = getString(R.string.ExportFile);

        // check if old file exists, if yes delete it
        oldFile = pickedDir.findFile(fileName);
        if (oldFile != null) {
            Log.d(TAG, "Removing old " + oldFile.getName());
            try {
                DocumentsContract.deleteDocument(getContentResolver(), oldFile.getUri());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        // create new file
        fileUri = pickedDir.createFile("text/comma-separated-values", fileName).getUri();

        // export db
        Log.d(TAG, "Generate Export " + fileUri.getPath());

        ExportImportHelper helper = new ExportImportHelper(AutoreportService.this);
        int iExportCount = helper.ExportDB(fileUri);
        // ExportDB returns a negative value on failure and otherwise a count, which also picks the
        // plural form of the log text.
        if (iExportCount < 0) {
            Log.d(TAG, getString(R.string.ExportError));
        } else {
            Log.d(TAG, getResources().getQuantityString(R.plurals.ExportOK, iExportCount, iExportCount));
        }
    }
}
