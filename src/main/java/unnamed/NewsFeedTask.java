package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Loads the full news feed. The endpoint base is appIdOrUrl and the app id is appIdValue.
 */
public class NewsFeedTask extends AsyncTask {
    private Activity activity;
    private ResultListener view;
    private ThemeColors theme;
    private StringResolver listener;
    private String baseUrl, appId;
    private int page, pageSize;
    private NewsResponse feed;
    SwipeRefreshLayout refreshLayout;
    ChatLoadListener callback;
    String appIdOrUrl, appIdValue, navName;
    private ChatLoadListener secondCallback;

    public NewsFeedTask(Activity activity, ResultListener view, SwipeRefreshLayout refreshLayout, String appIdOrUrl, String appIdValue, ThemeColors theme,
                        StringResolver listener, String baseUrl, String appId, int page, int pageSize, String navName, ChatLoadListener callback,
                        ChatLoadListener secondCallback) {
        super();

        this.activity = activity;
        this.view = view;
        this.theme = theme;
        this.listener = listener;
        this.baseUrl = baseUrl;
        this.appId = appId;
        this.page = page;
        this.pageSize = pageSize;
        this.callback = callback;
        this.refreshLayout = refreshLayout;
        this.appIdOrUrl = appIdOrUrl;
        this.appIdValue = appIdValue;
        this.navName = navName;
        this.secondCallback = secondCallback;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            // appIdOrUrl is used as the endpoint base here, and ":app_id" is replaced by
            // appIdValue.
            String url = this.appIdOrUrl + "?action=getNewsFeed&appId=:app_id&fullList=true";
            url = url.replace(":app_id", appIdValue);

            AppUtils.logEvent("readNews", url);

            String jsonString = JsonFetcher.fetchJson(url).getString("data");
            JSONArray json = new JSONArray(jsonString);
            feed = new NewsResponse(json, appIdValue, appIdOrUrl, navName);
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
        // refreshLayout is optional for this task. Both the start and end steps check it for null.
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }

        // A null feed from a failed load is still passed on. callback must be non-null;
        // secondCallback is optional and gets the same result after callback.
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
