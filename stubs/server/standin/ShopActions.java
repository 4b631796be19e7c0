package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The server stand-in's actions for products, orders and the checkout: {@code getProductData},
 * {@code createOrder}, {@code setExpressCheckout}, {@code doExpressCheckoutPayment} and
 * {@code cancel}.
 * <p>
 * The products of each app come from stubs/data/products.json (app id → language → products) and
 * are kept in {@link #catalogs}, where a test may change them. An order is checked against them and
 * its totals are computed from them, never taken from the app: the unit price (the sale price for
 * price type 1, the normal price for type 2; type 0 is not for sale) times the quantity, plus the
 * product's shipping fee unless that subtotal reaches its free-shipping amount.
 * <p>
 * The checkout is billing, so it answers unpaid: {@code setExpressCheckout} gives the address of a
 * checkout page served here under {@code /checkout/}, which shows the order and its Cancel link and
 * takes no payment. An order becomes paid only by a test's own call to {@link #pay(String)}; its
 * return address ({@code doExpressCheckoutPayment} with the page's token), where the payment service
 * would send the payer back, marks nothing paid and answers with the order's state; {@code cancel}
 * marks it cancelled. The orders are kept in {@link #orders}; {@link #ordersOf(String)} gives a member's.
 */
public class ShopActions {

    public static final String UNPAID = "unpaid", PAID = "paid", CANCELLED = "cancelled";

    /** One order: one product line, as the app's checkout sends it, with the server's totals. */
    public static class Order {
        public final String orderId, customerId, appId;
        /** "FB" for a member (with {@link #loginId}) or "uuid" for a guest (with {@link #uuid}). */
        public final String loginType, loginId, uuid;
        /** The product as the server holds it, in the order's language. */
        public final JSONObject product;
        public final int quantity;
        public final BigDecimal unitPrice, subtotal, shipping, total;
        public final String currency, paymentMethod, language;
        /** The customer's details as sent (firstName, lastName, email, phone). */
        public final JSONObject customer;
        /** The delivery details as sent (shippingAddress1, shippingAddress2), or null. */
        public final JSONObject delivery;
        public final String createdDate;
        /** {@link #UNPAID}, {@link #PAID} or {@link #CANCELLED}. */
        public volatile String status = UNPAID;
        /** The express checkout's token, once one is set up. */
        public String token;

        Order(String orderId, String customerId, String appId, String loginType, String loginId, String uuid,
              JSONObject product, int quantity, BigDecimal unitPrice, BigDecimal shipping, String paymentMethod,
              String language, JSONObject customer, JSONObject delivery) {
            this.orderId = orderId;
            this.customerId = customerId;
            this.appId = appId;
            this.loginType = loginType;
            this.loginId = loginId;
            this.uuid = uuid;
            this.product = product;
            this.quantity = quantity;
            this.unitPrice = unitPrice;
            this.subtotal = unitPrice.multiply(BigDecimal.valueOf(quantity)).setScale(2);
            this.shipping = shipping;
            this.total = subtotal.add(shipping);
            this.currency = product.optString("currency");
            this.paymentMethod = paymentMethod;
            this.language = language;
            this.customer = customer;
            this.delivery = delivery;
            this.createdDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        }

        public String productId() {
            return product.optString("productId");
        }
    }

    /** A refusal of an order, with the message the app shows. */
    private static class Refused extends Exception {
        Refused(String message) {
            super(message);
        }
    }

    /** App id → language code → that language's products, in the order listed. */
    public final Map<String, JSONObject> catalogs = new LinkedHashMap<>();
    /** Every order, oldest first. */
    public final List<Order> orders = new ArrayList<>();

    private final AppServer server;
    /** Customer ("FB:" + loginId or "uuid:" + uuid) → customer id. */
    private final Map<String, String> customers = new HashMap<>();
    /** Checkout token → the base its return goes to. */
    private final Map<String, String> checkoutBases = new HashMap<>();
    private int lastOrder, lastToken;

    ShopActions(AppServer server) throws Exception {
        this.server = server;
        JSONObject data = server.data.object("products.json");
        for (Iterator<String> ids = data.keys(); ids.hasNext(); ) {
            String appId = ids.next();
            catalogs.put(appId, data.getJSONObject(appId));
        }
        server.on("getProductData", this::getProductData);
        server.on("createOrder", this::createOrder);
        server.on("setExpressCheckout", this::setExpressCheckout);
        server.on("doExpressCheckoutPayment", this::doExpressCheckoutPayment);
        server.on("cancel", this::cancel);
        server.context("/checkout/", this::checkoutPage);
    }

    /** The product with that id in that app's catalogue and language, or null. */
    public JSONObject product(String appId, String language, String productId) {
        JSONObject catalog = catalogs.get(appId);
        JSONArray list = catalog == null ? null : catalog.optJSONArray(language);
        for (int i = 0; list != null && i < list.length(); i++) {
            if (productId.equals(list.optJSONObject(i).optString("productId"))) return list.optJSONObject(i);
        }
        return null;
    }

    /** The order with that id, or null. */
    public synchronized Order order(String orderId) {
        for (Order order : orders) {
            if (order.orderId.equals(orderId)) return order;
        }
        return null;
    }

    /** A member's orders (those placed with loginType FB and that loginId), oldest first. */
    public synchronized List<Order> ordersOf(String loginId) {
        List<Order> found = new ArrayList<>();
        for (Order order : orders) {
            if ("FB".equals(order.loginType) && order.loginId.equals(loginId)) found.add(order);
        }
        return found;
    }

    /** A test's own payment: marks an unpaid order paid. Returns whether it did. */
    public synchronized boolean pay(String orderId) {
        Order order = order(orderId);
        if (order == null || !UNPAID.equals(order.status)) return false;
        order.status = PAID;
        return true;
    }

    private Object getProductData(Request request) throws Exception {
        String appId = request.param("appId");
        JSONObject catalog = catalogs.get(appId);
        if (catalog == null || !productNavs(appId).contains(request.param("nav"))) {
            return AppServer.refused();
        }
        return AppServer.answer(catalog);
    }

    /** The labels of the app's navigation items that open a product list (view productView). */
    private Set<String> productNavs(String appId) {
        Set<String> labels = new HashSet<>();
        StartActions.App app = server.start.apps.get(appId);
        if (app == null) return labels;
        JSONObject navigation = app.config.optJSONObject("navigation");
        JSONObject navConfig = app.config.optJSONObject("navConfig");
        if (navigation == null || navConfig == null) return labels;
        for (String list : new String[]{"items", "loggedIn"}) {
            JSONArray items = navigation.optJSONArray(list);
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                JSONObject entry = navConfig.optJSONObject(item.optString("nav"));
                if (entry != null && "productView".equals(entry.optString("view"))) labels.add(item.optString("label"));
            }
        }
        return labels;
    }

    private synchronized Object createOrder(Request request) throws Exception {
        String appId = request.param("appId");
        JSONObject catalog = catalogs.get(appId);
        JSONObject cart = request.json("cartJson");
        if (catalog == null || cart == null) return AppServer.refused();
        try {
            Order order = checkOrder(request, appId, catalog, cart);
            orders.add(order);
            return AppServer.answer(new JSONObject().put("customerId", order.customerId).put("orderId", order.orderId));
        } catch (Refused refused) {
            // A refused order still answers status true; its data carries the messages to show.
            return AppServer.answer(new JSONObject().put("error", new JSONArray().put(refused.getMessage())));
        }
    }

    private Order checkOrder(Request request, String appId, JSONObject catalog, JSONObject cart) throws Exception {
        String loginType = request.param("loginType");
        String customer;
        if ("FB".equals(loginType)) {
            if (request.param("loginId").isEmpty() || request.param("accessToken").isEmpty()) {
                throw new Refused("Please log in again");
            }
            customer = "FB:" + request.param("loginId");
        } else if ("uuid".equals(loginType) && !request.param("uuid").isEmpty()) {
            customer = "uuid:" + request.param("uuid");
        } else {
            throw new Refused("Unknown customer");
        }

        String language = cart.optString("language");
        if (!catalog.has(language)) language = catalog.keys().next();
        JSONArray lines = cart.optJSONArray("cart");
        if (lines == null || lines.length() != 1) throw new Refused("The cart must hold one product");
        JSONObject line = lines.getJSONObject(0);
        JSONObject product = product(appId, language, line.optString("productId"));
        if (product == null) throw new Refused("This product is no longer sold");
        int quantity;
        try {
            quantity = Integer.parseInt(line.optString("quantity"));
        } catch (NumberFormatException e) {
            quantity = 0;
        }
        if (quantity < 1) throw new Refused("Please check the quantity");

        BigDecimal unitPrice;
        switch (product.optInt("priceType")) {
            case 1:
                unitPrice = BigDecimal.valueOf(product.getDouble("salePrice"));
                break;
            case 2:
                unitPrice = BigDecimal.valueOf(product.getDouble("normalPrice"));
                break;
            default:
                throw new Refused("This product is not for sale");
        }
        if (!product.optString("currency").equals(cart.optString("currency"))) {
            throw new Refused("The price has changed, please reload the products");
        }
        JSONArray methods = product.optJSONArray("paymentMethods");
        boolean methodOffered = false;
        for (int i = 0; methods != null && i < methods.length(); i++) {
            methodOffered |= methods.optString(i).equals(cart.optString("paymentMethod"));
        }
        if (!methodOffered) throw new Refused("This payment method is not offered");

        JSONObject info = cart.optJSONObject("customerInfo");
        if (info == null) info = new JSONObject();
        boolean member = "FB".equals(loginType);
        if (!MemberActions.EMAIL.matcher(info.optString("email")).matches()) throw new Refused("Please check your e-mail");
        if (product.optBoolean("requiresName")
                && (info.optString("firstName").isEmpty() || (!member && info.optString("lastName").isEmpty()))) {
            throw new Refused("Please give your name");
        }
        if (product.optBoolean("requiresPhone") && info.optString("phone").isEmpty()) {
            throw new Refused("Please give your phone number");
        }
        JSONObject delivery = cart.optJSONObject("shipping");
        if (product.optBoolean("requiresAddress") && (delivery == null
                || delivery.optString("shippingAddress1").isEmpty() || delivery.optString("shippingAddress2").isEmpty())) {
            throw new Refused("Please give your delivery address");
        }

        BigDecimal subtotal = unitPrice.multiply(BigDecimal.valueOf(quantity));
        BigDecimal shipping = BigDecimal.valueOf(product.optDouble("shippingFee", 0));
        if (subtotal.compareTo(BigDecimal.valueOf(product.optDouble("freeShippingAmount", 0))) >= 0) shipping = BigDecimal.ZERO;

        String customerId = customers.get(customer);
        if (customerId == null) {
            customerId = "cust" + (customers.size() + 1);
            customers.put(customer, customerId);
        }
        return new Order("ord" + (++lastOrder), customerId, appId, loginType,
                member ? request.param("loginId") : null, member ? null : request.param("uuid"),
                product, quantity, unitPrice.setScale(2, RoundingMode.DOWN), shipping.setScale(2, RoundingMode.DOWN), cart.optString("paymentMethod"),
                language, info, delivery);
    }

    private synchronized Object setExpressCheckout(Request request) throws Exception {
        Order order = order(request.param("orderId"));
        if (order == null || !order.appId.equals(request.param("appId")) || !UNPAID.equals(order.status)) {
            return AppServer.refused();
        }
        order.token = "EC-" + (++lastToken);
        checkoutBases.put(order.token, request.base);
        return new JSONObject().put("status", true)
                .put("url", server.data.host + "/checkout/express?token=" + order.token);
    }

    private synchronized Order orderOfToken(String token) {
        for (Order order : orders) {
            if (token.equals(order.token)) return order;
        }
        return null;
    }

    /** The checkout's return: pays nothing, and answers whether the order of the token is paid. */
    private synchronized Object doExpressCheckoutPayment(Request request) {
        Order order = orderOfToken(request.param("token"));
        if (order == null || !PAID.equals(order.status)) return "The payment was not made.";
        return "Paid " + order.currency + " " + order.total.toPlainString() + " for order " + order.orderId + ".";
    }

    /** The checkout's return when the payer cancels: the order stays unpaid, as cancelled. */
    private synchronized Object cancel(Request request) {
        Order order = orderOfToken(request.param("token"));
        if (order == null || !UNPAID.equals(order.status)) return "Nothing to cancel.";
        order.status = CANCELLED;
        return "Order " + order.orderId + " was cancelled; nothing was paid.";
    }

    /** The express checkout page of a token: what is to be paid, and the Cancel link back to the app's server. */
    private void checkoutPage(HttpExchange exchange) throws IOException {
        String token = new Request(exchange).param("token");
        Order order = orderOfToken(token);
        String page;
        int code = 200;
        if (order == null || !UNPAID.equals(order.status)) {
            code = 404;
            page = "<!DOCTYPE html><html><body><p>This checkout has ended.</p></body></html>";
        } else {
            String back = server.url(checkoutBases.get(token)) + "?token=" + URLEncoder.encode(token, "UTF-8");
            page = "<!DOCTYPE html><html><head><title>Checkout</title></head><body>"
                    + "<p>" + AppServer.escape(order.product.optString("name")) + " x " + order.quantity + "</p>"
                    + "<p>Total: " + AppServer.escape(order.currency) + " " + order.total.toPlainString() + "</p>"
                    + "<p>This checkout takes no payment.</p>"
                    + "<p><a id=\"cancel\" href=\"" + AppServer.escape(back + "&action=cancel") + "\">Cancel</a></p>"
                    + "</body></html>";
        }
        AppServer.send(exchange, code, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }
}
