package com.ralnoren.android.host;

import com.ralnoren.android.TvGuideApplication;

/**
 * The app as the Robolectric host starts it: before onCreate it does what Android does for a new
 * process (fresh static state, the manifest's content providers installed), and it points the
 * app at the API stand-in server on this machine.
 */
public class HostApplication extends TvGuideApplication {

    @Override
    public void onCreate() {
        Host.newProcess(this);
        super.onCreate();
    }
}
