package ch.rzi.timeclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;

/**
 * Builds the yearly time report: fills an XLS template from the assets with user settings,
 * holidays and the day records of the content provider, then writes it to a storage URI,
 * optionally inside a zip.
 */
class ReportHelper {
    private static final String TAG = "ReportHelper";
    private final Context context;

    private static final String AUTHORITY = "ch.rzi.timeclock.DbProvider";
    private static final String PATH_TIMERECORDS = "timerecords";
    private static final Uri CONTENT_URI_TIMERECORDS = Uri.parse("content://" + AUTHORITY + "/" + PATH_TIMERECORDS);

    ReportHelper(Context context) {
        this.context = context;
    }


    /**
     * Returns the date of the first use of this app, this is the date of the first record in db
     * @return date in ms since the epoch
     */
    private long getFirstUseDate() {
        // Only the earliest start time is needed, so the query sorts ascending and reads just the
        // first row.
        String[] projection = {"iStartTime"};
        String sortOrder = "iStartTime ASC";
        long firstRec;

        Cursor cursor = context.getContentResolver().query(CONTENT_URI_TIMERECORDS, projection, null, null, sortOrder);
        Calendar calendar = Calendar.getInstance();
        // With no records or no cursor, the current time counts as first use, so in the current
        // year the caller treats every day before today as unused.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            firstRec = cursor.getLong(cursor.getColumnIndexOrThrow("iStartTime"));
        } else {
            firstRec = calendar.getTimeInMillis();
        }
        calendar.setTimeInMillis(firstRec);
        Log.d(TAG, "Setting FirstUseDate to day " + calendar.get(Calendar.DAY_OF_YEAR) + " of " + calendar.get(Calendar.YEAR));
        if (cursor != null) {
            cursor.close();
        }
        return firstRec;

    }

    /**
     * writeReportFile
     * writes the Time report file to the user-specified output file
     *
     * @param yearRequested  the year to produce the report for, either the current or the previous one
     * @param uri the destination storage provider URI to write the file to
     * @param zipped if true, pack the report in a zip file
     * @return a string indicating success or an error message
     */
    String writeReportFile(int yearRequested, Uri uri, boolean zipped) {
        final int DAYS_IN_LEAP_YEAR = 366;
        final int DAYS_IN_YEAR = 365;
        try {
            int lastDayToWrite;
            String XlsTemplate;

            // decide which template to use, XlsTemplate-leap.xls has 1 more row (366 instead of 365)
            if ((yearRequested % 4) == 0) {
                // lastDayToWrite starts as the number of day rows in the chosen template; no day
                // beyond it is written.
                XlsTemplate = context.getString(R.string.XlsTemplateLeap);
                lastDayToWrite = DAYS_IN_LEAP_YEAR;
            } else {
                XlsTemplate = context.getString(R.string.XlsTemplate);
                lastDayToWrite = DAYS_IN_YEAR;
            }
            Calendar calendar = Calendar.getInstance();

            // calculate the last day of the year to report, this is last day of year or the actual day in the current year
            // note: we allow writing ahead only 30 days
            int currentDay = calendar.get(Calendar.DAY_OF_YEAR);
            // Only the current year is capped. For example, on day 100 rows 1 to 130 are filled,
            // while on day 350 the cap of 380 passes the year end and the full year is kept. Other
            // years are written in full.
            if (calendar.get(Calendar.YEAR) == yearRequested) {
                if ((currentDay + 30) < lastDayToWrite) {
                    lastDayToWrite = currentDay + 30;
                }
            }

            // read the sharedpreferences to fill in employee data
            SharedPreferences appSettings = context.getSharedPreferences("TimeClock", Context.MODE_PRIVATE);
            String dept = appSettings.getString("Department", "unknown");

            // read the xls output template from the assets folder
            InputStream iStream = context.getResources().getAssets().open(XlsTemplate);
            // HSSFWorkbook reads the whole template in its constructor; all later edits happen in
            // memory.
            HSSFWorkbook workbook = new HSSFWorkbook(iStream);


            // Start with the overview sheet (first sheet of the workbook)
            HSSFSheet overviewSheet = workbook.getSheetAt(0);

            // Row and cell indexes are zero-based and tied to the template layout: header data
            // sits in column 2 of rows 25 to 39.
            overviewSheet.getRow(25).getCell(2).setCellValue(yearRequested); //year
            overviewSheet.getRow(27).getCell(2).setCellValue(appSettings.getString("Username", "unknown"));
            overviewSheet.getRow(28).getCell(2).setCellValue(appSettings.getString("Firstname", "unknown"));
            overviewSheet.getRow(29).getCell(2).setCellValue(appSettings.getString("Personalnumber", "unknown"));
            overviewSheet.getRow(30).getCell(2).setCellValue(dept);

            // Targets are stored as H:MM text; convertTime turns them into a fraction of a day,
            // e.g. 8:24 is 504 of 1440 minutes, 0.35.
            overviewSheet.getRow(33).getCell(2).setCellValue(DateUtil.convertTime(appSettings.getString("targetMonday", "8:24")));
            overviewSheet.getRow(34).getCell(2).setCellValue(DateUtil.convertTime(appSettings.getString("targetTuesday", "8:24")));
            overviewSheet.getRow(35).getCell(2).setCellValue(DateUtil.convertTime(appSettings.getString("targetWednesday", "8:24")));
            overviewSheet.getRow(36).getCell(2).setCellValue(DateUtil.convertTime(appSettings.getString("targetThursday", "8:24")));
            overviewSheet.getRow(37).getCell(2).setCellValue(DateUtil.convertTime(appSettings.getString("targetFriday", "8:24")));
            overviewSheet.getRow(38).getCell(2).setCellValue(DateUtil.convertTime(appSettings.getString("targetSaturday", "0:00")));
            overviewSheet.getRow(39).getCell(2).setCellValue(DateUtil.convertTime(appSettings.getString("targetSunday", "0:00")));


            // go to report tab of sheet, read column by column
            HSSFSheet reportSheet = workbook.getSheetAt(1);

            // write the holiday for this year
            long before, after;
            before = System.currentTimeMillis();
            Holiday myHoliday = new Holiday(context);
            String holidayName;

            // Holidays are numbered from 1 to iNumHolidays inclusive; only enabled ones are
            // written.
            for (int i = 1; i <= myHoliday.iNumHolidays; i++) {
                if (myHoliday.isEnabled(i)) {
                    holidayName = myHoliday.getName(i);
                    Log.d(TAG, "HolidayName " + holidayName + " is enabled");
                    HSSFRow row = reportSheet.getRow(myHoliday.getDayOfYear(i, yearRequested) + 2);  // + 2 to convert from 0-based to 1-based and starting row
                    row.createCell(2);
                    row.getCell(2).setCellValue(holidayName);

                    // All-day holidays replace the target formula in column 3 with a plain 0:00.
                    // Other holidays halve it by appending /2, which needs a formula already in
                    // that cell.
                    if (myHoliday.isAllDay(i)) {
                        row.getCell(3).setCellType(CellType.BLANK);
                        row.getCell(3).setCellValue(DateUtil.convertTime("0:00"));
                    } else {
                        // if not whole holiday, set to half of target hours
                        row.getCell(3).setCellFormula(row.getCell(3).getCellFormula() + "/2");
                    }

                }
            }
            after = System.currentTimeMillis();
            Log.d(TAG, "Holiday needed " + ((double) (after - before) / 1000) + " s");


            String[] projection = {"sStartTime", "sEndTime", "iType", "sHoursWorked", "sListboxText", "sRemarks", "iEndTime"};
            String sortOrder = "iStartTime ASC";
            HSSFRow row;
            // Records are matched per day of the requested year and come back in start-time order,
            // so pairs fill the columns left to right chronologically.
            String selection = "iDayOfYear=? AND iYear=?";  // = iDayOfYear
            // Parses the H:MM hours of reason and day records.
            SimpleDateFormat formatToParse = new SimpleDateFormat("HH:mm", Locale.getDefault());

            // see how many times a day was stamped, this is the number of relevant columns
            int highestNumOfTimes = 0; // this will be later used to disable the useless columns

            // loop through all days of this year
            for (int curDayOfYear = 1; curDayOfYear <= lastDayToWrite; curDayOfYear++) {
                // handle everything for 1 day (=1 row)
                int startEndTimeColumn; // this is the column-index where to write the start/stop-timerecords of this day /
                // One remark per day; a later record with a remark overwrites an earlier one.
                int columnRemarks = 34;
                Cursor cur = context.getContentResolver().query(CONTENT_URI_TIMERECORDS, projection, selection, new String[]{String.valueOf(curDayOfYear), String.valueOf(yearRequested)}, sortOrder);
                // Start/end pairs use columns 4 and 5, 6 and 7, and so on; pairs starting up to
                // column 22 fit, which is 10 pairs in columns 4 to 23.
                startEndTimeColumn = 4;  //column 5

                // Day n lives in row n + 2, the same rows the holidays above were written to.
                row = reportSheet.getRow(curDayOfYear + 2);
                if (cur != null) {
                    // write the report for this day if it exists
                    if (cur.moveToFirst()) {
                        Log.d(TAG, "Cursor notnull");
                        do {
                            switch (cur.getInt(cur.getColumnIndexOrThrow("iType"))) {
                                case DbHelper.TYPE_CLOCK:
                                    // DBTimeRecord
                                    // -make sure we dont write more than 10 start/end pair as the template is not ready for
                                    // -write the start End time

                                    if (startEndTimeColumn > 22) {
                                        Log.d(TAG, "Too much entries for day " + curDayOfYear);
                                        row.getCell(33).setCellValue(context.getString(R.string.toMuchEntries));
                                        startEndTimeColumn += 2;
                                    } else {
                                        // Seconds are appended so convertTime gets H:MM:SS.
                                        row.getCell(startEndTimeColumn).setCellValue(DateUtil.convertTime(cur.getString(cur.getColumnIndexOrThrow("sStartTime")) + ":00"));
                                        startEndTimeColumn++;

                                        String endTime = cur.getString(cur.getColumnIndexOrThrow("sEndTime")) + ":00";
                                        // end time is 0:00 if hour is 24.
                                        // replace it with 24
                                        if (endTime.equals("0:00:00")) {
                                            // Only an sEndTime of exactly 0:00 is treated as end
                                            // of day; it is written as the text 24:00, since the
                                            // time value 0:00 would read as start of day.
                                            row.getCell(startEndTimeColumn).setCellValue("24:00");
                                        } else {
                                            row.getCell(startEndTimeColumn).setCellValue(DateUtil.convertTime(endTime));
                                        }


                                        startEndTimeColumn++;
                                    }
                                    break;
                                case DbHelper.TYPE_ABSENCE:
                                    // DBReasonRecord
                                    row.getCell(25).setCellValue(cur.getString(cur.getColumnIndexOrThrow("sListboxText")));
                                    // Reason records put their text in column 25 and their hours
                                    // as a TIME formula in column 24, e.g. 4:30 gives
                                    // TIME(4,30,0). If the hours don't parse, column 24 keeps its
                                    // template content.
                                    calendar = Calendar.getInstance();
                                    Date date;
                                    try {
                                        date = formatToParse.parse(cur.getString(cur.getColumnIndexOrThrow("sHoursWorked")));
                                        calendar.setTime(Objects.requireNonNull(date));
                                        row.getCell(24).setCellFormula("TIME(" + calendar.get(Calendar.HOUR_OF_DAY) + "," + calendar.get(Calendar.MINUTE) + ",0)");
                                    } catch (ParseException e) {
                                        Log.e(TAG, "Parse exception");
                                        e.printStackTrace();
                                    }
                                    // ..and write its remark if exist
                                    String remark = cur.getString(cur.getColumnIndexOrThrow("sRemarks"));
                                    if (remark != null && !remark.isEmpty()) {
                                        row.getCell(columnRemarks).setCellValue(remark);
                                    }
                                    break;
                                case DbHelper.TYPE_OVERTIME:
                                    // DBDayRecord
                                    calendar = Calendar.getInstance();
                                    // Day records put their hours in column 31, with the same
                                    // parsing and fallback as reason records.
                                    try {
                                        date = formatToParse.parse(cur.getString(cur.getColumnIndexOrThrow("sHoursWorked")));
                                        calendar.setTime(Objects.requireNonNull(date));

                                        // write this time to iType=2 column
                                        row.getCell(31).setCellFormula("TIME(" + calendar.get(Calendar.HOUR_OF_DAY) + "," + calendar.get(Calendar.MINUTE) + ",0)");
                                    } catch (ParseException e) {
                                        Log.e(TAG, "Parse exception");
                                        e.printStackTrace();
                                    }

                                    // ..and write its remark if exist
                                    remark = cur.getString(cur.getColumnIndexOrThrow("sRemarks"));
                                    if (remark != null && !remark.isEmpty()) {
                                        row.getCell(columnRemarks).setCellValue(remark);
                                    }
                                    break;
                                default:
                                    Log.e(TAG, "Unknown Recordtype" + cur.getInt(cur.getColumnIndexOrThrow("iType")));
                                    break;
                            }
                        } while (cur.moveToNext());
                    }
                    cur.close();
                }
                // count the number of times stamped by 2
                startEndTimeColumn = startEndTimeColumn - 4;  // sub the 4 as they were never used
                if (startEndTimeColumn > highestNumOfTimes) {
                    highestNumOfTimes = startEndTimeColumn;
                }
            }
            Log.d(TAG, "HighestNumOfTimes is: " + highestNumOfTimes);

            iStream.close();  // closing the template as it was loaded in memory

            // after loading the workbook template and filling in the user related data + holidays + all timerecords
            // we activate the report sheet and select the current day

            reportSheet.setActive(true);
            // The active cell is today's day-of-year row, even when a past year is reported.
            reportSheet.getRow(currentDay + 2).getCell(0).setAsActiveCell();

            // hide the unused columns (depending on how many times someone stamped) if the count of used timestamps is < than max columns
            if (highestNumOfTimes < 20) {
                // Columns from highestNumOfTimes + 4 up to 23 are hidden, e.g. 6 used columns hide
                // 10 to 23. At 20 or more, nothing is hidden.
                while (highestNumOfTimes < 20) {
                    reportSheet.setColumnHidden(highestNumOfTimes + 4, true);
                    highestNumOfTimes++;
                }
            }

            // hide first use days from beginning of year
            calendar.setTimeInMillis(getFirstUseDate());
            // Days before the first record get a 0:00 target and a zero-height row, e.g. a first
            // record on day 40 hides days 1 to 39. In a year after the first-use year, nothing is
            // hidden.
            if (calendar.get(Calendar.YEAR) == yearRequested) {  // no sense setting zero hours on a new year
                for (int curDayOfYear = 1; curDayOfYear < calendar.get(Calendar.DAY_OF_YEAR); curDayOfYear++) {
                    Log.d(TAG, "Set day " + curDayOfYear + " to 0:00");

                    row = reportSheet.getRow(curDayOfYear + 2);
                    row.getCell(3).setCellType(CellType.BLANK);
                    row.getCell(3).setCellValue(DateUtil.convertTime("0:00"));  // set time to 0:00
                    row.setZeroHeight(true);
                }
            }

            // Makes the spreadsheet program recompute the TIME and /2 formulas when the file is
            // opened, as nothing here evaluates them.
            workbook.setForceFormulaRecalculation(true);  // we want fresh data, compute the result now!

            //save the file via Storage API
            if (zipped) {
                Log.d(TAG, "zipped report file");
                Log.d(TAG, uri.getPath());
                // The zip holds a single entry named from the OutFile string plus .xls. Closing
                // the zip stream also closes the provider stream.
                OutputStream out = context.getContentResolver().openOutputStream(uri);
                ZipOutputStream zos = new ZipOutputStream(out);
                String filename = context.getString(R.string.OutFile, yearRequested) + ".xls";
                zos.putNextEntry(new ZipEntry(filename));
                workbook.write(zos);
                zos.close();
            } else {
                OutputStream out = context.getContentResolver().openOutputStream(uri);
                workbook.write(out);
                if (out != null) {
                    out.close();
                }
            }

        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught first because it is an IOException subclass.
            // Failures come back as fixed return strings instead of being thrown; only success
            // returns the localized ReportOK text.
            Log.d(TAG, "FileNotFound Exception");
            e.printStackTrace();

            return "FileNotFound Exception";
        } catch (IOException e) {
            Log.d(TAG, "IO Exception");
            e.printStackTrace();

            return "IO Exception";
        }
        return (context.getString(R.string.ReportOK));
    }
}
