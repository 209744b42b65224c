/*
 * Drives the reminder flow end to end under Robolectric. A long-press on a channel page row picks
 * an offset from a dialog. The tests then check the exact alarm that gets scheduled, the local
 * record that NotificationsHelper.broadcastHasAlert reports, the watchlist entry the test server
 * returns, the notification the alarm posts and the rescheduling after boot.
 * remindThirtyMinutesBefore fills the shared fields row and position, which programPage and
 * watchlistNotificationTime read, so it must run first in any test that uses them. Page loads and
 * server saves finish asynchronously, so every wait goes through AppFlow.until.
 */
package com.ralnoren.android.io.notifications;

import static com.ralnoren.android.AppFlow.page;
import static com.ralnoren.android.AppFlow.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralnoren.android.AppFlow;
import com.ralnoren.android.R;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.api.model.channel.ChannelBroadcastsModel.Broadcast;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.host.Host;
import com.ralnoren.android.io.notifications.domain.NotificationItem;
import com.ralnoren.android.ui.LaunchActivity;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;
import com.ralnoren.android.ui.fragments.ChannelPageFragment;
import com.ralnoren.android.ui.fragments.program.ProgramPageFragment;
import com.ralnoren.android.util.TimeHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class NotificationsReceiverTest {

    /**
     * Both in milliseconds, e.g. 30 * MINUTE is 1,800,000 ms, the offset that item 3 of the
     * reminder dialog stands for.
     */
    private static final long MINUTE = 60_000L, HOUR = 60 * MINUTE;
    /**
     * Robolectric's application context; the AlarmManager taken from it is read through shadowOf
     * to list the scheduled alarms.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    /**
     * The broadcast that remindThirtyMinutesBefore reminds, and its list position, which counts
     * the picker header as position 0; both are unset until that method runs.
     */
    private Broadcast row;
    private int position;

    /** Job 13: a long-press on a channel page row offers future offsets only and sets an exact alarm, a row and the watchlist entry. */
    @Test
    public void reminderFromChannelPageReachesAlarmDatabaseAndWatchlist() {
        // Leaves exactly one reminder, so the single-alarm assertion below holds only if no other
        // test state adds one.
        remindThirtyMinutesBefore();

        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, alarms.size());
        // RTC_WAKEUP with a zero window is an exact wall-clock alarm; the trigger is the start
        // less 30 minutes, e.g. a 20:00 start fires at 19:30.
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).type);
        assertEquals(0, alarms.get(0).getWindowLengthMs());
        assertEquals(row.programStartTimeInMs - 30 * MINUTE, alarms.get(0).triggerAtTime);
        assertTrue(NotificationsHelper.broadcastHasAlert(context, row.programId, row.programStartTimeInMs));
        // The watchlist keeps the notification time in whole seconds, so the ms trigger is divided
        // by 1000 (integer division drops the rest); the poll repeats because the server save is
        // asynchronous.
        until(() -> Long.valueOf((row.programStartTimeInMs - 30 * MINUTE) / 1000).equals(watchlistNotificationTime()));
    }

    /** Job 13: the alarm posts the reminder; its tap opens LaunchActivity, then the programme's page. */
    @Test
    public void firedAlarmShowsNotificationWhoseTapOpensProgramPage() throws Exception {
        remindThirtyMinutesBefore();

        // Firing the alarm's PendingIntent by hand delivers it as the alarm itself would.
        shadowOf(alarmManager).getScheduledAlarms().get(0).operation.send();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        until(() -> shadowOf(notifications).size() == 1);
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(row.programTitle, n.extras.getString(Notification.EXTRA_TITLE));
        // The body text joins the start time in ONLY_TIME format and the channel of the row's
        // NotificationItem.
        assertEquals("Starts at " + TimeHelper.format(row.programStartTimeInMs, TimeHelper.Format.ONLY_TIME)
                + " on " + row.getNotificationItem().channel, n.extras.getString(Notification.EXTRA_TEXT));

        // The Intent saved inside the notification's content PendingIntent; starting it runs the
        // real launch path rather than opening MainActivity directly.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LaunchActivity.class.getName(), tap.getComponent().getClassName());
        Host.start(tap);
        until(() -> Host.top() instanceof MainActivity && programPage(Host.top()) != null);
    }

    /** Job 13: the program page's bell a second time cancels the alarm, deletes the row and the watchlist entry; a third sets them again. */
    @Test
    public void bellAgainRemovesReminder() {
        MainActivity main = remindThirtyMinutesBefore();
        ListView list = list(main);
        // Tapping the same list position that was long-pressed opens the reminded programme's
        // page.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        until(() -> programPage(main) != null);

        // The reminder is already set, so this press of the bell removes it.
        programPage(main).findViewById(R.id.program_btn_reminder).performClick();

        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        assertFalse(NotificationsHelper.broadcastHasAlert(context, row.programId, row.programStartTimeInMs));
        assertEquals(context.getString(R.string.notifications_removed_toast), ShadowToast.getTextOfLatestToast());
        until(() -> watchlistNotificationTime() == null);

        // With the reminder gone the bell opens the offset dialog again; item 3 is again 30
        // minutes because the row is still over 90 minutes ahead.
        programPage(main).findViewById(R.id.program_btn_reminder).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        until(() -> Long.valueOf((row.programStartTimeInMs - 30 * MINUTE) / 1000).equals(watchlistNotificationTime()));
    }

    /** Job 13: after a reboot rows that started over 2 h ago go; the others get their alarms back as they were. */
    @Test
    public void bootClearsPastRowsAndReschedulesStoredOnes() {
        // old started 3 h ago, past the 2 h cut-off, and is dropped; started began 1 h ago and is
        // kept. The negativeCode flags alternate so that request codes of both signs are covered.
        long now = System.currentTimeMillis();
        NotificationItem old = item(now - 3 * HOUR, false), started = item(now - HOUR, true);
        NotificationItem[] kept = {started, item(now + HOUR, false), item(now + 2 * HOUR, true)};
        // Each add schedules an alarm, so the snapshot taken next holds all four.
        NotificationsHelper.addNotification(context, old, true);
        for (NotificationItem item : kept) NotificationsHelper.addNotification(context, item, true);
        Set<String> expected = alarms();
        // old's alarm is removed from the expected set by its alertId and timeOfAlert, which must
        // match the request code and trigger time that alarms() reads.
        expected.remove(old.alertId + "@" + old.timeOfAlert);
        // Cancelling every alarm mimics a reboot wiping them, so any alarm found afterwards was
        // scheduled by the boot handling.
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) alarmManager.cancel(alarm.operation);

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper runs the broadcast receiver before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // Equal sets mean the same request codes with the same trigger times, in any order.
        assertEquals(expected, alarms());
        assertFalse(NotificationsHelper.broadcastHasAlert(context, old.programId, old.timeOfProgramStart));
        for (NotificationItem item : kept) {
            assertTrue(NotificationsHelper.broadcastHasAlert(context, item.programId, item.timeOfProgramStart));
        }
    }

    /** A reminder 15 minutes before the start whose alarm request code has the given sign. */
    private static NotificationItem item(long start, boolean negativeCode) {
        NotificationItem item = new NotificationItem();
        item.programId = "p";
        item.title = "Title";
        item.channel = "One TV";
        item.timeOfProgramStart = start;
        // The loop below keeps appending "x" to programId until the hash of title, id, start and
        // 15 has the asked sign, e.g. for false a negative hash moves on to "px", then "pxx",
        // until it is non-negative.
        item.minutesToNotifyBeforeStart = 15;
        while ((item.title + item.programId + start + 15).hashCode() < 0 != negativeCode) item.programId += "x";
        return item;
    }

    /** Request code and time of each scheduled alarm. */
    private Set<String> alarms() {
        Set<String> alarms = new HashSet<>();
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Keyed as "code@trigger" so that a Set comparison ignores order.
            alarms.add(shadowOf(alarm.operation).getRequestCode() + "@" + alarm.triggerAtTime);
        }
        return alarms;
    }

    /** First run, a channel page, the first row over 90 minutes ahead long-pressed, "30 minutes before" picked. */
    private MainActivity remindThirtyMinutesBefore() {
        // Completes the wizard with provider position 0 and a postcode, then opens the channel at
        // position 1 of What's on.
        MainActivity main = AppFlow.firstRun(0, "SW1A 1AA");
        ListView channels = AppFlow.list(main, R.id.list);
        channels.performItemClick(channels.getAdapter().getView(1, null, channels), 1, 1);
        // Waits until either a row over 90 minutes ahead exists or the list holds more than the
        // header and one row.
        until(() -> rowAhead(main) > 0 || list(main) != null && list(main).getCount() > 2);
        // No such row today: the header button tagged 1L, the next-day picker, loads a later day
        // to search instead.
        if (rowAhead(main) < 0) {
            list(main).getAdapter().getView(0, null, list(main)).findViewWithTag(1L).performClick();
            until(() -> rowAhead(main) > 0);
        }
        position = rowAhead(main);
        // The list item at position, not adapter index position, since rowAhead counts the header.
        row = (Broadcast) list(main).getItemAtPosition(position);
        // Stands in for a real long-press: the menu item returns context info for position, and
        // the CHANNEL_PAGE group ordinal sends it to the channel page's handling.
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
        RoboMenuItem press = new RoboMenuItem(0) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
        press.setGroupId(AbstractBaseFragment.CONTEXT_MENU.CHANNEL_PAGE.ordinal());
        page(main).onContextItemSelected(press);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        long ahead = row.programStartTimeInMs - System.currentTimeMillis();
        int offered = 0;
        // Only offsets strictly before the start are offered, e.g. a row 100 minutes away offers
        // 0, 5, 15, 30 and 60, five items.
        for (int minutes : new int[]{0, 5, 15, 30, 60, 180, 360, 720, 1440}) if (minutes * MINUTE < ahead) offered++;
        assertEquals(offered, dialog.getListView().getCount());
        // The row is over 90 minutes ahead, so the first five offsets are always offered and item
        // 3 is 30 minutes.
        shadowOf(dialog).clickOnItem(3);
        return main;
    }

    private static ListView list(Activity main) {
        Fragment page = page(main);
        // Null unless a ChannelPageFragment with a view is shown, which lets the until conditions
        // poll safely during navigation.
        return page instanceof ChannelPageFragment && page.getView() != null ? page.getView().findViewById(R.id.list) : null;
    }

    /** The list position of the first broadcast over 90 minutes ahead on the channel page, or -1. */
    private static int rowAhead(Activity main) {
        ListView list = list(main);
        // Starts at 1 to skip the picker header at position 0.
        for (int i = 1; list != null && i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Broadcast && ((Broadcast) item).programStartTimeInMs > System.currentTimeMillis() + 90 * MINUTE) return i;
        }
        return -1;
    }

    /** The view of the reminded programme on the activity's program page once its title is in, or null. */
    private View programPage(Activity activity) {
        if (!(page(activity) instanceof ProgramPageFragment)) return null;
        // Searches the program page's child fragments for the one whose "program_request" argument
        // matches the row and whose title view already shows the row's title, so callers wait for
        // loaded content.
        for (Fragment f : page(activity).getChildFragmentManager().getFragments()) {
            ProgramModel p = (ProgramModel) f.getArguments().getSerializable("program_request");
            if (p.programId.equals(row.programId) && p.programStart == row.programStartTimeInMs && f.getView() != null
                    && row.programTitle.contentEquals(((TextView) f.getView().findViewById(R.id.program_title)).getText())) return f.getView();
        }
        return null;
    }

    /** The notification time (s) the server keeps on the watchlist for the reminded broadcast, or null. */
    private Long watchlistNotificationTime() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(Host.server().getBaseUrl() + "/user-v5/watchlist").openConnection();
            // The watchlist is per user, so the request carries the current user's token.
            c.setRequestProperty("token", ApiUserFacade.getInstance().getUser().getToken());
            try (InputStream in = c.getInputStream()) {
                JSONArray list = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                for (int i = 0; i < list.length(); i++) {
                    JSONObject o = list.getJSONObject(i);
                    // The server stores start in seconds, so the row's ms start is divided by 1000
                    // before comparing.
                    if (o.getString("program_id").equals(row.programId) && o.getLong("start") == row.programStartTimeInMs / 1000) {
                        return o.getLong("notification");
                    }
                }
            }
            return null;
        } catch (Exception e) {
            // Wraps every checked exception so the until lambdas can call this method directly.
            throw new IllegalStateException(e);
        }
    }
}
