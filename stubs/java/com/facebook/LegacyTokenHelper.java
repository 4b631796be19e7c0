// Stand-in for the Facebook Android SDK's com.facebook.LegacyTokenHelper (sign-in, not to be had
// here): the older token cache, kept as plain values in a preferences file of its own.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * load gives null unless a token is stored, and fills other missing values with null or 0;
 * hasTokenInformation needs a non-empty token and a user id.
 */
public final class LegacyTokenHelper {
    static final String TOKEN_KEY = "token";
    static final String APPLICATION_ID_KEY = "application_id";
    static final String USER_ID_KEY = "user_id";
    static final String EXPIRATION_DATE_KEY = "expires_at";

    private final SharedPreferences cache;

    public LegacyTokenHelper(Context context) {
        cache = context.getSharedPreferences("com.facebook.LegacyTokenHelper", Context.MODE_PRIVATE);
    }

    public Bundle load() {
        if (!cache.contains(TOKEN_KEY)) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putString(TOKEN_KEY, cache.getString(TOKEN_KEY, null));
        bundle.putString(APPLICATION_ID_KEY, cache.getString(APPLICATION_ID_KEY, null));
        bundle.putString(USER_ID_KEY, cache.getString(USER_ID_KEY, null));
        bundle.putLong(EXPIRATION_DATE_KEY, cache.getLong(EXPIRATION_DATE_KEY, 0L));
        return bundle;
    }

    public void clear() {
        cache.edit().clear().apply();
    }

    public static boolean hasTokenInformation(Bundle bundle) {
        if (bundle == null) {
            return false;
        }
        String token = bundle.getString(TOKEN_KEY);
        return token != null && token.length() != 0 && bundle.getString(USER_ID_KEY) != null;
    }
}
