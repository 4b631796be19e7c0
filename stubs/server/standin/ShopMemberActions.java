package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The server stand-in's actions for the shop's members and their QR transactions, on the shop
 * base: the shop login's profile lookup ({@code getMemberProfile}: the member named by the
 * address's {@code email}, with the SHA-1 of the password as {@code password}), transactions
 * ({@code newTransaction}) and password reset mails ({@code memberResetPassword}); and the page
 * of a shop's transactions ({@code /shop/app_file/transactions}, posted with {@code vendorId}).
 *
 * <p>The vendors (shops: name by language, currency), shop members (e-mail, password, status,
 * name, branch, shop) and customers (the id and name a customer's QR code holds) come from
 * stubs/data/shop-members.json; a test may change them. In the shop app's configuration,
 * "{shop}" stands for the shop base's address.
 */
public class ShopMemberActions {

    public static final String APP = "com.zenbetix.retailcompany.hkshopcom";

    /** A shop: its name by language and the currency it takes. */
    public static class Vendor {
        public final String id;
        public final JSONObject name;
        public String currency;

        Vendor(String id, JSONObject name, String currency) {
            this.id = id;
            this.name = name;
            this.currency = currency;
        }
    }

    /** A shop member: a shop's staff login. Status AVAILABLE, UNAVAILABLE or EXPIRED. */
    public static class Member {
        public final String id, email, name, branch;
        public final Vendor vendor;
        public String password, status;

        Member(String id, String email, String password, String status, String name, String branch, Vendor vendor) {
            this.id = id;
            this.email = email;
            this.password = password;
            this.status = status;
            this.name = name;
            this.branch = branch;
            this.vendor = vendor;
        }
    }

    /** One transaction a member made for a customer. */
    public static class Transaction {
        public final String id, memberId, vendorId, branch, customerId, customerName, currency;
        public final BigDecimal amount;

        Transaction(String id, Member member, String customerId, String customerName, BigDecimal amount, String currency) {
            this.id = id;
            this.memberId = member.id;
            this.vendorId = member.vendor.id;
            this.branch = member.branch;
            this.customerId = customerId;
            this.customerName = customerName;
            this.amount = amount;
            this.currency = currency;
        }
    }

    public final Map<String, Vendor> vendors = new LinkedHashMap<>();
    /** Member id → member. */
    public final Map<String, Member> members = new LinkedHashMap<>();
    /** Customer id → the customer's name. */
    public final Map<String, String> customers = new LinkedHashMap<>();
    public final List<Transaction> transactions = Collections.synchronizedList(new ArrayList<Transaction>());
    /** The e-mail addresses a new password was sent to. */
    public final List<String> resetMails = Collections.synchronizedList(new ArrayList<String>());

    ShopMemberActions(AppServer server) throws Exception {
        JSONObject data = server.data.object("shop-members.json");
        JSONArray list = data.getJSONArray("vendors");
        for (int i = 0; i < list.length(); i++) {
            JSONObject v = list.getJSONObject(i);
            vendors.put(v.getString("id"), new Vendor(v.getString("id"), v.getJSONObject("name"), v.getString("currency")));
        }
        list = data.getJSONArray("members");
        for (int i = 0; i < list.length(); i++) {
            JSONObject m = list.getJSONObject(i);
            members.put(m.getString("id"), new Member(m.getString("id"), m.getString("email"), m.getString("password"),
                    m.getString("status"), m.getString("name"), m.getString("branch"), vendors.get(m.getString("vendor"))));
        }
        list = data.getJSONArray("customers");
        for (int i = 0; i < list.length(); i++) {
            customers.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i).getString("name"));
        }
        StartActions.App app = server.start.apps.get(APP);
        if (app != null) {
            JSONObject navConfig = app.config.getJSONObject("navConfig");
            for (Iterator<String> keys = navConfig.keys(); keys.hasNext(); ) {
                JSONObject entry = navConfig.getJSONObject(keys.next());
                entry.put("value", entry.optString("value").replace("{shop}", server.url(AppServer.SHOP).replace("/app.php", "")));
            }
        }
        server.on(AppServer.SHOP, "getMemberProfile", this::getMemberProfile);
        server.on(AppServer.SHOP, "newTransaction", this::newTransaction);
        server.on(AppServer.SHOP, "memberResetPassword", this::memberResetPassword);
        server.context("/" + AppServer.SHOP + "/app_file/transactions", exchange -> {
            Request request = new Request(exchange);
            AppServer.send(exchange, 200, "text/html; charset=utf-8",
                    transactionsPage(request.param("vendorId"), request.param("lang")).getBytes(StandardCharsets.UTF_8));
        });
    }

    public synchronized Member byEmail(String email) {
        for (Member member : members.values()) {
            if (member.email.equalsIgnoreCase(email.trim())) return member;
        }
        return null;
    }

    /** The SHA-1 of a password in lower-case hex, as the app sends it. */
    public static String hash(String password) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(password.getBytes(StandardCharsets.ISO_8859_1));
        return String.format("%040x", new BigInteger(1, digest));
    }

    private synchronized Object getMemberProfile(Request request) throws Exception {
        String email = request.query.get("email");
        if (email == null || email.trim().isEmpty() || request.param("password").isEmpty()) return AppServer.refused("MISSING_PARAM");
        Member member = byEmail(email);
        if (member == null || !hash(member.password).equals(request.param("password"))) return AppServer.refused("LOGIN_FAILED");
        return new JSONObject().put("status", true)
                .put("member", new JSONObject().put("id", member.id).put("status", member.status)
                        .put("info", new JSONObject().put("name", member.name).put("email", member.email).put("branch", member.branch)))
                .put("vendor", new JSONObject().put("id", member.vendor.id).put("currency", member.vendor.currency)
                        .put("name", member.vendor.name));
    }

    private synchronized Object newTransaction(Request request) throws Exception {
        Member member = members.get(request.param("memberID"));
        if (member == null || !"AVAILABLE".equals(member.status)) return AppServer.refused("MEMBER_NOT_AVAILABLE");
        String name = customers.get(request.param("pcID"));
        if (name == null || !name.equals(request.param("pcName"))) return AppServer.refused("CUSTOMER_NOT_FOUND");
        BigDecimal amount;
        try {
            amount = new BigDecimal(request.param("amount"));
        } catch (NumberFormatException e) {
            return AppServer.refused("INVALID_AMOUNT");
        }
        if (amount.signum() <= 0) return AppServer.refused("INVALID_AMOUNT");
        if (!member.vendor.currency.equals(request.param("currency"))) return AppServer.refused("WRONG_CURRENCY");
        Transaction transaction = new Transaction("t" + (7001 + transactions.size()), member,
                request.param("pcID"), name, amount, member.vendor.currency);
        transactions.add(transaction);
        return new JSONObject().put("status", true).put("transactionId", transaction.id);
    }

    private synchronized Object memberResetPassword(Request request) throws Exception {
        String email = request.param("email").trim();
        if (email.isEmpty()) return AppServer.refused("MISSING_PARAM");
        if (byEmail(email) == null) return AppServer.refused("MEMBER_NOT_FOUND");
        resetMails.add(email);
        return new JSONObject().put("status", true);
    }

    private synchronized String transactionsPage(String vendorId, String lang) {
        Vendor vendor = vendors.get(vendorId);
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>");
        if (vendor == null) return page.append("<p>-</p></body></html>").toString();
        page.append("<h1>").append(AppServer.escape(vendor.name.optString(lang, vendor.name.optString("en")))).append("</h1><table>");
        for (Transaction t : transactions) {
            if (!t.vendorId.equals(vendorId)) continue;
            page.append("<tr><td>").append(t.id).append("</td><td>").append(AppServer.escape(t.branch)).append("</td><td>")
                    .append(AppServer.escape(t.customerName)).append(" (").append(AppServer.escape(t.customerId)).append(")</td><td>")
                    .append(t.currency).append(' ').append(t.amount.toPlainString()).append("</td></tr>");
        }
        return page.append("</table></body></html>").toString();
    }
}
