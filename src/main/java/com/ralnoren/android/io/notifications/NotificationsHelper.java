/*
 * Builds and posts the app's program reminder notifications, and schedules and cancels the exact
 * alarms that later trigger them. addNotification packs a NotificationItem into a broadcast Intent
 * aimed at NotificationsReceiver and registers it with AlarmManager. It can also save the item
 * through NotificationDao. removeNotifications rebuilds the same request codes to cancel those
 * alarms and deletes the stored row. displayNotification and displayFollowedSeriesNotification
 * each build a notification on the shared channel, with a tap intent that opens LaunchActivity.
 * showRemindersDialog lets the user pick an offset and then calls addNotification.
 */
package com.ralnoren.android.io.notifications;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.ralnoren.android.R;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.io.db.tables.NotificationDao;
import com.ralnoren.android.io.notifications.domain.NotificationItem;
import com.ralnoren.android.ui.LaunchActivity;
import com.ralnoren.android.util.Logger;
import com.ralnoren.android.util.TimeHelper;

public class NotificationsHelper {

    /**
     * Action of every reminder broadcast. deleteAlert must use this same action and target class,
     * or its PendingIntent would not match the scheduled one.
     */
    public static final String INTENT_URL = "com.ralnoren.android.io.notifications.PROGRAM_NOTIFICATION";

    // extras passed to the reminder broadcast
    public static final String PARAM_MARKET = "NOTIF_MARKET";
    /**
     * Each PARAM_ key is written by addNotification, and each is read under the same name by
     * whatever handles the broadcast, so a rename must change both sides.
     */
    public static final String PARAM_PID = "NOTIF_PROGRAM_ID";
    public static final String PARAM_TYPE = "NOTIF_TYPE";
    public static final String PARAM_TITLE = "NOTIF_TITLE";
    public static final String PARAM_TIME = "NOTIF_TIME";
    public static final String PARAM_INTERVAL = "NOTIF_INTERVAL";
    public static final String PARAM_CHANNEL = "NOTIF_CHANNEL";

    /*
     * Channel id and name of the notification channel
     */
    public static final String NOTIFICATION_CHANNEL = "tv24_notifications";

