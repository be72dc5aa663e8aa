/*
 * Keeps a 1-based list of holidays in the "Holiday" SharedPreferences file and computes each
 * holiday's date for a given year. For each index it holds an enabled flag, an all-day flag and a
 * description. The constructor loads the list, writes defaults when nothing is stored, and
 * migrates lists stored with 28, 29 or 31 entries to 32. It migrates by shifting old entries up
 * and filling the new slots from the holiday_array resource. The setters change the in-memory
 * arrays and persist the same key right away, so memory and preferences stay matched.
 * getTimeInMillis maps an index to a fixed date, an Easter-relative date or a November Wednesday,
 * and getDate and getDayOfYear format or reduce that timestamp.
 */
package ch.rzi.timeclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

class Holiday {

    private static final String TAG = "HolidayHelper";
    /**
     * Count of valid indexes, which run from 1 to iNumHolidays. Callers read it directly to bound
     * their loops, and every initializing or migrating branch sets it to 32.
     */
    int iNumHolidays;
    /**
     * Descriptions indexed 1..iNumHolidays. getName and getDate return element 0 as the fallback
     * for an invalid index.
     */
    private final String[] holidayName;
    /**
     * The flag arrays are sized iNumHolidays + 1 so that array indexes match the 1-based
     * preference keys. Element 0 is never written.
     */
    private final boolean[] bEnabled;
    private final boolean[] bAllDay;
    private final SharedPreferences prefsHoliday;

