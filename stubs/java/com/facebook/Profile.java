// Stand-in for the Facebook Android SDK's com.facebook.Profile (sign-in, not to be had here).
// A plain stand-in: the current profile is the local user's, set by the stand-in login (see
// com.facebook.login.LoginManager) and cleared on log out. The local user has no picture on a
// server, so its picture is the app's icon (the system's default icon before the SDK is set up).
package com.facebook;

import android.content.Context;
import android.net.Uri;

public final class Profile {
    private static Profile currentProfile;

    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static synchronized Profile getCurrentProfile() {
        return currentProfile;
    }

    public static synchronized void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Uri getProfilePictureUri(int width, int height) {
        Context context = FacebookSdk.getApplicationContext();
        if (context == null || context.getApplicationInfo().icon == 0) {
            return Uri.parse("android.resource://android/" + android.R.drawable.sym_def_app_icon);
        }
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + context.getApplicationInfo().icon);
    }
}