    /**
     * Posts the reminder for a program that is about to start. The text combines the start time,
     * formatted as time only, with showName in the notifications_subject string.
     */
    public static void displayNotification(Context context, String programId, String title, long startTime, String showName) {
        Resources r = context.getResources();
        String time = TimeHelper.format(startTime, TimeHelper.Format.ONLY_TIME);
        String msg = String.format(r.getString(R.string.notifications_subject), time, showName);
        PendingIntent pendingIntent;

        // The special id "123" gets no body text and a plain launch intent with no program extra.
        // Any other id carries a ProgramModel so LaunchActivity can open that program.
        if (programId!=null && programId.equals("123")) {
            msg=null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The request code comes from the current time, cast down to an int, so each call
                // gets its own PendingIntent. Reusing a code would hand back an existing
                // PendingIntent with its old extras, since extras are not part of intent matching.
                pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), new Intent(context, LaunchActivity.class), PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), new Intent(context, LaunchActivity.class), 0);
            }
        } else {
            ProgramModel p = new ProgramModel();
            p.programId = programId;
            p.programStart = startTime;
            Intent intentStartActivity = new Intent(context, LaunchActivity.class);
            intentStartActivity.putExtra("program", p);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intentStartActivity, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intentStartActivity, 0);
            }
        }

        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists is allowed, so the channel is made on every
        // call and is sure to exist before notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, "TV24 Reminders", android.app.NotificationManager.IMPORTANCE_HIGH);
            mgr.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_tv)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(msg)
                .setContentIntent(pendingIntent)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setTicker(title)
                .setChannelId(NOTIFICATION_CHANNEL)
                .setWhen(startTime)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);

        // The id comes from programId plus startTime, so a second reminder for the same broadcast
        // replaces the first. For example, "abc" with start 1000 hashes "abc1000".
        mgr.notify((programId + startTime).hashCode(), builder.build());
    }

    /**
     * Same construction as displayNotification, but with caller-supplied text, the reminder
     * category, and an intent that always carries the program.
     */
    public static void displayFollowedSeriesNotification(Context context,  String title, String msg, String programId, Long startTime) {
        PendingIntent pendingIntent;
        ProgramModel p = new ProgramModel();
        p.programId=programId;
        p.programStart = startTime;
        Intent intentStartActivity = new Intent(context, LaunchActivity.class);
        intentStartActivity.putExtra("program", p);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intentStartActivity, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intentStartActivity, 0);
        }

        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, "TV24 Reminders", android.app.NotificationManager.IMPORTANCE_HIGH);
            mgr.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_tv)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(msg)
                .setContentIntent(pendingIntent)
                .setTicker(title)
                .setWhen(startTime)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setChannelId(NOTIFICATION_CHANNEL)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);

        // The id hashes only programId, so a later notification for the same program replaces this
        // one whatever its start time.
        mgr.notify(programId.hashCode(), builder.build());
    }

    /**
     * Schedules a wake-up alarm that broadcasts the reminder to NotificationsReceiver. If
     * storeItem is true, the item is also saved, with its alarm id and time filled in.
     */
    public static void addNotification(Context context, NotificationItem item, boolean storeItem) {
        // A missing title, programId or channel stops the call before anything is scheduled or
        // stored. Only a warning is logged.
        if (item == null || item.title == null || item.title.equals("") || item.programId == null || item.channel == null || item.channel.equals("")) {
            Logger.w("Can't add notification, NotificationItem incomplete");
            return;
        }

        Logger.i("Setting notification reminder");

        Intent intent = new Intent(INTENT_URL);
        // The market extra is always the fixed string "UK", whatever the item holds.
        intent.putExtra(PARAM_MARKET, "UK");
        intent.putExtra(PARAM_PID, item.programId);
        intent.putExtra(PARAM_TYPE, item.type);
        intent.putExtra(PARAM_TITLE, item.title);
        intent.putExtra(PARAM_TIME, item.timeOfProgramStart);
        intent.putExtra(PARAM_INTERVAL, item.minutesToNotifyBeforeStart);
        intent.putExtra(PARAM_CHANNEL, item.channel);
        intent.setClass(context, NotificationsReceiver.class);
        // A stored timeOfAlert above zero is reused as is. Otherwise the offset is subtracted from
        // the start: with 15 minutes the alarm fires at timeOfProgramStart - 15 * MIN_IN_MS.
        long triggerAt = item.timeOfAlert > 0 ? item.timeOfAlert : (item.timeOfProgramStart - (item.minutesToNotifyBeforeStart * TimeHelper.MIN_IN_MS));

        PendingIntent pendingIntent;
        // When alertId is unset, the code is the hash of title + programId + start + minutes. This
        // is the same formula deleteAlert rebuilds, so the alarm can be cancelled without the
        // stored id.
        int requestCode = item.alertId > 0 ? item.alertId : (item.title + item.programId + item.timeOfProgramStart + item.minutesToNotifyBeforeStart).hashCode();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, 0);
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // RTC_WAKEUP takes a wall-clock time and wakes the device, so the reminder fires even
        // while the device sleeps.
        am.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);

        // Written back before saving, so the DAO stores the request code and trigger time that
        // were actually used.
        item.alertId = requestCode;
        item.timeOfAlert = triggerAt;

        if (storeItem) {
            NotificationDao notifDao = new NotificationDao(context);
            notifDao.open();
            notifDao.saveNotification(item);
            notifDao.close();
        }
    }

    /**
     * Cancels the item's alarm and deletes its stored row, then shows a toast. A null item does
     * nothing.
     */
    public static void removeNotifications(Context context, NotificationItem item) {
        if (item == null) {
            return;
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The stored offset is not consulted. Instead one cancel is issued for each offset the
        // dialog offers (0 to 1440 minutes), so whichever was chosen gets matched.
        deleteAlert(am, context, item.title, item.programId, item.timeOfProgramStart, 0);
        deleteAlert(am, context, item.title, item.programId, item.timeOfProgramStart, 5);
        deleteAlert(am, context, item.title, item.programId, item.timeOfProgramStart, 15);
        deleteAlert(am, context, item.title, item.programId, item.timeOfProgramStart, 30);
        deleteAlert(am, context, item.title, item.programId, item.timeOfProgramStart, 60);
        deleteAlert(am, context, item.title, item.programId, item.timeOfProgramStart, 180);
        deleteAlert(am, context, item.title, item.programId, item.timeOfProgramStart, 360);
        deleteAlert(am, context, item.title, item.programId, item.timeOfProgramStart, 720);
        deleteAlert(am, context, item.title, item.programId, item.timeOfProgramStart, 1440);

        NotificationDao notifDao = new NotificationDao(context);
        notifDao.open();
        notifDao.deleteNotification(item.programId, item.timeOfProgramStart);
        notifDao.close();

        Toast.makeText(context, R.string.notifications_removed_toast, Toast.LENGTH_LONG).show();
    }

    /*
     * Remove alarm, use same hashcode of pending intent
     */
    private static void deleteAlert(AlarmManager mgr, Context context, String title, String programId, long programStart, int reminderMinutes) {
        // Must stay in step with the fallback formula in addNotification. For example, a 30 minute
        // reminder hashes title + programId + programStart + "30".
        int requestCode = (title + programId + programStart + reminderMinutes).hashCode();
        // the intent has to match the one used when scheduling, including its target class
        Intent alertIntent = new Intent(INTENT_URL);
        alertIntent.setClass(context, NotificationsReceiver.class);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getBroadcast(context, requestCode, alertIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, requestCode, alertIntent, 0);
        }

        // Cancel existing alarm
        if (pendingIntent != null) {
            mgr.cancel(pendingIntent);
            Logger.i("Deleting notification set to fire " + reminderMinutes + " before program starts");
        } else {
            Logger.d("Could not find pending alarm for minute = " + reminderMinutes);
        }
    }

    public static void showRemindersDialog(Context context, NotificationItem notificationItem, final View.OnClickListener onReminderSet) {
        // A program that has already started cannot get a reminder; the method returns after a
        // toast.
        if (notificationItem.timeOfProgramStart < System.currentTimeMillis()) {
            Toast.makeText(context, R.string.notifications_notpossible_toast, Toast.LENGTH_LONG).show();
            return;
        }

        // reminder offsets in milliseconds, longest first
        int allPossibilitiesInMs[] = {
                86400000,
                43200000,
                21600000,
                10800000,
                3600000,
                1800000,
                900000,
                300000,
                0
        };

        // Counts the offsets smaller than the time left. With 2 hours left (7,200,000 ms), 0, 5,
        // 15, 30 and 60 minutes qualify, giving 5 options.
        int countRemainingOptions = 0;
        for (int possibility : allPossibilitiesInMs) {
            if ( (notificationItem.timeOfProgramStart - System.currentTimeMillis()) > possibility) {
                ++countRemainingOptions;
            }
        }

        // Only the first countRemainingOptions strings of the resource array are shown. Their
        // positions must line up with the switch below, where index 0 is 0 minutes and index 8 is
        // 1440.
        String options[] = new String[countRemainingOptions];
        System.arraycopy(context.getResources().getStringArray(R.array.notification_options), 0, options, 0, countRemainingOptions);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_reminder_title);
        builder.setItems(options, (dialog, which) -> {
            switch (which) {
                case 0:
                    notificationItem.minutesToNotifyBeforeStart = 0;
                    break;
                case 1:
                    notificationItem.minutesToNotifyBeforeStart = 5;
                    break;
                case 2:
                    notificationItem.minutesToNotifyBeforeStart = 15;
                    break;
                case 3:
                    notificationItem.minutesToNotifyBeforeStart = 30;
                    break;
                case 4:
                    notificationItem.minutesToNotifyBeforeStart = 60;
                    break;
                case 5:
                    notificationItem.minutesToNotifyBeforeStart = 180;
                    break;
                case 6:
                    notificationItem.minutesToNotifyBeforeStart = 360;
                    break;
                case 7:
                    notificationItem.minutesToNotifyBeforeStart = 720;
                    break;
                case 8:
                    notificationItem.minutesToNotifyBeforeStart = 1440;
                    break;
            }
            // Schedules and stores the reminder with the chosen offset, then notifies the optional
            // callback with a null view.
            addNotification(context, notificationItem, true);
            dialog.dismiss();
            Toast.makeText(context, R.string.notifications_toast, Toast.LENGTH_SHORT).show();

            if (onReminderSet != null) {
                onReminderSet.onClick(null);
            }
        });

        // Any exception raised while showing the dialog is swallowed, so the caller gets no
        // reminder and no error.
        try {
            builder.show();
        }
        catch (Exception e) {
            // ignored
        }
    }

    /**
     * Opens the DAO just for this query and closes it before returning whether a stored reminder
     * exists for that program and start.
     */
    public static boolean broadcastHasAlert(Context context, String programId, long startTime) {
        NotificationDao notifDao = new NotificationDao(context);
        notifDao.open();
        boolean exists = notifDao.broadcastHasAlert(programId, startTime);
        notifDao.close();
        return exists;
    }

}
