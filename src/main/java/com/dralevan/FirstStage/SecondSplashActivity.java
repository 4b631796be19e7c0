/*
 * Splash screen for one entry of a DemoList. It shows the entry's icon, then starts a SplashLoader
 * in admin, demo or promote mode and passes itself as that loader's DeviceActionListener. onCreate
 * reads the list, API url and index from the intent and calls showSplash, which starts the loader
 * once the icon load succeeds or fails, or at once when there is no icon url. When onDeviceAction
 * gets a splash url, it loads that image after a delay, fades it in and then calls onCancel on the
 * listener it was given.
 */
package com.dralevan.FirstStage;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.zenbetix.como.library.App;
import com.dralevan.utility.firebase.MyFirebaseMessagingService;

import unnamed.AppUtils;
import android.support.v4.content.ContextCompat;
import unnamed.DemoList;
import unnamed.DeviceActionListener;
import com.squareup.picasso.Target;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import unnamed.LoadingDialog;
import unnamed.R;
import unnamed.SplashLoader;

public class SecondSplashActivity extends Activity implements DeviceActionListener {
    private DemoList demoList;
    private SharedPreferences preferences;
    /**
     * Null until startTask runs; onBackPressed and cancelTask check for that.
     */
    private SplashLoader currentTask = null;
    private LoadingDialog loadingDialog;
    private ImageView splashImage;
    private String apiUrl;
    /**
     * Position of the entry in demoList, from the AppIndex extra; getInt gives 0 when the extra is
     * missing.
     */
    private int appIndex;

    private void showSplash() {
        setContentView(R.layout.splashscreen);

        splashImage = findViewById(R.id.splashscreen);
        splashImage.setBackgroundColor(ContextCompat.getColor(SecondSplashActivity.this, R.color.white));
        // Covers the icon load; both Picasso callbacks close it before starting the loader.
        loadingDialog = new LoadingDialog(SecondSplashActivity.this, ContextCompat.getColor(SecondSplashActivity.this, R.color.gray_white));
        loadingDialog.show();

        // Without an icon url the loader starts right away, without waiting for any image.
        if (demoList.getIconUrl(appIndex) == null) {
            startTask();
        } else {
            // fit() sizes the request to the ImageView, so it waits for layout. Success and error
            // both lead to startTask, so a broken icon never holds back the loader.
            App.imageRequestManager.load(demoList.getIconUrl(appIndex)).fit().centerCrop().into(splashImage, new Callback() {
                @Override
                public void onSuccess() {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.cancel();
                    }
                    startTask();

                }

                @Override
                public void onError() {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.cancel();
                    }
                    startTask();
                }
            });
        }
    }

    private void startTask() {
        // The entry's mode string picks the loader mode. admin stores demoList.adminToken under
        // admin_token, demo stores an empty token, and any other value gives promote mode with an
        // empty token.
        if (demoList.getEntry(appIndex).getMode().equals("admin")) {
            currentTask = new SplashLoader(SecondSplashActivity.this, apiUrl, demoList.getAppId(appIndex), this, SplashLoader.MODE_ADMIN);
            SharedPreferences.Editor preferenceEditor = preferences.edit();
            preferenceEditor.putString("admin_token", demoList.adminToken);
            preferenceEditor.commit();
        } else if (demoList.getEntry(appIndex).getMode().equals("demo")) {
            currentTask = new SplashLoader(SecondSplashActivity.this, apiUrl, demoList.getAppId(appIndex), this, SplashLoader.MODE_DEMO);
            SharedPreferences.Editor preferenceEditor = preferences.edit();
            preferenceEditor.putString("admin_token", "");
            preferenceEditor.commit();
        } else {
            currentTask = new SplashLoader(SecondSplashActivity.this, apiUrl, demoList.getAppId(appIndex), this, SplashLoader.MODE_PROMOTE);
            SharedPreferences.Editor preferenceEditor = preferences.edit();
            preferenceEditor.putString("admin_token", "");
            preferenceEditor.commit();
        }
        // In every mode the loader starts first, then the device subscribes to the admin topic for
        // the same app id.
        currentTask.execute();
        MyFirebaseMessagingService.subscribeToAdminTopic(demoList.getAppId(appIndex));
    }

    /**
     * Callers must check isTaskNull first, since currentTask is null before startTask.
     */
    private AsyncTask.Status getTaskStatus() {
        return currentTask.getStatus();
    }

    private boolean isTaskNull() {
        return currentTask == null;
    }

    private void cancelTask() {
        if (currentTask != null) {
            // cancel(true) lets AsyncTask interrupt the thread if the work is already running.
            currentTask.cancel(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        demoList = extras.getParcelable("DemoListObject");
        apiUrl = extras.getString("apiUrl");
        appIndex = extras.getInt("AppIndex");
        preferences = getSharedPreferences(getString(R.string.KEY), MODE_PRIVATE);
        showSplash();
    }

    @Override
    protected void onDestroy() {
        cancelTask();
        // An icon still loading would start the loader after the activity is gone.
        App.imageRequestManager.cancelRequest(splashImage);

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        if (!isTaskNull()) {
            // A pending or running loader is cancelled and the activity then closes normally; with
            // no loader yet, back also closes it.
            if (getTaskStatus() == AsyncTask.Status.PENDING || getTaskStatus() == AsyncTask.Status.RUNNING) {
                cancelTask();
            } else if (getTaskStatus() == AsyncTask.Status.FINISHED) {
                // Back is ignored once the loader has finished.
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onDeviceAction(final DeviceActionListener listener, String splash, String promoteSplashUrl) {
        if (splash != null) {

            AppUtils.logEvent("splash", splash);

            // Waits 2000 ms before loading the splash image. notifyDone() adds another 2000 ms, so
            // onCancel comes at least 4 s after this call plus the load time.
            new Handler().postDelayed(new Runnable() {
                public void run() {

                    Target splashCallback = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                            AppUtils.logEvent("loading image", "animation");

                            // Both animators start together on the same ALPHA property, with the
                            // new bitmap set between them.
                            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(splashImage, View.ALPHA, 1f, 0f);
                            fadeOut.setDuration(800);
                            fadeOut.start();
                            splashImage.setImageBitmap(bitmap);

                            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(splashImage, View.ALPHA, 0f, 1f);
                            fadeIn.setDuration(800);
                            fadeIn.start();

                            notifyDone();

                        }

                        @Override
                        public void onPrepareLoad(Drawable placeholder) {

                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {


                            // A failed load still ends the splash through notifyDone, so the
                            // listener gets onCancel whether the image loads or not.
                            notifyDone();
                        }

                        private void notifyDone() {
                            AppUtils.logEvent("notifyDone()", "load");
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    if (listener != null) {
                                        listener.onCancel();
                                    }
                                }

                            }, 2000);

                        }
                    };

                    // Picasso keeps Target objects only weakly, so storing it as the view's tag
                    // keeps it alive until the load calls back.
                    splashImage.setTag(splashCallback);
                    // Resized to the screen width and height with centerInside, so the whole image
                    // fits without cropping.
                    App.imageRequestManager.load(splash).resize((int) AppUtils.getScreenWidth(SecondSplashActivity.this), (int) AppUtils.getScreenHeight(SecondSplashActivity.this)).centerInside().into(splashCallback);

                }

            }, 2000);

        } else {
            // With no splash, the listener is cancelled immediately, without any delay.
            if (listener != null)
                listener.onCancel();

        }
    }

    /**
     * Empty: this activity takes no action when it is itself cancelled as a listener.
     */
    @Override
    public void onCancel() {

    }
}
