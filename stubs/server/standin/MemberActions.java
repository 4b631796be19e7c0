package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The server stand-in's actions for members who sign in with Facebook: the login's profile
 * lookup ({@code getMemberProfile} on the api and partner bases), registration
 * ({@code registerMember}), profile edits ({@code updateMemberProfile}), password reset mails
 * ({@code memberResetPassword}) and purchase records ({@code getMemberOrderProducts}).
 *
 * <p>The members of stubs/data/members.json are kept in {@link #members}, with their profile and
 * their past purchase records; a test may add, change or remove them. A member's purchase records
 * are those past records, then the orders the member paid at the app's checkout
 * ({@link ShopActions#ordersOf}, status {@link ShopActions#PAID}). A login's access token is
 * recorded when the app looks the profile up, and registration and profile edits must carry that
 * token.
 */
public class MemberActions {

    /** One member: the login that identifies them, their status, profile and purchase records. */
    public static class Member {
        public final String id;
        public final String appId;
        public final String loginType;
        public final String loginId;
        /** "A" active. */
        public String status = "A";
        /** name, email, gender, height, weight, birthday_year, birthday_month, birthday_day. */
        public JSONObject info = new JSONObject();
        /** Purchase records the server holds for the member (fields of getMemberOrderProducts). */
        public final List<JSONObject> orders = new ArrayList<>();

        public Member(String id, String appId, String loginType, String loginId) {
            this.id = id;
            this.appId = appId;
            this.loginType = loginType;
            this.loginId = loginId;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("id", id).put("status", status).put("info", info);
        }
    }

    /** A password reset mail the server sent. */
    public static class ResetMail {
        public final String email;
        public final String lang;

        ResetMail(String email, String lang) {
            this.email = email;
            this.lang = lang;
        }
    }

    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final String[] INFO_FIELDS = {"name", "email", "gender", "height", "weight",
            "birthday_year", "birthday_month", "birthday_day"};

    /** Member id → member. */
    public final Map<String, Member> members = new LinkedHashMap<>();
    /** App id, login type and login id (joined by spaces) → the access token of its last login. */
    public final Map<String, String> tokens = new HashMap<>();
    /** The password reset mails sent, oldest first. */
    public final List<ResetMail> resetMails = Collections.synchronizedList(new ArrayList<ResetMail>());

    private final AppServer server;
    private int nextId = 2001;

    MemberActions(AppServer server) throws Exception {
        this.server = server;
        JSONArray list = server.data.object("members.json").getJSONArray("members");
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            Member member = new Member(entry.getString("id"), entry.getString("appId"),
                    entry.getString("loginType"), entry.getString("loginId"));
            member.status = entry.optString("status", "A");
            member.info = entry.getJSONObject("info");
            JSONArray orders = entry.optJSONArray("orders");
            for (int o = 0; orders != null && o < orders.length(); o++) member.orders.add(orders.getJSONObject(o));
            members.put(member.id, member);
        }
        server.on(AppServer.API, "getMemberProfile", this::getMemberProfile);
        server.on(AppServer.PARTNER, "getMemberProfile", this::getMemberProfile);
        server.on("registerMember", this::registerMember);
        server.on("updateMemberProfile", this::updateMemberProfile);
        server.on("memberResetPassword", this::memberResetPassword);
        server.on("getMemberOrderProducts", this::getMemberOrderProducts);
    }

    /** The member of that app with that login, or null. */
    public synchronized Member byLogin(String appId, String loginType, String loginId) {
        for (Member member : members.values()) {
            if (member.appId.equals(appId) && member.loginType.equals(loginType) && member.loginId.equals(loginId)) {
                return member;
            }
        }
        return null;
    }

    /** Removes the member of that login, so that it signs in as a new member. */
    public synchronized void forget(String appId, String loginType, String loginId) {
        Member member = byLogin(appId, loginType, loginId);
        if (member != null) members.remove(member.id);
    }

    private static String key(Request request) {
        return request.param("appId") + " " + request.param("loginType") + " " + request.param("loginId");
    }

    /** Null when the request names a login with a token, of a known app; else the refusal. */
    private JSONObject checkLogin(Request request) throws JSONException {
        if (request.param("loginType").isEmpty() || request.param("loginId").isEmpty()
                || request.param("accessToken").isEmpty()) {
            return AppServer.refused("MISSING_PARAM");
        }
        if (!server.start.apps.containsKey(request.param("appId"))) return AppServer.refused("APP_NOT_FOUND");
        return null;
    }

    private synchronized Object getMemberProfile(Request request) throws Exception {
        JSONObject wrong = checkLogin(request);
        if (wrong != null) return wrong;
        tokens.put(key(request), request.param("accessToken"));
        Member member = byLogin(request.param("appId"), request.param("loginType"), request.param("loginId"));
        if (member == null) return new JSONObject().put("status", true).put("newMember", true);
        return new JSONObject().put("status", true).put("member", member.toJson());
    }

    private synchronized Object registerMember(Request request) throws Exception {
        JSONObject wrong = checkLogin(request);
        if (wrong != null) return wrong;
        if (!request.param("accessToken").equals(tokens.get(key(request)))) return AppServer.refused("INVALID_TOKEN");
        if (byLogin(request.param("appId"), request.param("loginType"), request.param("loginId")) != null) {
            return AppServer.refused("MEMBER_EXISTS");
        }
        JSONObject sent = request.json("memberInfo");
        if (sent == null) return AppServer.refused("MISSING_PARAM");
        // The app sends the Facebook name as "Name" and the name the member gave as "name".
        String name = sent.optString("name", sent.optString("Name", "")).trim();
        String email = sent.optString("email", "").trim();
        if (name.isEmpty() || email.isEmpty() || request.param("uuid").isEmpty()) return AppServer.refused("MISSING_PARAM");
        if (!EMAIL.matcher(email).matches()) return AppServer.refused("INVALID_EMAIL");
        Member member = new Member("m" + nextId++, request.param("appId"), request.param("loginType"), request.param("loginId"));
        member.info.put("name", name).put("email", email);
        members.put(member.id, member);
        return new JSONObject().put("status", true).put("member", member.toJson());
    }

    private synchronized Object updateMemberProfile(Request request) throws Exception {
        JSONObject wrong = checkLogin(request);
        if (wrong != null) return wrong;
        if (!request.param("accessToken").equals(tokens.get(key(request)))) return AppServer.refused("INVALID_TOKEN");
        Member member = byLogin(request.param("appId"), request.param("loginType"), request.param("loginId"));
        if (member == null) return AppServer.refused("MEMBER_NOT_FOUND");
        JSONObject sent = request.json("memberInfo");
        if (sent == null) return AppServer.refused("MISSING_PARAM");
        if (sent.optString("name", "").trim().isEmpty()) return AppServer.refused("MISSING_PARAM");
        String email = sent.optString("email", "").trim();
        if (!email.isEmpty() && !EMAIL.matcher(email).matches()) return AppServer.refused("INVALID_EMAIL");
        int year = sent.optInt("birthday_year"), month = sent.optInt("birthday_month"), day = sent.optInt("birthday_day");
        if (year < 1900 || month < 1 || month > 12 || day < 1 || day > 31) return AppServer.refused("INVALID_BIRTHDAY");
        JSONObject info = new JSONObject();
        for (String field : INFO_FIELDS) {
            if (sent.has(field)) info.put(field, String.valueOf(sent.get(field)));
        }
        member.info = info;
        return new JSONObject().put("status", true);
    }

    private synchronized Object memberResetPassword(Request request) throws Exception {
        String email = request.param("email").trim();
        if (email.isEmpty()) return AppServer.refused("MISSING_PARAM");
        for (Member member : members.values()) {
            if (email.equalsIgnoreCase(member.info.optString("email", ""))) {
                resetMails.add(new ResetMail(email, request.param("lang")));
                return new JSONObject().put("status", true);
            }
        }
        return AppServer.refused("MEMBER_NOT_FOUND");
    }

    private synchronized Object getMemberOrderProducts(Request request) throws Exception {
        if (!server.start.apps.containsKey(request.param("appId"))) return AppServer.refused("APP_NOT_FOUND");
        Member member = members.get(request.param("loginId"));
        if (member == null || !member.appId.equals(request.param("appId"))
                || !member.loginType.equals(request.param("loginType"))) {
            return AppServer.refused("MEMBER_NOT_FOUND");
        }
        JSONArray list = new JSONArray();
        for (JSONObject order : member.orders) list.put(order);
        // Then what the member bought and paid for at the app's checkout (ShopActions).
        for (ShopActions.Order order : server.shop.ordersOf(member.loginId)) {
            if (!order.appId.equals(member.appId) || !ShopActions.PAID.equals(order.status)) continue;
            JSONArray images = order.product.optJSONArray("images");
            list.put(new JSONObject()
                    .put("orderId", order.orderId)
                    .put("createdDate", order.createdDate)
                    .put("orderProductId", order.orderId + "-" + order.productId())
                    .put("productName", order.product.optString("name"))
                    .put("productImage", images == null ? null : images.optString(0, null))
                    .put("serviceQuantity", String.valueOf(order.quantity))
                    .put("usedQuantity", "0")
                    .put("productDesc", order.product.optString("terms")));
        }
        // "data" is the array written as a string, as the app parses it a second time.
        return AppServer.answer(list.toString());
    }
}
