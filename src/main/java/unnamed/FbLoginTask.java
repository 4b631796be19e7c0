/*
 * Carries a Facebook login from token to stored member state on a background thread, then routes
 * the UI. onPreExecute shows a progress dialog that the user cannot dismiss. doInBackground runs a
 * blocking Graph "me" request whose callback caches email and name in fields and writes FB_Login.
 * It then re-initializes the SDK, checks the current token and profile, and calls getMemberProfile
 * through JsonFetcher, copying the reply into the shared preferences file. handleResult cancels
 * the dialog and, on success, reads Fb_plus_Member_login to either open RegisterFragment or
 * restart the activity.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.zenbetix.como.library.App;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;

import java.io.IOException;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the Facebook login in the background: reads the Graph "me" profile, then asks the member
 * API whether this Facebook user is already a member, and records the outcome in the shared
 * preferences file named by R.string.KEY.
 */
public class FbLoginTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Used on both threads: the background work reads resources and preferences through it, and
     * handleResult skips all UI work when it is null.
     */
    Activity activity;
    /**
     * Created and shown in onPreExecute and cancelled in handleResult, so onPreExecute must have
     * run before handleResult.
     */
    SweetAlertDialog progressDialog;
    AccessToken loginToken;
    /**
     * Set by the Graph callback from the "email" field and read later in the new-member branch; it
     * stays null when that field is absent or JSON null.
     */
    String email;
    /**
     * Set by the Graph callback from the "name" field and read in the new-member branch; it stays
     * null when that field is absent or JSON null.
     */
    String name;
    /**
     * Passed on to RegisterFragment when the user ends up without the member flag.
     */
    private ThemeColors theme;
    /**
     * Filled by casting the activity in the constructor, so an activity that does not implement
     * FragmentCallback fails with ClassCastException when the task is built.
     */
    private FragmentCallback activityListener;

    /**
     * Result of doInBackground. It is cleared by being offline, by a missing facebook_app_id
     * resource, by an interrupted sleep or by a JSON error in the Graph callback. A null token, a
     * missing profile or a failed member lookup all leave it true.
     */
    private boolean loginSuccess;

    public FbLoginTask(Activity activity, AccessToken loginToken, ThemeColors theme) {
        this.activity = activity;
        this.loginToken = loginToken;
        this.activityListener = (FragmentCallback) activity;
        this.theme = theme;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Reset on every run so that only the failure cases below can turn it false.
        loginSuccess = true;

        // Offline: nothing is written and the task reports false, so handleResult only closes the
        // dialog.
        if (AppUtils.isOnline(activity)) {

            // The Graph request is answered before the member lookup below, so this callback has
            // filled email and name by then. The new-member branch copies them when non-null.
            GraphRequest request = GraphRequest.newMeRequest(
                    loginToken,
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(
                                JSONObject object,
                                GraphResponse response) {

                            // A null object means the Graph call returned no user data, and the
                            // else branch stores noProfileKey in FB_Login.
                            if (object != null) {

                                SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getString(R.string.KEY), Context.MODE_PRIVATE).edit();

                                try {
                                    Profile profile = Profile.getCurrentProfile();
                                    if (profile != null) {
                                        AppUtils.logEvent("Profile_id", profile.getId());
                                        SharedPreferences pref = activity.getSharedPreferences(activity.getString(R.string.KEY), Context.MODE_PRIVATE);

                                        // FB_Login is set to haveProfileKey only when the SDK holds
                                        // a current profile.
                                        editor.putString("FB_Login", App.haveProfileKey);
                                        editor.commit();
                                    }

                                    // isNull is true both for a missing key and for JSON null, so
                                    // getString below never sees either case.
                                    if (!object.isNull("id")) {
                                        AppUtils.logEvent("GraphAPI Id", object.getString("id"));
                                    }

                                    if (!object.isNull("email")) {
                                        email = object.getString("email");
                                        if (email != null) {
                                            AppUtils.logEvent("FB_EMAIL", email);
                                        }
                                    }

                                    if (!object.isNull("name")) {
                                        name = object.getString("name");
                                        if (name != null) {
                                            AppUtils.logEvent("FB_NAME", name);
                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // A JSON error here marks the whole login failed, yet
                                    // execution continues and the member lookup below still runs.
                                    loginSuccess = false;
                                }
                            } else {
                                SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getString(R.string.KEY), Context.MODE_PRIVATE).edit();
                                editor.putString("FB_Login", App.noProfileKey);
                                editor.commit();
                            }
                        }
                    });

            // Limits the Graph reply to the three fields the callback reads.
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,name,email");

            request.setParameters(parameters);
            // Performs the network call synchronously, so it must stay off the UI thread.
            request.executeAndWait();

            // getIdentifier returns 0 when no string resource named facebook_app_id exists. In
            // that case the token check and lookup are skipped and the task reports false.
            if (activity.getResources().getIdentifier("facebook_app_id", "string", activity.getPackageName()) != 0) {
                FacebookSdk.sdkInitialize(activity);

                try {
                    // Short fixed pause after initializing the SDK, before the current token is
                    // read.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    loginSuccess = false;
                    // Restores the interrupt status that catching InterruptedException cleared;
                    // the login is already marked failed above.
                    Thread.currentThread().interrupt();
                }

                // Read from the SDK, not from the loginToken given to the constructor.
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                SharedPreferences memberPrefs = activity.getSharedPreferences(activity.getString(R.string.KEY), Context.MODE_PRIVATE);


                // A null token stores noTokenKey. An expired token writes nothing and skips the
                // lookup, and the task still reports true.
                if (accessToken != null) {
                    if (!accessToken.isExpired()) {
                        AppUtils.logEvent("accessToken", accessToken.getUserId());
                        // No current profile: FB_Login becomes noProfileKey, overwriting any
                        // haveProfileKey the callback wrote, and no member lookup runs.
                        if (Profile.getCurrentProfile() == null) {

                            SharedPreferences.Editor editor = memberPrefs.edit();
                            editor.putString("FB_Login", App.noProfileKey);
                            editor.commit();

                            AppUtils.logEvent("FB_Login", App.noProfileKey);
                        } else {
                            memberPrefs.edit();
                            AppUtils.logEvent("FB_Login", App.haveProfileKey);

                            String id = accessToken.getUserId();
                            String token = accessToken.getToken();

                            // Both values go into the URL; if either is null the lookup is skipped
                            // without changing any flag.
                            if (id != null && token != null) {

                                AppUtils.logEvent("getUserId", "" + id);

                                String appId = AppUtils.getAppId(activity);

                                String profileUrl;
                                // Both cases build the same getMemberProfile template with four
                                // colon placeholders.
                                switch (appId) {
                                    case "com.zenbetix.sports.reformabit":
                                        profileUrl = App.apiBaseUrl +
                                        "?action=getMemberProfile&appId=:app_id&loginType=:loginType&loginId=:loginId&accessToken=:accessToken";

                                        break;
                                    default:
                                        profileUrl = App.apiBaseUrl +
                                        "?action=getMemberProfile&appId=:app_id&loginType=:loginType&loginId=:loginId&accessToken=:accessToken";
                                }

                                // Placeholders are filled by plain text replacement. For example,
                                // appId x.y, loginId 123 and token abc give
                                // ...appId=x.y&loginType=FB&loginId=123&accessToken=abc.
                                String formattedUrl = profileUrl.replace(":app_id", AppUtils.getAppId(activity))
                                        .replace(":loginType", "FB")
                                        .replace(":loginId", id)
                                        .replace(":accessToken", token);


                                SharedPreferences.Editor memberEditor = memberPrefs.edit();
                                // Logs the template before substitution, not formattedUrl.
                                AppUtils.logEvent("url", profileUrl);

                                try {
                                    JSONObject memberProfile = JsonFetcher.fetchJson(formattedUrl);


                                    // Decision on the reply. A missing status leaves every flag as
                                    // it was. A false status clears Fb_plus_Member_login. A true
                                    // status with no newMember key counts as an existing member;
                                    // otherwise the value of newMember decides.
                                    if (!memberProfile.isNull("status")) {
                                        AppUtils.logEvent("!memberProfile.isNull(status)", "true");
                                        if (memberProfile.getBoolean("status")) {
                                            AppUtils.logEvent("status", "true");

                                            // An absent or null newMember is read as an existing
                                            // member, whose data is copied from the member object.
                                            if (memberProfile.isNull("newMember")) {   //Not new member Condition

                                                AppUtils.logEvent("NOT NEW MEMBER", "true");

                                                if (!memberProfile.isNull("member")) {
                                                    AppUtils.logEvent("Login Status", "GOT member");
                                                    JSONObject member = memberProfile.getJSONObject("member");

                                                    if (!member.isNull("id")) {
                                                        AppUtils.logEvent("Login Status", "GOT ID");
                                                        AppUtils.logEvent("member_id", member.getString("id"));
                                                        // Each field is committed on its own, so a JSON
                                                        // error part-way keeps the fields already written.
                                                        memberEditor.putString("Member_id", member.getString("id"));
                                                        memberEditor.commit();
                                                    }

                                                    if (!member.isNull("status")) {
                                                        memberEditor.putString("Member_status", member.getString("status"));
                                                        memberEditor.commit();
                                                        // Fb_plus_Member_login turns true only when
                                                        // member.status is present; handleResult then
                                                        // restarts the activity instead of opening
                                                        // registration.
                                                        memberEditor.putBoolean("Fb_plus_Member_login", true);
                                                        memberEditor.commit();

                                                        // Each info key is copied only when present and
                                                        // non-null, so a field missing from the reply keeps
                                                        // whatever value the file already held.
                                                        if (!member.isNull("info")) {

                                                            JSONObject info = member.getJSONObject("info");

                                                            if (!info.isNull("name")) {
                                                                AppUtils.logEvent("name", info.getString("name"));
                                                                SharedPreferences.Editor editor = memberPrefs.edit();
                                                                editor.putString("Member_Name", info.getString("name"));
                                                                editor.commit();
                                                            }
                                                            if (!info.isNull("email")) {
                                                                AppUtils.logEvent("email", info.getString("email"));
                                                                SharedPreferences.Editor editor = memberPrefs.edit();
                                                                editor.putString("Member_Email", info.getString("email"));
                                                                editor.commit();
                                                            }
                                                            if (!info.isNull("gender")) {
                                                                AppUtils.logEvent("gender", info.getString("gender"));
                                                                SharedPreferences.Editor editor = memberPrefs.edit();
                                                                editor.putString("Member_Gender", info.getString("gender"));
                                                                editor.commit();
                                                            }
                                                            if (!info.isNull("height")) {
                                                                AppUtils.logEvent("height", info.getString("height"));
                                                                SharedPreferences.Editor editor = memberPrefs.edit();
                                                                editor.putString("Member_Height", info.getString("height"));
                                                                editor.commit();
                                                            }
                                                            if (!info.isNull("weight")) {
                                                                AppUtils.logEvent("weight", info.getString("weight"));
                                                                SharedPreferences.Editor editor = memberPrefs.edit();
                                                                editor.putString("Member_Weight", info.getString("weight"));
                                                                editor.commit();
                                                            }
                                                            if (!info.isNull("birthday_year")) {
                                                                AppUtils.logEvent("birthday", info.getString("birthday_year"));
                                                                SharedPreferences.Editor editor = memberPrefs.edit();
                                                                editor.putString("Member_birth_year", info.getString("birthday_year"));
                                                                editor.commit();
                                                            }
                                                            if (!info.isNull("birthday_month")) {
                                                                AppUtils.logEvent("birthday", info.getString("birthday_month"));
                                                                SharedPreferences.Editor editor = memberPrefs.edit();
                                                                editor.putString("Member_birth_month", info.getString("birthday_month"));
                                                                editor.commit();
                                                            }
                                                            if (!info.isNull("birthday_day")) {
                                                                AppUtils.logEvent("birthday", info.getString("birthday_day"));
                                                                SharedPreferences.Editor editor = memberPrefs.edit();
                                                                editor.putString("Member_birth_day", info.getString("birthday_day"));
                                                                editor.commit();
                                                            }
                                                        }
                                                    }
                                                }
                                            } else { //new member Condition

                                                AppUtils.logEvent("is NEW MEMBER", "true");

                                                // newMember true clears the member flag and seeds
                                                // Member_Email and Member_Name from the Graph reply,
                                                // which RegisterFragment then shows. newMember false
                                                // writes nothing.
                                                if (memberProfile.getBoolean("newMember")) {
                                                    SharedPreferences.Editor loginFlagEditor = memberPrefs.edit();
                                                    loginFlagEditor.putBoolean("Fb_plus_Member_login", false);
                                                    loginFlagEditor.commit();

                                                    memberPrefs = activity.getSharedPreferences(activity.getString(R.string.KEY), Context.MODE_PRIVATE);
                                                    if (email != null) {
                                                        SharedPreferences.Editor editor = memberPrefs.edit();
                                                        editor.putString("Member_Email", email);
                                                        editor.commit();
                                                    }
                                                    if (name != null) {
                                                        SharedPreferences.Editor editor = memberPrefs.edit();
                                                        editor.putString("Member_Name", name);
                                                        editor.commit();
                                                    }
                                                }
                                            }
                                        } else {
                                            // A false status is treated as not being a member,
                                            // which sends handleResult to registration.
                                            AppUtils.logEvent("ERROR", "true");
                                            SharedPreferences.Editor editor = memberPrefs.edit();
                                            editor.putBoolean("Fb_plus_Member_login", false);
                                            editor.commit();
                                        }
                                    } else {
                                        // A reply without status changes no preferences, so
                                        // handleResult acts on whatever Fb_plus_Member_login was
                                        // stored before.
                                        AppUtils.logEvent("!memberProfile.isNull(status)", "false");
                                    }


                                } catch (IOException | JSONException ex) {
                                    ex.printStackTrace();
                                    // A failed fetch or parse counts as not being a member.
                                    // loginSuccess stays true, so handleResult opens registration.
                                    SharedPreferences.Editor loginFlagEditor = memberPrefs.edit();
                                    loginFlagEditor.putBoolean("Fb_plus_Member_login", false);
                                    loginFlagEditor.commit();
                                }

                                AppUtils.logEvent("getMemberProfile end", "getMemberProfile end");

                            }
                        }
                    }
                } else {
                    SharedPreferences.Editor editor = memberPrefs.edit();
                    editor.putString("FB_Login", App.noTokenKey);
                    editor.commit();

                    AppUtils.logEvent("FB_Login", App.noTokenKey);
                }
            } else {
                // No facebook_app_id resource: report failure.
                loginSuccess = false;
            }
        } else {
            loginSuccess = false;
        }


        // Delivered by AsyncTask to onPostExecute on the UI thread.
        return loginSuccess;
    }

    @Override
    protected void onPostExecute(Boolean status) {
        // All result handling lives in handleResult.
        handleResult(status);
    }

    /**
     * Runs on the UI thread, called from onPostExecute. progressDialog was created in
     * onPreExecute. On failure it only dismisses the dialog. On success it acts only if the
     * device is still online.
     */
    protected void handleResult(Boolean status) {
        super.onPostExecute(status);
        if (activity != null) {

            // The dialog is cancelled before any status check, so it closes on every outcome while
            // the activity is set.
            progressDialog.cancel();

            if (status != null) {
                if (status) {


                    SharedPreferences pref = activity.getSharedPreferences(activity.getString(R.string.KEY), Context.MODE_PRIVATE);
                    if (AppUtils.isOnline(activity)) {

                        // Defaults to false, so a flag that was never written routes to
                        // registration the same way as a cleared one.
                        if (!pref.getBoolean("Fb_plus_Member_login", false)) {

                            RegisterFragment newFragment = new RegisterFragment();
                            newFragment.setThemeColors(theme);
                            newFragment.setTitle("_注冊新用戶");

                            if (activityListener != null) {
                                // Hands the fragment to the activity with true and 0; what those
                                // arguments mean is up to the activity's FragmentCallback
                                // implementation.
                                activityListener.onFragmentAction(true, newFragment, 0);
                            }

                        } else {
                            // Users flagged as members skip registration and the activity is
                            // restarted.
                            AppUtils.restartActivity(activity);
                        }
                    }

                }
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Built before it is shown so the bar color below can be set first.
        progressDialog = new SweetAlertDialog(activity, SweetAlertDialog.PROGRESS_TYPE).setTitleText("Loading");

        String appId = AppUtils.getAppId(activity);
        // Only this app id gets a custom progress bar color. Every other id keeps the default.
        switch (appId) {
            case "com.zenbetix.sports.reformabit":
                progressDialog.getProgressHelper().setBarColor(ContextCompat.getColor(activity, R.color.text_reformabit));
                break;
            default:
        }

        progressDialog.show();
        // Not cancelable, so only handleResult closes it once the background work ends.
        progressDialog.setCancelable(false);
    }
}
