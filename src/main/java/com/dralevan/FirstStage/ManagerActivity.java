/*
 * Lists the apps from a parceled DemoList. For two specific manager app ids it also registers this
 * device as the admin device and offers a talk dialog from the toolbar. onCreate inflates the
 * layout and styles the toolbar. onPostCreate then runs an AsyncTask whose background step reads
 * the intent extras, registers the device for every admin app on the first run only, and builds
 * the adapter. Its UI step attaches the adapter and creates the dialog, so listAdapter and
 * kumaDialog stay null until then and every use must allow for that.
 */
package com.dralevan.FirstStage;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

import unnamed.AdminDialogFragment;
import unnamed.AppUtils;
import android.support.v7.app.AppCompatActivity;
import unnamed.DemoList;
import unnamed.JsonFetcher;
import unnamed.ManagerListAdapter;
import unnamed.R;
import android.support.v7.app.ActionBar;

public class ManagerActivity extends AppCompatActivity {
    /**
     * Default toolbar titles; setupToolbar picks one of them by the default locale.
     */
    private static String adminTitleZh = "Builderly 管理員";
    private static String adminTitleEn = "Builderly Admin";
    public static String receiveHintZh = "使用此裝置接收以下應用程式用戶的Kuma訊息提示";
    public static String receiveHintEn = "Use this device to receive Customer Kuma message from below App.";
    public static String previewModeZh = "(預覽模式)";
    public static String previewModeEn = "(Preview Mode)";
    public static String adminModeZh = "(管理模式)";
    public static String adminModeEn = "(Admin Mode)";
    public static String onZh = "(已開啟)";
    public static String onEn = "(On)";
    public static String offZh = "(已關閉)";
    public static String offEn = "(Off)";
    public static String cleanModeZh = "(簡約模式)";
    public static String cleanModeEn = "(Clean Mode)";

    public String logoutPreviewLabel = "登出預覽模式";
    public String logoutAdminLabel = "登出管理員模式";

    /**
     * Base64-encoded bitmap for the talk menu icon, decoded with BitmapFactory each time
     * onCreateOptionsMenu runs.
     */
    public String kumaIconBase64 = "iVBORw0KGgoAAAANSUhEUgAAADgAAAA4CAYAAACohjseAAABuklEQVRo3u3aTyuEQRzA8e9KCYflNTiIk3BQrsrFWclLEEqNZKRfaRxMEuUdeAFKe6McRMmf4pUIsad12JHSavexjxnWby6/ZnqmZz47zzPzzMwWKpUKrZzaaPGkQAUqUIEKVOB/BrZnuVicnwEWgSGgI2I7X4FLYEesOcxSsdDop5o4vwfM/4JOcWLNWq5AcX4WOAjZe2AFOBFryuJ8U60Va+rduwOYALaAwVA8JdaU8nxE50K8A8bFmqdY3SXWlIGSOH8GXAADwBJQynOQGQ5xNSbuE/QBsCE7kvco+j6gnCZ+/45DLP7INCHWPKfUiTWPOg8qUIEKVKACFahABSpQgQpUoAIVmHlF73x30hW988WfApZDnEzcIe/3f8gbeBvipjjfk6j3eoHNkL1ptF6j+6L7wBjQD5yL88tUN35fIsA6qW78eqAvFG83Wj/L1v0usJCxfYUaZSPAVRPmDbFmPXdgQE5TPZ8YBrq+Afwu7pmPw5ejTL9ws/+T+eJsolID+Bk3ClzXO5v4K/NgTVyrTPTJcDGASXExgElxMd/BJLhYwGS4GMCkuFzmQV0PKlCBClSgAv9wegNiDnyhSoRLRAAAAABJRU5ErkJggg==";

    /**
     * Filled in the background task from the DemoListObject extra, or replaced through
     * setDemoList; the adapter and dialog are built from it.
     */
    public DemoList demoList;

    private ManagerListAdapter listAdapter;
    private RecyclerView listView;
    private AdminDialogFragment kumaDialog;
    /**
     * Base endpoint from the apiUrl extra. updateAdminDevice appends its query to it, so it must
     * be set before updateAllDevices runs, which doInBackground ensures by reading it first.
     */
    private String apiUrl;

