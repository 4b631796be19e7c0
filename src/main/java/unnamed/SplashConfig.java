package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app configuration, built from the config JSON that SplashLoader downloads (getAppConfig)
 * and caches in the file APPCONFIGTXT. stubs/data/config-fields.md lists its fields.
 */
public class SplashConfig {

    /** True once the whole configuration was read. */
    public boolean loaded;
    /**
     * True when the configuration names a server ("apiUrl") other than the one in use; the new
     * address is then stored as the preference "apiUrlInUse", so the next start uses it.
     */
    public boolean apiUrlChanged;
    /** The config's optional "header" object, kept as it is. */
    public JSONObject headerConfig;

    private int loaderMode;
    private String baseUrl;
    private String appCode;
    private String appName;
    private String layoutMode;
    private String splashUrl;

    private ThemeColors themeColors;
    private StringResolver stringResolver;
    private ContactRepository contactRepository;
    private CategoryIndex navigation;
    private NavConfig navConfig;
    private AppLogger iconStore;
    private AppSettings appSettings;

    public SplashConfig(JSONObject source, Activity activity, int loaderMode) {
        this.loaderMode = loaderMode;
        try {
            SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.KEY), Context.MODE_PRIVATE);
            String apiUrlInUse = prefs.getString("apiUrlInUse", AppUtils.apiUrl);
            baseUrl = source.optString("apiUrl", apiUrlInUse);
            if (!baseUrl.equals(apiUrlInUse)) {
                prefs.edit().putString("apiUrlInUse", baseUrl).commit();
                apiUrlChanged = true;
            }

            appCode = source.optString("appId", AppUtils.getAppId(activity));
            appName = source.getString("appName");
            layoutMode = source.optString("layoutMode", "0");
            splashUrl = source.optString("splash", null);
            headerConfig = source.optJSONObject("header");

            themeColors = new ThemeColors(source.getJSONObject("theme"));
            stringResolver = new StringResolver(source.getJSONObject("labels"));
            appSettings = new AppSettings(source.getJSONArray("languages"));
            navigation = new CategoryIndex(source.getJSONObject("navigation"));
            navConfig = new NavConfig(source.getJSONObject("navConfig"));
            iconStore = new AppLogger(source.getJSONObject("icons"));
            contactRepository = new ContactRepository(source.getJSONObject("contents"));
            loaded = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ThemeColors getThemeColors() {
        return themeColors;
    }

    public StringResolver getStringResolver() {
        return stringResolver;
    }

    public ContactRepository getContactRepository() {
        return contactRepository;
    }

    public CategoryIndex getNavigation() {
        return navigation;
    }

    public NavConfig getNavConfig() {
        return navConfig;
    }

    public AppLogger getIconStore() {
        return iconStore;
    }

    public AppSettings getAppSettings() {
        return appSettings;
    }

    /** The address of the app's server. */
    public String getBaseUrl() {
        return baseUrl;
    }

    /** The app's id on its server. */
    public String getAppCode() {
        return appCode;
    }

    /** The label key of the app's name. */
    public String getAppName() {
        return appName;
    }

    /** "0": left drawer, "1": bottom tabs. */
    public String getLayoutMode() {
        return layoutMode;
    }

    /** The SplashLoader mode the configuration was loaded in (MODE_APP, MODE_ADMIN …). */
    public int getLoaderMode() {
        return loaderMode;
    }

    /** The address of the splash image, or null for the app's own splash. */
    public String getSplashUrl() {
        return splashUrl;
    }
}
