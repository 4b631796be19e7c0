/*
 * Fetches the YouTube video list for one source id on a background thread, wraps it in a NamedItem
 * tagged with that source id, and hands it to the listener on the UI thread while driving a
 * swipe-refresh spinner. A failed fetch or parse stops the spinner without calling back.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistVideoTask extends AsyncTask {
    SwipeRefreshLayout refreshLayout;
    Activity activity;
    NamedItem videoList;
    ChatLoadListener callback;
    private String baseUrl, sourceId, appId;

    public PlaylistVideoTask(Activity activity, String cacheKey, String sourceId, SwipeRefreshLayout refreshLayout,
                                     String baseUrl, String appId, VideoListFragment callback) {
        super();
        this.activity = activity;
        this.sourceId = sourceId;
        this.refreshLayout = refreshLayout;
        this.baseUrl = baseUrl;
        this.appId = appId;
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The placeholders are replaced one by one. The source type is always youtube, and
        // sourceId is inserted without URL encoding.
        String url = baseUrl + "?action=getVideoList&appId=:app_id&sourceType=:sourceType&sourceId=:sourceid";
        url = url.replace(":app_id", appId);
        url = url.replace(":sourceType", "youtube");
        url = url.replace(":sourceid", sourceId);

        AppUtils.logEvent("url", url);

        try {
            JSONObject json = JsonFetcher.fetchJson(url);
            videoList = new NamedItem(json);
            // Copies the requesting source id onto the parsed list.
            videoList.setSourceId(sourceId);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
        AppUtils.logEvent("readVideo end", "readVideo end");
        return videoList;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // With a null activity the spinner keeps running and nothing is delivered.
        if (activity == null) return;

        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }

        if (o != null) {
            callback.onComplete(o);
        }

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        refreshLayout.setRefreshing(true);
    }
}
