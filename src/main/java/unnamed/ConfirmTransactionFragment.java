/*
 * Shows a shop transaction for the user to confirm, then posts it to the server and opens a
 * success screen. setTransactionInfo must be called before onActivityCreated, which copies the
 * customer, amount, shop name and today's date into labelled fields. Their captions are translated
 * into the language stored in prefs. The confirm button starts a TransactionTask, which shows a
 * blocking progress dialog and sends a newTransaction request from its background step. Back on
 * the main thread it either shows a failure message or hands a TransactionSuccessFragment to the
 * host activity through FragmentCallback, while the cancel button simply goes back.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;
import android.support.v4.content.ContextCompat;

import com.zenbetix.como.library.App;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import info.hoang8f.widget.FButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmTransactionFragment extends ToolbarFragment {
    private View rootView;
    private String logTag = getClass().getSimpleName();
    private SharedPreferences prefs;
    /**
     * Customer ID, name and amount as given to setTransactionInfo; the confirm button submits only
     * when all three are non-null.
     */
    private String customerId;
    private String customerName;
    private String amount;

    /**
     * Stores the values that are shown on screen and sent with the request; call it before the
     * fragment's activity is created, since onActivityCreated reads them once to fill the fields.
     */
    public void setTransactionInfo(String customerId, String customerName, String amount) {
        this.customerId = customerId;
        this.customerName = customerName;
        this.amount = amount;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A recreated instance leaves through back navigation instead of redrawing, since nothing
        // in this class restores the three transaction values.
        if (savedInstanceState != null) {
            getActivity().onBackPressed();
        } else {
            // Theme styling is skipped when no theme manager is loaded. The fields below get
            // translated captions; the shop name is vendorNameEN unless the language contains "zh"
            // without "en" (so "zh-HK" picks vendorNameZH and "fr" picks vendorNameEN), the date
            // uses yyyy-MM-dd with Locale.ENGLISH so its digits do not follow the device locale,
            // and the amount shows as currency, a space and the amount, such as "HKD 100".
            if (App.themeManager != null) {
                applyThemeStyle(rootView, App.themeManager, title);
            }
            ((TextView) rootView.findViewById(R.id.confirm)).setText(App.stringResolver.translate(AppUtils.getLanguage(prefs), "@shop_confirmation_title"));
            ((TextView) rootView.findViewById(R.id.confirm_text)).setText(App.stringResolver.translate(AppUtils.getLanguage(prefs), "@shop_confirmation_instruction"));

            ((TextView) rootView.findViewById(R.id.shop_name)).setText(App.stringResolver.translate(AppUtils.getLanguage(prefs), "@shop_name"));

            ((TextView) rootView.findViewById(R.id.shop_name_field)).setText(AppUtils.getLanguage(prefs).contains("en") || !AppUtils.getLanguage(prefs).contains("zh") ? prefs.getString("vendorNameEN", "My Shop") : prefs.getString("vendorNameZH", "My Shop"));

            ((TextView) rootView.findViewById(R.id.customer_name)).setText(App.stringResolver.translate(AppUtils.getLanguage(prefs), "@shop_customer_name"));
            ((TextView) rootView.findViewById(R.id.customer_name_field)).setText(customerName);


            ((TextView) rootView.findViewById(R.id.customer_id)).setText(App.stringResolver.translate(AppUtils.getLanguage(prefs), "@shop_customer_id"));
            ((TextView) rootView.findViewById(R.id.customer_id_field)).setText(customerId);


            ((TextView) rootView.findViewById(R.id.transaction_date)).setText(App.stringResolver.translate(AppUtils.getLanguage(prefs), "@shop_transaction_date"));
            ((TextView) rootView.findViewById(R.id.transaction_date_field)).setText(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()));


            ((TextView) rootView.findViewById(R.id.transcation_amount)).setText(App.stringResolver.translate(AppUtils.getLanguage(prefs), "@shop_transaction_amount"));
            ((TextView) rootView.findViewById(R.id.transcation_amount_field)).setText(prefs.getString("currency", "HKD") + " " + amount);


            //确认按钮
            FButton confirmBtn = rootView.findViewById(R.id.transaction_confirm_button);
            confirmBtn.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs), "@shop_confirmation_confirm_button"));
            confirmBtn.setShadowEnabled(false);
            confirmBtn.setButtonColor(ContextCompat.getColor(getActivity(), R.color.shop_blue));
            confirmBtn.setCornerRadius(0);
            confirmBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            // A tap with any of the three values missing does nothing.
            confirmBtn.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // The request sends the shop's currency and the stored memberID, with ""
                    // when none is stored.
                    if (customerId != null && customerName != null && amount != null) {
                        // Each tap builds a new task, since an AsyncTask can be executed only
                        // once; the modal progress dialog it shows takes input while the request
                        // runs.
                        new TransactionTask(prefs.getString("memberID", ""), customerId, customerName, amount, prefs.getString("currency", "HKD")).execute();
                    }
                }
            });

            FButton cancelBtn = rootView.findViewById(R.id.transaction_back_button);
            cancelBtn.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs), "@shop_confirmation_cancel_button"));
            cancelBtn.setShadowEnabled(false);
            cancelBtn.setButtonColor(App.themeManager.getColor("Button_Sec"));
            cancelBtn.setCornerRadius(0);
            cancelBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            cancelBtn.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // Cancel goes back the same way a restored instance does, without sending
                    // anything.
                    getActivity().onBackPressed();
                }
            });

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // prefs is loaded here, before onActivityCreated reads language, shop names, currency and
        // memberID from it.
        prefs = getActivity().getSharedPreferences(getActivity().getString(R.string.KEY), Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept so onActivityCreated can find the fields; attaching it to the container
        // is left to the fragment manager.
        rootView = inflater.inflate(R.layout.hkshop_confirm_transaction, container, false);
        return rootView;
    }

    /**
     * Sends one transaction and reacts to the answer. Its fields copy the values at tap time, so
     * later changes to the fragment's fields do not affect a task in flight. success and
     * failMessage are written during the request and read in handleResult.
     */
    public class TransactionTask extends AsyncTask {

        private String logTag = getClass().getSimpleName();
        private String memberId;
        private String customerId;
        private String customerName;
        private String amount;
        private String currency;
        // Loading Indicator
        SweetAlertDialog progressDialog;
        /**
         * Reloaded from the activity in submitTransaction; handleResult uses it to translate the
         * success title.
         */
        private SharedPreferences prefs;
        private boolean success;
        // A refusal's or failure's message, shown on the main thread once the request is done.
        private String failMessage;


        public TransactionTask(String memberId, String customerId, String customerName, String amount, String currency) {
            this.memberId = memberId;
            this.customerId = customerId;
            this.customerName = customerName;
            this.amount = amount;
            this.currency = currency;
        }

        /**
         * Runs in doInBackground. SyncHttpClient blocks and invokes its handler on the calling
         * thread, so success and failMessage are settled when the request returns. The Thread
         * object is not started: run() executes its body here, and join() on a thread that was
         * never started returns at once.
         */
        protected Boolean submitTransaction(Object[] objects) {

            // Starts true so that only the handler's outcomes can turn it false.
            success = true;
            prefs = getActivity().getSharedPreferences(getActivity().getString(R.string.KEY), Context.MODE_PRIVATE);

            Thread requestThread = new Thread() {
                @Override
                public void run() {
                    if (memberId != null && customerId != null && customerName != null && amount != null && currency != null) {

                        RequestParams params = new RequestParams();

                        params.put("memberID", memberId);
                        params.put("pcID", customerId);
                        params.put("pcName", customerName);
                        params.put("amount", amount);
                        params.put("currency", currency);


                        // The action travels as a query parameter on the shared API base URL, and
                        // the transaction fields as form parameters of the POST.
                        String url = App.apiBaseUrl + "?action=newTransaction";
                        new SyncHttpClient().post(url, params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                try {

                                    // Decoded with the platform default charset before logging and
                                    // parsing.
                                    String body = new String(response);

                                    AppUtils.logEvent("newTransaction", body);


                                    // Outcomes: a true status leaves success true. A false status
                                    // sets the translated @shop_fail message. A missing or null
                                    // status, like unparseable JSON, clears HKShop_Member_login
                                    // and leaves failMessage unset, so handleResult shows no
                                    // message for it.
                                    JSONObject transactionInfo = new JSONObject(body);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    if (!transactionInfo.isNull("status")) {
                                        success = transactionInfo.getBoolean("status");
                                        if (success) {
                                            //交易成功

                                            AppUtils.logEvent("newTransaction Status", "true");


                                        } else {

                                            failMessage = App.stringResolver.translate(AppUtils.getLanguage(prefs), "@shop_fail");
                                            success = false;

                                        }

                                    } else {
                                        AppUtils.logEvent("!memberProfile.isNull(status)", "false");

                                        // commit writes the flag before returning; this runs on
                                        // the background thread, not the main one.
                                        editor.putBoolean("HKShop_Member_login", false);
                                        editor.commit();
                                        success = false;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("HKShop_Member_login", false);
                                    editor.commit();
                                    success = false;
                                }

                                AppUtils.logEvent("getMemberProfile end", "getMemberProfile end");


                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                                // An HTTP error status or a connection error ends here with a
                                // fixed English message that does not go through the string
                                // resolver.
                                failMessage = "Please check your network.[member01]";
                                success = false;

                            }
                        });
                    }


                }

            };
            requestThread.run();

            try {
                requestThread.join();
            } catch (InterruptedException e) {
                // An interrupt while waiting counts as a failure without a message.
                success = false;
                e.printStackTrace();
            }
            return success;
        }

        /**
         * Runs on the main thread after the request; all UI work, the dialog included, is skipped
         * when the fragment is no longer attached to an activity.
         */
        protected void handleResult(Boolean success) {
            super.onPostExecute(success);
            if (getActivity() != null) {
                progressDialog.cancel();
                // A false result shows a toast only when a message was set, which happens for a
                // false status and for network failures.
                if (!success && failMessage != null) {
                    Toast.makeText(getActivity(), failMessage, Toast.LENGTH_SHORT).show();
                }
                if (success) {
                    // Success Fragment
                    TransactionSuccessFragment successFragment;
                    successFragment = new TransactionSuccessFragment();
                    successFragment.setTitle(App.stringResolver.translate(AppUtils.getLanguage(prefs), "@shop_success_title_name"));
                    // The success screen receives the same amount, name and ID that were sent.
                    successFragment.setTransactionDetails(amount, customerName, customerId);
                    // The host activity must implement FragmentCallback, which performs the switch
                    // to the success screen.
                    FragmentCallback listener = (FragmentCallback) getActivity();

                    if (listener != null) {
                        listener.onFragmentAction(true, successFragment, 0);
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The Boolean from submitTransaction reaches onPostExecute as an Object.
            return submitTransaction(objects);
        }

        @Override
        protected void onPostExecute(Object obj) {
            // The cast holds because doInBackground only returns submitTransaction's Boolean.
            handleResult((Boolean) obj);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created on the main thread before doInBackground starts; setCancelable(false) keeps
            // back presses from dismissing it, so handleResult is what closes it.
            progressDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE).setTitleText("Loading");
            progressDialog.getProgressHelper().setBarColor(ContextCompat.getColor(getActivity(), R.color.shop_blue));
            progressDialog.show();
            progressDialog.setCancelable(false);

        }
    }
}
