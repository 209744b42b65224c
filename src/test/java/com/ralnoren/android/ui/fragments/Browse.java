package com.ralnoren.android.ui.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralnoren.android.AppFlow;
import com.ralnoren.android.R;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.host.Host;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.NavigationDrawerActivity.DrawerItem;
import com.ralnoren.android.ui.NavigationDrawerActivity.LeftMenuItem;
import com.ralnoren.android.ui.fragments.program.ProgramPageFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** What a user does on the browse screens: menu taps, picker taps, row taps; and the stand-in's answers. */
public final class Browse {

    public static void menu(MainActivity activity, LeftMenuItem item) {
        ListView menu = activity.findViewById(R.id.left_navigation_list);
        for (int i = 0; i < menu.getCount(); i++) {
            if (((DrawerItem) menu.getItemAtPosition(i)).id == item) menu.performItemClick(null, i, i);
        }
    }

    /** Waits for a page of the type on top with its list (if it has one) shown; returns it. */
    public static <T extends Fragment> T page(Class<T> type) {
        AppFlow.until(() -> type.isInstance(AppFlow.page(Host.top())) && AppFlow.page(Host.top()).getView() != null
                && (list() == null || ((AbstractListViewFragment<?, ?>) AppFlow.page(Host.top())).didTryToDownload && list().isShown()));
        return type.cast(AppFlow.page(Host.top()));
    }

    public static ListView list() {
        View view = AppFlow.page(Host.top()).getView();
        return view == null ? null : view.findViewById(R.id.list);
    }

    /** The list's rows after the picker header. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> rows() {
        List<T> rows = new ArrayList<>();
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getItemAtPosition(i) != null) rows.add((T) list.getItemAtPosition(i));
        }
        return rows;
    }

    /** The "programme id@start" of each row of a list of programmes (series page, search results). */
    public static List<String> programKeys() {
        List<String> keys = new ArrayList<>();
        for (Object row : rows()) keys.add(((ProgramModel) row).programId + "@" + ((ProgramModel) row).programStart);
        return keys;
    }

    public static void tap(int position) {
        ListView list = list();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    /** Taps the picker button whose tag (time in ms or day offset) is the value. */
    public static void pick(long value) {
        ViewGroup buttons = list().findViewById(R.id.time_picker_buttons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (buttons.getChildAt(i).getTag().equals(value)) buttons.getChildAt(i).performClick();
        }
    }

    /** Waits for the program page the pager shows to show its programme; returns the page's view. */
    public static View program() {
        AppFlow.until(() -> AppFlow.page(Host.top()) instanceof ProgramPageFragment && shownProgram() != null
                && shownProgram().findViewById(R.id.program_title).getVisibility() == View.VISIBLE);
        return shownProgram();
    }

    private static View shownProgram() {
        ViewPager pager = Host.top().findViewById(R.id.pager);
        return ((Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The "programme id@start" of each broadcast in the stand-in's answer to the path that ends after the time. */
    public static List<String> keys(String path, long time) throws Exception {
        JSONArray broadcasts = server(path).getJSONArray("broadcasts");
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < broadcasts.length(); i++) {
            JSONObject broadcast = broadcasts.getJSONObject(i);
            if (broadcast.getLong("end") > time) keys.add(broadcast.getString("program_id") + "@" + broadcast.getLong("start"));
        }
        return keys;
    }

    /** The API stand-in's answer to a GET of the path. */
    public static JSONObject server(String path) throws Exception {
        try (InputStream in = new URL(Host.server().getBaseUrl() + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
