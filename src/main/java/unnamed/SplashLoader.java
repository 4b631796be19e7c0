/*
 * Runs the splash-screen startup work off the main thread and then routes the app to a splash
 * screen, an error dialog or a restart. The background step refreshes stored member login state
 * from the server, checks whether the app is promoted, and fetches the app configuration. It
 * checks that configuration against an MD5 value and caches it in a private file. It records the
 * outcome in the status field and the Boolean result, which handleResult turns into a dialog, a
 * navigator call or an activity recreate. The static launch mode set by the constructor is shared
 * with launchMain, which opens MainActivity when onCancel runs.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.zenbetix.como.library.App;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.dralevan.SecondStage.MainActivity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Raw AsyncTask, so doInBackground hands loadSplash's Boolean back as an Object, and onPostExecute
 * casts it back before passing it to handleResult.
 */
public class SplashLoader extends AsyncTask implements ActionCallback, DeviceActionListener {

    private Activity activity;
    private LoadingDialog progressDialog;

    private String baseUrl;
    private String version;
    private String configUrl;

    /**
     * These fields are filled from the getAppConfig response, and a key that is missing or null
     * leaves its field unchanged. configJson and configMd5 are compared in loadSplash before
     * anything is cached.
     */
    private String configJson;
    private String configMd5;
    /**
     * This is the outcome code that handleResult switches on. It holds the server's Status value,
     * or one set locally: "S", "MD5_ERR", "R" or "001".
     */
    private String status;

    private String appId;

    private JSONObject config;
    /**
     * This listener receives the chosen splash URLs in changeSplashScreen, together with this
     * loader as the first argument.
     */
    private DeviceActionListener navigator;
    private SplashConfig splashConfig;

    private SharedPreferences prefs;

    /**
     * The four modes are plain ints 0 to 3, compared with ==, and they select the mode suffix on
     * the config URL and the promote check.
     */
    public static int MODE_APP = 1;
    public static int MODE_ADMIN = 0;
    public static int MODE_DEMO = 2;
    public static int MODE_PROMOTE = 3;
    /**
     * Both are written only by the promote check in loadSplash, and both are read by
     * changeSplashScreen. They start as false and null, so an app that skips the check is treated
     * as not promoted.
     */
    private boolean promote = false;
    private String  splashUrl;

    /**
     * The field is static, so the constructor of the most recent loader sets the mode seen by
     * every instance and by the static launchMain.
     */
    private static int launchMode;

    /**
     * This holds this same instance. It is passed to dialogs and to the navigator as the callback
     * or listener.
     */
    private SplashLoader self = this;

    private FirebaseAnalytics analytics;


    /**
     * Only stores its inputs and opens the preferences file named by the KEY string resource; no
     * network work happens until the task is executed.
     */
    public SplashLoader(Activity activity, String baseUrl, String appId, DeviceActionListener navigator, int loaderMode) {
        this.activity = activity;
        this.baseUrl = baseUrl;
        this.navigator = navigator;
        this.splashConfig = null;
        this.prefs = activity.getSharedPreferences(activity.getString(R.string.KEY), Context.MODE_PRIVATE);
        this.appId = appId;
        this.launchMode = loaderMode;
        analytics = FirebaseAnalytics.getInstance(activity);
    }

    /**
     * Reads the config cached by writeCachedConfig. A missing file raises an IOException and text
     * that is not valid JSON raises a JSONException, and both reach the caller.
     */
    public static JSONObject readCachedConfig(Context context) throws IOException, JSONException {
        StringBuffer buffer = new StringBuffer("");
        String line = "";
        FileInputStream fis = context.openFileInput("APPCONFIGTXT");
        InputStreamReader sr = new InputStreamReader(fis);
        BufferedReader br = new BufferedReader(sr);

        // Lines are appended with no separator between them. This is harmless for JSON, because
        // the file holds one serialized object.
        while ((line = br.readLine()) != null) {
            buffer.append(line);
        }

        // Closing the reader closes the wrapped file stream as well.
        sr.close();
        return new JSONObject(buffer.toString());
    }


