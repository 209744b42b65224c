/*
 * Uses the settings page to change the TV provider through the wizard. It then moves one channel,
 * unticks another, and checks each change against the user's record read straight from the server.
 * Finally, What's on must list exactly the remaining channels in the new order. list, serverInfo,
 * tapRow and whatsOn are polling helpers used inside until, so each call rereads the current page
 * or the server.
 */
package com.ralnoren.android.ui.fragments.settings;

import static com.ralnoren.android.AppFlow.page;
import static com.ralnoren.android.AppFlow.until;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.ralnoren.android.AppFlow;
import com.ralnoren.android.R;
import com.ralnoren.android.api.model.RowType;
import com.ralnoren.android.api.model.channel.OverviewModel;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.host.Host;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.NavigationDrawerActivity.LeftMenuItem;
import com.ralnoren.android.ui.fragments.WhatsOnFragment;
import com.ralnoren.android.ui.fragments.userprofile.MemberFragmentTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private static ListView list(MainActivity main) {
        // Returns null until the current page has a view, so the conditions passed to until can be
        // tried before the page is built.
        return page(main).getView() == null ? null : page(main).getView().findViewById(R.id.list);
    }

    /** The user's info as the server keeps it. */
    private static JSONObject serverInfo() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(Host.server().getBaseUrl() + "/user-v5/info").openConnection();
            // The user's token is sent as a header so the server returns this user's info.
            connection.setRequestProperty("token", ApiUserFacade.getInstance().getUser().getToken());
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // Any network or JSON failure becomes a test failure.
            throw new AssertionError(e);
        }
    }

    private static void tapRow(MainActivity main, int position, int button, List<Integer> expected) {
        ListView list = list(main);
        // Asks the adapter for a new row view for that position and clicks the button inside it,
        // instead of using the row on screen.
        list.getAdapter().getView(position, null, list).findViewById(button).performClick();
        // The expected selection is written as comma-separated ids, for example [5, 3, 8] becomes
        // "5,3,8", and the test waits until the server's selected_channels equals it.
        String csv = expected.stream().map(String::valueOf).collect(Collectors.joining(","));
        until(() -> csv.equals(serverInfo().optString("selected_channels")));
    }

    private static List<Integer> whatsOn(MainActivity main) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list(main).getCount(); i++) {
            Object row = list(main).getItemAtPosition(i);
            if (row instanceof OverviewModel.Channel && ((OverviewModel.Channel) row).rowType == RowType.NORMAL) {
                ids.add(((OverviewModel.Channel) row).channelId);
            }
        }
        return ids;
    }

    /** Job 11: a provider picked on the wizard page is saved on the server; unticked and moved channels are saved and What's on shows just those, in that order. */
    @Test
    public void providerAndChannelChoice() throws Exception {
        MainActivity main = AppFlow.firstRun(0, "SW1A 1AA");
        MemberFragmentTest.menu(main, LeftMenuItem.SETTINGS);
        until(() -> page(main) instanceof SettingsFragment && list(main) != null && list(main).getCount() > 0);
        page(main).getView().findViewById(R.id.settings_change_provider).performClick();
        until(() -> AppFlow.list(main, R.id.wizard_provider_list) != null && AppFlow.list(main, R.id.wizard_provider_list).getCount() > 2);
        // The wait above makes sure at least three providers are listed before the one at position
        // 2 is clicked.
        AppFlow.list(main, R.id.wizard_provider_list).performItemClick(null, 2, 2);
        main.findViewById(R.id.wizard_confirm).performClick();

        // Waits until the settings page names the new provider and has one row for each selected
        // channel.
        until(() -> page(main) instanceof SettingsFragment && Host.texts(main).contains("Cable TV")
                && list(main).getCount() == ApiUserFacade.getInstance().getUser().getChannelSelection().size());
        assertEquals("3", serverInfo().getString("provider_id"));
        // A mutable copy that tracks the expected selection as the rows are edited.
        List<Integer> chosen = new ArrayList<>(ApiUserFacade.getInstance().getUser().getChannelSelection());

        Collections.swap(chosen, 0, 1);
        // The down button on row 0 is expected to swap the first two channels.
        tapRow(main, 0, R.id.settings_channel_down, chosen);
        // remove(int) removes by index here, so this drops the third channel, not channel id 2.
        chosen.remove(2);
        tapRow(main, 2, R.id.settings_channel_check, chosen);
        MemberFragmentTest.menu(main, LeftMenuItem.WHATSON);
        // Copies the list into a variable that is never reassigned, so the lambda below can use
        // it.
        List<Integer> expected = chosen;
        until(() -> page(main) instanceof WhatsOnFragment && list(main) != null && whatsOn(main).equals(expected));
    }
}
