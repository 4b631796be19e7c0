package com.zenbetix.como.library;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import unnamed.AppBootstrap;
import unnamed.AppComponent;
import unnamed.AppLogger;
import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.AppUtils;
import unnamed.CategoryIndex;
import unnamed.ChatHistory;
import unnamed.ContactRepository;
import unnamed.DiskCache;
import unnamed.DrawerImageCallback;
import unnamed.DrawerImageHolder;
import unnamed.HistoryAdapter;
import unnamed.HttpClientBuilder;
import unnamed.HttpDownloader;
import unnamed.IconDrawable;
import unnamed.ImageLoader;
import unnamed.ImageRequests;
import unnamed.MemoryCache;
import unnamed.MultiDexInstaller;
import unnamed.NavConfig;
import unnamed.ProfilePlaceholder;
import unnamed.ProviderNotAvailableException;
import unnamed.ProviderRepairableException;
import unnamed.R;
import unnamed.Reloadable;
import unnamed.SecurityProviderInstaller;
import unnamed.StringResolver;
import unnamed.TalkAdapter;
import unnamed.TalkViewDialog;
import unnamed.ThemeColors;

/**
 * Application subclass holding process-wide state in static fields. Most of them are only filled
 * by the main process during onCreate.
 */
public class App extends Application {

    public static Reloadable userConfig;
    public static Reloadable adminConfig;
    public static AppState dataStore;
    public static HistoryAdapter syncManager;
    public static TalkAdapter pushRegistry;
    public static TalkViewDialog downloader;
    public static ImageLoader imageRequestManager;
    public static AppLogger logger;
    public static StringResolver imageLoader;

    public static int buildNumber;
    public static String apiBaseUrl;
    public static int screenWidth;
    public static boolean debugMode;

    public static int appIndex;

    public static ChatHistory resourceHolder;
    public static ThemeColors themeManager;
    public static CategoryIndex navigator;
    public static ContactRepository sessionStore;

    public static AppSettings preferenceStore;
    public static NavConfig cacheStore;
    public static String appId;
    public static String appName;

    public static String appKey;
    public static String packageLabel;
    public static String channelName;

    private AppComponent appComponent;

    public static String tokenKey = "FB_HaveToken";
    public static String noProfileKey = "FB_NoProfile";
    public static String haveProfileKey = "FB_HaveProfile";
    public static String noTokenKey = "FB_NoToken";

    public static String deviceToken;
    public static Typeface appTypeface;

    public static String getAppId() {
        return appId;
    }

    public static String getAppName() {
        return appName;
    }

    public static int getAppIndex() {
        return appIndex;
    }

    // Returns the component held by the running application instance.
    public static AppComponent getAppComponent(Context context) {
        // The cast holds only while App is the application class. In a secondary process this
        // returns null, because onCreate exits before assigning appComponent.
        return ((App) context.getApplicationContext()).appComponent;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so whatever it installs is in place before any other app code in
        // this process executes.
        MultiDexInstaller.install(this);
    }

    /**
     * Creates the AppState only once, so repeated calls keep the first instance. Returns false
     * only if construction throws.
     */
    public static boolean initDataStore() {
        try {
            if (dataStore == null) {
                dataStore = new AppState();
            }
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void refreshSync() {
        // syncManager is never assigned in this class, so callers must set it first.
        syncManager.releasePlayer();
    }

    public static void setAdminConfig(Reloadable config) {
        adminConfig = config;
    }

    public static void setUserConfig(Reloadable config) {
        userConfig = config;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.logEvent("App", "onCreate");

        // Secondary processes skip all setup below. Image loading, TLS setup and the drawer
        // callback exist only in the main process.
        if (AppBootstrap.isSecondaryProcess(this)) {
            return;
        }

        appComponent = AppBootstrap.create(this);

        try {
            // Provider installation and TLS context failures are only logged, and startup
            // continues without them.
            SecurityProviderInstaller.installIfNeeded(getApplicationContext());
            SSLContext sslContext;
            sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, null);
            SSLEngine sslengine = sslContext.createSSLEngine();
        } catch (ProviderNotAvailableException e) {
            e.printStackTrace();
        } catch (ProviderRepairableException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        // The memory class is the per-app heap limit in megabytes.
        int memClass = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryClass();
        AppUtils.logEvent("RAM", memClass + "");
        AppUtils.logEvent(getPackageName(), getPackageName());

        // External cache can be null when shared storage is unavailable, so fall back to internal
        // cache.
        File cacheDir = getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = getCacheDir();
        }

        ImageLoader.Builder builder = new ImageLoader.Builder(getApplicationContext());
        HttpClientBuilder downloader = new HttpClientBuilder();
        // Disk cache limit: 100 * 1024 * 1024 = 104,857,600 bytes.
        downloader.setCache(new DiskCache(cacheDir, 100 * 1024 * 1024));

        // RGB_565 stores 2 bytes per pixel with no alpha, half the size of ARGB_8888. A 1080x1920
        // bitmap takes about 4 MB instead of 8 MB. Memory cache: 20 * 1024 * 1024 = 20,971,520
        // bytes.
        imageRequestManager = builder
                .downloader(new HttpDownloader(downloader))
                .bitmapConfig(Bitmap.Config.RGB_565)
                .memoryCache(new MemoryCache(20 * 1024 * 1024))
                .loggingEnabled(false)
                .build();

        try {
            // If the global instance cannot be set, startup continues, and imageRequestManager
            // still refers to the loader built above.
            ImageLoader.setInstance(imageRequestManager);
        } catch (IllegalStateException e) {

        }


        AppBootstrap.create(this);

        DrawerImageHolder.setCallback(new DrawerImageCallback() {
            @Override
            public Drawable placeholder(Context ctx, String tag) {
                // Tags are matched by enum name. Any other tag falls through to the default
                // placeholder.
                if (DrawerImageHolder.DrawerPlaceholder.PROFILE.name().equals(tag)) {
                    return ProfilePlaceholder.create(ctx);
                } else if (DrawerImageHolder.DrawerPlaceholder.ACCOUNT_HEADER.name().equals(tag)) {
                    return new IconDrawable(ctx).icon(" ").color(R.color.primary).size(56);
                } else if ("customUrlItem".equals(tag)) {
                    return new IconDrawable(ctx).icon(" ").color(R.color.md_red_500).size(56);
                }
                //we use the default implementation
                return super.placeholder(ctx, tag);
            }

            @Override
            public void load(ImageView imageView, Uri uri, Drawable placeholder) {
                ImageRequests.with(imageView.getContext()).load(uri).placeholder(placeholder).into(imageView);
            }
        });

    }

}