    /**
     * The text is parsed first, so invalid JSON throws before the file is opened and an older
     * cached copy is left in place. The parsed object is returned so the caller need not parse it
     * again.
     */
    private static JSONObject writeCachedConfig(Context context, String configJson) throws IOException, JSONException {
        JSONObject config = new JSONObject(configJson);

        FileOutputStream fos = context.openFileOutput("APPCONFIGTXT", Context.MODE_PRIVATE);
        // The object is written in its compact re-serialized form, using the platform default
        // charset, and replaces the old file in MODE_PRIVATE.
        fos.write(config.toString().getBytes());
        fos.close();

        return config;
    }

    /**
     * Opens MainActivity with the shared static launch mode under the "adminMode" extra, then
     * finishes the splash activity. The splashConfig argument is not read here.
     */
    private static void launchMain(Activity activity, SplashConfig splashConfig) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("adminMode", launchMode);
        activity.startActivity(intent);

        // Every app, the builder apps included, closes the splash activity
        switch(AppUtils.getAppId(activity)) {
            case "com.zenbetix.demo.appbuilder":
            case "com.zenbetix.appbuilder.manager":
            case "com.appone.mobilebuilder.manager":
            default:
                activity.finish();
                break;
        }
    }

    /**
     * Runs on the background thread, in this order: member login refresh, Facebook profile sync,
     * promote check, then config fetch. It returns null when cancelled, false for failures that
     * show the "001" dialog, and true with status set for every other outcome. The network check
     * is repeated between stages, so going offline midway ends the run with false.
     */
    protected Boolean loadSplash(Void... params) {
        if (isCancelled()) {
            AppUtils.logEvent("cancelled","cancelled");
            return null;
        } else {
            if (!AppUtils.isOnline(activity)) {
                AppUtils.logEvent("no network","no network");
                return false;
            }
            // A single editor is shared across the stages, so values put without a commit are
            // written when any later commit runs on it.
            SharedPreferences.Editor editor = prefs.edit();

            // Check Member Profile for "com.zenbetix.retailcompany.hkshopcom"
            if (prefs.getBoolean("HKShop_Member_login",false) && prefs.getString("email",null) != null && prefs.getString("memberloginPw",null) != null){
                // Only one app id has a case here. For every other app this block does nothing,
                // even when the stored login values exist.
                switch(AppUtils.getAppId(activity)) {

                    case "com.zenbetix.retailcompany.hkshopcom":
                        RequestParams memberParams = new RequestParams();
                        memberParams.put("email", prefs.getString("email", ""));
                        memberParams.put("password", prefs.getString("memberloginPw", ""));
                        String memberUrl = baseUrl+"?action=getMemberProfile&email=:email";
                        memberUrl = memberUrl.replace(":email", Uri.encode(prefs.getString("email", "")));
                        AppUtils.logEvent("getHKMemberProfile","getHKMemberProfile");


                        // SyncHttpClient blocks, so the handler runs on this background thread
                        // before post returns, and the prefs it writes are settled before the next
                        // stage starts.
                        new SyncHttpClient().post(memberUrl, memberParams, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                try {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    String profile = new String(responseBody);
                                    AppUtils.logEvent("memberProfile", profile);
                                    JSONObject memberProfile = new JSONObject(profile);

                                    // If the response has no member object, or the member has no
                                    // status, the stored login prefs are cleared through AppUtils.
                                    if(memberProfile.isNull("member") || memberProfile.getJSONObject("member").isNull("status") ){
                                        AppUtils.clearHkShopLoginPrefs(editor);
                                        return;
                                    }

                                    String memberStatus = memberProfile.getJSONObject("member").getString("status");
                                    // A status other than these three leaves HK_Member_login as it
                                    // was.
                                    switch(memberStatus){
                                        case "AVAILABLE":

                                            editor.putBoolean("HKShop_Member_login",true);
                                            editor.commit();

                                            AppUtils.logEvent("HKShop_Member_login","true");
                                            break;
                                        case "UNAVAILABLE":
                                            editor.putBoolean("HKShop_Member_login",false);
                                            editor.commit();
                                            AppUtils.logEvent("HKShop_Member_login","false");

                                            break;
                                        case "EXPIRED":

                                            editor.putBoolean("HKShop_Member_login",false);
                                            editor.commit();
                                            AppUtils.logEvent("HKShop_Member_login","false");
                                            break;
                                    }

                                } catch (JSONException e) {
                                    // A response that is not valid JSON clears the stored login
                                    // the same way a missing member does.
                                    e.printStackTrace();
                                    AppUtils.clearHkShopLoginPrefs(prefs.edit());
                                }



                            }
                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                // On a network or HTTP failure only a toast is shown, and the
                                // stored login prefs stay unchanged.
                                Toast.makeText(activity, "Please check your network.[member01]", Toast.LENGTH_SHORT).show();
                            }
                        });

                }


            }else {
                // This value is not committed here. It stays pending on the shared editor until a
                // later commit, such as the one that saves the version.
                editor.putBoolean("HKShop_Member_login",false);
            }



            if (!AppUtils.isOnline(activity)) {
                AppUtils.logEvent("no network","no network");
                return false;
            }

            // getIdentifier returns 0 when the app defines no facebook_app_id string, so the
            // Facebook profile sync runs only for apps that include one.
            if (activity.getResources().getIdentifier("facebook_app_id", "string", activity.getPackageName()) != 0) {
                FacebookSdk.sdkInitialize(activity);

                try {
                    // This short pause comes right after SDK initialization and before the current
                    // token is read. If the pause is interrupted, the flag is restored and the run
                    // ends with false.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }

                AccessToken session = AccessToken.getCurrentAccessToken();
                // This local shadows the field but opens the same preferences file, so writes
                // through it reach the same stored values.
                SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.KEY), Context.MODE_PRIVATE);

                // An expired token falls through without writing anything. Only a missing token
                // stores noTokenKey.
                if (session != null) {
                    if (!session.isExpired()) {
                        AppUtils.logEvent("accessToken", "***   " + session.getUserId());

                        if (Profile.getCurrentProfile() == null) {
                            editor.putString("FB_Login", App.noProfileKey);
                            editor.commit();
                            AppUtils.logEvent("FB_Login",App.noProfileKey);
                        } else {
                            // haveProfileKey is put only when the profile has an id, but the
                            // commit and the log run either way.
                            if (Profile.getCurrentProfile().getId() != null) {
                                editor.putString("FB_Login", App.haveProfileKey);
                            }
                            editor.commit();
                            AppUtils.logEvent("FB_Login",App.haveProfileKey);
                            String loginID = session.getUserId();
                            String accessToken = session.getToken();



                            if (loginID != null && accessToken != null) {
                                AppUtils.logEvent("getUserId", ""+loginID);
                                AppUtils.logEvent("getToken", "***");

                                String profileUrl;
                                switch(AppUtils.getAppId(activity)) {
                                    case "com.zenbetix.sports.reformabit":
                                    default:
                                        profileUrl = baseUrl+"?action=getMemberProfile&appId=:app_id&loginType=:loginType&loginId=:loginId&accessToken=:accessToken";
                                        break;
                                }


                                // The placeholders are filled with raw values. For example, app id
                                // "A1", login id "42" and token "T" give
                                // "...appId=A1&loginType=FB&loginId=42&accessToken=T".
                                profileUrl = profileUrl.replace(":app_id", AppUtils.getAppId(activity)).replace(":loginType", "FB").replace(":loginId", loginID).replace(":accessToken", accessToken);


                                // The token is masked before the URL is logged.
                                AppUtils.logEvent("url", profileUrl.replace(accessToken, "***"));

                                try {

                                    JSONObject memberProfile = JsonFetcher.fetchJson(profileUrl);

                                    // A response without status changes no login prefs and is only
                                    // logged.
                                    if (!memberProfile.isNull("status")) {
                                        AppUtils.logEvent("!memberProfile.isNull(status)", "true");

                                        if (memberProfile.getBoolean("status")) {
                                            AppUtils.logEvent("status", "true");


                                            // An absent newMember key means an existing member.
                                            // Its id, status and each present info field are
                                            // copied into prefs, and a missing key is simply
                                            // skipped.
                                            if (memberProfile.isNull("newMember")) {        //Exist Member
                                                AppUtils.logEvent("NOT NEW MEMBER", "true");
                                                editor = prefs.edit();
                                                editor.putBoolean("Fb_plus_Member_login", true);
                                                editor.commit();

                                                if (!memberProfile.isNull("member")) {

                                                    AppUtils.logEvent("Login Status", "GOT member");


                                                    JSONObject memberObject = memberProfile.getJSONObject("member");

                                                    if (!memberObject.isNull("id")) {
                                                        AppUtils.logEvent("Login Status", "GOT ID");
                                                        AppUtils.logEvent("member_id", memberObject.getString("id"));
                                                        editor = prefs.edit();
                                                        editor.putString("Member_id", memberObject.getString("id"));
                                                        editor.commit();

                                                    }

                                                    // Member status and the info fields are stored only
                                                    // when the member object has a status.
                                                    if (!memberObject.isNull("status")) {


                                                        editor.putString("Member_status", memberObject.getString("status"));
                                                        editor.commit();
                                                        editor.putBoolean("Fb_plus_Member_login", true);
                                                        editor.commit();

                                                        if (!memberObject.isNull("info")) {

                                                            JSONObject memberInfoObject = memberObject.getJSONObject("info");


                                                            if (!memberInfoObject.isNull("name")) {
                                                                AppUtils.logEvent("name", memberInfoObject.getString("name"));
                                                                editor = prefs.edit();
                                                                editor.putString("Member_Name", memberInfoObject.getString("name"));
                                                                editor.commit();
                                                            }
                                                            if (!memberInfoObject.isNull("email")) {
                                                                AppUtils.logEvent("email", memberInfoObject.getString("email"));
                                                                editor = prefs.edit();
                                                                editor.putString("Member_Email", memberInfoObject.getString("email"));
                                                                editor.commit();
                                                            }


                                                            if (!memberInfoObject.isNull("gender")) {
                                                                AppUtils.logEvent("gender", memberInfoObject.getString("gender"));
                                                                editor = prefs.edit();
                                                                editor.putString("Member_Gender", memberInfoObject.getString("gender"));
                                                                editor.commit();
                                                            }
                                                            if (!memberInfoObject.isNull("height")) {
                                                                AppUtils.logEvent("height", memberInfoObject.getString("height"));
                                                                editor = prefs.edit();
                                                                editor.putString("Member_Height", memberInfoObject.getString("height"));
                                                                editor.commit();
                                                            }
                                                            if (!memberInfoObject.isNull("weight")) {
                                                                AppUtils.logEvent("weight", memberInfoObject.getString("weight"));
                                                                editor = prefs.edit();
                                                                editor.putString("Member_Weight", memberInfoObject.getString("weight"));
                                                                editor.commit();
                                                            }

                                                            if (!memberInfoObject.isNull("birthday_year")) {
                                                                AppUtils.logEvent("birthday", memberInfoObject.getString("birthday_year"));
                                                                editor = prefs.edit();
                                                                editor.putString("Member_birth_year", memberInfoObject.getString("birthday_year"));
                                                                editor.commit();
                                                            }
                                                            if (!memberInfoObject.isNull("birthday_month")) {
                                                                AppUtils.logEvent("birthday", memberInfoObject.getString("birthday_month"));
                                                                editor = prefs.edit();
                                                                editor.putString("Member_birth_month", memberInfoObject.getString("birthday_month"));
                                                                editor.commit();
                                                            }
                                                            if (!memberInfoObject.isNull("birthday_day")) {
                                                                AppUtils.logEvent("birthday", memberInfoObject.getString("birthday_day"));
                                                                editor = prefs.edit();
                                                                editor.putString("Member_birth_day", memberInfoObject.getString("birthday_day"));
                                                                editor.commit();
                                                            }
                                                        }
                                                    }


                                                }

                                            } else {
                                                AppUtils.logEvent("is NEW MEMBER", "true");
                                                // getBoolean throws if newMember holds something
                                                // that is not a boolean. The catch below then marks
                                                // the user as logged out.
                                                if (memberProfile.getBoolean("newMember") == true) {                    //New Member
                                                    editor = prefs.edit();
                                                    editor.putBoolean("Fb_plus_Member_login", false);
                                                    editor.commit();
                                                }
                                            }

                                        } else {
                                            // The server reported failure, so both the member flag
                                            // and the Facebook login key are reset.
                                            AppUtils.logEvent("ERROR", "true");
                                            editor = prefs.edit();
                                            editor.putBoolean("Fb_plus_Member_login", false);
                                            editor.putString("FB_Login", App.noProfileKey);
                                            editor.commit();
                                        }
                                    } else {
                                        AppUtils.logEvent("!memberProfile.isNull(status)", "false");
                                    }
                                } catch (IOException | JSONException e) {
                                    // A failed fetch or a malformed response resets the login
                                    // state and ends the whole load with false, so no config is
                                    // fetched.
                                    e.printStackTrace();
                                    editor = prefs.edit();
                                    editor.putBoolean("Fb_plus_Member_login", false);
                                    editor.putString("FB_Login", App.noProfileKey);
                                    editor.commit();
                                    return false;
                                }
                                AppUtils.logEvent("getMemberProfile end", "getMemberProfile end");
                            }
                        }
                    }
                } else {
                    editor.putString("FB_Login", App.noTokenKey);
                    editor.commit();
                    AppUtils.logEvent("FB_Login",App.noTokenKey);
                }
            }


            if (!AppUtils.isOnline(activity)) {
                AppUtils.logEvent("no network","no network");
                return false;
            }

            // The promote check is skipped for the four listed app ids. For them promote stays
            // false.
            switch(AppUtils.getAppId(activity)){

                case "com.zenbetix.demo.appbuilder":
                case "com.zenbetix.appbuilder.manager":
                case "com.appone.mobilebuilder.manager":
                case "com.zenbetix.retailcompany.hkshopcom":
                    //Do Nothing
                    break;
                default:
                    // Only MODE_APP asks the server. The other modes reset promote and splashUrl
                    // directly.
                    if(launchMode==MODE_APP){
                        RequestParams promoteParams = new RequestParams();
                        promoteParams.put("appId", appId);
                        String url = baseUrl+"?action=isPromoteApp";
                        AppUtils.logEvent("isPromoteApp","isPromoteApp");
                        new SyncHttpClient().post(url, promoteParams, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                try {
                                    String promoteMode = new String(responseBody);
                                    AppUtils.logEvent("isPromoteApp", promoteMode);
                                    JSONObject promoteModeObject = new JSONObject(promoteMode);


                                    // A missing or false status returns early and leaves promote
                                    // and splashUrl at their previous values, which are false and
                                    // null on a fresh loader.
                                    if(promoteModeObject.isNull("status")||promoteModeObject.getBoolean("status")==false){
                                        return;
                                    }
                                    // getBoolean throws if promote is absent, and the catch then
                                    // resets both fields. A true value requires a splash key, for
                                    // the same reason.
                                    promote = promoteModeObject.getBoolean("promote");
                                    if(promote){
                                        splashUrl = promoteModeObject.getString("splash");
                                    }else{
                                        splashUrl = null;
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();

                                    promote = false;
                                    splashUrl = null;

                                }



                            }
                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                                promote = false;
                                splashUrl = null;

                            }
                        });
                    }else{
                        promote = false;
                        splashUrl = null;
                    }
                    break;
            }

            // The builder app ids always request version "0". Other apps send the version saved by
            // the last successful A or P response.
            switch (AppUtils.getAppId(activity)) {
                case "com.zenbetix.demo.appbuilder":
                case "com.zenbetix.appbuilder.manager":
                case "com.appone.mobilebuilder.manager":
                    version = "0";
                    break;
                default:
                    version = prefs.getString("version", "0");
                    break;
            }

            // With appId "A1", stored version "3" and MODE_ADMIN, the URL becomes baseUrl +
            // "?action=getAppConfig&appId=A1&version=3&mode=admin". MODE_APP adds no mode suffix.
            configUrl = baseUrl+"?action=getAppConfig&appId=:app_id&version=:version";

            configUrl = configUrl.replace(":app_id", appId).replace(":version", version);

            if(launchMode==MODE_ADMIN){
                configUrl = configUrl + "&mode=admin";

            }else if(launchMode==MODE_DEMO){
                configUrl = configUrl + "&mode=demo";

            }else if(launchMode==MODE_PROMOTE){
                configUrl = configUrl +"&mode=promote";

            }

            AppUtils.logEvent("getAppConfig", configUrl);

            if (AppUtils.isOnline(activity)) {
                try {
                    config = JsonFetcher.fetchJson(configUrl);

                    //Fisrt Splash Screen Error1
                    if (config == null) {
                        // A null fetch result ends with false, which handleResult turns into the
                        // "001" dialog.
                        return false;
                    }

                    // The server's Version value overwrites the version that was requested. It is
                    // saved below only for status A or P.
                    if (!config.isNull("Version")) {
                        version = config.getString("Version");
                    }

                    if (!config.isNull("Json")) {
                        configJson = config.getString("Json");
                    }

                    if (!config.isNull("ConfigFileMD5")) {
                        configMd5 = config.getString("ConfigFileMD5");
                    }

                    if (!config.isNull("Status")) {
                        status = config.getString("Status");
                    }
                } catch (IOException e) {
                    //Fisrt Splash Screen Error2

                    e.printStackTrace();
                    return false;
                } catch (JSONException e) {

                    //Fisrt Splash Screen Error3

                    e.printStackTrace();
                    return false;
                }

                // If status or MD5 is missing, the run falls to the else branch, which sets "S"
                // but returns false, so the "001" dialog is shown.
                if (status != null && configMd5 != null) {

                    // "A" and "P" take the same path, and every branch inside returns true.
                    // handleResult then tells them apart: "A" changes the splash screen and "P"
                    // shows a dialog.
                    switch (status) {
                        case "A":
                        case "P":
                            editor.putString("version", version);

                            editor.commit();

                            // When the response carries no Json, the config cached by an earlier
                            // run is read instead. If no cache exists or it cannot be parsed,
                            // status becomes "S".
                            if (configJson == null) {
                                AppUtils.logEvent("FirstSplashActivity: ","Read Local");
                                try {
                                    JSONObject config = readCachedConfig(activity);
                                    splashConfig = new SplashConfig(config, activity, launchMode);
                                    return true;

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    // analytics
                                    Bundle bundle = new Bundle();
                                    bundle.putString("Action", "Exception");
                                    bundle.putString("Content", e.getMessage());
                                    bundle.putBoolean("Status",false);
                                    analytics.logEvent ("select_content",bundle);

                                    // Returning true with status "S" makes handleResult show the
                                    // "S" error dialog, not the "001" one.
                                    this.status ="S";
                                    return true;
                                }


                            } else {

                                // The MD5 of the received Json text must equal ConfigFileMD5
                                // before the text is cached. Only then does the text replace the
                                // file that readCachedConfig uses later.
                                if (AppUtils.md5Hex(configJson).equals(configMd5)) {

                                    AppUtils.logEvent("FirstSplashActivity: ","MD5 Match");
                                    AppUtils.logEvent("FirstSplashActivity: ","Read Online");
                                    try {
                                        JSONObject config = writeCachedConfig(activity, configJson);
                                        splashConfig = new SplashConfig(config, activity, launchMode);

                                        // For app ids other than the builder ones, an API URL
                                        // change sets status "R", so handleResult recreates the
                                        // activity and loading restarts with the new config.
                                        if (splashConfig.apiUrlChanged){
                                            switch (AppUtils.getAppId(activity)) {
                                                case "com.zenbetix.demo.appbuilder":
                                                case "com.zenbetix.appbuilder.manager":
                                                case "com.appone.mobilebuilder.manager":
                                                    break;

                                                default:
                                                    AppUtils.logEvent("API Changed!","Go back to FirstSplashActivity");
                                                    this.status = "R";
                                                    break;
                                            }
                                        }
                                        return true;

                                    } catch (Exception e) {
                                        e.printStackTrace();

                                        // analytics
                                        Bundle bundle = new Bundle();
                                        bundle.putString("Action", "Exception");
                                        bundle.putString("Content", e.getMessage());
                                        bundle.putBoolean("Status",false);
                                        analytics.logEvent ("select_content",bundle);

                                        status="S";
                                        return true;
                                    }
                                } else {
                                    //Fisrt Splash Screen Error4

                                    AppUtils.logEvent("FirstSplashActivity: ","MD5 Not Match");
                                    // The stored version is reset to "0", so the next launch asks
                                    // for the full config again.
                                    status = "MD5_ERR";
                                    editor.putString("version", "0");
                                    editor.commit();
                                    return true;
                                }
                            }

                        default:
                            // Any other server status becomes "S". The switch ends with break, not
                            // return, so the run reaches the final return true and the "S" dialog
                            // is shown.
                            status = "S";
                            break;
                    }
                } else {
                    //Fisrt Splash Screen Error7
                    status = "S";

                    return false;

                }

            } else {
                AppUtils.logEvent("suspend","suspend");
                // Offline at this point returns true with "001", which handleResult shows through
                // its "001" case.
                status = "001";
                return true;
            }
        }

        // Reached only when the server status is not A or P, with status already set to "S".
        return true;
    }

    @Override
    public void changeSplashScreen() {
        AppUtils.logEvent("change splash screen","checking");

        // This returns early only when all five values are null at once. If only some of them are
        // null, the code below still runs.
        if(activity==null && navigator==null&& self==null && splashConfig == null && splashUrl==null){
            return;
        }

        if(promote){
            // When promoted but no config was loaded, the navigator is not called at all.
            if(splashConfig!=null){
                navigator.onDeviceAction(self, splashConfig.getSplashUrl() , splashUrl);
            }
        }else{
            switch(AppUtils.getAppId(activity)) {
                case "com.zenbetix.retailcompany.hkshopcom":
                    // This app id gets the fixed "APP_SPLASH" value and never reads splashConfig,
                    // so it works even when no config was loaded.
                    navigator.onDeviceAction(self, "APP_SPLASH", null);

                    break;
                default:
                    // Demo mode passes no URLs. Every other mode reads the splash URL from
                    // splashConfig, which must be non-null here.
                    if (launchMode == MODE_DEMO) {
                        navigator.onDeviceAction(self, null, null);
                    }else {
                        navigator.onDeviceAction(self, splashConfig.getSplashUrl(), null);
                    }
                    break;
            }
        }
    }

    /**
     * Runs on the main thread with loadSplash's result. Every visible outcome goes through here: a
     * dialog for an error code, a recreate for "R", and changeSplashScreen for "A".
     */
    protected void handleResult(Boolean result) {
        super.onPostExecute(result);

        if(activity==null){
            return;
        }

        // A null result comes only from a cancelled run, and nothing is shown for it.
        if(result == null ){
            return;
        }

        // A true result with a null status also takes the else branch, so it shows "001" just as a
        // false result does.
        if (result && status != null) {

            switch (status) {
                case "P":
                    // Each error case cancels a loading dialog that is still showing before it
                    // opens the error dialog. The error dialog opens whether or not the loading
                    // dialog was showing.
                    if (progressDialog != null && progressDialog.isShowing())
                    {
                        progressDialog.cancel();
                        AppUtils.showErrorDialog(activity,"P",self);
                    }else{
                        AppUtils.showErrorDialog(activity,"P",self);
                    }
                    return;

                case "S":
                    if (progressDialog != null && progressDialog.isShowing())
                    {
                        progressDialog.cancel();
                        AppUtils.showErrorDialog(activity,"S",self);
                    }else{
                        AppUtils.showErrorDialog(activity,"S",self);
                    }
                    return;
                case "MD5_ERR":
                    if (progressDialog != null && progressDialog.isShowing())
                    {
                        progressDialog.cancel();
                        AppUtils.showErrorDialog(activity,"MD5_ERR",self);
                    }else{
                        AppUtils.showErrorDialog(activity,"MD5_ERR",self);
                    }
                    return;
                case "001":
                    if (progressDialog != null && progressDialog.isShowing())
                    {
                        progressDialog.cancel();
                    }
                    status = "001";
                    AppUtils.showErrorDialog(activity,status,self);

                    return;
                case "R":
                    if (progressDialog != null && progressDialog.isShowing())
                    {
                        progressDialog.cancel();
                    }
                    // Recreate the activity to start loading again

                    activity.recreate();
                    return;
                case "A":
                    //Active, Do replace Splash screen
                    changeSplashScreen();
                    return;
                default:
                    // Any status without its own case is shown as the "S" error.
                    if (progressDialog != null && progressDialog.isShowing())
                    {
                        progressDialog.cancel();
                        AppUtils.showErrorDialog(activity,"S",self);
                    }else{
                        AppUtils.showErrorDialog(activity,"S",self);
                    }
                    return;
            }

        } else {

            // This covers a false result and a true result without a status. For example, a
            // getAppConfig response lacking ConfigFileMD5 returns false and ends here with "001".
            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.cancel();
                AppUtils.showErrorDialog(activity,"001",self);
            }else{
                AppUtils.showErrorDialog(activity,"001",self);
            }
            AppUtils.logEvent("appStatus","IS NULL");

        }

    }

    @Override
    public void onDeviceAction(DeviceActionListener listener, String splash, String promoteSplashUrl) {
    }

    @Override
    public void onCancel() {
        if (progressDialog != null)
        {
            if (progressDialog.isShowing())
                progressDialog.cancel();
        }

        launchMain(activity, splashConfig);
    }


    @Override
    protected Object doInBackground(Object[] params) {
        return loadSplash();
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((Boolean) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {

            progressDialog = new LoadingDialog(activity, "splash", null);
            if (activity != null) {

                if(!activity.isFinishing() && !isCancelled()) {
                    progressDialog.show();
                }else return;
            } else {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

    }

}
