/*
 * Holds three background loaders that call the app API and hand their result to a ChatLoadListener
 * on the UI thread. AlbumListTask fetches the album list for an app id into an AlbumCollection.
 * SourceVideoTask fetches a YouTube video list for a source id into a NamedItem. Both drive a
 * swipe-refresh spinner. OrderListTask fetches a member's ordered products into an OrderList
 * behind a modal progress dialog. Each task keeps its parsed result in a field written in
 * doInBackground and returned from it.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.content.ContextCompat;

import com.zenbetix.como.library.App;

import java.io.IOException;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoTasks {

    public static class AlbumListTask extends AsyncTask {
        SwipeRefreshLayout refreshLayout;

        ChatLoadListener callback;
        String baseUrl, appId, deviceId;
        AlbumCollection albumList;

        public AlbumListTask(SwipeRefreshLayout refreshLayout, String baseUrl, String appId, String deviceId, ChatLoadListener callback) {
            super();
            this.callback = callback;
            this.refreshLayout = refreshLayout;
            this.baseUrl = baseUrl;
            this.appId = appId;
            this.deviceId = deviceId;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            String url = baseUrl + "?action=getAlbumList&appId=:app_id";
            url = url.replace(":app_id", appId);
            try {
                JSONObject json = JsonFetcher.fetchJson(url);
                // The "data" value is read as a string and parsed again as an array.
                String dataString = json.getString("data");
                JSONArray dataJson = new JSONArray(dataString);
                albumList = new AlbumCollection(dataJson);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                // A failed fetch or parse makes the result null, and that null is still delivered.
                albumList = null;
            }
            AppUtils.logEvent("readalbum", "end");
            return albumList;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // The spinner is stopped and the listener called only when both are set; with a null
            // callback the result is dropped and the spinner keeps spinning.
            if (callback != null && refreshLayout != null) {
                refreshLayout.setRefreshing(false);
                callback.onComplete(o);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // refreshLayout must be non-null here, even though onPostExecute checks it.
            refreshLayout.setRefreshing(true);
        }
    }

    public static class SourceVideoTask extends AsyncTask {
        SwipeRefreshLayout refreshLayout;

        Activity activity;
        NamedItem videoList;
        int sourceType;
        private String baseUrl, sourceId, appId;
        ChatLoadListener callback;

        public SourceVideoTask(Activity activity, int sourceType, SwipeRefreshLayout refreshLayout, String sourceId,
                               String baseUrl, String appId, ChatLoadListener callback) {
            super();
            this.activity = activity;
            this.sourceType = sourceType;
            this.sourceId = sourceId;
            this.baseUrl = baseUrl;
            this.appId = appId;
            this.callback = callback;
            this.refreshLayout = refreshLayout;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            AppUtils.logEvent("actionjsonurl_temp", sourceId);

            // The query always names youtube as the source type, whatever sourceType holds.
            String url = baseUrl + "?action=getVideoList&appId=:app_id&sourceType=:sourceType&sourceId=:sourceid";
            url = url.replace(":app_id", appId);
            url = url.replace(":sourceType", "youtube");
            url = url.replace(":sourceid", sourceId);

            AppUtils.logEvent("url", url);

            try {
                JSONObject json = JsonFetcher.fetchJson(url);
                videoList = new NamedItem(json);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                // Returns null without the end log line, and onPostExecute still passes that null
                // to the listener.
                return null;
            }
            AppUtils.logEvent("readVideo end", "readVideo end");
            return videoList;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // With a null activity the spinner keeps running and nothing is delivered.
            if (activity == null) {
                return;
            }
            refreshLayout.setRefreshing(false);
            callback.onComplete(o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refreshLayout.setRefreshing(true);
        }
    }

    public static class OrderListTask extends AsyncTask {
        private ChatLoadListener callback;
        private SweetAlertDialog dialog;
        private Activity activity;
        /**
         * Read only in the default branch of loadOrders, to get the stored Member_id.
         */
        private SharedPreferences prefs;
        private OrderList orderList;
        /**
         * Login id sent for the listed app id; other apps take the id from preferences instead.
         */
        private String memberId;

        public OrderListTask(Activity activity, ChatLoadListener callback, String memberId) {
            super();
            this.activity = activity;
            prefs = this.activity.getSharedPreferences(activity.getString(R.string.KEY), Context.MODE_PRIVATE);
            this.callback = callback;
            this.memberId = memberId;
        }

        /**
         * Runs the request on a new thread and joins it straight away, so the caller blocks until
         * it ends. The outcome is then read from the orderList field the thread wrote, and join
         * makes that write visible here. If the wait is interrupted, the result is null.
         */
        protected OrderList loadOrders(final Void... params) {
            Thread th = new Thread() {
                @Override
                public void run() {
                    String url;
                    // Shadows the field, so the field is read through OrderListTask.this.
                    String memberId;

                    String appId = AppUtils.getAppId(activity);
                    // Both branches build the same query. The listed app sends its fixed id with
                    // the task's memberId. Every other app sends App.appCode with the stored
                    // Member_id, which defaults to "000".
                    switch (appId) {
                        case "com.zenbetix.sports.reformabit":
                            url = App.apiBaseUrl + "?action=getMemberOrderProducts&appId=:appId&loginType=:loginType&loginId=:loginId";
                            url = url.replace(":appId", "com.zenbetix.sports.reformabit");
                            url = url.replace(":loginType", "FB");
                            memberId = OrderListTask.this.memberId;
                            break;
                        default:
                            url = App.apiBaseUrl + "?action=getMemberOrderProducts&appId=:appId&loginType=:loginType&loginId=:loginId";
                            url = url.replace(":appId", App.appCode);
                            url = url.replace(":loginType", "FB");
                            memberId = prefs.getString("Member_id", "000");
                            break;
                    }

                    url = url.replace(":loginId", memberId);

                    AppUtils.logEvent("url", url);
                    try {
                        JSONObject json = JsonFetcher.fetchJson(url);
                        // Only a present, true status builds a new list. A missing or false status
                        // leaves orderList unchanged, which is null on a first run, so no callback
                        // happens.
                        if (!json.isNull("status")) {
                            if (json.getBoolean("status")) {
                                // The "data" value is read as a string and parsed again as an
                                // array. Each entry becomes one Order, added in array order, and
                                // missing or null keys leave that field unset.
                                String dataString = json.getString("data");
                                JSONArray data = new JSONArray(dataString);
                                int length = data.length();
                                orderList = new OrderList();
                                for (int i = 0; i < length; i++) {
                                    OrderList.Order order = new OrderList.Order();
                                    JSONObject orderJson = data.getJSONObject(i);
                                    if (!orderJson.isNull("orderId")) {
                                        order.setOrderId(orderJson.getString("orderId"));
                                    }
                                    if (!orderJson.isNull("createdDate")) {
                                        order.setCreatedDate(orderJson.getString("createdDate"));
                                    }
                                    if (!orderJson.isNull("orderProductId")) {
                                        order.setOrderProductId(orderJson.getString("orderProductId"));
                                    }
                                    if (!orderJson.isNull("productName")) {
                                        order.setProductName(orderJson.getString("productName"));
                                    }
                                    if (!orderJson.isNull("productImage")) {
                                        order.setProductImage(orderJson.getString("productImage"));
                                    }
                                    if (!orderJson.isNull("serviceQuantity")) {
                                        order.setServiceQuantity(orderJson.getString("serviceQuantity"));
                                    }
                                    if (!orderJson.isNull("usedQuantity")) {
                                        order.setUsedQuantity(orderJson.getString("usedQuantity"));
                                    }
                                    if (!orderJson.isNull("expiryDate")) {
                                        order.setExpiryDate(orderJson.getString("expiryDate"));
                                    }
                                    if (!orderJson.isNull("productDesc")) {
                                        order.setProductDesc(orderJson.getString("productDesc"));
                                    }
                                    orderList.add(order);
                                }
                            }
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                        // An error partway through the loop discards the orders gathered so far.
                        orderList = null;
                    }
                    AppUtils.logEvent("readVideo end", "readVideo end");
                }
            };
            th.start();
            try {
                th.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            }
            return orderList;
        }

        /**
         * Calls the base onPostExecute itself because onPostExecute delegates here. The dialog is
         * closed before the listener runs, and a null list closes it without a callback; with a
         * null activity the dialog stays open.
         */
        protected void deliverOrders(OrderList orderList) {
            super.onPostExecute(orderList);
            if (activity == null) {
                return;
            }
            dialog.cancel();
            if (orderList != null)
                callback.onComplete(orderList);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadOrders();
        }

        @Override
        protected void onPostExecute(Object o) {
            deliverOrders((OrderList) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created before doInBackground starts, so deliverOrders can cancel it.
            dialog = new SweetAlertDialog(activity, SweetAlertDialog.PROGRESS_TYPE)
                    .setTitleText("Loading");
            String appId = AppUtils.getAppId(activity);
            switch (appId) {
                case "com.zenbetix.sports.reformabit":
                    dialog.getProgressHelper().setBarColor(ContextCompat.getColor(activity, R.color.text_reformabit));
                    // falls through: the colour is applied for every app
                default:
                    dialog.getProgressHelper().setBarColor(ContextCompat.getColor(activity, R.color.text_reformabit));
            }
            // Non-cancelable, so the user cannot dismiss it while orders load; deliverOrders
            // closes it.
            dialog.show();
            dialog.setCancelable(false);
        }
    }
}
