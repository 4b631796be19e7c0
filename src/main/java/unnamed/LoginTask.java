/*
 * Logs in with an email and password on a background thread and, on success, opens ManagerActivity
 * with the returned app list. onPreExecute shows a progress dialog. login builds the request URL,
 * stores the typed credentials in preferences and fetches the response when online.
 * onLoginFinished then dismisses the dialog and either starts the activity or shows a retry toast.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.dralevan.FirstStage.ManagerActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<Void, Void, DemoList> {

    private Activity activity;
    private String email, password, baseUrl;
    private SweetAlertDialog progressDialog;
    private DemoList loggedInDemo;
    private String loginUrl;


    public LoginTask(Activity activity, String email, String password, String baseUrl) {
        this.activity = activity;
        this.email = email;
        this.password = password;
        this.baseUrl = baseUrl;
        // Created in the constructor so onPreExecute can show it, and made non-cancelable so the
        // user waits for the result.
        this.progressDialog = new SweetAlertDialog(activity, SweetAlertDialog.PROGRESS_TYPE).setTitleText("Loading");

        progressDialog.setCancelable(false);
    }


    protected DemoList login(Void... params) {

        String credential = email + ":" + password;

        try {
            String authorization = Base64Encoder.encode(credential.getBytes("UTF-8"));
            loginUrl = baseUrl + "?action=demoLogin&data=:login_data&email=:email";

            // URL-encoding keeps characters in the encoded credential and in the email, such as
            // '@' (sent as %40), from breaking the query string.
            loginUrl = loginUrl.replace(":login_data", URLEncoder.encode(authorization, "UTF-8")).replace(":email", URLEncoder.encode(email, "UTF-8"));

            // commit writes synchronously, which happens here on the background thread. The values
            // are saved before the network call, so they are kept even when login fails.
            SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getString(R.string.KEY), Context.MODE_PRIVATE).edit();

            editor.putString("loginEdit", email);
            editor.putString("passwordEdit", password);
            editor.commit();

            // Reset first so that an offline device, or any caught exception, yields null and
            // leads to the retry toast.
            loggedInDemo = null;

            if (AppUtils.isOnline(activity)) {
                // the login url carries the encoded credentials, so only the base url is logged
                AppUtils.logEvent("urlLogin", baseUrl);
                JSONObject json = JsonFetcher.fetchJson(loginUrl);
                // A response whose data is missing or JSON null counts as a failed login.
                loggedInDemo = json.isNull("data") ? null : new DemoList(json, baseUrl, activity);
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            loggedInDemo = null;
        } catch (IOException | JSONException e) {
            loggedInDemo = null;
            e.printStackTrace();
        }
        return loggedInDemo;
    }

    protected void onLoginFinished(DemoList demoList) {
        super.onPostExecute(demoList);

        if (activity != null) {
            progressDialog.dismiss();

            // Success needs a list, a task that was not cancelled, and a connection that is still
            // present when the result arrives.
            if (demoList != null && !isCancelled() && AppUtils.isOnline(activity)) {

                Intent intent = new Intent(activity, ManagerActivity.class);

                Bundle bundle = new Bundle();
                // The field holds the same list that login returned, so it equals demoList here.
                bundle.putParcelable("DemoListObject", loggedInDemo);
                bundle.putString("apiUrl", baseUrl);
                intent.putExtras(bundle);

                activity.startActivity(intent);
                progressDialog.dismiss();

            } else {
                Toast.makeText(activity, "Please try again", Toast.LENGTH_SHORT).show();

            }

        }
    }

    @Override
    protected DemoList doInBackground(Void[] params) {
        return login(params);
    }

    @Override
    protected void onPostExecute(DemoList demoList) {
        onLoginFinished(demoList);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.show();
    }
}
