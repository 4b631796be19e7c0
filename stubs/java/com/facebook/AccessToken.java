// Stand-in for the Facebook Android SDK's com.facebook.AccessToken (sign-in, not to be had here).
// A plain stand-in: the current token is held in memory. It is set when the stand-in login button
// signs the local user in (see com.facebook.login.LoginManager) and cleared by LoginManager.logOut.
// Registered AccessTokenTrackers hear of each change on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class AccessToken {
    private static AccessToken currentAccessToken;
    static final List<AccessTokenTracker> trackers = new ArrayList<>();

    private final String token;
    private final String applicationId;
    private final String userId;
    private final Date expires;

    /**
     * Null or empty token, application id and user id are all accepted here, while the Facebook
     * SDK's AccessToken constructor rejects each of them with an exception.
     */
    public AccessToken(String token, String applicationId, String userId, Date expires) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
        this.expires = expires;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * The token lives only in the static field, so it is gone after a restart; the SDK's setter
     * also writes it to the SDK's token cache, from which it is loaded again at start-up.
     */
    public static void setCurrentAccessToken(final AccessToken accessToken) {
        final AccessToken old;
        final List<AccessTokenTracker> listeners;
        synchronized (AccessToken.class) {
            old = currentAccessToken;
            currentAccessToken = accessToken;
            listeners = new ArrayList<>(trackers);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AccessTokenTracker tracker : listeners) {
                    if (tracker.isTracking()) {
                        tracker.onCurrentAccessTokenChanged(old, accessToken);
                    }
                }
            }
        });
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getUserId() {
        return userId;
    }

    public Date getExpires() {
        return expires;
    }

    public boolean isExpired() {
        return expires != null && new Date().after(expires);
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("token", token);
        json.put("application_id", applicationId);
        json.put("user_id", userId);
        json.put("expires_at", expires == null ? 0L : expires.getTime());
        return json;
    }

    public static AccessToken createFromJSONObject(JSONObject json) throws JSONException {
        long expiresAt = json.getLong("expires_at");
        return new AccessToken(json.getString("token"), json.optString("application_id", null),
                json.getString("user_id"), expiresAt == 0L ? null : new Date(expiresAt));
    }

    /** Reads a token written in the format of LegacyTokenHelper. */
    public static AccessToken createFromLegacyCache(Bundle bundle) {
        if (!LegacyTokenHelper.hasTokenInformation(bundle)) {
            return null;
        }
        long expiresAt = bundle.getLong(LegacyTokenHelper.EXPIRATION_DATE_KEY, 0L);
        return new AccessToken(bundle.getString(LegacyTokenHelper.TOKEN_KEY),
                bundle.getString(LegacyTokenHelper.APPLICATION_ID_KEY),
                bundle.getString(LegacyTokenHelper.USER_ID_KEY),
                expiresAt == 0L ? null : new Date(expiresAt));
    }
}
