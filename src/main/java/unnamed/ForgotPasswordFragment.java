/*
 * Shows a password-reset form and posts the entered email, with the UI language, to the server's
 * memberResetPassword action. onCreate opens the shared preferences and onCreateView inflates
 * rootView. onActivityCreated then fills the translated labels and wires the buttons, so it
 * depends on both earlier callbacks having run. A submit click starts ResetPasswordTask only when
 * no member is flagged as logged in and the email passes validation. The task shows a progress
 * dialog, makes a blocking HTTP call on its background thread, and then turns that same dialog
 * into the success or error alert. When the fragment is restored from saved state, it backs out
 * instead of rebuilding the form.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.support.v4.content.ContextCompat;

import com.zenbetix.como.library.App;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import info.hoang8f.widget.FButton;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;


public class ForgotPasswordFragment extends ToolbarFragment{
    /**
     * Inflated layout, kept from onCreateView so that onActivityCreated can look up its child
     * views.
     */
    private View rootView;
    private EditText emailEdit;
    /**
     * Opened in onCreate; read here for the UI language and for the member-login flag.
     */
    private SharedPreferences prefs;
    public ForgotPasswordFragment(){

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A non-null bundle means the fragment was recreated by the system; rather than restoring
        // the form, the else branch pops back.
        if (savedInstanceState == null) {
            TextView textView;
            if(App.themeManager != null)
                applyThemeStyle(rootView, App.themeManager, title);

            /* Title Label */
            textView = rootView.findViewById(R.id.title);
            // Each label is translated by key, using the language read from prefs at the moment of
            // each call.
            textView.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs), "@shop_login_forgot_pw_title"));

            textView = rootView.findViewById(R.id.body);
            textView.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs),"@shop_login_forgot_pw_body"));

            textView = rootView.findViewById(R.id.login);
            textView.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs), "@shop_login_forgot_pw_email"));

            emailEdit = rootView.findViewById(R.id.loginEdit);

            FButton submitButton;

            submitButton = rootView.findViewById(R.id.submit_button);
            submitButton.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs), "@shop_login_forgot_pw_submit"));
            submitButton.setButtonColor(ContextCompat.getColor(getActivity(), R.color.shop_blue));
            submitButton.setCornerRadius(0);
            submitButton.setShadowEnabled(false);
            submitButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            submitButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    // Clicks are ignored silently while the member-login flag is true; a missing
                    // flag counts as false.
                    if (!prefs.getBoolean("HKShop_Member_login", false))
                    {
                        // Empty input gets the generic input warning. Non-empty text that fails
                        // email validation shows the form's body text as a hint, and no request is
                        // sent.
                        if(TextUtils.isEmpty(emailEdit.getText().toString())) {
                            Toast.makeText(getActivity(), App.stringResolver.translate(AppUtils.getLanguage(prefs), "@shop_input_warn"), Toast.LENGTH_SHORT).show();
                        }else if(AppUtils.isValidEmail(emailEdit.getText().toString())) {
                            // Each accepted click builds a new task, because an AsyncTask instance
                            // can be executed only once. The email and language are captured now,
                            // on the UI thread.
                            new ResetPasswordTask(emailEdit.getText().toString(), AppUtils.getLanguage(prefs)).execute();
                        }
                        else
                        {
                            Toast.makeText(getActivity(), App.stringResolver.translate(AppUtils.getLanguage(prefs), "@shop_login_forgot_pw_body"), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            FButton cancelButton = rootView.findViewById(R.id.cancel_button);

            cancelButton.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs),"@shop_login_forgot_pw_cancel"));
            // The secondary button color is applied only when a theme manager exists; otherwise
            // the button keeps its default color.
            if(App.themeManager != null)
                cancelButton.setButtonColor(App.themeManager.getColor("Button_Sec"));
            cancelButton.setCornerRadius(0);
            cancelButton.setShadowEnabled(false);
            cancelButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            cancelButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    // Cancel leaves the screen the same way the restore path does.
                    getActivity().onBackPressed();
                }
            });
        }else{
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_PAN keeps the focused field visible by panning the window instead of resizing the
        // layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Same preference file name as LoginFragment, so both fragments see the same login flag
        // and language.
        prefs = getActivity().getSharedPreferences(getActivity().getString(R.string.KEY), Context.MODE_PRIVATE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        rootView = inflater.inflate(R.layout.hkshop_login_forgotpw, container, false);
        return rootView;
    }

    /**
     * onPreExecute builds the progress dialog on the UI thread, doInBackground performs the
     * blocking post, and onPostExecute maps the reply onto that same dialog.
     */
    class ResetPasswordTask extends AsyncTask<Void, Integer, JSONObject> {
        private String email;
        private String lang;

        /**
         * Set by the response handler during the post and returned after it; null means no usable
         * reply.
         */
        private JSONObject response;
        private SweetAlertDialog progressDialog;

        ResetPasswordTask(String email, String lang) {
            this.email = email;
            this.lang = lang;
        }

        @Override
        protected JSONObject doInBackground(Void... voids){
            return sendResetRequest(voids);
        }

        protected JSONObject sendResetRequest(Void... voids){
            // Cleared first so that an HTTP failure or an unparsable body results in null.
            response = null;
            RequestParams params = new RequestParams();
            params.put("email", email);
            params.put("lang", lang);

            String url = App.apiBaseUrl + "?action=memberResetPassword";
            AppUtils.logEvent("api", url);

            // SyncHttpClient blocks until the request finishes and runs the handler callbacks
            // before post returns, so response is already set by the return below.
            new SyncHttpClient().post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFinish() {}
                @Override
                public void onRetry(int statusCode) {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try
                    {
                        // The body is decoded with the platform default charset; a body that is
                        // not a JSON object throws, and response stays null.
                        response = new JSONObject(new String(responseBody));
                        AppUtils.logEvent("response",new String(responseBody) );
                    }catch(JSONException ex)
                    {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // On HTTP failure, the progress dialog is switched to an error alert showing
                    // the translated general-failure text.
                    progressDialog.setTitleText(App.stringResolver.translate(AppUtils.getLanguage(prefs), "@shop_general_fail")).setConfirmText("OK").changeAlertType(SweetAlertDialog.ERROR_TYPE);
                }
            });

            return response;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // Any exception while building or showing the dialog is swallowed, and the request
            // still runs.
            try {
                progressDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
                progressDialog = progressDialog.setTitleText("Loading");
                progressDialog.getProgressHelper().setBarColor(ContextCompat.getColor(getActivity(), R.color.shop_blue));
                progressDialog.show();
                // Not cancelable, so the dialog stays up until the reply is handled.
                progressDialog.setCancelable(false);
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            handleResetResponse(response);
        }

        protected void handleResetResponse(JSONObject response)
        {
            super.onPostExecute(response);
            // getActivity() is null once the fragment is detached; the result is then dropped, and
            // the dialog is not touched.
            if (getActivity() != null) {
                if(response != null)
                {
                    try
                    {
                        // Only a present, non-null status is acted on; a reply without one leaves
                        // the dialog unchanged.
                        if(!response.isNull("status"))
                        {
                            boolean status = response.getBoolean("status");
                            if(status)
                            {
                                // On success the progress dialog itself becomes the success alert,
                                // so no second dialog is opened.
                                progressDialog.setTitleText("Done").setContentText(App.stringResolver.translate(AppUtils.getLanguage(prefs),"@shop_forgetPW_success")).setConfirmText("OK").changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                            }
                            else
                            {
                                if(!response.isNull("errorCode"))
                                {
                                    String errorCode = response.getString("errorCode");
                                    SweetAlertDialog failDialog;
                                    // Each known error code shows the general-failure text with
                                    // its own suffix; for example, MEMBER_NOT_FOUND shows the text
                                    // followed by "(000)". Unknown codes close the dialog without
                                    // a message.
                                    switch (errorCode)
                                    {
                                        case "MISSING_PARAM":
                                            failDialog = progressDialog.setTitleText("Fail").setContentText(App.stringResolver.translate(AppUtils.getLanguage(prefs), "@shop_general_fail") + "(002)").setConfirmText("OK");
                                            failDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                                            break;
                                        case "MEMBER_NOT_FOUND":
                                            failDialog = progressDialog.setTitleText("Fail").setContentText(App.stringResolver.translate(AppUtils.getLanguage(prefs), "@shop_general_fail") + "(000)").setConfirmText("OK");
                                            failDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                                            break;
                                        case "SEND_FAILED":
                                            failDialog = progressDialog.setTitleText("Fail").setContentText(App.stringResolver.translate(AppUtils.getLanguage(prefs), "@shop_general_fail") + "(001)").setConfirmText("OK");
                                            failDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                                            break;
                                        case "QUERY_FAILED":
                                            failDialog = progressDialog.setTitleText("Fail").setContentText(App.stringResolver.translate(AppUtils.getLanguage(prefs), "@shop_general_fail")  + "(003)").setConfirmText("OK");
                                            failDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                                            break;
                                        default:
                                            if(progressDialog.isShowing())
                                                progressDialog.cancel();
                                    }
                                }
                            }
                        }
                    }catch(JSONException ex)
                    {
                        // A status or errorCode field of the wrong JSON type lands here, and the
                        // dialog is closed.
                        ex.printStackTrace();
                        if(progressDialog.isShowing())
                            progressDialog.cancel();
                    }
                }else {
                    // A null reply, from a network failure or an unparsable body, closes the
                    // dialog.
                    if(progressDialog.isShowing())
                        progressDialog.cancel();
                }
            }
        }
    }
}
