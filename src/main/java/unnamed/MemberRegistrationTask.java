/*
 * Registers the user signed in with Facebook as a member of the backend and records the outcome in
 * shared preferences. onPreExecute shows a non-cancelable progress dialog. doInBackground builds
 * the request from the current access token, the Facebook profile and any member name and email
 * already stored, then posts it synchronously. The response handler writes the member id, status
 * and the Fb_plus_Member_login flag. onPostExecute dismisses the progress dialog and reads that
 * flag back to choose between a success dialog and an immediate activity restart; the preferences
 * field and loginSuccess are shared by both sides.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;
import android.support.v4.content.ContextCompat;

import com.zenbetix.como.library.App;
import com.facebook.AccessToken;
import com.facebook.Profile;

import org.apache.http.Header;
import cn.pedant.SweetAlert.SweetAlertDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberRegistrationTask extends AsyncTask {
    /**
     * Prefixed to the log key of the request URL.
     */
    private String logTag = getClass().getSimpleName();
    private SharedPreferences preferences;
    /**
     * Reset to true on each run and cleared only by a JSON error or an interrupt, so a network
     * failure or a missing token still returns true.
     */
    private boolean loginSuccess;
    /**
     * Used for preferences, app id, toasts and restarts; onPostExecute does nothing when it is
     * null.
     */
    Activity activity;

    public MemberRegistrationTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Created and shown in onPreExecute, cancelled in onPostExecute.
     */
    SweetAlertDialog loadingDialog;
    private SimpleDialog memberDialog;

    @Override
    protected Object doInBackground(Object[] params) {
        loginSuccess = true;
        // Loaded here on the worker thread and read again by onPostExecute.
        preferences = activity.getSharedPreferences(activity.getString(R.string.KEY), Context.MODE_PRIVATE);
        Thread myThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Needs a current Facebook session; nothing below runs unless both the user id and
                // the token are present.
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                String userId = accessToken.getUserId();
                String token = accessToken.getToken();
                if (userId != null && token != null) {
                    AppUtils.logEvent("getUserId", "" + userId);
                    // A fixed placeholder is logged instead of the token.
                    AppUtils.logEvent("getToken", "[hidden]");
                    Profile userProfile = Profile.getCurrentProfile();
                    // With no cached profile no request is sent, and the task still returns true.
                    if (userProfile != null) {
                        JSONObject memberInfo = new JSONObject();
                        try {
                            // The profile name goes under "Name". The stored member name and email
                            // go under lowercase keys, and only when non-empty, so both "Name" and
                            // "name" can appear.
                            memberInfo.put("Name", userProfile.getName());
                            if (!preferences.getString("Member_Name", "").equals(""))
                                memberInfo.put("name", preferences.getString("Member_Name", ""));
                            if (!preferences.getString("Member_Email", "").equals(""))
                                memberInfo.put("email", preferences.getString("Member_Email", ""));
                            // Form fields: app id, device id, login type FB, the Facebook user id,
                            // the token and the member JSON as a string.
                            RequestParams params = new RequestParams();
                            params.put("appId", AppUtils.getAppId(activity));
                            params.put("uuid", AppUtils.getAndroidId(activity));
                            params.put("loginType", "FB");
                            params.put("loginId", userId);
                            params.put("accessToken", token);
                            params.put("memberInfo", memberInfo.toString());
                            String url;
                            // Both branches build the same URL: App.apiBaseUrl with
                            // action=registerMember.
                            switch (AppUtils.getAppId(activity)) {
                                case "com.example.sports.fitness":
                                    url = App.apiBaseUrl + "?action=registerMember";
                                    break;
                                default:
                                    url = App.apiBaseUrl + "?action=registerMember";
                            }
                            AppUtils.logEvent(logTag + "registerMember_url", url);
                            // SyncHttpClient blocks and runs onSuccess or onFailure on this thread
                            // before post returns, so preferences are written before
                            // doInBackground returns.
                            SyncHttpClient client = new SyncHttpClient();
                            client.post(url, params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    try {
                                        // Decoded with the platform default charset, UTF-8 on
                                        // Android.
                                        String memberProfileJson = new String(responseBody);
                                        AppUtils.logEvent("memberProfile", memberProfileJson);
                                        JSONObject memberProfile = new JSONObject(memberProfileJson);
                                        // A missing or null status is only logged and leaves the
                                        // login flag as it was.
                                        if (!memberProfile.isNull("status")) {
                                            AppUtils.logEvent("!memberProfile.isNull(status)", "true");
                                            // getBoolean accepts true/false or the strings
                                            // "true"/"false"; any other value throws JSONException
                                            // and lands in the catch below.
                                            if (memberProfile.getBoolean("status")) {
                                                AppUtils.logEvent("Login Status", "true");
                                                SharedPreferences.Editor editor = preferences.edit();
                                                // Status true without a member object sets the flag
                                                // false. With a member object, id and status are
                                                // each stored only when present.
                                                if (!memberProfile.isNull("member")) {
                                                    AppUtils.logEvent("Login Status", "GOT member");
                                                    JSONObject member = memberProfile.getJSONObject("member");
                                                    if (!member.isNull("id")) {
                                                        AppUtils.logEvent("Login Status", "GOT ID");
                                                        AppUtils.logEvent("member_id", member.getString("id"));
                                                        SharedPreferences.Editor memberEditor = preferences.edit();
                                                        memberEditor.putString("Member_id", member.getString("id"));
                                                        // commit writes synchronously, so the values are
                                                        // saved before onPostExecute reads them.
                                                        memberEditor.commit();
                                                    }
                                                    if (!member.isNull("status")) {
                                                        AppUtils.logEvent("Login member_status", "GOT status");
                                                        AppUtils.logEvent("member_status", member.getString("status"));
                                                        SharedPreferences.Editor memberEditor = preferences.edit();
                                                        memberEditor.putString("Member_status", member.getString("status"));
                                                        memberEditor.commit();
                                                        // Only status "A" sets the login flag true; any
                                                        // other code, e.g. "P", sets it false. A member with
                                                        // no status leaves the flag untouched.
                                                        if (member.getString("status").equals("A")) {
                                                            memberEditor.putBoolean("Fb_plus_Member_login", true);
                                                            memberEditor.commit();
                                                        } else {
                                                            memberEditor.putBoolean("Fb_plus_Member_login", false);
                                                            memberEditor.commit();
                                                        }
                                                    }
                                                } else {
                                                    editor.putBoolean("Fb_plus_Member_login", false);
                                                    editor.commit();
                                                }
                                            } else {
                                                // On status false the flag is cleared, the app's
                                                // launch activity is started in a fresh task and the
                                                // process exits, so onPostExecute never runs.
                                                AppUtils.logEvent("ERROR", "true");
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putBoolean("Fb_plus_Member_login", false);
                                                editor.commit();
                                                AppUtils.logEvent("Login Error. Restart App", "true");
                                                android.content.Intent restartIntent
                                                        = android.content.Intent.makeRestartActivityTask(activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()).getComponent());
                                                activity.startActivity(restartIntent);
                                                System.exit(0);
                                            }
                                        } else
                                            AppUtils.logEvent("!memberProfile.isNull(status)", "false");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putBoolean("Fb_plus_Member_login", false);
                                        editor.commit();
                                        loginSuccess = false;
                                    }
                                    AppUtils.logEvent("getMemberProfile end", "getMemberProfile end");
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    Toast.makeText(activity, "Please check your network.[member01]", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("Fb_plus_Member_login", false);
                            editor.commit();
                            loginSuccess = false;
                        }
                    }
                }
            }
        });
        // run() executes the runnable right here on the AsyncTask worker thread. The Thread is
        // never started, so join() below returns at once.
        myThread.run();
        try {
            myThread.join();
        } catch (InterruptedException e) {
            // An interrupt while waiting makes the result false.
            loginSuccess = false;
            e.printStackTrace();
        }

        // Autoboxed to Boolean, so the value passed to onPostExecute is never null.
        return loginSuccess;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if (activity != null) {
            loadingDialog.cancel();
            // This check therefore always passes, and the outcome rests on the flag in
            // preferences, not on loginSuccess.
            if (o != null) {
                if (preferences.getBoolean("Fb_plus_Member_login", false)) {
                    // Title, button text and listener must be set before show, since SimpleDialog
                    // copies them into its views in onCreate. The dialog is not cancelable, so its
                    // button, which restarts the activity, is the only way out.
                    memberDialog = new SimpleDialog(activity, android.R.style.Theme_Black);
                    memberDialog.setCancelable(false);
                    memberDialog.setTitle("注册成功!");
                    memberDialog.setPositiveText("繼續");
                    memberDialog.setPositiveListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            memberDialog.cancel();
                            AppUtils.restartActivity(activity);
                        }
                    });
                    memberDialog.show();

                } else
                    AppUtils.restartActivity(activity);
            }
        }
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        loadingDialog = new SweetAlertDialog(activity, SweetAlertDialog.PROGRESS_TYPE)
                .setTitleText("Loading");
        // Only this one app id gets a custom progress bar color.
        if (AppUtils.getAppId(activity).equals("com.example.sports.fitness"))
            loadingDialog.getProgressHelper().setBarColor(ContextCompat.getColor(activity, R.color.text_reformabit));
        loadingDialog.show();
        // Called after show; from then on back presses and outside touches do not dismiss the
        // dialog.
        loadingDialog.setCancelable(false);
    }
}
