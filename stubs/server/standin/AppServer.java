package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's server, which can't be had here. It listens on 127.0.0.1 on a free port
 * and answers {@code <base>/app.php?action=...} for the three bases the app names
 * ({@code AppUtils.apiUrl}, {@code partnerApiUrl}, {@code shopApiUrl}): {@link #url(String)} gives
 * the address to set them to. Each action is answered by one of the action classes beside this
 * one, from the data in stubs/data and the state they keep in memory. Files under
 * stubs/data/files are served under {@code /files/}.
 */
public class AppServer {

    /** Answers one action: a String is sent as text, anything else by its toString (JSON). */
    public interface Action {
        Object handle(Request request) throws Exception;
    }

    public static final String API = "api", PARTNER = "partner", SHOP = "shop";

    private final HttpServer http;
    private final Map<String, Action> actions = new HashMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    public final Data data;
    public final StartActions start;
    public final NewsActions news;
    public final AlbumActions albums;
    public final ShopActions shop;
    public final VideoActions videos;
    public final ChatActions chat;
    public final MemberActions members;
    public final BuilderActions builder;
    public final ShopMemberActions shopMembers;

    public AppServer(File dataDir) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        data = new Data(dataDir, "http://127.0.0.1:" + http.getAddress().getPort());
        http.createContext("/", this::serve);
        try {
            start = new StartActions(this);
            news = new NewsActions(this);
            albums = new AlbumActions(this);
            shop = new ShopActions(this);
            videos = new VideoActions(this);
            chat = new ChatActions(this);
            members = new MemberActions(this);
            builder = new BuilderActions(this);
            shopMembers = new ShopMemberActions(this);
        } catch (Exception e) {
            throw new IOException("stubs/data doesn't read", e);
        }
    }

    /** Starts a server on the data in stubs/data (or the folder named by -Dstandin.data). */
    public static AppServer start() throws IOException {
        AppServer server = new AppServer(new File(System.getProperty("standin.data", "stubs/data")));
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public void on(String action, Action handler) {
        actions.put(action, handler);
    }

    /** Answers the action on one base only ({@link #API}, {@link #PARTNER} or {@link #SHOP}). */
    public void on(String base, String action, Action handler) {
        actions.put(base + " " + action, handler);
    }

    /** Serves a path of its own beside app.php and /files/ (the chat's uploads under /uploads/). */
    public void context(String path, HttpHandler handler) {
        http.createContext(path, handler);
    }

    /** The app.php address of one base: {@link #API}, {@link #PARTNER} or {@link #SHOP}. */
    public String url(String base) {
        return data.host + "/" + base + "/app.php";
    }

    /** The actions asked so far, each as "base action", oldest first. */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /** How many times the action ("base action", as in the log) was asked so far. */
    public int asked(String action) {
        return Collections.frequency(log(), action);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                File file = data.file(path.substring("/files/".length()));
                if (file == null) {
                    send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, Data.contentType(file.getName()), Files.readAllBytes(file.toPath()));
                }
                return;
            }
            Request request = new Request(exchange);
            log.add(request.base + " " + request.action);
            Action action = actions.get(request.base + " " + request.action);
            if (action == null) action = actions.get(request.action);
            if (action == null || !path.endsWith("/app.php")) {
                send(exchange, 404, "text/plain", ("unknown action " + request.action).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object answer = action.handle(request);
            boolean text = answer instanceof String;
            send(exchange, 200, text ? "text/plain; charset=utf-8" : "application/json; charset=utf-8",
                    String.valueOf(answer).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** An answer with status true and its data. */
    static JSONObject answer(Object data) throws JSONException {
        return new JSONObject().put("status", true).put("data", data);
    }

    /** The answer that refuses a request: status false. */
    static JSONObject refused() throws JSONException {
        return new JSONObject().put("status", false);
    }

    /** The answer that refuses a request: status false, with the error code. */
    static JSONObject refused(String errorCode) throws JSONException {
        return refused().put("errorCode", errorCode);
    }

    /** The text written into an HTML page. */
    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Answers the exchange with the status code, the content type and the body. */
    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
