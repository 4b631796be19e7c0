package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The server stand-in's actions for the builder console: account login ({@code demoLogin}, which
 * answers the account's apps), and the admin devices of each app ({@code updateAdminDevice},
 * {@code removeAdminDevice}): the devices that receive the app's customer messages.
 *
 * <p>The accounts of stubs/data/builder.json are kept in {@link #accounts}, each with its password,
 * admin token and apps (each app's configuration is in stubs/data/apps.json). An app an account
 * lists in "admin" mode takes admin devices; {@link #adminDevices} holds them per app.
 */
public class BuilderActions {

    /** One app in an account's list. */
    public static class AccountApp {
        public final String appId;
        public final String name;
        public final String icon;
        /** "admin", "demo", or anything else (opened as a promotion). */
        public final String mode;

        AccountApp(String appId, String name, String icon, String mode) {
            this.appId = appId;
            this.name = name;
            this.icon = icon;
            this.mode = mode;
        }
    }

    /** One builder console account. */
    public static class Account {
        public final String email;
        public String password;
        public final String adminToken;
        public final List<AccountApp> apps = new ArrayList<>();

        Account(String email, String password, String adminToken) {
            this.email = email;
            this.password = password;
            this.adminToken = adminToken;
        }
    }

    /** E-mail → account. */
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    /** App id → the device ids registered to receive the app's customer messages. */
    public final Map<String, Set<String>> adminDevices = Collections.synchronizedMap(new HashMap<String, Set<String>>());

    BuilderActions(AppServer server) throws Exception {
        JSONObject data = server.data.object("builder.json");
        JSONArray list = data.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            Account account = new Account(entry.getString("email"), entry.getString("password"), entry.getString("adminToken"));
            JSONArray apps = entry.getJSONArray("apps");
            for (int a = 0; a < apps.length(); a++) {
                JSONObject app = apps.getJSONObject(a);
                if (!server.start.apps.containsKey(app.getString("appId"))) {
                    throw new IllegalArgumentException("builder.json lists an app apps.json lacks: " + app.getString("appId"));
                }
                account.apps.add(new AccountApp(app.getString("appId"), app.getString("name"), app.getString("icon"), app.getString("mode")));
            }
            accounts.put(account.email, account);
        }
        JSONObject devices = data.getJSONObject("adminDevices");
        for (Iterator<String> appIds = devices.keys(); appIds.hasNext(); ) {
            String appId = appIds.next();
            JSONArray ids = devices.getJSONArray(appId);
            for (int d = 0; d < ids.length(); d++) devicesOf(appId).add(ids.getString(d));
        }
        server.on(AppServer.API, "demoLogin", this::demoLogin);
        server.on(AppServer.API, "updateAdminDevice", this::updateAdminDevice);
        server.on(AppServer.API, "removeAdminDevice", this::removeAdminDevice);
    }

    /** The devices registered for the app (an empty set at first). */
    public Set<String> devicesOf(String appId) {
        synchronized (adminDevices) {
            Set<String> devices = adminDevices.get(appId);
            if (devices == null) {
                devices = Collections.synchronizedSet(new LinkedHashSet<String>());
                adminDevices.put(appId, devices);
            }
            return devices;
        }
    }

    /**
     * {@code data} is the Base64 of "email:password", URL-encoded in the address; {@code email} must
     * be the same e-mail. A wrong or empty e-mail or password answers {@code data} null.
     */
    private Object demoLogin(Request request) throws Exception {
        JSONObject answer = new JSONObject().put("data", JSONObject.NULL);
        String credential;
        try {
            credential = new String(Base64.getDecoder().decode(request.param("data")), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return answer;
        }
        int colon = credential.indexOf(':');
        if (colon < 0) return answer;
        String email = credential.substring(0, colon);
        String password = credential.substring(colon + 1);
        Account account = accounts.get(email);
        if (email.isEmpty() || password.isEmpty() || !email.equals(request.param("email"))
                || account == null || !account.password.equals(password)) {
            return answer;
        }
        JSONArray apps = new JSONArray();
        for (AccountApp app : account.apps) {
            JSONObject entry = new JSONObject().put("appId", app.appId).put("name", app.name).put("icon", app.icon).put("mode", app.mode);
            if (app.mode.equals("admin")) {
                synchronized (devicesOf(app.appId)) {
                    entry.put("adminDevices", new JSONArray(devicesOf(app.appId)));
                }
            }
            apps.put(entry);
        }
        return answer.put("data", new JSONObject().put("adminToken", account.adminToken).put("apps", apps));
    }

    /** Whether some account lists the app in admin mode. */
    private boolean isAdminApp(String appId) {
        for (Account account : accounts.values()) {
            for (AccountApp app : account.apps) {
                if (app.appId.equals(appId) && app.mode.equals("admin")) return true;
            }
        }
        return false;
    }

    /** Registers the device for an admin app; an unknown app or an empty device id is refused. */
    private Object updateAdminDevice(Request request) throws Exception {
        boolean ok = isAdminApp(request.param("appid")) && !request.param("uuid").isEmpty();
        if (ok) devicesOf(request.param("appid")).add(request.param("uuid"));
        return new JSONObject().put("status", ok);
    }

    /** Removes a registered device from an admin app; a device that isn't registered is refused. */
    private Object removeAdminDevice(Request request) throws Exception {
        boolean ok = isAdminApp(request.param("appid")) && devicesOf(request.param("appid")).remove(request.param("uuid"));
        return new JSONObject().put("status", ok);
    }
}
