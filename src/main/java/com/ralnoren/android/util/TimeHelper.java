package com.ralnoren.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;

import com.ralnoren.android.R;
import com.ralnoren.android.marketspecific.Settings;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Helper for converting timestamps to different formatting,
 * even to nice week-day names etc.
 */
public class TimeHelper {

    public static final SimpleDateFormat TIME_24H = new SimpleDateFormat("HH:mm");
    public static final SimpleDateFormat TIME_12H = new SimpleDateFormat("h:mma");
    /** Cache for converted times */
    private static final HashMap<Long, String> times_12h_cache = new HashMap<>();
    private static final HashMap<Long, String> times_24h_cache = new HashMap<>();

    private static SimpleDateFormat WEEKDAY_SHORT_DATE, WEEKDAY_SHORT_DATE_US;
    private static SimpleDateFormat WEEKDAY_DATE, WEEKDAY_DATE_US;

    public static SimpleDateFormat LOCAL_MONTH_DATE = null;

    public static final long MIN_IN_MS = 60 * 1000;
    public static final long HOUR_IN_MS = 60 * 60 * 1000;
    /**
     * 24*60*60*1000 = 86,400,000, which fits in an int, so the int product is exact before it is
     * widened to long.
     */
    public static final long DAY_IN_MS = 24 * 60 * 60 * 1000;

    private static boolean deviceUsing24HourFormat;
    private static Resources resources;

    /**
     * Must run before any day name or LOCAL_MONTH format is produced; until then, resources and
     * the date formats are null. The device clock setting is read only here, so a later change is
     * seen only after init runs again.
     */
    public static void init(Context context) {
        deviceUsing24HourFormat = DateFormat.is24HourFormat(context);
        resources = context.getResources();

        LOCAL_MONTH_DATE = new SimpleDateFormat(context.getString(R.string.local_month_date));

        DateFormatSymbols symbols = new DateFormatSymbols(Settings.APP_LOCALE);
        symbols.setWeekdays(resources.getStringArray(R.array.weekdays_cap));
        symbols.setShortWeekdays(resources.getStringArray(R.array.short_weekdays_cap));

        // Weekday names come from the app's arrays instead of the locale: "E" prints a
        // short_weekdays_cap entry and "EEEE" a weekdays_cap entry.
        WEEKDAY_SHORT_DATE = new SimpleDateFormat("E d/M", symbols);
        WEEKDAY_SHORT_DATE_US = new SimpleDateFormat("E M/d", symbols);
        WEEKDAY_DATE = new SimpleDateFormat("EEEE d/M", symbols);
        WEEKDAY_DATE_US = new SimpleDateFormat("EEEE M/d", symbols);
    }

    public static boolean isUsing24HourClock() {
        return deviceUsing24HourFormat;
    }

    /**
     * Simple enum for all our main formatting, can grow if necessary.
     */
    public enum Format {
        ONLY_TIME, LOCAL_MONTH
    }

    /**
     * ONLY_TIME results are cached per exact millisecond in maps that are never cleared. Any other
     * format uses LOCAL_MONTH_DATE and returns "" if init has not set it.
     */
    public static String format(long timestamp, Format format) {
        if (format == Format.ONLY_TIME) {
            if (deviceUsing24HourFormat) {
                // Return from memory cache if exist
                if (times_24h_cache.containsKey(timestamp)) {
                    return times_24h_cache.get(timestamp);
                    // Else format it and add to cache
                } else {
                    String formatted = TIME_24H.format(new Date(timestamp));
                    times_24h_cache.put(timestamp, formatted);
                    return formatted;
                }
            } else {
                // Return from memory cache if exist
                if (times_12h_cache.containsKey(timestamp)) {
                    return times_12h_cache.get(timestamp);
                    // Else format it and add to cache
                } else {
                    String formatted = TIME_12H.format(new Date(timestamp));
                    times_12h_cache.put(timestamp, formatted);
                    return formatted;
                }
            }
        } else {
            try {
                return LOCAL_MONTH_DATE.format(new Date(timestamp));
            } catch (NullPointerException e) {
                Logger.e("TimeHelper :: format :: Could not format timestamp.", e);
            }
        }
        return "";
    }

