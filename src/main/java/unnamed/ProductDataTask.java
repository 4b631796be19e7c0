/*
 * Requests product data for one navigation name on a background thread and delivers the parsed
 * Gallery to a listener on the UI thread, showing a swipe-refresh spinner meanwhile.
 */
package unnamed;

import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads product data for one nav entry and builds a Gallery from it in the given language.
 */
public class ProductDataTask extends AsyncTask {
    Gallery productData;
    ChatLoadListener callback;
    private SwipeRefreshLayout refreshLayout;
    String appId;
    String baseUrl;
    private String navName, language;

    public ProductDataTask(String baseUrl, String appId, String navName, String language, ChatLoadListener callback, SwipeRefreshLayout refreshLayout) {
        super();
        this.baseUrl = baseUrl;
        this.appId = appId;
        this.language = language;
        this.navName = navName;
        this.callback = callback;
        this.refreshLayout = refreshLayout;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        String url = baseUrl + "?action=getProductData&appId=:app_id&nav=:nav_name";
        url = url.replace(":app_id", appId);
        // Only the nav name is URL-encoded, so a name with spaces or ampersands still forms one
        // query value; appId is inserted raw.
        url = url.replace(":nav_name", Uri.encode(navName));

        AppUtils.logEvent("url", url);

        try {
            JSONObject json = JsonFetcher.fetchJson(url);
            productData = new Gallery(json, language);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            productData = null;
        }
        return productData;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // Delivery needs both callback and refreshLayout, so a task built without a refresh layout
        // fetches but never calls back.
        if (callback == null || refreshLayout == null) return;
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        // A failed fetch leaves productData null, and then the listener is not called.
        if (o == null) return;
        callback.onComplete(o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (refreshLayout == null) return;
        refreshLayout.setRefreshing(true);
    }
}
