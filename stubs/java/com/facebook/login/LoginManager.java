// Stand-in for the Facebook Android SDK's com.facebook.login.LoginManager (sign-in, not to be had
// here). A plain stand-in: logging in makes an access token and profile for one local user on the
// device and hands a LoginResult to the registered callback; logging out clears them. No one is
// logged in until a login is asked for (the stand-in LoginButton asks when it is pressed).
package com.facebook.login;

import android.app.Fragment;
import android.content.Context;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.Profile;

import java.util.Collection;
import java.util.HashSet;
import java.util.UUID;

public class LoginManager {
    /** The local user that the stand-in signs in. */
    public static final String LOCAL_USER_ID = "100000000000001";
    public static final String LOCAL_USER_NAME = "Local User";
    public static final String LOCAL_USER_EMAIL = "local.user@example.com";

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** Signs the local user in at once, granting the permissions asked for. */
    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        String applicationId = null;
        Context context = FacebookSdk.getApplicationContext();
        if (context != null) {
            int id = context.getResources().getIdentifier("facebook_app_id", "string", context.getPackageName());
            if (id != 0) {
                applicationId = context.getString(id);
            }
        }
        AccessToken token = new AccessToken(UUID.randomUUID().toString().replace("-", ""), applicationId,
                LOCAL_USER_ID, null);
        Profile.setCurrentProfile(new Profile(LOCAL_USER_ID, LOCAL_USER_NAME));
        AccessToken.setCurrentAccessToken(token);
        if (callback != null) {
            callback.onSuccess(new LoginResult(token, new HashSet<>(permissions), new HashSet<String>()));
        }
    }

    public void logOut() {
        Profile.setCurrentProfile(null);
        AccessToken.setCurrentAccessToken(null);
    }
}
