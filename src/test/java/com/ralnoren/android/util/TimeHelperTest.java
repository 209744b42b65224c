/*
 * Robolectric tests of TimeHelper's guide-day arithmetic and its labels. A guide day runs from
 * 06:00 to the next 06:00 and is numbered relative to today, and the day checks run once in the
 * default zone and once in Tokyo. The label test checks TODAY, TOMORROW and weekday names with the
 * date, then times in both 12 and 24 hour clocks, calling TimeHelper.init again after each clock
 * setting change.
 */
package com.ralnoren.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralnoren.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TimeHelperTest {

    private static final long HOUR = TimeHelper.HOUR_IN_MS;

    /** Guide days run from 06:00 to 06:00 and are counted from today; earlier hours belong to the day before; also far east of UTC. */
    @Test
    public void daysRunFromSixAndCountFromToday() {
        // Saved and then restored in finally, so the zone change cannot leak into other tests.
        TimeZone zone = TimeZone.getDefault();
        try {
            assertDaysRunFromSix();
            // Tokyo is nine hours ahead of UTC.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            assertDaysRunFromSix();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static void assertDaysRunFromSix() {
        long start = TimeHelper.getStartOfDayInMs(0);
        long now = System.currentTimeMillis();
        // The current moment must fall inside day 0.
        assertTrue(start <= now && now < TimeHelper.getEndOfDayInMs(0));
        // The end of day 0 and the start of day 1 may differ by up to an hour instead of having to
        // match exactly.
        assertTrue(Math.abs(TimeHelper.getEndOfDayInMs(0) - TimeHelper.getStartOfDayInMs(1)) <= HOUR);
        Calendar day2 = Calendar.getInstance();
        day2.setTimeInMillis(TimeHelper.getStartOfDayInMs(2));
        assertEquals(6, day2.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, day2.get(Calendar.MINUTE));

        assertEquals(0, TimeHelper.getDayOfTimeInMs(start));
        // One millisecond before today's 06:00 start, for example 05:59:59.999, counts as day -1.
        assertEquals(-1, TimeHelper.getDayOfTimeInMs(start - 1));
        assertEquals(0, TimeHelper.getDayOfTimeInMs(TimeHelper.getStartOfDayInMs(1) - 1));
        assertEquals(1, TimeHelper.getDayOfTimeInMs(TimeHelper.getStartOfDayInMs(1)));
        // Day 2 starts at 06:00; adding 20 hours gives 02:00 on the next calendar date, which is
        // still day 2.
        assertEquals(2, TimeHelper.getDayOfTimeInMs(TimeHelper.getStartOfDayInMs(2) + 20 * HOUR));
    }

    /** Day names (today, tomorrow, weekday with date) and times in the device's 12 or 24 hour clock. */
    @Test
    public void namesDaysAndFormatsTimes() {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("TODAY", TimeHelper.formatDayForTimestamp(System.currentTimeMillis(), false));
        // The values 0 and 1 are expected to give TODAY and TOMORROW whatever the flag.
        assertEquals("TODAY", TimeHelper.formatDayForTimestamp(0, true));
        assertEquals("TOMORROW", TimeHelper.formatDayForTimestamp(1, false));
        assertEquals("TOMORROW", TimeHelper.formatDayForTimestamp(TimeHelper.getStartOfDayInMs(1) + HOUR, true));
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(TimeHelper.getStartOfDayInMs(3));
        // Calendar months start at 0, hence the +1; for example, 5 March gives " 5/3".
        String date = " " + c.get(Calendar.DAY_OF_MONTH) + "/" + (c.get(Calendar.MONTH) + 1);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 and indexes the arrays directly, so both arrays
        // need an entry at index 0 that is never used here.
        int weekday = c.get(Calendar.DAY_OF_WEEK);
        assertEquals(app.getResources().getStringArray(R.array.weekdays_cap)[weekday] + date,
                TimeHelper.formatDayForTimestamp(c.getTimeInMillis() + 2 * HOUR, false));
        assertEquals(app.getResources().getStringArray(R.array.short_weekdays_cap)[weekday] + date,
                TimeHelper.formatDayForTimestamp(c.getTimeInMillis(), true));

        c.set(Calendar.HOUR_OF_DAY, 18);
        c.set(Calendar.MINUTE, 30);
        // init reads the clock setting, so it is rerun after each change to it.
        ShadowSettings.set24HourTimeFormat(true);
        TimeHelper.init(app);
        assertEquals("18:30", TimeHelper.format(c.getTimeInMillis(), TimeHelper.Format.ONLY_TIME));
        ShadowSettings.set24HourTimeFormat(false);
        TimeHelper.init(app);
        // Lowercased so that the check holds whatever case the am/pm marker takes.
        assertEquals("6:30pm", TimeHelper.format(c.getTimeInMillis(), TimeHelper.Format.ONLY_TIME).toLowerCase());
    }
}
