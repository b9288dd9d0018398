/*
 * Date and duration helpers built around shared SimpleDateFormat instances and pattern strings.
 * They format second, minute and millisecond counts as clock-style text and parse "H:mm" style
 * strings back into minutes or milliseconds. Calendar helpers clear the time of day or convert
 * Java's weekday numbering (Sunday = 1) into a Monday = 1 to Sunday = 7 scheme. The parsers return
 * 0 on malformed input instead of throwing.
 */
package de.lorletec.common.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings({"WeakerAccess", "SameParameterValue", "unused"})
public class DateUtils {

    private static final String DATE_NEWS_PATTERN = "dd/MM/yyyy";
    public static final String DATE_PATTERN = "dd.MM.yyyy";

    public static final String DATE_TIME_NEWS_PATTERN = "dd/MM/yyyy,HH:mm";
    private static final String DATE_TIME_NEWS_PATTERN2 = "dd/MM/yyyy - HH:mm";

    private static final String SPACE = " ";
    private static final String DASH = " - ";

    // Returned by parseCourseTime when the text does not parse.
    private static final int ERROR_TIME_VALUE = 0;
    private static final String TIME_SEPARATOR = ":";

    private static final String ISO_8601_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final String QUERY_DATE_PATTERN = "yyyy-MM-dd";

    // Shared instances, built once at class load with the default locale, meant to be passed to
    // format as the formatter.
    public static final SimpleDateFormat HH_mm_ss_SSS = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
    public static final SimpleDateFormat HH_MM = new SimpleDateFormat("HH:mm", Locale.getDefault());
    public static final SimpleDateFormat dd_MM_yyyy_dots = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

    public static final String DATE_HOUR_PATTERN = "HH:mm:ss.SSS";
    public static final String HOUR_PATTERN = "HH";
    public static final String MINUTE_PATTERN = "mm";
    public static final String SECONDS_PATTERN = "ss";

    /**
     * @return the {@link Date} of 'today' at 00.00.000.
     */
    public static Date nowAtStartOfDay()
    {
        // Uses the default time zone, so the start of day is local midnight.
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        return now.getTime();
    }


    // formats a duration given in seconds
    public static String getHhMmSs(final int seconds) {
        // Trace: 3725 splits into 1 hour, 2 minutes and 5 seconds, giving "1:02:05"; 125 gives
        // "2:05"; 45 gives "00:45".
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, secs);
        } else if (minutes > 0) {
            return String.format(Locale.ROOT, "%d:%02d", minutes, secs);
        }
        // Under a minute, the minutes are written as a fixed "00".
        return String.format(Locale.ROOT, "00:%02d", secs);
    }

    // Same split as getHhMmSs, but formatted with the default locale and without the "00:" prefix,
    // so 45 gives "45".
    public static String getHhMmSs2(final int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, secs);
        } else if (minutes > 0) {
            return String.format("%d:%02d", minutes, secs);
        }
        return String.format("%d", secs);
    }

    public static String getHhMm(final int minutes) {
        // 125 minutes give "2:05"; under an hour, 45 gives "00:45".
        int hours = minutes / 60;
        int mins = minutes % 60;
        if (hours > 0) {
            return String.format(Locale.ROOT, "%d:%02d", hours, mins);
        }
        return String.format(Locale.ROOT, "00:%02d", mins);
    }

    public static String getMmSs(final long duration) {
        // Input is in milliseconds; only whole seconds are kept, and minutes are not wrapped into
        // hours, so 3,725,000 gives "62:05".
        long d = duration / 1000L;
        long minutes = d / 60L;
        long secs = d % 60L;
        if (minutes > 0L) {
            return String.format(Locale.ROOT, "%02d:%02d", minutes, secs);
        }
        return String.format(Locale.ROOT, "00:%02d", secs);
    }

    public static int parseCourseTime(final String time) {
        int newDurationTime;
        try {
            // Colons and spaces are removed and the digits read as one number, so "1:30" becomes
            // 130, not 90 minutes; null input throws inside the try and also yields 0.
            newDurationTime = Integer.parseInt(time
                    .replace(TIME_SEPARATOR, "")
                    .replace(SPACE, ""));
        } catch (Exception e) {
            newDurationTime = ERROR_TIME_VALUE;
        }
        return newDurationTime;
    }

    public static int getMinutesFromStr(final String time) {
        if (Empty.is(time)) return 0;
        try {
            // "1:30" gives 90; text without a colon fails on split[1], and the catch returns 0.
            final String[] split = time.split(":");
            int hours = Integer.parseInt(split[0]);
            int minutes = Integer.parseInt(split[1]);
            return hours * 60 + minutes;
        } catch (Exception e) {
            return 0;
        }
    }

    public static long getMsFromStr(final String time) {
        if (Empty.is(time)) return 0;
        try {
            int idx = time.indexOf(':');
            // The colon must follow at least one character, so ":30" and "130" both return 0,
            // while "1:30" returns 5,400,000.
            if (idx > 0) {
                int hours = Integer.parseInt(time.substring(0, idx));
                int minutes = Integer.parseInt(time.substring(idx + 1));
                return (3600L * hours + 60L * minutes) * 1000L;
            }
        } catch (Throwable ignore) {
        }
        return 0L;
    }

    public static String format(Date date, SimpleDateFormat formatter) {
        // A null date and the epoch instant itself both format as an empty string.
        if (Empty.is(date)) {
            return "";
        }
        return formatter.format(date);
    }

    // Mutates the given calendar in place, unlike nowAtStartOfDay, which builds its own.
    public static void resetToDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    /**
     * @param c A calendar instance - not modified within this function
     * @return the day of the week (number) for the given calendar
     * like "MONDAY = 1; ... SUNDAY = 7"
     */
    public static int getWeekDay(Calendar c) {
        // - 1 as java MONDAY=2 and SUNDAY=1
        int day = c.get(Calendar.DAY_OF_WEEK) - 1;
        if (day == 0) {
            day = 7; // SUNDAY becomes 7, MONDAY stays 1
        }
        return day;
    }

    /**
     * Sets the given weekDay within the calendar's week; for SUNDAY a copy moved to the next week is returned.
     * like "MONDAY = 1; ... SUNDAY = 7"
     */
    public static Calendar setDayOfWeek(Calendar c, int weekDay) {
        // Days 1 to 6 modify and return the caller's calendar; any value outside 1 to 7 returns it
        // unchanged.
        switch (weekDay) {
            case 1:
                c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                break;
            case 2:
                c.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                break;
            case 3:
                c.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                break;
            case 4:
                c.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                break;
            case 5:
                c.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                break;
            case 6:
                c.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                break;
            case 7:
                // Only this case leaves the caller's calendar untouched, so callers must always
                // use the returned instance rather than their own.
                c = (Calendar) c.clone();
                c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                c.add(Calendar.WEEK_OF_YEAR, 1);
                break;
            default:
                break;
        }
        return c;
    }
}