    public Holiday(Context context) {
        prefsHoliday = context.getSharedPreferences("Holiday", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefsHoliday.edit();

        // A stored count of 0 means nothing was saved yet, and 28, 29 and 31 are migrated to 32.
        // Any other value is taken as the list size unchanged.
        int numHolidaysStored = prefsHoliday.getInt("numHolidays", 0);
        iNumHolidays = numHolidaysStored;

        if (numHolidaysStored == 0) {   // no holidays stored yet -> initialize list
            iNumHolidays = 32;

            bEnabled = new boolean[iNumHolidays + 1];
            bAllDay = new boolean[iNumHolidays + 1];

            // Default flags for all 32 indexes, in the same order as the holiday_array resource
            // that supplies the names.
            bEnabled[1] = true;
            bAllDay[1] = true;
            bEnabled[2] = true;
            bAllDay[2] = true;
            bEnabled[3] = false;
            bAllDay[3] = true;
            bEnabled[4] = false;
            bAllDay[4] = false;
            bEnabled[5] = false;
            bAllDay[5] = false;
            bEnabled[6] = false;
            bAllDay[6] = true;
            bEnabled[7] = false;
            bAllDay[7] = false;
            bEnabled[8] = false;
            bAllDay[8] = false;
            bEnabled[9] = true;
            bAllDay[9] = true;
            bEnabled[10] = true;
            bAllDay[10] = true;
            bEnabled[11] = true;
            bAllDay[11] = true;
            bEnabled[12] = false;
            bAllDay[12] = true;
            bEnabled[13] = false;
            bAllDay[13] = true;
            bEnabled[14] = true;
            bAllDay[14] = true;
            bEnabled[15] = true;
            bAllDay[15] = true;
            bEnabled[16] = true;
            bAllDay[16] = true;
            bEnabled[17] = false;
            bAllDay[17] = true;
            bEnabled[18] = true;
            bAllDay[18] = true;
            bEnabled[19] = false;
            bAllDay[19] = true;
            bEnabled[20] = false;
            bAllDay[20] = true;
            bEnabled[21] = false;
            bAllDay[21] = true;
            bEnabled[22] = false;
            bAllDay[22] = true;
            bEnabled[23] = false;
            bAllDay[23] = true;
            bEnabled[24] = false;
            bAllDay[24] = true;
            bEnabled[25] = false;
            bAllDay[25] = true;
            bEnabled[26] = false;
            bAllDay[26] = true;
            bEnabled[27] = false;
            bAllDay[27] = true;
            bEnabled[28] = false;
            bAllDay[28] = true;
            bEnabled[29] = false;
            bAllDay[29] = false;
            bEnabled[30] = true;
            bAllDay[30] = true;
            bEnabled[31] = true;
            bAllDay[31] = true;
            bEnabled[32] = false;
            bAllDay[32] = false;

            // The resource array must hold at least 33 entries, because indexes 1..32 are read
            // from it in the loop below.
            holidayName = context.getResources().getStringArray(R.array.holiday_array);

            editor.putInt("numHolidays", iNumHolidays);
            for (int iCnt = 1; iCnt <= iNumHolidays; iCnt++) {
                // Keys are zero-padded to two digits, so index 5 gives enabled05, allday05 and
                // description05. Locale.GERMAN fixes the digit formatting.
                editor.putBoolean(String.format(Locale.GERMAN, "enabled%02d", iCnt), bEnabled[iCnt]);
                editor.putBoolean(String.format(Locale.GERMAN, "allday%02d", iCnt), bAllDay[iCnt]);
                editor.putString(String.format(Locale.GERMAN, "description%02d", iCnt), holidayName[iCnt]);
            }
            // apply queues the write to disk, but the in-memory arrays are already complete, so
            // the object is usable at once.
            editor.apply();
            Log.d(TAG, "Holiday list stored to SharedPreferences");
        } else if (numHolidaysStored == 28) {   // holiday list with size 28
            iNumHolidays = 32;

            // The resource names serve as the working array. Stored descriptions overwrite 1..28
            // next, and the slots left stale by the shifts are refilled from the resource.
            holidayName = context.getResources().getStringArray(R.array.holiday_array);

            bEnabled = new boolean[iNumHolidays + 1];
            bAllDay = new boolean[iNumHolidays + 1];

            for (int iCnt = 1; iCnt <= 28; iCnt++) {
                bEnabled[iCnt] = prefsHoliday.getBoolean(String.format(Locale.GERMAN, "enabled%02d", iCnt), false);
                bAllDay[iCnt] = prefsHoliday.getBoolean(String.format(Locale.GERMAN, "allday%02d", iCnt), false);
                holidayName[iCnt] = prefsHoliday.getString(String.format(Locale.GERMAN, "description%02d", iCnt), "");
            }
            // Shift stored holidays to the end
            for(int sIndex = iNumHolidays; sIndex >= 19; sIndex--) {
                // pos 18 gets a new entry
                bEnabled[sIndex] = bEnabled[sIndex - 4];
                bAllDay[sIndex] = bAllDay[sIndex - 4];
                holidayName[sIndex] = holidayName[sIndex - 4];
            }
            // Together the two shifts keep old entries 1..3 in place, move 4..14 to 7..17 and move
            // 15..28 to 19..32, leaving 4, 5, 6 and 18 as new defaults. The shift by 4 must run
            // first because the shift by 3 overwrites slots 15..17, which it still reads. Each
            // loop runs top-down so that no source slot is overwritten before it is copied.
            bEnabled[18] = false;
            bAllDay[18] = true;
            holidayName[18] = context.getResources().getStringArray(R.array.holiday_array)[18];
            for(int sIndex = 17 ; sIndex >= 7; sIndex--) {   // Shift stored holidays to the end
                // pos 4 ... 6 have new entries
                bEnabled[sIndex] = bEnabled[sIndex - 3];
                bAllDay[sIndex] = bAllDay[sIndex - 3];
                holidayName[sIndex] = holidayName[sIndex - 3];
            }
            bEnabled[6] = false;
            bAllDay[6] = true;
            holidayName[6] = context.getResources().getStringArray(R.array.holiday_array)[6];

            bEnabled[5] = false;
            bAllDay[5] = false;
            holidayName[5] = context.getResources().getStringArray(R.array.holiday_array)[5];

            bEnabled[4] = false;
            bAllDay[4] = false;
            holidayName[4] = context.getResources().getStringArray(R.array.holiday_array)[4];

            // save migrated holiday list to shared prefs
            editor.putInt("numHolidays", iNumHolidays);
            // Entries 1..3 keep their indexes and stored values, so saving starts at 4.
            for (int iCnt = 4; iCnt <= iNumHolidays; iCnt++) {
                editor.putBoolean(String.format(Locale.GERMAN, "enabled%02d", iCnt), bEnabled[iCnt]);
                editor.putBoolean(String.format(Locale.GERMAN, "allday%02d", iCnt), bAllDay[iCnt]);
                editor.putString(String.format(Locale.GERMAN, "description%02d", iCnt), holidayName[iCnt]);
            }
            editor.apply();
            Log.d(TAG, "Holiday list migrated from 28");
        } else if (numHolidaysStored == 29) {   // holiday list with size 29
            iNumHolidays = 32;

            holidayName = context.getResources().getStringArray(R.array.holiday_array);

            bEnabled = new boolean[iNumHolidays + 1];
            bAllDay = new boolean[iNumHolidays + 1];

            for (int iCnt = 1; iCnt <= 29; iCnt++) {
                bEnabled[iCnt] = prefsHoliday.getBoolean(String.format(Locale.GERMAN, "enabled%02d", iCnt), false);
                bAllDay[iCnt] = prefsHoliday.getBoolean(String.format(Locale.GERMAN, "allday%02d", iCnt), false);
                holidayName[iCnt] = prefsHoliday.getString(String.format(Locale.GERMAN, "description%02d", iCnt), "");
            }
            // Shift stored holidays to the end
            for(int sIndex = iNumHolidays; sIndex >= 7; sIndex--) {
                // pos 4 ... 6 have new entries
                bEnabled[sIndex] = bEnabled[sIndex - 3];
                bAllDay[sIndex] = bAllDay[sIndex - 3];
                holidayName[sIndex] = holidayName[sIndex - 3];
            }
            // The shift by 3 moved old entries 4..29 to 7..32, so 4, 5 and 6 are the only new
            // slots. The descending loop reads each source before overwriting it.
            bEnabled[6] = false;
            bAllDay[6] = true;
            holidayName[6] = context.getResources().getStringArray(R.array.holiday_array)[6];

            bEnabled[5] = false;
            bAllDay[5] = false;
            holidayName[5] = context.getResources().getStringArray(R.array.holiday_array)[5];

            bEnabled[4] = false;
            bAllDay[4] = false;
            holidayName[4] = context.getResources().getStringArray(R.array.holiday_array)[4];

            // save migrated holiday list to shared prefs
            editor.putInt("numHolidays", iNumHolidays);
            // Indexes 1..3 are unchanged, so only 4..32 are rewritten.
            for (int iCnt = 4; iCnt <= iNumHolidays; iCnt++) {
                editor.putBoolean(String.format(Locale.GERMAN, "enabled%02d", iCnt), bEnabled[iCnt]);
                editor.putBoolean(String.format(Locale.GERMAN, "allday%02d", iCnt), bAllDay[iCnt]);
                editor.putString(String.format(Locale.GERMAN, "description%02d", iCnt), holidayName[iCnt]);
            }

            editor.apply();
            Log.d(TAG, "Holiday list migrated from 29");
        } else if (numHolidaysStored == 31) {   // holiday list with size 31
            iNumHolidays = 32;

            holidayName = context.getResources().getStringArray(R.array.holiday_array);

            bEnabled = new boolean[iNumHolidays + 1];
            bAllDay = new boolean[iNumHolidays + 1];

            for (int iCnt = 1; iCnt <= 31; iCnt++) {
                bEnabled[iCnt] = prefsHoliday.getBoolean(String.format(Locale.GERMAN, "enabled%02d", iCnt), false);
                bAllDay[iCnt] = prefsHoliday.getBoolean(String.format(Locale.GERMAN, "allday%02d", iCnt), false);
                holidayName[iCnt] = prefsHoliday.getString(String.format(Locale.GERMAN, "description%02d", iCnt), "");
            }
            // Shift stored holidays to the end
            for(int sIndex = iNumHolidays; sIndex >= 7; sIndex--) {
                // pos 6 gets a new entry
                bEnabled[sIndex] = bEnabled[sIndex - 1];
                bAllDay[sIndex] = bAllDay[sIndex - 1];
                holidayName[sIndex] = holidayName[sIndex - 1];
            }
            // The shift by 1 moved old entries 6..31 to 7..32, so only index 6 is new.
            bEnabled[6] = false;
            bAllDay[6] = true;
            holidayName[6] = context.getResources().getStringArray(R.array.holiday_array)[6];

            // save migrated holiday list to shared prefs
            editor.putInt("numHolidays", iNumHolidays);
            // Indexes 1..5 keep their place, so saving starts at 6.
            for (int iCnt = 6; iCnt <= iNumHolidays; iCnt++) {
                editor.putBoolean(String.format(Locale.GERMAN, "enabled%02d", iCnt), bEnabled[iCnt]);
                editor.putBoolean(String.format(Locale.GERMAN, "allday%02d", iCnt), bAllDay[iCnt]);
                editor.putString(String.format(Locale.GERMAN, "description%02d", iCnt), holidayName[iCnt]);
            }

            editor.apply();
            Log.d(TAG, "Holiday list migrated from 31");
        } else {    // any other size -> no migration
            // Here the arrays are sized by the stored count, so they accept indexes 0..count.
            bEnabled = new boolean[numHolidaysStored + 1];
            bAllDay = new boolean[numHolidaysStored + 1];

            for (int iCnt = 1; iCnt <= iNumHolidays; iCnt++) {
                bEnabled[iCnt] = prefsHoliday.getBoolean(String.format(Locale.GERMAN, "enabled%02d", iCnt), false);
                bAllDay[iCnt] = prefsHoliday.getBoolean(String.format(Locale.GERMAN, "allday%02d", iCnt), false);
            }

            // initialize holiday names from resource if no description was found
            if (prefsHoliday.getString("description01", "uninitialized").equals("uninitialized")) {
                // Retrieve default holiday name from resource
                holidayName = context.getResources().getStringArray(R.array.holiday_array);

                // Store descriptions to shared pref
                for (int index = 1; index <= iNumHolidays; index++) {
                    editor.putString(String.format(Locale.GERMAN, "description%02d", index), holidayName[index]);
                }

                // Only descriptions are written here. The flags were just read from the
                // preferences and are not rewritten.
                editor.apply();
            } else {
                // read holiday names from shared prefs
                holidayName = new String[iNumHolidays + 1];
                for (int index = 1; index <= iNumHolidays; index++) {
                    // A missing key yields an empty string. Element 0 of this new array stays
                    // null, and getName and getDate return that element for an invalid index.
                    holidayName[index] = prefsHoliday.getString(String.format(Locale.GERMAN, "description%02d", index), "");
                }
                Log.d(TAG, "Read descriptions from shared prefs");
            }
        }
    }

    /**
     * Returns the description for 1..iNumHolidays and element 0 for any other index, without
     * logging.
     */
    String getName(int index) {
        String ret = holidayName[0];
        if ((index > 0) && (index <= iNumHolidays))
            ret = holidayName[index];
        return ret;
    }

    /**
     * For a valid index, updates memory and preferences together. Any other index, such as 0 or
     * 33, is only logged and changes nothing.
     */
    void setDescription(int index, String strDescription) {
        if ((index > 0) && (index <= iNumHolidays)) {
            holidayName[index] = strDescription;
            SharedPreferences.Editor editor = prefsHoliday.edit();
            editor.putString(String.format(Locale.GERMAN, "description%02d", index), strDescription);
            editor.apply();
        } else {
            Log.e(TAG, "invalid index");
        }
    }

    /**
     * No bounds check here: the caller must pass an index inside the array, or Java throws
     * ArrayIndexOutOfBoundsException. Index 0 returns the unused false slot.
     */
    boolean isEnabled(int index) {
        return bEnabled[index];
    }

    // Gregorian Easter Sunday date in milliseconds
    private long getEasterSunday(int year) {
        // The calendar keeps the current time of day, because set(year, month, day) below changes
        // only the date fields.
        Calendar cal = Calendar.getInstance();
        int a, b, c, d, e, h, i, k, l, m, n, p;

        // Gregorian Easter formula. For 2024: a=10, b=20, c=24, d=5, e=0, h=4, i=6, k=0, m=0, l=9,
        // n=3 and p=31, which gives March 31.
        a = year % 19;
        b = year / 100;
        c = year % 100;
        d = b / 4;
        e = b % 4;
        h = (19 * a + b - d - (b * 8 + 13) / 25 + 15) % 30;
        i = c / 4;
        k = c % 4;
        m = (a + 11 * h) / 319;
        l = h - m + (2 * e + 2 * i - k - h + m + 32) % 7;
        n = (l + 90) / 25;
        p = (l + n + 19) % 32;

        // n is a 1-based month while Calendar months are 0-based, hence n - 1; p is the day of the
        // month.
        cal.set(year, n - 1, p);

        return cal.getTimeInMillis();
    }

    void setEnabled(int index, boolean bEnabled) {
        if ((index > 0) && (index <= iNumHolidays)) {
            // The parameter shadows the field, so this.bEnabled is needed to reach the array.
            this.bEnabled[index] = bEnabled;
            SharedPreferences.Editor editor = prefsHoliday.edit();
            editor.putBoolean(String.format(Locale.GERMAN, "enabled%02d", index), bEnabled);
            editor.apply();
        } else {
            Log.e(TAG, "invalid index");
        }
    }

    /**
     * Same precondition as isEnabled: the index must lie inside the array.
     */
    boolean isAllDay(int index) {
        return bAllDay[index];
    }

    void setAllDay(int index, boolean bAllDay) {
        if ((index > 0) && (index <= iNumHolidays)) {
            // The parameter shadows the field, so the array is reached through this.
            this.bAllDay[index] = bAllDay;
            SharedPreferences.Editor editor = prefsHoliday.edit();
            editor.putBoolean(String.format(Locale.GERMAN, "allday%02d", index), bAllDay);
            editor.apply();
        } else {
            Log.e(TAG, "invalid index");
        }
    }

    // get Bettag date in milliseconds
    private long getBettag(int year) {
        // The calendar keeps the current time of day. Because day is decremented before each
        // check, November 23 itself is never tested. For 2024 the loop tests the 22nd (Friday),
        // then the 21st, and stops at Wednesday the 20th.
        Calendar cal = Calendar.getInstance();
        int day = 23; // Buß- und Bettag is the last Wednesday before November 23,
        // so between November 16 and November 22
        do {
            day--;
            cal.set(year, Calendar.NOVEMBER, day);
        } while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY);

        return cal.getTimeInMillis();
    }

