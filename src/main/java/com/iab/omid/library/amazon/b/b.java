/*
 * Tracks whether the app is in the foreground or the background from activity lifecycle callbacks,
 * and while tracking is on it pushes that state to every ad session in a registry list and to an
 * optional listener. There is one shared instance; a(Context) registers it for callbacks, b()
 * turns tracking on and pushes the current state at once, and c() turns it off and drops the
 * listener. A started activity marks the app foreground. A stopped activity marks it background
 * only if the process is not foreground and no qualifying session's view has window focus.
 */
package com.iab.omid.library.amazon.b;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

public class b implements Application.ActivityLifecycleCallbacks {

    /**
     * Eagerly created, and the private constructor keeps it the only instance.
     */
    private static b INSTANCE = new b();

    private a listener;
    private boolean isBackground;
    private boolean isTracking;

    private b() {
    }

    public static b a() {
        return INSTANCE;
    }

    /**
     * Only an Application context registers; any other Context is ignored, so no callbacks arrive.
     */
    public void a(Context context) {
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(this);
        }
    }

    public void a(a listener) {
        this.listener = listener;
    }

    /**
     * Resets to foreground and pushes an active state to the sessions, but does not call the
     * listener.
     */
    public void b() {
        isTracking = true;
        isBackground = false;
        notifyAdSessionsOfState();
    }

    /**
     * With tracking off, later state changes still update the flag but notify no one.
     */
    public void c() {
        isTracking = false;
        isBackground = false;
        listener = null;
    }

    private void updateBackgroundState(boolean isBackground) {
        // Notifies only on a real change, so starting a second activity while already in the
        // foreground sends nothing.
        if (this.isBackground != isBackground) {
            this.isBackground = isBackground;
            if (isTracking) {
                notifyAdSessionsOfState();
                if (listener != null) {
                    // The listener gets the foreground flag, the inverse of the stored background
                    // flag.
                    listener.a(!isBackground);
                }
            }
        }
    }

    private void notifyAdSessionsOfState() {
        boolean isActive = !isBackground;
        for (com.iab.omid.library.amazon.adsession.a adSession : com.iab.omid.library.amazon.b.a.a().b()) {
            adSession.getAdSessionStatePublisher().a(isActive);
        }
    }

    /**
     * Fills a fresh info object with this process's current memory state and importance.
     */
    ActivityManager.RunningAppProcessInfo getRunningAppProcessInfo() {
        ActivityManager.RunningAppProcessInfo productionInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(productionInfo);
        return productionInfo;
    }

    // Activity Lifecycle Callbacks

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        updateBackgroundState(false);
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

        // Stays true unless an active session's view still has window focus
        boolean hasInactiveSession = true;
        // Below API 16 a stop changes nothing, so the state stays foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Check if this app is in the foreground
            final boolean isApplicationInBackground = getRunningAppProcessInfo().importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            for (com.iab.omid.library.amazon.adsession.a adSession : com.iab.omid.library.amazon.b.a.a().c()) {

                if (adSession.f()) {
                    View view = adSession.e();
                    // The instanceof test also rejects a null view.
                    if (view instanceof View && view.hasWindowFocus()) {
                        hasInactiveSession = false;
                        break;
                    }
                }
            }
            // Example: importance is not foreground and no view has focus, so true is passed and
            // the app goes to the background; if one view has focus, false keeps it in the
            // foreground.
            updateBackgroundState(isApplicationInBackground && hasInactiveSession);
        }

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public interface a {
        void a(boolean isForeground);
    }
}
