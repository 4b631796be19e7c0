// Stand-in for the Facebook Android SDK's com.facebook.FacebookSdk (sign-in, not to be had here).
// A plain stand-in: it only records that the SDK was set up and keeps the application context.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized boolean isInitialized() {
        return applicationContext != null;
    }

    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }

    /** The stand-in never wrote a token in the legacy format, so there is nothing to upgrade. */
    public static boolean isLegacyTokenUpgradeSupported() {
        return false;
    }
}
