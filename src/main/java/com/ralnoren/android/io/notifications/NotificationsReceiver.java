package com.ralnoren.android.io.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnoren.android.io.db.tables.NotificationDao;
import com.ralnoren.android.io.notifications.domain.NotificationItem;
import com.ralnoren.android.util.TimeHelper;

import java.util.ArrayList;

/**
 * Shows a reminder when its alarm goes off. After a reboot, which drops all alarms, it deletes the
 * past reminders and sets the alarms of the stored ones again.
 */
public class NotificationsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            rescheduleStoredReminders(context);
        } else if (NotificationsHelper.INTENT_URL.equals(intent.getAction())) {
            NotificationsHelper.displayNotification(context,
                    intent.getStringExtra(NotificationsHelper.PARAM_PID),
                    intent.getStringExtra(NotificationsHelper.PARAM_TITLE),
                    intent.getLongExtra(NotificationsHelper.PARAM_TIME, 0),
                    intent.getStringExtra(NotificationsHelper.PARAM_CHANNEL));
        }
    }

    /**
     * The rows keep each alarm's request code and time, so the alarms come back as they were and
     * the rows are not stored a second time.
     */
    private void rescheduleStoredReminders(Context context) {
        NotificationDao dao = new NotificationDao(context);
        dao.open();
        try {
            dao.clearPastProgrammes();
            ArrayList<NotificationItem> items = dao.getAllNotifications();
            if (items != null) {
                for (NotificationItem item : items) {
                    // The offset is not stored; a negative request code is recomputed from it.
                    item.minutesToNotifyBeforeStart = (int) ((item.timeOfProgramStart - item.timeOfAlert) / TimeHelper.MIN_IN_MS);
                    NotificationsHelper.addNotification(context, item, false);
                }
            }
        } finally {
            dao.close();
        }
    }
}
