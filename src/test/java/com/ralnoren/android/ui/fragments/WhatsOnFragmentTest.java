package com.ralnoren.android.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.ralnoren.android.AppFlow;
import com.ralnoren.android.R;
import com.ralnoren.android.api.model.RowType;
import com.ralnoren.android.api.model.channel.OverviewModel;
import com.ralnoren.android.api.model.channel.OverviewModel.Channel;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.host.Host;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.util.TimeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WhatsOnFragmentTest {

    /** Job 4: the user's channels with the programme airing now; a picked time reloads for that time. */
    @Test
    public void listsSelectedChannelsAtNowAndAtPickedTime() {
        MainActivity activity = AppFlow.firstRun(1, "SW1A 1AA");
        // The first row's current title must also appear among the activity's on-screen texts, not
        // just in the adapter.
        assertTrue(Host.texts(activity).contains(assertAiringAt(System.currentTimeMillis())));

        // Rounds the current time down to the whole hour and adds three hours. For example, 14:20
        // gives 17:00.
        long picked = (System.currentTimeMillis() / TimeHelper.HOUR_IN_MS + 3) * TimeHelper.HOUR_IN_MS;
        Browse.pick(picked);
        Browse.page(WhatsOnFragment.class);
        assertAiringAt(picked);
    }

    /** Rule: the ad row is never above row 3, and is appended after a shorter list. */
    @Test
    public void adRowIsAtRowThreeOrAppendedToShortList() {
        AppFlow.firstRun(1, "SW1A 1AA");
        List<Channel> rows = Browse.rows();
        // With the full channel list, the ad is at index 3 and the edit button is the last row.
        assertEquals(RowType.INLINE_AD, rows.get(3).rowType);
        assertEquals(RowType.EDIT_BUTTON, rows.get(rows.size() - 1).rowType);

        // Cutting the order to two channels leaves fewer than three channel rows, which is the
        // short-list case.
        ApiUserFacade.getInstance().updateChannelOrder(new String[]{"4", "5"});
        // Picks the next whole hour, which reloads the page with the new channel order. For
        // example, 14:20 gives 15:00.
        Browse.pick(System.currentTimeMillis() / TimeHelper.HOUR_IN_MS * TimeHelper.HOUR_IN_MS + TimeHelper.HOUR_IN_MS);
        Browse.page(WhatsOnFragment.class);
        rows = Browse.rows();
        // Expected rows: channel 4, channel 5, the ad appended after them, then the edit button.
        assertEquals(4, rows.size());
        assertEquals(5, rows.get(1).channelId);
        assertEquals(RowType.INLINE_AD, rows.get(2).rowType);
    }

    /** Rule: a recycled channel row shows exactly the programmes of the channel it is given, none to three. */
    @Test
    public void recycledRowShowsTheChannelsProgrammes() {
        AppFlow.firstRun(1, "SW1A 1AA");
        ListView list = Browse.list();
        int position = 1;
        Channel channel = (Channel) list.getItemAtPosition(position);
        List<OverviewModel.Broadcast> all = new ArrayList<>(channel.broadcasts);
        // A null convert view makes the adapter create a new row. The loop then passes that row
        // back in each time.
        View row = list.getAdapter().getView(position, null, list);
        // Going from 1 to 0 and then to 3 programmes checks that hidden slots become visible again
        // when a row is reused.
        for (int shown : new int[]{1, 0, 3}) {
            // The test edits the broadcasts list of the object the list itself returned, and then
            // asks the adapter for the row again.
            channel.broadcasts.clear();
            // Needs at least three programmes in the copy, which assertAiringAt has already
            // required of each channel.
            channel.broadcasts.addAll(all.subList(0, shown));
            // The adapter must reuse the given view instead of inflating a new one.
            assertSame(row, list.getAdapter().getView(position, row, list));
            int[] programmes = {R.id.overview_row_1, R.id.overview_row_2, R.id.overview_row_3};
            for (int i = 0; i < programmes.length; i++) {
                assertEquals(i < shown ? View.VISIBLE : View.GONE, row.findViewById(programmes[i]).getVisibility());
            }
        }
    }

    /** The Satellite TV channels in the server's order, each first with the programme airing at the time; returns the first title. */
    private static String assertAiringAt(long time) {
        List<Integer> ids = new ArrayList<>();
        List<Channel> rows = Browse.rows();
        for (Channel channel : rows) {
            // Only ordinary channel rows are checked. The ad row and the edit row are skipped.
            if (channel.rowType != RowType.NORMAL) continue;
            ids.add(channel.channelId);
            // The time must fall in the half-open span start <= time < end, so a programme ending
            // exactly at that time fails.
            assertTrue(channel.broadcasts.get(0).programStartTimeInMs <= time && time < channel.broadcasts.get(0).programEndTimeInMs);
            assertEquals(3, channel.broadcasts.size());
        }
        // The exact order expected from the server, with channel 9 right after channel 1.
        assertEquals(List.of(1, 9, 2, 3, 4, 5, 6, 7, 8, 10), ids);
        // Assumes row 0 is a channel row.
        return rows.get(0).broadcasts.get(0).programTitle;
    }
}
