/*
 * Loads an ad into a Robolectric activity, then drives that activity through lifecycle steps while
 * the shadowed ActivityManager reports a chosen importance for this process. It checks the order
 * of flags the registered callback receives and the last state held by the ad session's state
 * publisher.
 */
package com.iab.omid.library.amazon.b;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;

import com.ralnoren.android.AppFlow;
import com.ralnoren.android.R;
import com.ralnoren.android.ads.AdsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStateTrackerTest {

    /** Activity starts and stops give a foreground/background flag, pushed to the ad sessions and the listener on change. */
    @Test
    public void pushesAppStateToAdSessionsAndListener() {
        for (com.iab.omid.library.amazon.adsession.a old : a.a().b()) old.finish(); // left by earlier app processes
        List<Boolean> told = new ArrayList<>();
        // Each flag passed to the callback is appended to told, so told records the notifications
        // in order.
        b.a().a(told::add);
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        View row = LayoutInflater.from(screen.get()).inflate(R.layout.ad_panorama, null);
        screen.get().setContentView(row);
        AdsManager.getInstance().requestOrRefreshMrec(screen.get(), row);
        // Waits until a.a().c() is non-empty, because the next line takes its first element.
        AppFlow.until(() -> !a.a().c().isEmpty());
        com.iab.omid.library.amazon.adsession.a.StatePublisher ad = a.a().c().iterator().next().getAdSessionStatePublisher();
        RunningAppProcessInfo process = new RunningAppProcessInfo();
        // The entry carries this process's pid so that it is the one the shadow reports for this
        // process.
        process.pid = Process.myPid();

        process.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(screen.get().getSystemService(ActivityManager.class)).setProcesses(List.of(process));
        screen.pause().stop().restart().resume();
        process.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        screen.windowFocusChanged(true).pause().stop().restart().resume();
        // Neither round trip gives a notification, including the second one with focus gained and
        // a cached importance.
        assertEquals(List.of(), told);

        screen.windowFocusChanged(false).pause().stop();
        // Losing focus and then stopping with a cached importance gives exactly one false, to the
        // callback and to the ad session alike.
        assertEquals(List.of(false), told);
        assertEquals(false, ad.getLastState());
        screen.restart();
        // A restart alone brings true to both.
        assertEquals(List.of(false, true), told);
        assertEquals(true, ad.getLastState());
    }
}
