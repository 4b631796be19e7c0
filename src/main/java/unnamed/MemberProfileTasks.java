/*
 * Sends an edited member profile to the member API for the current Facebook login and reports the
 * server's verdict through a ProfileCallback. UpdateProfileTask shows a modal progress dialog in
 * onPreExecute. In doInBackground it posts with a synchronous HTTP client, so the response handler
 * runs before doInBackground returns. In onPostExecute it closes the dialog and passes the result
 * on. The success field is shared between doInBackground and the handler and carries three
 * outcomes: true, false, or null for no usable answer.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;
import android.support.v4.content.ContextCompat;

import com.zenbetix.como.library.App;
import com.facebook.AccessToken;

import org.apache.http.Header;
import cn.pedant.SweetAlert.SweetAlertDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberProfileTasks {

    public static class UpdateProfileTask extends AsyncTask {

        Activity activity;
        ProfileCallback callback;
        private String name, gender, height, weight, email;
        /**
         * Sent as separate birthday_year, birthday_month and birthday_day numbers, with no range
         * check here.
         */
        private int birthYear, birthMonth, birthDay;

        public UpdateProfileTask(Activity activity, ProfileCallback callback, String name,
                                 String gender, int birthYear, int birthMonth, int birthDay,
                                 String height, String weight, String email) {
            this.activity = activity;
            this.callback = callback;
            this.name = name;
            this.gender = gender;
            this.birthYear = birthYear;
            this.birthMonth = birthMonth;
            this.birthDay = birthDay;
            this.height = height;
            this.weight = weight;
            this.email = email;
        }

        SweetAlertDialog dialog;
        /**
         * Boxed so it can hold null, which stands for no usable answer and suppresses the
         * callback.
         */
        Boolean success;

        @Override
        protected Object doInBackground(Object[] params) {

            // Starts as true, so a response that parses but has no status key still counts as
            // success.
            success = true;

            JSONObject userData = new JSONObject();
            try {
                userData.put("name", name);
                userData.put("gender", gender);
                userData.put("birthday_year", birthYear);
                userData.put("birthday_month", birthMonth);
                userData.put("birthday_day", birthDay);
                userData.put("height", height);
                userData.put("weight", weight);
                userData.put("email", email);

                final AccessToken accessToken = AccessToken.getCurrentAccessToken();
                // Without a current Facebook token nothing is sent and the result is null.
                if (accessToken == null) {
                    success = null;
                } else {
                    final RequestParams requestParams = new RequestParams();
                    requestParams.put("appId", AppUtils.getAppId(activity));
                    requestParams.put("loginType", "FB");
                    requestParams.put("loginId", accessToken.getUserId());
                    requestParams.put("accessToken", accessToken.getToken());
                    // memberInfo carries the whole profile as one JSON string; the login identity
                    // comes from the token's user id and token string.
                    requestParams.put("memberInfo", userData.toString());

                    String tempUrl;

                    String appId = AppUtils.getAppId(activity);
                    // The listed id falls into the same branch as the default, so every app id
                    // posts to the same updateMemberProfile URL.
                    switch (appId) {
                        case "com.zenbetix.sports.reformabit":
                        default:
                            tempUrl = App.apiBaseUrl + "?action=updateMemberProfile";
                    }
                    final String url = tempUrl;
                    AppUtils.logEvent("updateMemberProfileregisterMember_url", url);
                    new SyncHttpClient().post(url, requestParams, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            try {
                                String memberProfileString = new String(response);
                                AppUtils.logEvent("memberProfile", memberProfileString);
                                JSONObject memberProfile = new JSONObject(memberProfileString);
                                if (!memberProfile.isNull("status")) {
                                    AppUtils.logEvent("!memberProfile.isNull(status)", "true");
                                    // For example, {"status":false} sets success to false and the
                                    // callback receives false.
                                    if (memberProfile.getBoolean("status")) {
                                        success = true;
                                    } else {
                                        success = false;
                                    }
                                } else {
                                    AppUtils.logEvent("!memberProfile.isNull(status)", "false");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                success = null;
                            }
                            AppUtils.logEvent("getMemberProfile end", "getMemberProfile end");
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                            Toast.makeText(activity, "Please check your network.[member01]", Toast.LENGTH_SHORT).show();
                            success = null;
                        }
                    });
                }

            } catch (JSONException e) {
                e.printStackTrace();
                success = null;
            }

            return success;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (activity == null)
                return;
            // dialog is created in onPreExecute, which runs before this, so it is set here. It is
            // cancelled before the callback runs, but a null activity returns first and leaves it
            // open.
            dialog.cancel();
            if (o != null) {
                callback.onResult((Boolean) o);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new SweetAlertDialog(activity, SweetAlertDialog.PROGRESS_TYPE)
                    .setTitleText("Loading");

            String appId = AppUtils.getAppId(activity);
            // Only the listed app id changes the progress bar colour. All others keep the dialog's
            // default.
            switch (appId) {
                case "com.zenbetix.sports.reformabit":
                    dialog.getProgressHelper().setBarColor(ContextCompat.getColor(activity, R.color.text_reformabit));
                    break;
                default:
                    break;
            }
            dialog.show();
            // Made non-cancelable so the user cannot dismiss it by back press or outside touch;
            // onPostExecute closes it.
            dialog.setCancelable(false);
        }
    }
}
