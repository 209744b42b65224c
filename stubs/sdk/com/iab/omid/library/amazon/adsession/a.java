// Stand-in for an OMID ad session bundled in the Amazon APS SDK (not served here): one ad shown in
// a View; started, it is active and registered; finished, it is removed from the registry.
package com.iab.omid.library.amazon.adsession;

import android.view.View;

public class a {
    private final View view;
    private final StatePublisher publisher = new StatePublisher();
    private boolean active;

    public a(View view) {
        this.view = view;
    }

    public void start() {
        active = true;
        com.iab.omid.library.amazon.b.a.a().add(this);
    }

    public void finish() {
        active = false;
        com.iab.omid.library.amazon.b.a.a().remove(this);
    }

    /** The ad's view. */
    public View e() {
        return view;
    }

    /** Whether the session is active. */
    public boolean f() {
        return active;
    }

    public StatePublisher getAdSessionStatePublisher() {
        return publisher;
    }

    /** Receives the app's foreground state pushed to the ad. */
    public static class StatePublisher {
        private Boolean lastState;

        public void a(boolean isForeground) {
            lastState = isForeground;
        }

        /** The last state pushed, or null if none was. */
        public Boolean getLastState() {
            return lastState;
        }
    }
}
