/*
 * Builds a version 1 notification table by hand at the database path the helper uses, then opens
 * it through NotificationDao, which must upgrade it to version 3. The test checks that the old row
 * reads back unchanged and that a new row with the added fields saves and reads back.
 */
package com.ralnoren.android.io.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralnoren.android.io.db.tables.NotificationDao;
import com.ralnoren.android.io.notifications.domain.NotificationItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    /** Job 13: a version 1 database upgraded to 3 keeps its rows and gains the end time and program id columns. */
    @Test
    public void versionOneUpgradeKeepsRowsAndAddsColumns() {
        Context context = RuntimeEnvironment.getApplication();
        File path = context.getDatabasePath("tv24_UK");
        // Robolectric's databases folder may not exist yet, and openOrCreateDatabase needs it.
        path.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(path, null);
        // The version 1 schema, without end time or program id columns.
        v1.execSQL("CREATE TABLE notification (_id INTEGER PRIMARY KEY, broadcast_id INTEGER, channel_id INTEGER, "
                + "channel_icon_id INTEGER, channel_name TEXT, program_title TEXT,program_time INTEGER, type INTEGER, alert_time INTEGER)");
        // This row maps to alertId 7, channel icon 11, start 5000, type 2 and alert time 4000,
        // which are the values asserted below.
        v1.execSQL("INSERT INTO notification VALUES (7, 42, 1, 11, 'One TV', 'News', 5000, 2, 4000)");
        // Version 1 makes opening run the upgrade from 1. Closing lets the DAO open the file
        // itself.
        v1.setVersion(1);
        v1.close();

        NotificationDao dao = new NotificationDao(context);
        dao.open();
        NotificationItem added = new NotificationItem();
        added.alertId = 8;
        added.programId = "p1";
        added.timeOfProgramStart = 6000;
        added.timeOfProgramEnd = 9000;
        dao.saveNotification(added);
        // The checks below expect the old row first.
        List<NotificationItem> rows = dao.getAllNotifications();
        dao.close();

        assertEquals(2, rows.size());
        NotificationItem kept = rows.get(0);
        assertEquals(7, kept.alertId);
        assertEquals("One TV", kept.channel);
        assertEquals(11, kept.channelIconId);
        assertEquals("News", kept.title);
        assertEquals(5000, kept.timeOfProgramStart);
        assertEquals(2, kept.type);
        assertEquals(4000, kept.timeOfAlert);
        // The old row has no value in the added program id column.
        assertNull(kept.programId);
        assertEquals("p1", rows.get(1).programId);
        assertEquals(9000, rows.get(1).timeOfProgramEnd);
    }
}
