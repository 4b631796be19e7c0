/*
 * Fetches the courses bought under one login id from the course API on a background thread, turns
 * the JSON into a list of CourseGroup objects, and hands that list to a ChatLoadListener on the UI
 * thread. onPreExecute starts the swipe-refresh spinner, doInBackground delegates to loadGroups,
 * and onPostExecute delegates to deliverGroups, which stops the spinner and calls back only when
 * parsing succeeded. The groups field holds the list being built during one run.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginVideoListTask extends AsyncTask {
    private String loginId;
    private ChatLoadListener callback;
    private Activity activity;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Rebuilt from empty on each loadGroups call and set to null when the fetch or parse fails, so
     * after a failure it never holds a half-built list.
     */
    private ArrayList groups;

    public LoginVideoListTask(Activity activity, ChatLoadListener callback, SwipeRefreshLayout refreshLayout, String loginId) {
        super();
        this.activity = activity;
        this.callback = callback;
        this.refreshLayout = refreshLayout;
        this.loginId = loginId;
    }

    /**
     * Each entry of the "data" array becomes one CourseGroup, and each entry of its videoGroupList
     * becomes a CourseItem added in order. Keys that are missing or JSON null are skipped, so that
     * setter is never called. The "data" value is read with getString and then parsed again as an
     * array.
     */
    protected ArrayList loadGroups(final Void... params) {
        groups = new ArrayList<>();
        // loginId is appended as is, with no URL encoding, and the login type is fixed to FB.
        String url = AppUtils.courseApiUrl + "?action=getVideoListByLoginId&appId=com.zenbetix.sports.reformabit&loginType=FB&loginId=" + loginId;
        AppUtils.logEvent("url", url);
        try {
            String jsonString = JsonFetcher.fetchJson(url).getString("data");
            JSONArray json = new JSONArray(jsonString);
            int length = json.length();
            for (int i = 0; i < length; i++) {
                CourseGroup group = new CourseGroup();
                JSONObject jsonObject = json.getJSONObject(i);
                if (!jsonObject.isNull("serviceId")) {
                    group.setServiceId(jsonObject.getString("serviceId"));
                }
                if (!jsonObject.isNull("serviceName")) {
                    group.setServiceName(jsonObject.getString("serviceName"));
                }
                if (!jsonObject.isNull("purchaseDate")) {
                    group.setPurchaseDate(jsonObject.getString("purchaseDate"));
                }
                if (!jsonObject.isNull("isCompleted")) {
                    group.setCompleted(jsonObject.getBoolean("isCompleted"));
                }
                if (!jsonObject.isNull("videoGroupList")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("videoGroupList");
                    int size = jsonArray.length();
                    group.setVideoGroups(new ArrayList<CourseGroup.CourseItem>(size));
                    for (int j = 0; j < size; j++) {
                        JSONObject item = jsonArray.getJSONObject(j);
                        CourseGroup.CourseItem courseItem = new CourseGroup.CourseItem();
                        if (!item.isNull("videoGroupId")) {
                            courseItem.setVideoGroupId(item.getString("videoGroupId"));
                        }
                        if (!item.isNull("videoGroupName")) {
                            courseItem.setVideoGroupName(item.getString("videoGroupName"));
                        }
                        if (!item.isNull("videoList")) {
                            JSONArray videoList = item.getJSONArray("videoList");
                            int videoListLength = videoList.length();
                            // All five per-video lists get the video count of this group as their
                            // capacity; for example, 3 videos gives five lists of capacity 3.
                            courseItem.initVideoIds(new ArrayList<String>(videoListLength));
                            courseItem.initDecryptedUrls(new ArrayList<String>(videoListLength));
                            courseItem.initExpiryDates(new ArrayList<String>(videoListLength));
                            courseItem.initTitles(new ArrayList<String>(videoListLength));
                            courseItem.initThumbnails(new ArrayList<String>(videoListLength));
                            for (int k = 0; k < videoListLength; k++) {
                                JSONObject video = videoList.getJSONObject(k);
                                // The id goes through AppUtils.encrypt with the key "FB" plus
                                // loginId, and the output is stored as the item's decrypted URL.
                                // Without a loginId, no URL is stored for any video.
                                if (!video.isNull("videoId") && loginId != null) {
                                    AppUtils.logEvent("encrypted", video.getString("videoId"));
                                    AppUtils.logEvent("decrypted", AppUtils.encrypt(video.getString("videoId"), "FB" + loginId));
                                    courseItem.setDecryptedUrl(AppUtils.encrypt(video.getString("videoId"), "FB" + loginId));
                                }
                                if (!video.isNull("videoTitle")) {
                                    courseItem.setTitle(video.getString("videoTitle"));
                                }
                                if (!video.isNull("videoDescription")) {
                                    courseItem.setDescription(video.getString("videoDescription"));
                                }
                                if (!video.isNull("videoThumbnails")) {
                                    courseItem.setThumbnail(video.getString("videoThumbnails"));
                                }
                                if (!video.isNull("expiryDate")) {
                                    courseItem.setExpiryDate(video.getString("expiryDate"));
                                }
                            }
                        }
                        group.addVideoGroup(courseItem);
                    }
                }
                // A group is added even when it has no videoGroupList, so the result has exactly
                // one group per array entry.
                groups.add(group);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            groups = null;
        }
        AppUtils.logEvent("readVideo end", "readVideo end");
        return groups;
    }

    /**
     * Calls the base onPostExecute directly because onPostExecute delegates here. With a null
     * activity nothing else happens, and the spinner is not stopped; a null list stops the spinner
     * without calling back.
     */
    protected void deliverGroups(ArrayList groups) {
        super.onPostExecute(groups);
        if (activity == null) {
            return;
        }
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        if (groups != null) {
            callback.onComplete(groups);
        }

    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadGroups();
    }

    @Override
    protected void onPostExecute(Object o) {
        deliverGroups((ArrayList) o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground, so the spinner shows during loading;
        // refreshLayout must be non-null here and in deliverGroups.
        refreshLayout.setRefreshing(true);
    }
}
