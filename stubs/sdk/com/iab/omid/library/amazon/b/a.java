// Stand-in for the OMID ad-session registry bundled in the Amazon APS SDK (not served here):
// keeps the ad sessions that the ad stand-ins start, for the app-state tracker b.
package com.iab.omid.library.amazon.b;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class a {
    private static final a INSTANCE = new a();
    private final List<com.iab.omid.library.amazon.adsession.a> sessions = new ArrayList<>();

    public static a a() {
        return INSTANCE;
    }

    public synchronized void add(com.iab.omid.library.amazon.adsession.a session) {
        if (!sessions.contains(session)) {
            sessions.add(session);
        }
    }

    public synchronized void remove(com.iab.omid.library.amazon.adsession.a session) {
        sessions.remove(session);
    }

    /** All registered sessions. */
    public synchronized Collection<com.iab.omid.library.amazon.adsession.a> b() {
        return new ArrayList<>(sessions);
    }

    /** The registered sessions that are active. */
    public synchronized Collection<com.iab.omid.library.amazon.adsession.a> c() {
        List<com.iab.omid.library.amazon.adsession.a> active = new ArrayList<>();
        for (com.iab.omid.library.amazon.adsession.a session : sessions) {
            if (session.f()) {
                active.add(session);
            }
        }
        return active;
    }
}