    /**
     * Result slot shared with the worker thread in updateAdminDevice: written there and read only
     * after join.
     */
    private Boolean updateStatus;

    // Registers this device for the given app on the server and waits for the result.
    private void updateAdminDevice(final int index) {
        // Only the two manager app ids register a device; for any other id the method does
        // nothing.
        if (AppUtils.getAppId(this).equals("com.zenbetix.appbuilder.manager") || AppUtils.getAppId(this).equals("com.appone.mobilebuilder.manager")) {
            // Reset before each request, so a thrown exception or a reply without status counts as
            // a failure.
            updateStatus = false;
            Thread updateAdminDeviceThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Both placeholder tokens are replaced with this device's Android ID and
                        // the API app id of entry index.
                        final String updateAdminDeviceUrl = (apiUrl + "?action=updateAdminDevice&appid=:app_id&uuid=:device_uuid")
                                .replace(":device_uuid", AppUtils.getAndroidId(ManagerActivity.this))
                                .replace(":app_id", demoList.getAdminAppId(index));

                        AppUtils.logEvent("updateAdminDevice", updateAdminDeviceUrl);

                        // Blocking network fetch on the worker thread; if it throws or the reply
                        // can't be read, the catch below leaves updateStatus false.
                        JSONObject json = JsonFetcher.fetchJson(updateAdminDeviceUrl);
                        if (!json.isNull("status")) {
                            updateStatus = json.getBoolean("status");
                        }
                    } catch (Exception e) {
                        Log.e("e", String.valueOf(e.getMessage()));
                    }
                }
            });
            updateAdminDeviceThread.start();
            try {
                // join makes the caller wait for the request and makes the worker's write to
                // updateStatus visible here. The only caller, through updateAllDevices, is
                // doInBackground, so the wait stays off the UI thread.
                updateAdminDeviceThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Unboxing can't fail because the field was set to false before the thread started.
            if (updateStatus) {
                AppUtils.logEvent("status", "true");
                // Only a true status marks entry index as the admin device; a false one leaves
                // demoList unchanged.
                demoList.setAdminDevice(index, true);
            } else {
                AppUtils.logEvent("status", "false");
            }
        }
    }

    private void setupToolbar() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolBarTitle = toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        toolBarTitle.setTextColor(Color.WHITE);
        String adminTitle;
        switch (AppUtils.getAppId(this)) {
            case "com.appone.mobilebuilder.manager":
                // English unless the locale string contains zh and not en: en_US and fr_FR give
                // English, zh_TW gives Chinese. The default branch below uses the same test.
                if (Locale.getDefault().toString().contains("en") || !Locale.getDefault().toString().contains("zh")) {
                    adminTitle = "Makerly Admin";
                } else {
                    adminTitle = "Makerly 管理員";
                }
                break;
            default:
                if (Locale.getDefault().toString().contains("en") || !Locale.getDefault().toString().contains("zh")) {
                    adminTitle = adminTitleEn;
                } else {
                    adminTitle = adminTitleZh;
                }
        }
        toolBarTitle.setText(adminTitle);

        // Default toolbar colour, overridden for one app id.
        String mainToolbarColor = "#fde017";

        switch (AppUtils.getAppId(this)) {
            case "com.appone.mobilebuilder.manager":
                mainToolbarColor = "#457E9E";
                break;
            default:
                break;
        }
        toolbar.setBackgroundColor(Color.parseColor(mainToolbarColor));

        // Only one app id keeps stat_back and every other id uses left; the chosen drawable is
        // scaled to 60% in both directions.
        int backDrawable = R.drawable.stat_back;
        ActionBar bar = this.getSupportActionBar();
        switch (AppUtils.getAppId(this)) {
            case "com.zenbetix.sports.reformabit":
                backDrawable = R.drawable.stat_back;
                break;
            default:
                backDrawable = R.drawable.left;
        }
        bar.setHomeAsUpIndicator(AppUtils.scaledDrawableFromResource(getResources(), backDrawable, 0.6f, 0.6f));
        // Shows only the up arrow; the title comes from the custom toolbar_title TextView, so the
        // built-in one is hidden.
        this.getSupportActionBar().setDisplayShowHomeEnabled(false);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);

    }

    /**
     * Registers the admin apps one after another; each call blocks until its request ends, so the
     * total time is the sum of all requests.
     */
    private void updateAllDevices() {
        for (int i = 0; i < demoList.getAdminAppCount(); i++) {
            updateAdminDevice(i);
        }
    }

    /**
     * Replaces only this field; it does not rebuild the adapter or dialog, which were given the
     * earlier object.
     */
    public void setDemoList(DemoList demoList) {
        this.demoList = demoList;
    }

    /**
     * Needs listAdapter, which is null until the background task reaches onPostExecute.
     */
    public void refreshList() {
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        System.gc();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_view);
        setupToolbar();
        listView = findViewById(R.id.list_view);
        listView.setBackgroundResource(android.R.color.white);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // For any other app id, returning false keeps the menu from being shown.
        if (AppUtils.getAppId(this).equals("com.zenbetix.appbuilder.manager") || AppUtils.getAppId(this).equals("com.appone.mobilebuilder.manager")) {
            getMenuInflater().inflate(R.menu.main_single_icon, menu);
            byte[] iconBytes = Base64.decode(kumaIconBase64, Base64.DEFAULT);
            Bitmap decodedBitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
            // Tinted white and then scaled to 1.8 times its size for the talk item.
            Bitmap tintedIcon = AppUtils.tintBitmap(decodedBitmap, Color.parseColor("#FFFFFF"));
            menu.findItem(R.id.talk).setVisible(true);
            menu.findItem(R.id.talk).setIcon(AppUtils.scaledDrawableFromBitmap(getResources(), tintedIcon, 1.8f, 1.8f));
            return true;
        } else {
            return false;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is only created once the background setup has finished.
        if (kumaDialog != null) {
            kumaDialog.cancelTasks();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (itemId == R.id.talk) {

            // Shows the dialog only when it exists, no fragment tagged dialog is attached, and it
            // is not visible, so repeated taps don't stack copies. Taps before setup finishes do
            // nothing.
            if ((kumaDialog != null) && (getFragmentManager().findFragmentByTag("dialog") == null) && (!kumaDialog.isVisible())) {
                kumaDialog.show(getFragmentManager(), "dialog");
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // doInBackground runs off the UI thread and onPostExecute on it, so the views are touched
        // only in the latter.
        new AsyncTask() {

            private LinearLayoutManager layoutManager;

            @Override
            protected Object doInBackground(Object[] params) {
                Bundle extras = getIntent().getExtras();
                // Extras are read here, not in onCreate, so demoList and apiUrl stay null until
                // this step runs.
                ManagerActivity.this.demoList = extras.getParcelable("DemoListObject");
                apiUrl = extras.getString("apiUrl");

                SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.KEY), MODE_PRIVATE);
                // Defaults to true, so registration runs on the first launch. The flag is
                // committed as false before registering, so a failed registration is not retried
                // on later launches.
                Boolean firstTimeOperation = sharedPreferences.getBoolean("DemofirstTimeOperation", true);

                if (firstTimeOperation) {
                    SharedPreferences.Editor clearEditor = sharedPreferences.edit();
                    clearEditor.putBoolean("DemofirstTimeOperation", false);
                    // commit writes synchronously, which is acceptable on this background thread.
                    clearEditor.commit();
                    updateAllDevices();
                }

                layoutManager = new LinearLayoutManager(ManagerActivity.this);
                // Built off the UI thread but attached to the RecyclerView only in onPostExecute.
                listAdapter = new ManagerListAdapter(demoList, ManagerActivity.this, apiUrl);

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                listView.setLayoutManager(layoutManager);
                listView.setAdapter(listAdapter);
                // Created last; until here the talk item and onDestroy see null.
                kumaDialog = AdminDialogFragment.newInstance(demoList, apiUrl);
            }
        }.execute();
    }

}
