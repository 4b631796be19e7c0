package standin;

import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The actions an app sends while it starts: {@code androidInstall} (the device reports the
 * install), {@code regFCM} (its push token), {@code isPromoteApp} and {@code getAppConfig} (the
 * app's configuration, with its version and MD5). The apps are listed in stubs/data/apps.json,
 * each with its configuration file, status ("A" active, "P" testing, "S" suspended) and promotion.
 */
public class StartActions {

    /** One app the server knows: its configuration and the devices that reported to it. */
    public static class App {
        public JSONObject config;
        public int version = 1;
        public String status;
        public boolean promote;
        public String splash;
        /** Device id → push token ("" until the device registers one). */
        public final Map<String, String> devices = new HashMap<>();
        /** Set by a test to send a configuration whose MD5 doesn't match it. */
        public boolean breakMd5;

        /** Replaces the configuration's field and makes a new version of it. */
        public void change(String field, Object value) throws Exception {
            config.put(field, value);
            version++;
        }
    }

    public final Map<String, App> apps = new HashMap<>();

    StartActions(AppServer server) throws Exception {
        JSONObject list = server.data.object("apps.json");
        for (Iterator<String> ids = list.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONObject entry = list.getJSONObject(id);
            App app = new App();
            app.config = server.data.object(entry.getString("config"));
            app.status = entry.getString("status");
            app.promote = entry.optBoolean("promote");
            app.splash = entry.optString("splash", null);
            apps.put(id, app);
        }
        server.on("androidInstall", this::androidInstall);
        server.on("regFCM", this::regFCM);
        server.on("isPromoteApp", this::isPromoteApp);
        server.on("getAppConfig", this::getAppConfig);
    }

    private Object androidInstall(Request request) {
        App app = apps.get(request.param("appId"));
        if (app == null || request.param("uuid").isEmpty()) return "0";
        if (!app.devices.containsKey(request.param("uuid"))) app.devices.put(request.param("uuid"), "");
        return "1";
    }

    private Object regFCM(Request request) throws Exception {
        App app = apps.get(request.param("appId"));
        boolean ok = app != null && !request.param("uuid").isEmpty() && !request.param("token").isEmpty();
        if (ok) app.devices.put(request.param("uuid"), request.param("token"));
        return new JSONObject().put("status", ok ? "1" : "0");
    }

    private Object isPromoteApp(Request request) throws Exception {
        App app = apps.get(request.param("appId"));
        if (app == null) return AppServer.refused();
        return new JSONObject().put("status", true).put("promote", app.promote).put("splash", app.splash);
    }

    private Object getAppConfig(Request request) throws Exception {
        App app = apps.get(request.param("appId"));
        if (app == null) return new JSONObject().put("Status", "S");
        String json = app.config.toString();
        JSONObject answer = new JSONObject()
                .put("Status", app.status)
                .put("Version", String.valueOf(app.version))
                .put("ConfigFileMD5", md5(app.breakMd5 ? json + " " : json));
        // A device that holds the current version reads its cached copy.
        if (!request.param("version").equals(String.valueOf(app.version))) answer.put("Json", json);
        return answer;
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
