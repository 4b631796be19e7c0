package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The server stand-in's actions for news, coupons and news videos: {@code getNewsFeed} (the posts
 * of stubs/data/news.json, by app id), {@code getCouponStatus} (this device's coupon states),
 * {@code redeemCoupon} and {@code useCoupon}. A coupon post keeps in its data {@code total},
 * {@code taken} and {@code expired}; the feed sends {@code remaining} and {@code taken} as text
 * and fills "{remaining}" and "{taken}" in the coupon band texts. Redeeming a coupon hands the
 * device a redeem code (the one shown at the counter, {@link #code}); using it needs that code.
 */
public class NewsActions {

    /** One device's coupon: its state ("ACTIVE" once redeemed, "USED" once used) and its code. */
    public static class Redemption {
        public String state = "ACTIVE";
        public final String code;

        Redemption(String code) {
            this.code = code;
        }
    }

    /** App id → its posts, in feed order; a test may change or clear them. */
    public final Map<String, List<JSONObject>> feeds = new HashMap<>();
    /** "app id|device id|post id" → that device's coupon. */
    public final Map<String, Redemption> redemptions = new HashMap<>();

    private final AppServer server;
    private final SecureRandom random = new SecureRandom();

    NewsActions(AppServer server) throws Exception {
        this.server = server;
        JSONObject data = server.data.object("news.json");
        for (Iterator<String> ids = data.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONArray posts = data.getJSONArray(id);
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < posts.length(); i++) list.add(posts.getJSONObject(i));
            feeds.put(id, list);
        }
        server.on("getNewsFeed", this::getNewsFeed);
        server.on("getCouponStatus", this::getCouponStatus);
        server.on("redeemCoupon", this::redeemCoupon);
        server.on("useCoupon", this::useCoupon);
    }

    /** The redeem code handed to the device for the post, or null when it hasn't redeemed it. */
    public synchronized String code(String appId, String device, String postId) {
        Redemption redemption = redemptions.get(appId + "|" + device + "|" + postId);
        return redemption == null ? null : redemption.code;
    }

    private boolean known(Request request) {
        return server.start.apps.containsKey(request.param("appId")) && feeds.containsKey(request.param("appId"));
    }

    private synchronized Object getNewsFeed(Request request) throws Exception {
        if (!known(request)) return AppServer.refused();
        JSONArray posts = new JSONArray();
        for (JSONObject post : feeds.get(request.param("appId"))) {
            JSONObject sent = new JSONObject(post.toString());
            if (post.has("couponLeftText")) {
                String remaining = String.valueOf(post.getInt("total") - post.getInt("taken"));
                String taken = String.valueOf(post.getInt("taken"));
                sent.remove("total");
                sent.put("remaining", remaining).put("taken", taken).put("expired", String.valueOf(post.getBoolean("expired")));
                sent.put("couponLeftText", post.getString("couponLeftText").replace("{remaining}", remaining).replace("{taken}", taken));
                sent.put("couponGetText", post.getString("couponGetText").replace("{remaining}", remaining).replace("{taken}", taken));
            }
            posts.put(sent);
        }
        // The app reads "data" as a string holding the array.
        return AppServer.answer(posts.toString());
    }

    private synchronized Object getCouponStatus(Request request) throws Exception {
        if (!known(request) || request.param("uuid").isEmpty()) return AppServer.refused();
        String prefix = request.param("appId") + "|" + request.param("uuid") + "|";
        JSONObject states = new JSONObject();
        for (Map.Entry<String, Redemption> entry : redemptions.entrySet()) {
            if (entry.getKey().startsWith(prefix)) states.put(entry.getKey().substring(prefix.length()), entry.getValue().state);
        }
        return AppServer.answer(states);
    }

    /** The coupon post of the request's postId, or null. */
    private JSONObject coupon(Request request) throws Exception {
        if (!known(request) || request.param("uuid").isEmpty()) return null;
        for (JSONObject post : feeds.get(request.param("appId"))) {
            if (post.getString("postId").equals(request.param("postId"))) return post.has("couponLeftText") ? post : null;
        }
        return null;
    }

    /** Redeems a coupon once per device, while it hasn't ended and some are left. */
    private synchronized Object redeemCoupon(Request request) throws Exception {
        JSONObject post = coupon(request);
        String key = request.param("appId") + "|" + request.param("uuid") + "|" + request.param("postId");
        boolean ok = post != null && !post.getBoolean("expired") && post.getInt("taken") < post.getInt("total")
                && !redemptions.containsKey(key);
        if (ok) {
            redemptions.put(key, new Redemption(String.format("%06d", random.nextInt(1000000))));
            post.put("taken", post.getInt("taken") + 1);
        }
        return new JSONObject().put("redeemed", ok);
    }

    /** Uses a redeemed coupon, once, with the code handed out for it. */
    private synchronized Object useCoupon(Request request) throws Exception {
        JSONObject post = coupon(request);
        Redemption redemption = redemptions.get(request.param("appId") + "|" + request.param("uuid") + "|" + request.param("postId"));
        boolean ok = post != null && redemption != null && "ACTIVE".equals(redemption.state)
                && redemption.code.equals(request.param("redeemCode"));
        if (ok) redemption.state = "USED";
        return new JSONObject().put("used", ok);
    }
}
