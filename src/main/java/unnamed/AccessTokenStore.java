/*
 * Keeps the current Facebook access token as JSON in private SharedPreferences. On load, a stored
 * JSON entry is used first. If there is none and the SDK supports upgrading legacy tokens, a token
 * from the legacy cache is moved into SharedPreferences and the legacy copy is cleared. Clearing
 * removes the stored entry and, where supported, empties the legacy cache too.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.LegacyTokenHelper;
import com.facebook.internal.Validate;

import org.json.JSONException;
import org.json.JSONObject;

class AccessTokenStore
{
    private final SharedPreferences sharedPreferences;
    private final AccessTokenStore.TokenCacheFactory cacheFactory;
    private LegacyTokenHelper tokenCache;

    public AccessTokenStore() {
        this(FacebookSdk.getApplicationContext().getSharedPreferences("com.facebook.AccessTokenManager.SharedPreferences", Context.MODE_PRIVATE), new TokenCacheFactory());
    }

    /**
     * Lets callers supply the preferences and the factory for the legacy cache. The public
     * constructor uses the SDK's application context.
     */
    AccessTokenStore(SharedPreferences sharedPreferences, AccessTokenStore.TokenCacheFactory cacheFactory) {
        this.sharedPreferences = sharedPreferences;
        this.cacheFactory = cacheFactory;
    }

    private boolean hasCachedToken() {
        return this.sharedPreferences.contains("com.facebook.AccessTokenManager.CachedAccessToken");
    }

    private AccessToken loadCachedToken() {
        String json = this.sharedPreferences.getString("com.facebook.AccessTokenManager.CachedAccessToken", null);
        if(json != null) {
            try {
                // Unparseable JSON falls through to return null, so a corrupted entry loads as no
                // token.
                return AccessToken.createFromJSONObject(new JSONObject(json));
            } catch (JSONException e) {
                ;
            }
        }

        return null;
    }

    private boolean canUseLegacyToken() {
        return FacebookSdk.isLegacyTokenUpgradeSupported();
    }

    private AccessToken loadLegacyToken() {
        Bundle bundle = this.getTokenCache().load();
        // Returns null when the legacy cache holds no bundle or the bundle lacks token
        // information.
        return bundle != null && LegacyTokenHelper.hasTokenInformation(bundle)?AccessToken.createFromLegacyCache(bundle):null;
    }

    private LegacyTokenHelper getTokenCache() {
        // The legacy cache is created at most once. The check is repeated under the lock so that
        // two threads cannot both create it.
        if(this.tokenCache == null) {
            synchronized(this) {
                if(this.tokenCache == null) {
                    this.tokenCache = this.cacheFactory.createCache();
                }
            }
        }

        return this.tokenCache;
    }

    public AccessToken loadCurrentToken() {
        if (hasCachedToken()) {
            // Once the key exists, its value is used even if it cannot be parsed, and the legacy
            // cache is not consulted.
            return loadCachedToken();
        }
        if (!canUseLegacyToken()) {
            return null;
        }
        AccessToken token = loadLegacyToken();
        if (token != null) {
            // Moves the legacy token: it is written into preferences first and only then cleared
            // from the legacy cache, so later loads take the first branch.
            saveToken(token);
            getTokenCache().clear();
        }
        return token;
    }

    public void saveToken(AccessToken token) {
        // A null token throws before anything is written.
        Validate.notNull(token, "accessToken");

        try {
            JSONObject json = token.toJSONObject();
            this.sharedPreferences.edit().putString("com.facebook.AccessTokenManager.CachedAccessToken", json.toString()).apply();
        } catch (JSONException e) {
            // If the token cannot become JSON, nothing is written and no error reaches the caller.
            ;
        }

    }

    public void clearToken() {
        this.sharedPreferences.edit().remove("com.facebook.AccessTokenManager.CachedAccessToken").apply();
        if(this.canUseLegacyToken()) {
            this.getTokenCache().clear();
        }

    }

    static class TokenCacheFactory
    {
        TokenCacheFactory() {
        }

        public LegacyTokenHelper createCache() {
            return new LegacyTokenHelper(FacebookSdk.getApplicationContext());
        }
    }
}
