// Stand-in for the SafeDK SDK (not served here): the hook run before Application.onCreate (no-op).
package com.safedk.android.internal;

import android.content.Context;

public class DexBridge {
    public static void appClassOnCreateBefore(Context context) {
    }
}
