package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Iterator;
import java.util.Map;

/**
 * The server stand-in's actions for video lists: {@code getVideoList} answers the videos of one
 * source (a video section's {@code navConfig} value, or a video group's id) of one app, from
 * stubs/data/videos.json (app id → source id → videos); and {@code getVideoListByLoginId}, the
 * courses a member bought with their videos. The courses are in stubs/data/courses.json (app id →
 * "courses": course id → serviceName, validDays, videoGroupList). A member's courses are the
 * purchases of {@link #purchases} (those of that file's "purchases" at the start), then the orders
 * the member paid at the app's checkout ({@link ShopActions#ordersOf}, status
 * {@link ShopActions#PAID}) for a product that carries a {@code courseId}. Each video's id goes
 * to the member in the member's own form ({@link #forMember}), which the app turns back into the
 * player's id.
 */
public class VideoActions {

    /** App id → source id → its videos, in the order shown; a test may change them. */
    public final Map<String, Map<String, JSONArray>> sources = new HashMap<>();

    /** A course a member bought: the app, the member's Facebook id, the course and the day (yyyy-MM-dd). */
    public static class Purchase {
        public final String appId, loginId, courseId, purchaseDate;

        public Purchase(String appId, String loginId, String courseId, String purchaseDate) {
            this.appId = appId;
            this.loginId = loginId;
            this.courseId = courseId;
            this.purchaseDate = purchaseDate;
        }
    }

    /** App id → course id → the course; a test may change them. */
    public final Map<String, JSONObject> courses = new HashMap<>();
    /** Courses bought other than at the checkout, oldest first; a test may add or clear them. */
    public final List<Purchase> purchases = new ArrayList<>();

    private AppServer server;

    VideoActions(AppServer server) throws Exception {
        this.server = server;
        JSONObject courseData = server.data.object("courses.json");
        for (Iterator<String> ids = courseData.keys(); ids.hasNext(); ) {
            String appId = ids.next();
            courses.put(appId, courseData.getJSONObject(appId).getJSONObject("courses"));
            JSONArray bought = courseData.getJSONObject(appId).optJSONArray("purchases");
            for (int i = 0; bought != null && i < bought.length(); i++) {
                JSONObject p = bought.getJSONObject(i);
                purchases.add(new Purchase(appId, p.getString("loginId"), p.getString("courseId"), p.getString("purchaseDate")));
            }
        }
        JSONObject apps = server.data.object("videos.json");
        for (Iterator<String> ids = apps.keys(); ids.hasNext(); ) {
            String appId = ids.next();
            JSONObject lists = apps.getJSONObject(appId);
            Map<String, JSONArray> app = new HashMap<>();
            for (Iterator<String> names = lists.keys(); names.hasNext(); ) {
                String source = names.next();
                app.put(source, lists.getJSONArray(source));
            }
            sources.put(appId, app);
        }
        server.on("getVideoList", this::getVideoList);
        server.on("getVideoListByLoginId", this::getVideoListByLoginId);
    }

    /** The source's videos, with "data" a string holding the array; status false for an unknown app, type or source. */
    private Object getVideoList(Request request) throws Exception {
        Map<String, JSONArray> app = sources.get(request.param("appId"));
        JSONArray videos = app == null ? null : app.get(request.param("sourceId"));
        if (videos == null || !request.param("sourceType").equals("youtube")) {
            return AppServer.refused();
        }
        return AppServer.answer(videos.toString());
    }

    /** The member's courses (bought before, then paid at the checkout), each once. */
    public synchronized List<Purchase> coursesOf(String appId, String loginId) {
        List<Purchase> found = new ArrayList<>();
        Set<String> listed = new HashSet<>();
        for (Purchase purchase : purchases) {
            if (purchase.appId.equals(appId) && purchase.loginId.equals(loginId) && listed.add(purchase.courseId)) {
                found.add(purchase);
            }
        }
        for (ShopActions.Order order : server.shop.ordersOf(loginId)) {
            String courseId = order.product.optString("courseId", null);
            if (order.appId.equals(appId) && ShopActions.PAID.equals(order.status) && courseId != null && listed.add(courseId)) {
                found.add(new Purchase(appId, loginId, courseId, order.createdDate));
            }
        }
        return found;
    }

    /**
     * The courses a member of the app bought, with "data" a string holding the array; status false
     * for an unknown app or a login that is no member of it.
     */
    private Object getVideoListByLoginId(Request request) throws Exception {
        String appId = request.param("appId"), loginId = request.param("loginId");
        JSONObject appCourses = courses.get(appId);
        if (appCourses == null || !"FB".equals(request.param("loginType")) || loginId.isEmpty()) {
            return AppServer.refused("MISSING_PARAM");
        }
        if (server.members.byLogin(appId, "FB", loginId) == null) {
            return AppServer.refused("MEMBER_NOT_FOUND");
        }
        JSONArray data = new JSONArray();
        for (Purchase purchase : coursesOf(appId, loginId)) {
            JSONObject course = appCourses.optJSONObject(purchase.courseId);
            if (course == null) continue;
            LocalDate expiry = LocalDate.parse(purchase.purchaseDate).plusDays(course.optInt("validDays"));
            JSONArray groups = new JSONArray();
            JSONArray given = course.getJSONArray("videoGroupList");
            for (int g = 0; g < given.length(); g++) {
                JSONObject group = new JSONObject(given.getJSONObject(g).toString());
                JSONArray videos = group.getJSONArray("videoList");
                for (int v = 0; v < videos.length(); v++) {
                    JSONObject video = videos.getJSONObject(v);
                    video.put("videoId", forMember(video.getString("videoId"), loginId));
                    video.put("expiryDate", expiry.toString());
                }
                groups.put(group);
            }
            data.put(new JSONObject()
                    .put("serviceId", purchase.courseId)
                    .put("serviceName", course.getString("serviceName"))
                    .put("purchaseDate", purchase.purchaseDate)
                    .put("isCompleted", expiry.isBefore(LocalDate.now()))
                    .put("videoGroupList", groups));
        }
        return AppServer.answer(data.toString());
    }

    /**
     * A course video's id as it is sent to one member: each character lowered by the matching
     * character of the MD5 (lower-case hex) of "FB" + the member's Facebook id, modulo 32. The
     * app raises it again with the same key (AppUtils.encrypt) to play it, and files the video's
     * chat under the id as sent.
     */
    public static String forMember(String videoId, String loginId) throws Exception {
        String key = StartActions.md5("FB" + loginId);
        StringBuilder sent = new StringBuilder();
        for (int i = 0; i < videoId.length(); i++) {
            sent.append((char) (videoId.charAt(i) - key.charAt(i % key.length()) % 32));
        }
        return sent.toString();
    }
}