    /**
     * Maps each index 1..32 to a timestamp in the given year. Fixed dates come from set, movable
     * ones are an offset from Easter Sunday, and index 27 comes from getBettag. Indexes 12 and 13
     * share May 1, and 20 and 21 share August 15. Any other index is logged and returns -1, the
     * value getDate checks for.
     */
    private long getTimeInMillis(int index, int year) {
        Calendar cal = Calendar.getInstance();

        switch (index) {
            case 1:
                cal.set(year, Calendar.JANUARY, 1);
                break;
            case 2:
                cal.set(year, Calendar.JANUARY, 2);
                break;
            case 3:
                cal.set(year, Calendar.JANUARY, 6);
                break;
            case 4:
                cal.setTimeInMillis(getEasterSunday(year));
                // roll on DAY_OF_YEAR moves the date within the same year without changing the
                // year. For 2024, Easter is day 91 (March 31), and -52 gives day 39, which is
                // February 8.
                cal.roll(Calendar.DAY_OF_YEAR, -52);
                break;
            case 5:
                cal.setTimeInMillis(getEasterSunday(year));
                cal.roll(Calendar.DAY_OF_YEAR, -48);
                break;
            case 6:
                cal.set(year, Calendar.MARCH, 8);
                break;
            case 7:
                cal.setTimeInMillis(getEasterSunday(year));
                cal.roll(Calendar.DAY_OF_YEAR, -41);
                break;
            case 8:
                cal.setTimeInMillis(getEasterSunday(year));
                cal.roll(Calendar.DAY_OF_YEAR, -39);
                break;
            case 9:
                cal.setTimeInMillis(getEasterSunday(year));
                cal.roll(Calendar.DAY_OF_YEAR, -2);
                break;
            case 10:
                cal.setTimeInMillis(getEasterSunday(year));
                break;
            case 11:
                cal.setTimeInMillis(getEasterSunday(year));
                cal.roll(Calendar.DAY_OF_YEAR, 1);
                break;
            case 12:
                cal.set(year, Calendar.MAY, 1);
                break;
            case 13:
                cal.set(year, Calendar.MAY, 1);
                break;
            case 14:
                cal.setTimeInMillis(getEasterSunday(year));
                cal.roll(Calendar.DAY_OF_YEAR, 39);
                break;
            case 15:
                cal.setTimeInMillis(getEasterSunday(year));
                // For 2024, day 91 + 49 gives day 140, which is May 19.
                cal.roll(Calendar.DAY_OF_YEAR, 49);
                break;
            case 16:
                cal.setTimeInMillis(getEasterSunday(year));
                cal.roll(Calendar.DAY_OF_YEAR, 50);
                break;
            case 17:
                cal.setTimeInMillis(getEasterSunday(year));
                cal.roll(Calendar.DAY_OF_YEAR, 60);
                break;
            case 18:
                cal.set(year, Calendar.AUGUST, 1);
                break;
            case 19:
                cal.set(year, Calendar.AUGUST, 8);
                break;
            case 20:
                cal.set(year, Calendar.AUGUST, 15);
                break;
            case 21:
                cal.set(year, Calendar.AUGUST, 15);
                break;
            case 22:
                cal.set(year, Calendar.SEPTEMBER, 8);
                break;
            case 23:
                cal.set(year, Calendar.OCTOBER, 3);
                break;
            case 24:
                cal.set(year, Calendar.OCTOBER, 26);
                break;
            case 25:
                cal.set(year, Calendar.OCTOBER, 31);
                break;
            case 26:
                cal.set(year, Calendar.NOVEMBER, 1);
                break;
            case 27:
                cal.setTimeInMillis(getBettag(year));
                break;
            case 28:
                cal.set(year, Calendar.DECEMBER, 8);
                break;
            case 29:
                cal.set(year, Calendar.DECEMBER, 24);
                break;
            case 30:
                cal.set(year, Calendar.DECEMBER, 25);
                break;
            case 31:
                cal.set(year, Calendar.DECEMBER, 26);
                break;
            case 32:
                cal.set(year, Calendar.DECEMBER, 31);
                break;
            default:
                Log.e(TAG, "Index not valid");
                return -1;
        }
        return cal.getTimeInMillis();
    }

    /**
     * Formats the date in the device locale as weekday, day, abbreviated month and year. The -1
     * from an invalid index yields element 0 of the name array instead.
     */
    String getDate(int index, int year) {
        String strReturn;

        long ldate = getTimeInMillis(index, year);
        SimpleDateFormat sdfDate = new SimpleDateFormat("EEE d. MMM yyyy", Locale.getDefault());

        if (ldate == -1) {
            strReturn = holidayName[0];
        } else {
            strReturn = sdfDate.format(ldate);
        }

        return strReturn;
    }

    /**
     * Reuses getTimeInMillis, so it follows the same Easter and Bettag rules. For 2024, index 10
     * (Easter Sunday) gives 91.
     */
    int getDayOfYear(int index, int year) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(getTimeInMillis(index, year));

        return cal.get(Calendar.DAY_OF_YEAR);
    }


}
