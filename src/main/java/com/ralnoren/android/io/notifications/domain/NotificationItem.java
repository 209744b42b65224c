package com.ralnoren.android.io.notifications.domain;

/**
 * A reminder for one broadcast, as scheduled by NotificationsHelper and stored by NotificationDao.
 * Times are in milliseconds.
 */
public class NotificationItem {
    public String programId;
    public String title;
    public int type;
    /**
     * Channel text shown in the notification.
     */
    public String channel;
    public int channelId;
    public int channelIconId;
    public long timeOfProgramStart;
    public long timeOfProgramEnd;
    public int minutesToNotifyBeforeStart;
    /**
     * Request code of the alarm; 0 until it is scheduled.
     */
    public int alertId;
    /**
     * When the alarm goes off; 0 until it is scheduled.
     */
    public long timeOfAlert;
}