    /**
     * The values 0 and 1 are taken as day offsets (today and tomorrow), not timestamps, so they
     * skip getDayOfTimeInMs.
     */
    public static String formatDayForTimestamp(long timestamp, boolean localizedShort) {
        if (localizedShort) {
            if (timestamp != 0 && timestamp != 1)
                return formatShortDayFromToday(getDayOfTimeInMs(timestamp));
            else
                return formatShortDayFromToday((int) timestamp);
        } else {
            if (timestamp != 0 && timestamp != 1)
                return formatDayFromToday(getDayOfTimeInMs(timestamp));
            else
                return formatDayFromToday((int) timestamp);
        }
    }

    /**
     * Returns a proper name for the given local date, f.ex. TUESDAY
     */
    public static String formatDayFromToday(int day) {
        switch (day) {
            case 0:
                return resources.getString(R.string.today_cap);
            case 1:
                return resources.getString(R.string.tomorrow_cap);
            default:
                // day is an offset from today, turned into that day's 06:00 before formatting.
                return WEEKDAY_DATE.format(new Date(getStartOfDayInMs(day)));
        }

    }

    /**
     * Returns a proper name for the given local date, f.ex. TUE
     */
    public static String formatShortDayFromToday(int day) {
        switch (day) {
            case 0:
                return resources.getString(R.string.today_short_cap);
            case 1:
                return resources.getString(R.string.tomorrow_short_cap);
            default:
                return WEEKDAY_SHORT_DATE.format(new Date(getStartOfDayInMs(day)));
        }
    }

    /**
     * Get the absolute day of time <i>given in milliseconds.</i>
     * <p>
     * ie. The number of days from the Epoch/1970 happened until this time.
     * <p>
     * The important detail is that we want to base this on an offset from "now",
     * so the provided millis will be based on an offset from an offset from
     * "today/now".
     * <p>
     * The time deduced by the internal millis will be based on our day start time
     * e.g. 06:00.
     */
    public static int getDayOfTimeInMs(long millis) {
        // Todays absolute day, in local time like the timestamp's day below
        long startOfToday = getStartOfDayInMs(0);
        int offset = (int) ((startOfToday + TimeZone.getDefault().getOffset(startOfToday)) / DAY_IN_MS);

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        int hourOfTimeStamp = c.get(Calendar.HOUR_OF_DAY);

        // Time zone used for millis
        TimeZone tz = c.getTimeZone();
        // Account for DST, eg add 1 hour if we are currently experiencing DST: true.
        int msFromGmt = tz.getOffset(millis);

        // The absolute day for the timestamp in milliseconds
        int day = (int) ((millis + msFromGmt) / DAY_IN_MS);

        // Hours before 06:00 belong to the previous day, and today's day is then subtracted,
        // giving 0 for today. With UTC and the time now at 10:00, a timestamp at 03:00 tomorrow
        // gives 0 and one at 07:00 tomorrow gives 1.
        return day - ((hourOfTimeStamp < 6) ? 1 : 0) - offset;
    }

    /**
     * Get start of day. (Meaning 06:00)
     */
    public static long getStartOfDayInMs(int dayOffset) {
        // Shifting back 6 hours makes times before 06:00 land on the previous date, so at 03:00
        // the start of day 0 is yesterday at 06:00. The offset is added as whole 24-hour steps
        // before the clock fields are set.
        long shiftedTimeMs = (System.currentTimeMillis() - 6 * HOUR_IN_MS) + (DAY_IN_MS * dayOffset);

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(shiftedTimeMs);

        c.set(Calendar.HOUR_OF_DAY, 6);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTimeInMillis();
    }

    /**
     * Get end of day. (Meaning 06:00 the next day.)
     */
    public static long getEndOfDayInMs(int dayOffset) {
        // The next day's start, so a day with a clock change still ends at 06:00.
        return getStartOfDayInMs(dayOffset + 1);
    }
}
