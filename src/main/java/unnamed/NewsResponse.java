package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The news feed (getNewsFeed): news, video and coupon posts, with this device's coupon states
 * (getCouponStatus).
 */
public class NewsResponse {
    private ArrayList<NewsItem> items = new ArrayList<>();
    private CouponStatusStore couponStore;

    /**
     * Reads the posts from data, then asks the server for the coupon states of the device
     * deviceUuid and waits for the answer. When that request fails the store is empty, so every
     * coupon reads as having no record.
     */
    public NewsResponse(JSONArray data, String appId, String baseUrl, String deviceUuid) throws JSONException, InterruptedException {
        for (int i = 0; i < data.length(); i++) {
            items.add(new NewsItem(data.getJSONObject(i)));
        }

        final String url = (baseUrl + "?action=getCouponStatus&appId=:app_id&uuid=:device_uuid")
                .replace(":app_id", appId).replace(":device_uuid", deviceUuid);
        final HashMap<String, String> states = new HashMap<>();
        Thread th = new Thread() {
            @Override
            public void run() {
                try {
                    states.putAll(JsonValues.strings(JsonFetcher.fetchJson(url).getJSONObject("data")));
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        th.start();
        th.join();
        couponStore = new CouponStatusStore(states);
    }

    public int getItemCount() {
        return items.size();
    }

    public NewsItem get(int index) {
        return items.get(index);
    }

    public CouponStatusStore getCouponStore() {
        return couponStore;
    }

    /**
     * One post. A coupon has couponLeftText; a video post has videoUrl. Fields missing from the
     * JSON are null.
     */
    public static class NewsItem implements Serializable {
        private String postId;
        private String title;
        private String message;
        private String name;
        private String createdTime;
        private String link;
        private String buttonUrl;
        private String imageUrl;
        private String fullPictureUrl;
        private String videoUrl;
        private String couponLeftText;
        private String couponGetText;
        private String remaining;
        private String taken;
        private String expired;

        public NewsItem(JSONObject json) throws JSONException {
            postId = JsonValues.stringOrNull(json, "postId");
            title = JsonValues.stringOrNull(json, "title");
            message = JsonValues.stringOrNull(json, "message");
            name = JsonValues.stringOrNull(json, "name");
            createdTime = JsonValues.stringOrNull(json, "createdTime");
            link = JsonValues.stringOrNull(json, "link");
            buttonUrl = JsonValues.stringOrNull(json, "buttonUrl");
            imageUrl = JsonValues.stringOrNull(json, "picture");
            fullPictureUrl = JsonValues.stringOrNull(json, "fullPicture");
            videoUrl = JsonValues.stringOrNull(json, "videoUrl");
            couponLeftText = JsonValues.stringOrNull(json, "couponLeftText");
            couponGetText = JsonValues.stringOrNull(json, "couponGetText");
            remaining = JsonValues.stringOrNull(json, "remaining");
            taken = JsonValues.stringOrNull(json, "taken");
            expired = JsonValues.stringOrNull(json, "expired");
        }

        public String getPostId() {
            return postId;
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public String getName() {
            return name;
        }

        public String getCreatedTime() {
            return createdTime;
        }

        /**
         * The post's link, added to the text when it is shared.
         */
        public String getLink() {
            return link;
        }

        /**
         * The page the post's button opens.
         */
        public String getButtonUrl() {
            return buttonUrl;
        }

        /**
         * The picture shown in the grid and on a coupon.
         */
        public String getImageUrl() {
            return imageUrl;
        }

        /**
         * The picture shown on a news or video post.
         */
        public String getFullPictureUrl() {
            return fullPictureUrl;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public String getCouponLeftText() {
            return couponLeftText;
        }

        public String getCouponGetText() {
            return couponGetText;
        }

        /**
         * How many coupons are left; "0" when none are.
         */
        public String getRemaining() {
            return remaining;
        }

        public String getTaken() {
            return taken;
        }

        /**
         * "true" or "false".
         */
        public String getExpired() {
            return expired;
        }
    }
}
