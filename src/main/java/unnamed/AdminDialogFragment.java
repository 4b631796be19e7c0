/*
 * Shows a bottom-anchored list dialog of the admin apps in a DemoList, with each row labelled by
 * the app name and an on or off word, and lets the user flip whether this device is an admin
 * device for the tapped app. The list and the API base URL arrive through the argument bundle
 * built by newInstance and are read back in onCreateView. A tap calls toggleAdminMode, which
 * starts EnableAdminTask or RemoveAdminTask depending on the row's current flag, and then
 * dismisses the dialog. Each task calls the API off the main thread and, on success, updates the
 * shared DemoList and pushes it to a hosting ManagerActivity; cancelTasks stops either task still
 * running.
 */
package unnamed;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v4.content.ContextCompat;

import com.dralevan.FirstStage.ManagerActivity;

import java.io.IOException;
import java.util.Locale;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminDialogFragment extends DialogFragment {

    /**
     * Read from the arguments in onCreateView and shared by the adapter and both tasks, which
     * change its admin flags in place after a successful call.
     */
    private DemoList demoList;
    private String apiUrl;
    private SharedPreferences sharedPreferences;
    /**
     * Kept so cancelTasks can stop a request still in flight; each field holds only the most
     * recently started task of its kind.
     */
    private EnableAdminTask enableAdminTask;
    private RemoveAdminTask removeAdminTask;


    /**
     * The values go into the argument bundle rather than fields so the framework can restore them
     * if it recreates the fragment; onCreateView reads the same two keys back.
     */
    public static AdminDialogFragment newInstance(DemoList demoList, String apiUrl) {
        AdminDialogFragment adminDialogFragment = new AdminDialogFragment();

        Bundle args = new Bundle();
        args.putParcelable("DemoListObject", demoList);
        args.putString("apiUrl", apiUrl);

        adminDialogFragment.setArguments(args);
        return adminDialogFragment;
    }

    /**
     * The index is a row position, and the list counts admin apps, so it is used directly as the
     * admin-app index. An app not yet flagged for this device gets EnableAdminTask, and one
     * already flagged gets RemoveAdminTask; with no list nothing is sent.
     */
    private void toggleAdminMode(int index) {
        AppUtils.logEvent("changeAppAdmin","changeAppAdmin");
        if (demoList != null) {
            if (!demoList.isAdminDevice(index)) {
                enableAdminTask = new EnableAdminTask(getActivity(), index);
                enableAdminTask.execute();

            } else {
                removeAdminTask = new RemoveAdminTask(getActivity(), index);
                removeAdminTask.execute();
            }
        }
    }

    /**
     * cancel(true) may interrupt the request thread, and a cancelled AsyncTask does not run
     * onPostExecute, so no result dialog appears and the list flags stay unchanged. Nulling the
     * fields makes a second call do nothing.
     */
    public void cancelTasks() {
        if (enableAdminTask != null) {
            enableAdminTask.cancel(true);
            enableAdminTask = null;
        }
        if (removeAdminTask != null) {
            removeAdminTask.cancel(true);
            removeAdminTask = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Opened here because onStart reads the stored screen width from it to size the window.
        sharedPreferences = getActivity().getSharedPreferences(getString(R.string.KEY), Context.MODE_PRIVATE);
        demoList = getArguments().getParcelable("DemoListObject");
        apiUrl = getArguments().getString("apiUrl");

        // onStart later sets this to true, and that later call is the one in effect once the
        // dialog is shown.
        getDialog().setCanceledOnTouchOutside(false);

        // The title feature must be requested before the content view is set, which the framework
        // does after onCreateView returns.
        if (getDialog().getWindow() != null)
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View root = inflater.inflate(R.layout.optionmenu, container, false);

        TextView title = root.findViewById(R.id.menuTitle);

        title.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray));


        // Every branch picks English unless the locale string contains "zh" without "en": "zh_TW"
        // gets the Chinese text, while "fr_FR" or "en_US" get English. One branch uses literal
        // strings, and the others use the same ManagerActivity hint fields.
        switch (AppUtils.getAppId(getActivity())) {
            case "com.appone.mobilebuilder.manager":
                title.setText(Locale.getDefault().toString().contains("en") || !Locale.getDefault().toString().contains("zh") ?
                        "Use this device to receive Customer message from below App." :
                        "使用此裝置接收以下應用程式用戶的訊息提示");
                break;

            case "com.zenbetix.appbuilder.manager":
            case "com.zenbetix.demo.appbuilder":
                title.setText(Locale.getDefault().toString().contains("en") || !Locale.getDefault().toString().contains("zh") ?
                        ManagerActivity.receiveHintEn : ManagerActivity.receiveHintZh);
                break;

            default:
                title.setText(Locale.getDefault().toString().contains("en") || !Locale.getDefault().toString().contains("zh") ?
                        ManagerActivity.receiveHintEn : ManagerActivity.receiveHintZh);
                break;
        }


        ListView listview = root.findViewById(R.id.menuListView);

        // Dismissing right after starting the task leaves the task to report its result in its own
        // dialog on the activity.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                toggleAdminMode(position);
                dismiss();
            }
        });

        listview.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));

        listview.setAdapter(new MenuAdapter());

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The width is 99% of the stored screen width, with 720 used when none is stored: 720 *
        // .99 = 712.8, truncated to 712 pixels. The height wraps the list, and the window is
        // anchored to the bottom edge with the DialogAnimation style.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(
                    (int) (sharedPreferences.getInt("screenWidth", 720) * .99),
                    WindowManager.LayoutParams.WRAP_CONTENT);
            getDialog().getWindow().setGravity(Gravity.BOTTOM);
            getDialog().getWindow().setWindowAnimations(R.style.DialogAnimation);
        }

        getDialog().setCanceledOnTouchOutside(true);

    }

    /**
     * Supplies one row per admin app; getItem returns null because rows are built straight from
     * demoList by position.
     */
    class MenuAdapter extends BaseAdapter {

        private MenuAdapter() {}

        @Override
        public int getCount() {
            if (demoList != null)
                return demoList.getAdminAppCount();
            else
                return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call, and convertView is not reused.
            View view = getActivity().getLayoutInflater().inflate(R.layout.menu_text, parent, false);

            // Text is filled in only for two app ids. For any other id the switch goes straight to
            // default and returns the row with the layout's own text. The nested locale test shows
            // the English on or off word when the locale string contains "en", the Chinese word
            // when it contains "zh" but not "en", and English otherwise.
            switch (AppUtils.getAppId(getActivity())) {
                case "com.zenbetix.appbuilder.manager":
                case "com.appone.mobilebuilder.manager":
                    TextView textView = view.findViewById(R.id.menu_text);

                    if (demoList != null) {
                        textView.setText(demoList.isAdminDevice(position) ?
                                (Locale.getDefault().toString().contains("en") ?
                                        demoList.getAdminAppName(position) + " " + ManagerActivity.onEn :
                                        (Locale.getDefault().toString().contains("zh") ?
                                                demoList.getAdminAppName(position) + " " + ManagerActivity.onZh : demoList.getAdminAppName(position) + " " + ManagerActivity.onEn)) :
                                (Locale.getDefault().toString().contains("en") ?
                                        demoList.getAdminAppName(position) + " " + ManagerActivity.offEn :
                                        (Locale.getDefault().toString().contains("zh") ?
                                                demoList.getAdminAppName(position) + " " + ManagerActivity.offZh : demoList.getAdminAppName(position) + " " + ManagerActivity.offEn)));
                    }
                default:
                    return view;
            }

        }
    }

    /**
     * Marks this device as the admin device for one admin app, named by index in demoList.
     * runInBackground calls the API and handleResult applies and announces the result.
     */
    class EnableAdminTask extends AsyncTask<Object, Object, Boolean> {

        Activity activity;
        int index;

        public EnableAdminTask(Activity activity, int index) {
            this.activity = activity;
            this.index = index;
        }

        /**
         * Returns one of three states. It is true when the response's status is true. It is false
         * when status is missing, JSON null or false, or when the call or parse throws. It is null
         * when there is no list, and handleResult then does nothing.
         */
        protected Boolean runInBackground(Object... params) {

            // Placeholders are filled by plain text substitution: app id 42 and Android id abc
            // give apiUrl?action=updateAdminDevice&appid=42&uuid=abc.
            String url = apiUrl + "?action=updateAdminDevice&appid=:app_id&uuid=:device_uuid";
            if (demoList != null) {

                url = url
                        .replace(":device_uuid", AppUtils.getAndroidId(activity))
                        .replace(":app_id", demoList.getAdminAppId(index));

                AppUtils.logEvent("updateAdminDevice", url);

                try {
                    JSONObject json = JsonFetcher.fetchJson(url);
                    return json.isNull("status") ? false : json.getBoolean("status");
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            } else
                return null;
        }

        /**
         * Runs on the main thread. The local flag is set only after the server reports success,
         * and a ManagerActivity host receives the updated list before the options menu is
         * invalidated and refreshList is called.
         */
        protected void handleResult(Boolean result) {
            super.onPostExecute(result);

            final SweetAlertDialog dialog;

            if (result != null && activity != null) {
                if (result) {
                    dialog = new SweetAlertDialog(activity, SweetAlertDialog.SUCCESS_TYPE).setTitleText("Admin mode is ON");
                    dialog.show();
                    if (demoList != null) {
                        demoList.setAdminDevice(index, true);
                        if (activity instanceof ManagerActivity)
                            ((ManagerActivity) activity).setDemoList(demoList);

                        activity.invalidateOptionsMenu();

                        if (activity instanceof ManagerActivity)
                            ((ManagerActivity) activity).refreshList();
                    }
                } else {
                    dialog = new SweetAlertDialog(activity, SweetAlertDialog.WARNING_TYPE).setTitleText("Please Retry");
                    dialog.show();
                }
            }
        }

        @Override
        protected Boolean doInBackground(Object[] params) {
            return runInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handleResult(result);
        }

    }

    /**
     * Follows the same flow as EnableAdminTask but uses the removeAdminDevice action and clears
     * the flag on success.
     */
    class RemoveAdminTask extends AsyncTask<Object, Object, Boolean> {

        private final Activity activity;
        private final int index;

        public RemoveAdminTask(Activity activity, int index) {
            this.activity = activity;
            this.index = index;
        }

        protected Boolean runInBackground(Object... params) {
            String url = apiUrl + "?action=removeAdminDevice&appid=:app_id&uuid=:device_uuid";
            if (demoList != null) {

                url = url
                        .replace(":device_uuid", AppUtils.getAndroidId(activity))
                        .replace(":app_id", demoList.getAdminAppId(index));
                AppUtils.logEvent("removeAdminDevice", url);

                try {
                    JSONObject json = JsonFetcher.fetchJson(url);
                    return json.isNull("status") ? false : json.getBoolean("status");
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            } else
                return null;
        }

        /**
         * A successful removal is shown with the error-style dialog titled "Admin mode is OFF"; a
         * false result shows the same retry warning as enabling.
         */
        protected void handleResult(Boolean result) {
            super.onPostExecute(result);

            SweetAlertDialog dialog;

            if (result != null && activity != null) {
                if (result) {
                    dialog = new SweetAlertDialog(activity, SweetAlertDialog.ERROR_TYPE).setTitleText("Admin mode is OFF");
                    dialog.show();
                    if (demoList != null) {
                        demoList.setAdminDevice(index, false);
                        if (activity instanceof ManagerActivity)
                            ((ManagerActivity) activity).setDemoList(demoList);

                        activity.invalidateOptionsMenu();

                        if (activity instanceof ManagerActivity)
                            ((ManagerActivity) activity).refreshList();
                    }
                } else {
                    dialog = new SweetAlertDialog(activity, SweetAlertDialog.WARNING_TYPE).setTitleText("Please Retry");

                    dialog.show();
                }
            }

        }

        @Override
        protected Boolean doInBackground(Object[] params) {
            return runInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handleResult(result);
        }
    }
}
