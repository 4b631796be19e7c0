/*
 * Downloads the full news feed for one app id on a background thread, wraps the JSON array in a
 * NewsResponse, and delivers it on the UI thread to one required and one optional
 * ChatLoadListener. The optional swipe-refresh layout spins while the request runs. A failed fetch
 * or parse delivers null instead of skipping the callbacks.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Loads the full news feed. The endpoint base is apiUrl and the app id is appId.
 */
public class NewsFeedTask extends AsyncTask {
    private Activity activity;
    private ResultListener host;
    private ThemeColors theme;
    private StringResolver labels;
    private String title, language;
    private int itemHeight, itemWidth;
    /**
     * Holds the feed from the last run, or null after a failed run.
     */
    private NewsResponse feed;
    SwipeRefreshLayout refreshLayout;
    ChatLoadListener callback;
    String apiUrl, appId, deviceId;
    private ChatLoadListener secondCallback;

    public NewsFeedTask(Activity activity, ResultListener host, SwipeRefreshLayout refreshLayout, String apiUrl, String appId, ThemeColors theme,
                        StringResolver labels, String title, String language, int itemHeight, int itemWidth, String deviceId, ChatLoadListener callback,
                        ChatLoadListener secondCallback) {
        super();

        this.activity = activity;
        this.host = host;
        this.theme = theme;
        this.labels = labels;
        this.title = title;
        this.language = language;
        this.itemHeight = itemHeight;
        this.itemWidth = itemWidth;
        this.callback = callback;
        this.refreshLayout = refreshLayout;
        this.apiUrl = apiUrl;
        this.appId = appId;
        this.deviceId = deviceId;
        this.secondCallback = secondCallback;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            // apiUrl is used as the endpoint base here, and ":app_id" is replaced by appId.
            String url = this.apiUrl + "?action=getNewsFeed&appId=:app_id&fullList=true";
            url = url.replace(":app_id", appId);

            AppUtils.logEvent("readNews", url);

            // The "data" value is read as a string and parsed again as an array. NewsResponse then
            // gets it together with appId, apiUrl and deviceId.
            String jsonString = JsonFetcher.fetchJson(url).getString("data");
            JSONArray json = new JSONArray(jsonString);
            feed = new NewsResponse(json, appId, apiUrl, deviceId);
        } catch (IOException | InterruptedException | JSONException e) {
            e.printStackTrace();
            feed = null;
        }
        AppUtils.logEvent("readNews: ", "end");
        return feed;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if (activity == null) {
            return;
        }
        // refreshLayout may be null; the spinner is stopped only when the layout exists and is
        // spinning.
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }

        // Unlike most of the loaders, this one calls back even with a null result, so listeners
        // must accept null; callback itself must be non-null.
        callback.onComplete(o);
        if (secondCallback != null) {
            secondCallback.onComplete(o);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
    }
}
