/*
 * Shows the member login form. On submit, it checks the credentials with the server and stores the
 * returned member and vendor profile in shared preferences. onCreate opens the preferences, and
 * onCreateView builds the form only while the member-login flag is false; otherwise it returns
 * rootView, which a fresh instance has not set. LoginTask hashes the password in its constructor
 * and posts the email and hash with a blocking client on its background thread. Its response
 * handler writes the profile fields and the login flag, and the task returns whether the server
 * reported success. onPostExecute restarts the activity only when that result and the stored flag
 * are both true. The forgot-password link passes a ForgotPasswordFragment to the host activity
 * through FragmentCallback.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.support.v4.content.ContextCompat;

import com.zenbetix.como.library.App;

import info.hoang8f.widget.FButton;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.Header;
import cn.pedant.SweetAlert.SweetAlertDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import org.json.JSONException;
import org.json.JSONObject;


public class LoginFragment extends ToolbarFragment {

    private EditText emailEdit;
    private EditText passwordEdit;
    private SharedPreferences prefs;

    private View rootView;

    /**
     * Stores the position in the index field inherited from ToolbarFragment.
     */
    public void setIndex(int index)
    {
        this.index = index;
    }

    public LoginFragment() {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When recreated from saved state, the fragment pops back instead of restoring the form,
        // as ForgotPasswordFragment does.
        if (savedInstanceState != null) {
            getActivity().onBackPressed();
        }
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Same preference file as ForgotPasswordFragment and LoginTask; it must be opened here
        // because onCreateView reads it straight away.
        prefs = getActivity().getSharedPreferences(getActivity().getString(R.string.KEY), Context.MODE_PRIVATE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A member already flagged as logged in gets no form, and the method falls through to
        // return a view that was never inflated.
        if (!prefs.getBoolean("HKShop_Member_login", false)) {
            rootView = inflater.inflate(R.layout.hkshop_login, container, false);

            // Any touch on the form background hides the soft keyboard; returning false lets the
            // touch continue to normal handling.
            rootView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return false;
                }
            });

            TextView textView;

            textView = rootView.findViewById(R.id.login);
            textView.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs), "@shop_login_name"));

            textView = rootView.findViewById(R.id.password);
            textView.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs), "@shop_login_pw"));

            emailEdit = rootView.findViewById(R.id.loginEdit);
            passwordEdit = rootView.findViewById(R.id.passwordEdit);


            FButton loginButton = rootView.findViewById(R.id.login_SubmitButton);
            loginButton.setShadowEnabled(false);
            loginButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            loginButton.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs),"@shop_login_button"));
            loginButton.setButtonColor(ContextCompat.getColor(getActivity(), R.color.shop_blue));
            loginButton.setCornerRadius(0);
            loginButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    // toString() on the field text does not return null, so empty fields still
                    // start a request.
                    if(emailEdit.getText().toString() != null && passwordEdit.getText().toString() != null )
                    {
                        // Each click builds a new task, because an AsyncTask instance runs only
                        // once; the password is hashed inside the constructor, on the UI thread.
                        new LoginTask(emailEdit.getText().toString(), passwordEdit.getText().toString()).execute();
                    }
                }
            });

            textView = rootView.findViewById(R.id.login_forget_pw);
            textView.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs), "@shop_login_forgot_pw"));
            textView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    // The title is set before hand-off. The cast requires the host activity to
                    // implement FragmentCallback, and the null check covers a detached fragment.
                    ForgotPasswordFragment fragment = new ForgotPasswordFragment();
                    fragment.setTitle(App.stringResolver.translate(AppUtils.getLanguage(prefs), "@shop_login_forgot_pw_name"));
                    FragmentCallback fragmentCallback = (FragmentCallback) getActivity();

                    if (fragmentCallback != null) {
                        fragmentCallback.onFragmentAction(true, fragment, 0);
                    }
                }
            });
        }

        return rootView;
    }

    /**
     * The task runs in three steps: onPreExecute shows a progress dialog, doInBackground performs
     * the blocking request and writes preferences, and onPostExecute reports the outcome. The
     * Boolean result mirrors loggedIn.
     */
    public class LoginTask extends AsyncTask<Object, Integer, Boolean> {
        private String tag = getClass().getSimpleName();

        private String email;
        /**
         * Only the SHA-1 hex digest is kept; it is sent as the password and also stored as
         * memberloginPw.
         */
        private String passwordHash;

        /**
         * Written inside the response callbacks; it stays false when no request is made.
         */
        private boolean loggedIn;

        /**
         * Separate from the fragment's prefs field, but it opens the same file, so writes made
         * here are visible to the fragment.
         */
        private SharedPreferences prefs;
        SweetAlertDialog progressDialog;


        /**
         * If the digest cannot be computed, the hash becomes an empty string, which still passes
         * the null check in doInBackground and is sent.
         */
        public LoginTask(String email, String password){
            this.email = email;
            try
            {
                passwordHash = HashUtils.sha1Hex(password);

            }catch(NoSuchAlgorithmException nsae)
            {
                nsae.printStackTrace();
                passwordHash = "";
            }
            catch(UnsupportedEncodingException uee)
            {
                uee.printStackTrace();
                passwordHash = "";
            }
        }

        @Override
        protected Boolean doInBackground(Object[] params)
        {
            prefs = getActivity().getSharedPreferences(getActivity().getString(R.string.KEY), Context.MODE_PRIVATE);

            // When offline, no request is made, and the task returns false without changing any
            // stored data.
            if(AppUtils.isOnline(getActivity()))
            {
                if(email != null && passwordHash != null)
                {
                    AppUtils.logEvent("loginId", email + "");


                    RequestParams requestParams = new RequestParams();
                    requestParams.put("email", email);
                    requestParams.put("password", passwordHash);

                    String url = App.apiBaseUrl + "?action=getMemberProfile&email=:email";
                    url = url.replace(":email", Uri.encode(email));

                    // The blocking client runs onSuccess or onFailure on this thread before post
                    // returns, so loggedIn is final when it is returned below.
                    new SyncHttpClient().post(url, requestParams, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            try
                            {
                                String responseString = new String(responseBody);
                                AppUtils.logEvent("memberProfile", responseString);

                                JSONObject memberProfile = new JSONObject(responseString);
                                // Created up front so that the failure branches below have an
                                // editor to write to.
                                SharedPreferences.Editor edit = prefs.edit();
                                if(!memberProfile.isNull("status"))
                                {
                                    AppUtils.logEvent("!memberProfile.isNull(status)", "true");
                                    // The server's boolean status becomes the task result, unless
                                    // a later branch resets it to false.
                                    loggedIn = memberProfile.getBoolean("status");

                                    if(loggedIn)
                                    {
                                        AppUtils.logEvent("Login Status" , "true");

                                        // A successful status also needs both member and vendor
                                        // objects; without either, the else branch marks the login
                                        // as failed.
                                        if(!memberProfile.isNull("member") && !memberProfile.isNull("vendor"))
                                        {
                                            AppUtils.logEvent("Login Status" , "GOT member");

                                            edit = prefs.edit();
                                            // The hash is committed before the member status is
                                            // checked, so it is kept even when the status sets the
                                            // login flag to false.
                                            edit.putString("memberloginPw",passwordHash);
                                            edit.commit();

                                            if(!memberProfile.isNull("member")) {
                                                JSONObject member = memberProfile.getJSONObject("member");

                                                if (!member.isNull("id")) {
                                                    AppUtils.logEvent("Login memberID" ,"GOT memberID");

                                                    AppUtils.logEvent("memberID", member.getString("id"));
                                                    // Each field is written with a fresh editor and
                                                    // committed at once; this editor is the one the
                                                    // status switch below writes to.
                                                    edit = prefs.edit();
                                                    edit.putString("memberID", member.getString("id"));
                                                    edit.commit();
                                                }
                                                if (!member.isNull("status")) {
                                                    String memberStatus = member.getString("status");


                                                    // Only "AVAILABLE" sets the login flag true.
                                                    // "EXPIRED", "UNAVAILABLE" and any other value set
                                                    // it false, so, for example, an expired member gets
                                                    // a true result but still sees the failure toast.
                                                    switch (memberStatus)
                                                    {
                                                        case "AVAILABLE":
                                                            edit.putBoolean("HKShop_Member_login", true);
                                                            AppUtils.logEvent("HKShop_Member_login", "true");

                                                            break;
                                                        case "EXPIRED":
                                                            edit.putBoolean("HKShop_Member_login", false);
                                                            AppUtils.logEvent("HKShop_Member_login", "false");
                                                            break;
                                                        case "UNAVAILABLE":
                                                            edit.putBoolean("HKShop_Member_login", false);
                                                            AppUtils.logEvent("HKShop_Member_login", "false");
                                                            break;
                                                        default:
                                                            edit.putBoolean("HKShop_Member_login", false);
                                                            AppUtils.logEvent("HKShop_Member_login", "false");
                                                    }

                                                    // commit writes synchronously, which is acceptable
                                                    // here because this runs on the task's background
                                                    // thread.
                                                    edit.commit();
                                                }else
                                                {
                                                    edit.putBoolean("HKShop_Member_login", false);
                                                    AppUtils.logEvent("HKShop_Member_login", "false");
                                                }


                                                // Name, email and branch are each optional and are
                                                // stored only when present and non-null.
                                                if (!member.isNull("info")) {
                                                    JSONObject memberInfo = member.getJSONObject("info");
                                                    if (!memberInfo.isNull("name")) {
                                                        AppUtils.logEvent("Login username" , "GOT username");
                                                        AppUtils.logEvent("username", memberInfo.getString("name"));
                                                        edit = prefs.edit();
                                                        edit.putString("username", memberInfo.getString("name"));
                                                        edit.commit();
                                                    }

                                                    if (!memberInfo.isNull("email")) {
                                                        AppUtils.logEvent("Login email" , "GOT email");
                                                        AppUtils.logEvent("email", memberInfo.getString("email"));
                                                        edit = prefs.edit();
                                                        edit.putString("email", memberInfo.getString("email"));
                                                        edit.commit();
                                                    }

                                                    if (!memberInfo.isNull("branch")) {
                                                        AppUtils.logEvent("Login branch" , "GOT branch");
                                                        AppUtils.logEvent("branch", memberInfo.getString("branch"));
                                                        edit = prefs.edit();
                                                        edit.putString("branch", memberInfo.getString("branch"));
                                                        edit.commit();
                                                    }
                                                }else
                                                {
                                                    edit.putBoolean("HKShop_Member_login", false);
                                                    AppUtils.logEvent("HKShop_Member_login", "false");
                                                }
                                            }

                                            if (!memberProfile.isNull("vendor")) {
                                                JSONObject vendor = memberProfile.getJSONObject("vendor");

                                                if (!vendor.isNull("id")) {
                                                    AppUtils.logEvent("Login vendorID" , "GOT vendorID");
                                                    AppUtils.logEvent("vendorID", vendor.getString("id"));
                                                    edit = prefs.edit();
                                                    edit.putString("vendorID", vendor.getString("id"));
                                                    edit.commit();
                                                }

                                                // Currency and id are stored as strings; getString
                                                // also converts numeric JSON values to text.
                                                if (!vendor.isNull("currency")) {
                                                    AppUtils.logEvent("Login currency" , "GOT currency");
                                                    AppUtils.logEvent("currency", vendor.getString("currency"));
                                                    edit = prefs.edit();
                                                    edit.putString("currency", vendor.getString("currency"));
                                                    edit.commit();
                                                }

                                                if (!vendor.isNull("name")) {
                                                    // The name must be a JSON object keyed by language,
                                                    // or getJSONObject throws into the catch below. Only
                                                    // the en and zh entries are stored, and a missing
                                                    // entry passes null, which removes that key.
                                                    JSONObject vendorName = vendor.getJSONObject("name");
                                                    if (vendorName.length() > 0) {
                                                        AppUtils.logEvent("Login vendorName" , "GOT vendorName");
                                                        AppUtils.logEvent("vendorName", vendorName.toString());
                                                        edit = prefs.edit();
                                                        edit.putString("vendorNameEN", vendorName.optString("en", null)).putString("vendorNameZH", vendorName.optString("zh", null));
                                                        edit.commit();
                                                    }
                                                }
                                            }
                                        }else
                                        {
                                            // A true status without both member and vendor is
                                            // treated as a failed login.
                                            edit.putBoolean("HKShop_Member_login", false);
                                            loggedIn = false;
                                            edit.commit();
                                        }
                                    }else
                                    {
                                        AppUtils.logEvent("ERROR" , "true");
                                        edit.putBoolean("HKShop_Member_login", false);
                                        edit.commit();
                                        AppUtils.logEvent("Login Error." , "true");
                                        loggedIn = false;
                                    }
                                }else
                                {
                                    AppUtils.logEvent("!memberProfile.isNull(status)", "false");
                                    // A reply with no status clears the stored login data through
                                    // AppUtils.
                                    AppUtils.clearHkShopLoginPrefs(edit);
                                    loggedIn = false;
                                }
                            }catch (JSONException e)
                            {
                                e.printStackTrace();
                                // A wrong JSON type anywhere in the profile clears the login data;
                                // fields already committed above have been written before this
                                // point.
                                AppUtils.clearHkShopLoginPrefs(prefs.edit());
                                loggedIn = false;
                            }
                            AppUtils.logEvent("getMemberProfile end","getMemberProfile end");

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            // An HTTP failure leaves the stored preferences as they were and
                            // returns false.
                            loggedIn = false;
                        }
                    });
                }
            }else
            {
                loggedIn = false;
            }
            AppUtils.logEvent("status", String.valueOf(loggedIn));

            return loggedIn;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Built on the UI thread and made non-cancelable, so it stays up until onPostExecute
            // cancels it.
            progressDialog = new SweetAlertDialog(LoginFragment.this.getActivity(), SweetAlertDialog.PROGRESS_TYPE);
            progressDialog = progressDialog.setTitleText("Loading");
            progressDialog.getProgressHelper().setBarColor(ContextCompat.getColor(getActivity(), R.color.shop_blue));
            progressDialog.show();
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPostExecute(Boolean status)
        {
            super.onPostExecute(status);
            // When the fragment is detached, the result is dropped and the dialog is left as it
            // is.
            if (getActivity() != null) {
                progressDialog.cancel();
                if (getActivity() != null) {
                    // Both checks must pass. A true server status with member status "EXPIRED"
                    // returns true but leaves the flag false, so the failure toast is shown.
                    if (status && prefs.getBoolean("HKShop_Member_login", false)) {
                        Toast.makeText(getActivity(), App.stringResolver.translate(AppUtils.getLanguage(prefs), "@shop_login_success"), Toast.LENGTH_SHORT).show();
                        // After a successful login, the host activity is restarted through
                        // AppUtils.
                        AppUtils.restartActivity(getActivity());
                    }else
                    {
                        Toast.makeText(getActivity(), App.stringResolver.translate(AppUtils.getLanguage(prefs), "@shop_login_fail"), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
}
