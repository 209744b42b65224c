/*
 * Tests the channel page reached from What's on: it opens at the clicked time, reloads for a
 * picked day and keeps that day after the activity is recreated. It also checks that long-presses
 * on channel and filter pages remind the intended row. Browse helpers perform the taps and picks
 * and wait for pages to finish loading. assertDay checks that the first and last rows span
 * TimeHelper's bounds for the day.
 */
package com.ralnoren.android.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ContextMenu;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.ralnoren.android.AppFlow;
import com.ralnoren.android.api.model.broadcast.FilterModel;
import com.ralnoren.android.api.model.channel.ChannelBroadcastsModel.Broadcast;
import com.ralnoren.android.api.model.channel.OverviewModel.Channel;
import com.ralnoren.android.host.Host;
import com.ralnoren.android.io.notifications.NotificationsHelper;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.NavigationDrawerActivity.LeftMenuItem;
import com.ralnoren.android.ui.fragments.filter.MoviesFilterFragment;
import com.ralnoren.android.util.TimeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChannelPageFragmentTest {

    /** Job 5: a channel row opens that channel's day at the clicked time; a picked day reloads and stays after a restart of the screen. */
    @Test
    public void opensChannelAtClickedTimeAndReloadsPickedDay() {
        MainActivity activity = AppFlow.firstRun(1, "SW1A 1AA");
        // Floors the current time to a whole hour and adds two hours, e.g. 14:20 becomes 16:00, a
        // valid button time on the picker.
        long picked = (System.currentTimeMillis() / TimeHelper.HOUR_IN_MS + 2) * TimeHelper.HOUR_IN_MS;
        Browse.pick(picked);
        Browse.page(WhatsOnFragment.class);
        // The channel is read before the tap so its name and first broadcast time can be compared
        // on the opened page.
        Channel channel = (Channel) Browse.list().getItemAtPosition(3);
        Browse.tap(3);

        Browse.page(ChannelPageFragment.class);
        assertEquals(channel.channelName, activity.getSupportActionBar().getTitle());
        String clicked = TimeHelper.format(channel.broadcasts.get(0).programStartTimeInMs, TimeHelper.Format.ONLY_TIME);
        AppFlow.until(() -> Host.texts(activity).contains(clicked));
        assertDay(TimeHelper.getDayOfTimeInMs(picked));

        // 5L is the tag of the button for day offset 5.
        Browse.pick(5L);
        Browse.page(ChannelPageFragment.class);
        assertDay(5);

        // The recreated activity must restore day 5, not fall back to the default day.
        activity.recreate();
        AppFlow.until(() -> Host.top() != activity);
        Browse.page(ChannelPageFragment.class);
        assertDay(5);
    }

    /** Rule: a long-press at list position p acts on adapter row p-1, below the picker header. */
    @Test
    public void longPressRemindsTheRowAtPositionLessOne() {
        MainActivity activity = AppFlow.firstRun(1, "SW1A 1AA");
        Browse.tap(3);
        Browse.page(ChannelPageFragment.class);
        Browse.pick(1L);
        assertLongPressRemindsRowOne(activity, Browse.page(ChannelPageFragment.class), AbstractBaseFragment.CONTEXT_MENU.CHANNEL_PAGE);

        Browse.menu(activity, LeftMenuItem.MOVIES);
        Browse.page(MoviesFilterFragment.class);
        Browse.pick(1L);
        assertLongPressRemindsRowOne(activity, Browse.page(MoviesFilterFragment.class), AbstractBaseFragment.CONTEXT_MENU.FILTER_PAGE);
    }

    private static void assertLongPressRemindsRowOne(Activity activity, Fragment page, AbstractBaseFragment.CONTEXT_MENU group) {
        // List position 2 with id 0; by the rule it must act on adapter row 1.
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, 2, 0);
        RoboMenuItem item = new RoboMenuItem() {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
        item.setGroupId(group.ordinal());
        page.onContextItemSelected(item);
        // Item 0 is the first offset offered in the reminder dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        // rows() drops the null header, so rows.get(1) is list position 2, the row that must have
        // an alert; rows.get(2), next to it, must not have one.
        List<Object> rows = Browse.rows();
        assertTrue(hasAlert(activity, rows.get(1)));
        assertFalse(hasAlert(activity, rows.get(2)));
    }

    private static boolean hasAlert(Activity activity, Object row) {
        // The two row types hold the start under different fields: programStartTimeInMs on a
        // channel Broadcast, programStart on a FilterModel.Broadcast.
        return row instanceof Broadcast ? NotificationsHelper.broadcastHasAlert(activity, ((Broadcast) row).programId, ((Broadcast) row).programStartTimeInMs)
                : NotificationsHelper.broadcastHasAlert(activity, ((FilterModel.Broadcast) row).programId, ((FilterModel.Broadcast) row).programStart);
    }

    /** The channel's whole day, 06:00 to 06:00 as the stand-in lays it out. */
    private static void assertDay(int day) {
        List<Broadcast> rows = Browse.rows();
        // The first row starts at the day's start and the last ends at the day's end, so the whole
        // day was loaded.
        assertEquals(TimeHelper.getStartOfDayInMs(day), rows.get(0).programStartTimeInMs);
        assertEquals(TimeHelper.getEndOfDayInMs(day), rows.get(rows.size() - 1).programEndTimeInMs);
    }
}
