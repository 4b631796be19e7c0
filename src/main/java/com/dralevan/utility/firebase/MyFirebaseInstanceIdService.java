/*
 * Handles FCM token refreshes by reading the current token, storing it in shared preferences under
 * "registration_id" and reporting it to the app server. registerTokenWithServer is static and
 * public, so other code holding an Application can also trigger registration. It builds a query
 * URL from the stored API base (or AppUtils.apiUrl), the app id, the device ANDROID_ID and the
 * token, then fetches JSON on a new thread. The server's answer is saved as the boolean
 * "FM_register", which is how the outcome reaches the rest of the app.
 */
package com.dralevan.utility.firebase;

import android.app.Application;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.json.JSONObject;

import unnamed.R;
import unnamed.AppUtils;
import unnamed.JsonFetcher;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {
    private String tag= "MyFirebaseIIDService";
    private String appNamespace = "friendly_engage";

    public MyFirebaseInstanceIdService() {
    }

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        AppUtils.logEvent(tag, "FCM Token: " + refreshedToken);

        // Store the token locally and send it to the app server.
        saveToken(refreshedToken);
        // The Application is passed in because the static registration method has no service
        // instance of its own.
        registerTokenWithServer(getApplication(), refreshedToken);

    }

    /**
     * apply() writes to disk in the background, so this returns before the value is persisted.
     */
    private void saveToken(String token) {
        SharedPreferences preferences = getSharedPreferences(getString(R.string.KEY), MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("registration_id", token);
        editor.apply();
    }


    /**
     * Records true only when the server answers status "1"; any other status or any exception
     * stores false.
     */
    private static void saveRegistrationState(Application application, Boolean result){
        SharedPreferences preferences = application.getSharedPreferences(application.getString(R.string.KEY), MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("FM_register", result);
        editor.apply();
    }

    public static void registerTokenWithServer(final Application application, final String refreshedToken){
        // send the token to the app server
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    SharedPreferences preferences = application.getSharedPreferences(application.getString(R.string.KEY), MODE_PRIVATE);
                    // A stored "apiUrlInUse" overrides the built-in base URL; when it is absent
                    // the AppUtils.apiUrl default is used.
                    String apiUrl = preferences.getString("apiUrlInUse", null);
                    String appRegisterUrl = "?action=regFCM&appId=:app_id&uuid=:device_uuid&token=:device_token";
                    String regFCM = (apiUrl == null)?
                            AppUtils.apiUrl+appRegisterUrl:
                            apiUrl+appRegisterUrl;

                    // Each placeholder is replaced as is, e.g. base B gives
                    // B?action=regFCM&appId=A&uuid=U&token=T; a null token makes replace throw,
                    // which the catch turns into false.
                    regFCM = regFCM
                            .replace(":app_id", AppUtils.getAppId(application))
                            .replace(":device_uuid", Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID))
                            .replace(":device_token", refreshedToken);

                    AppUtils.logEvent("regFireBaseServer", regFCM);
                    JSONObject jsonObject = JsonFetcher.fetchJson(regFCM);
                    // When the reply has no "status" key, or it is null, nothing is stored and the
                    // previous "FM_register" value stays.
                    if(!jsonObject.isNull("status")) {
                        if(jsonObject.getString("status").equals("1")) {
                            AppUtils.logEvent("sendRegistrationToServer", "done");
                            saveRegistrationState(application, true);
                        }else{
                            AppUtils.logEvent("sendRegistrationToServer", "Fail");
                            saveRegistrationState(application, false);
                        }
                    }
                }catch(Exception e){
                    // Any failure here (network, JSON parsing, nulls) is logged and recorded as an
                    // unsuccessful registration.
                    Log.e("e", String.valueOf(e.getMessage()));
                    saveRegistrationState(application, false);
                }
            }
        });
        thread.start();
    }
}
