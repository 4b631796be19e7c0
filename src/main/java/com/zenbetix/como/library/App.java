/*
 * Application class that sets up process-wide services at start and holds shared state in public
 * static fields used across the app. onCreate does nothing more when running in the leak analyzer
 * process. Otherwise it installs leak watching, updates the security provider, tries a TLSv1.2
 * context, and builds the Picasso instance with a disk-cached OkHttp downloader that other classes
 * use as imageRequestManager. It also registers that instance as the Picasso singleton, and the
 * drawer image loader fetches through Picasso.with.
 */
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

import org.json.JSONObject;

import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import unnamed.AppLogger;
import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.AppUtils;
import unnamed.CategoryIndex;
import unnamed.ChatHistory;
import unnamed.ContactRepository;
import com.squareup.okhttp.Cache;
import com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;
import unnamed.HistoryAdapter;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.OkHttpDownloader;
import com.mikepenz.iconics.IconicsDrawable;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.LruCache;
import android.support.multidex.MultiDex;
import unnamed.NavConfig;
import com.mikepenz.materialdrawer.util.DrawerUIUtils;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import unnamed.R;
import unnamed.Reloadable;
import com.google.android.gms.security.ProviderInstaller;
import unnamed.StringResolver;
import unnamed.TalkAdapter;
import unnamed.TalkViewDialog;
import unnamed.ThemeColors;

public class App extends Application {

    /**
     * Reload callbacks stored by the two setters below; being static, they keep a reference to
     * whatever set them until replaced.
     */
    public static Reloadable userReloadListener;
    public static Reloadable adminReloadListener;
    public static AppState dataStore;
    public static HistoryAdapter historyAdapter;
    public static TalkAdapter conversationRecycleAdapter;
    public static TalkViewDialog talkDialog;
    /**
     * Built in onCreate; it stays null in the analyzer process, where onCreate returns early.
     */
    public static Picasso imageRequestManager;
    public static AppLogger iconStore;
    public static StringResolver stringResolver;

    public static int talkItemIndex;
    public static String apiBaseUrl;
    public static int loaderMode;
    public static boolean debugMode;

    public static int productIndex;
    public static String productLabel;

    public static ChatHistory chatHistory;
    public static ThemeColors themeManager;
    public static CategoryIndex navigation;
    public static ContactRepository contactRepository;

    public static AppSettings appSettings;
    public static NavConfig navConfig;
    public static String productId;
    public static String appName;

    public static String appCode;
    public static String packageLabel;
    public static String channelName;
    public static String talkTitle;
    public static JSONObject headerConfig;

    private RefWatcher refWatcher;

    public static String tokenKey = "FB_HaveToken";
    public static String noProfileKey = "FB_NoProfile";
    public static String haveProfileKey = "FB_HaveProfile";
    public static String noTokenKey = "FB_NoToken";

    public static String deviceToken;
    public static Typeface appTypeface;

    public static String getProductId() {
        return productId;
    }

    public static String getProductLabel() {
        return productLabel;
    }

    public static int getProductIndex() {
        return productIndex;
    }

    // Returns the RefWatcher held by the running application instance.
    public static RefWatcher getRefWatcher(Context context) {
        // The cast holds only while App is the application class. In a secondary process this
        // returns null, because onCreate exits before assigning refWatcher.
        return ((App) context.getApplicationContext()).refWatcher;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, before classes from secondary dex files are loaded.
        MultiDex.install(this);
    }

    /**
     * Creates the store once; later calls keep the existing instance and return true. Returns
     * false only if the AppState constructor throws.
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

    public static void releaseHistoryPlayer() {
        // historyAdapter is never assigned in this class, so callers must set it first.
        historyAdapter.releasePlayer();
    }

    public static void setAdminReloadListener(Reloadable listener) {
        adminReloadListener = listener;
    }

    public static void setUserReloadListener(Reloadable listener) {
        userReloadListener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.logEvent("App", "onCreate");

        // The leak analyzer runs in its own process, which needs none of the setup below.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            return;
        }

        refWatcher = LeakCanary.install(this);

        try {
            // Updates the security provider through Play services; each of the four failures below
            // is printed and startup continues.
            ProviderInstaller.installIfNeeded(getApplicationContext());
            SSLContext sslContext;
            sslContext = SSLContext.getInstance("TLSv1.2");
            // Null arguments select the default key managers, trust managers and random source.
            sslContext.init(null, null, null);
            sslContext.createSSLEngine();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        // Memory class in megabytes, used here only for logging.
        int memClass = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryClass();
        AppUtils.logEvent("RAM", memClass + "");
        AppUtils.logEvent(getPackageName(), getPackageName());

        // getExternalCacheDir returns null when external storage is unavailable, so the internal
        // cache directory is used instead.
        File cacheDir = getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = getCacheDir();
        }

        Picasso.Builder builder = new Picasso.Builder(getApplicationContext());
        OkHttpClient downloader = new OkHttpClient();
        // Disk cache of 100 * 1024 * 1024 = 104,857,600 bytes for downloaded images.
        downloader.setCache(new Cache(cacheDir, 100 * 1024 * 1024));

        // RGB_565 stores 2 bytes per pixel instead of 4, halving bitmap memory. The memory cache
        // is capped at 20 * 1024 * 1024 = 20,971,520 bytes.
        imageRequestManager = builder
                .downloader(new OkHttpDownloader(downloader))
                .defaultBitmapConfig(Bitmap.Config.RGB_565)
                .memoryCache(new LruCache(20 * 1024 * 1024))
                .loggingEnabled(false)
                .build();

        try {
            // setSingletonInstance throws IllegalStateException when a singleton already exists,
            // for example after Picasso.with ran first; the empty catch lets startup go on.
            Picasso.setSingletonInstance(imageRequestManager);
        } catch (IllegalStateException e) {

        }


        LeakCanary.install(this);

        // Drawer images load through Picasso.with, which returns the instance built above when
        // registering it as the singleton succeeded.
        DrawerImageLoader.init(new AbstractDrawerImageLoader() {
            @Override
            public Drawable placeholder(Context ctx, String tag) {
                // Profile, account header and customUrlItem tags get their own placeholders; any
                // other tag falls back to the library default.
                if (DrawerImageLoader.Tags.PROFILE.name().equals(tag)) {
                    return DrawerUIUtils.getPlaceHolder(ctx);
                } else if (DrawerImageLoader.Tags.ACCOUNT_HEADER.name().equals(tag)) {
                    // Blank icon text over a colour fill, sized 56 dp.
                    return new IconicsDrawable(ctx).iconText(" ").backgroundColorRes(R.color.primary).sizeDp(56);
                } else if ("customUrlItem".equals(tag)) {
                    return new IconicsDrawable(ctx).iconText(" ").backgroundColorRes(R.color.md_red_500).sizeDp(56);
                }
                //we use the default implementation
                return super.placeholder(ctx, tag);
            }

            @Override
            public void set(ImageView imageView, Uri uri, Drawable placeholder) {
                Picasso.with(imageView.getContext()).load(uri).placeholder(placeholder).into(imageView);
            }
        });

    }

}
