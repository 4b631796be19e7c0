package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The server stand-in's actions for the chat with the business: {@code getChat} and
 * {@code addChat}. A conversation belongs to one app and one user: a member ({@code loginType=FB},
 * "FB:" + loginId) or a device ("uuid:" + uuid). Each message is filed under a topic: the chat
 * item's navigation label ({@code nav} in getChat, {@code NavigationName} from a device,
 * {@code videoId} from a member) or a course video. A conversation about a topic starts with the
 * app's greetings from stubs/data/chat.json. addChat stores a text, a photo (message "[Image]" with
 * the multipart file {@code image}) or a voice clip ("[Audio]" with the file {@code audio}); the
 * uploaded files are served back under {@code /uploads/}. getChat answers the user's messages
 * about the topic (all of them without a topic), oldest first.
 */
public class ChatActions {

    /** One message, as the server keeps it. */
    public static class Message {
        /** "business" for the business's messages, else the user ("FB:…" or "uuid:…"). */
        public final String sender;
        /** "text", "image" or "audio". */
        public final String kind;
        public final String text;
        public final String topic;
        /** The address of the picture or clip, or null for a text. */
        public final String fileUrl;
        /** The uploaded file's content, or null. */
        public final byte[] bytes;
        public final String time;

        Message(String sender, String kind, String text, String topic, String fileUrl, byte[] bytes, String time) {
            this.sender = sender;
            this.kind = kind;
            this.text = text;
            this.topic = topic;
            this.fileUrl = fileUrl;
            this.bytes = bytes;
            this.time = time;
        }

        JSONObject json() throws Exception {
            JSONObject json = new JSONObject()
                    .put("direction", "business".equals(sender) ? "inbound" : "outbound")
                    .put("message", text)
                    .put("time", time)
                    .put("videoId", topic);
            if ("image".equals(kind)) json.put("imageUrl", fileUrl);
            if ("audio".equals(kind)) json.put("audioUrl", fileUrl);
            return json;
        }
    }

    /** "app id|user" → the conversation's messages, in the order they came. */
    public final Map<String, List<Message>> conversations = new HashMap<>();
    /** Path under /uploads/ → an uploaded file. */
    public final Map<String, Request.Upload> uploads = new HashMap<>();

    private final AppServer server;
    private final Map<String, JSONArray> greetings = new HashMap<>();
    private final Set<String> greeted = new HashSet<>();

    ChatActions(AppServer server) throws Exception {
        this.server = server;
        JSONObject data = server.data.object("chat.json");
        for (Iterator<String> ids = data.keys(); ids.hasNext(); ) {
            String id = ids.next();
            greetings.put(id, data.getJSONArray(id));
        }
        server.on("getChat", this::getChat);
        server.on("addChat", this::addChat);
        server.context("/uploads/", this::serveUpload);
    }

    /** The conversation's messages so far (user: "uuid:" + device id or "FB:" + member id). */
    public synchronized List<Message> messages(String appId, String user) {
        List<Message> list = conversations.get(appId + "|" + user);
        return list == null ? new ArrayList<Message>() : new ArrayList<>(list);
    }

    /** The business answers the user about the topic with a text. */
    public synchronized Message reply(String appId, String user, String topic, String text) throws Exception {
        Message message = new Message("business", "text", text, topic, null, null, now());
        conversation(appId, user, topic).add(message);
        return message;
    }

    /** The user a request is from, or null when it names none. */
    private static String user(Request request) {
        if ("FB".equals(request.param("loginType"))) {
            return request.param("loginId").isEmpty() ? null : "FB:" + request.param("loginId");
        }
        return request.param("uuid").isEmpty() ? null : "uuid:" + request.param("uuid");
    }

    /** The conversation, greeted on the topic the first time it comes up. */
    private List<Message> conversation(String appId, String user, String topic) throws Exception {
        String key = appId + "|" + user;
        List<Message> list = conversations.get(key);
        if (list == null) conversations.put(key, list = new ArrayList<>());
        JSONArray greeting = greetings.get(appId);
        if (!topic.isEmpty() && greeting != null && greeted.add(key + "|" + topic)) {
            for (int i = 0; i < greeting.length(); i++) {
                JSONObject g = greeting.getJSONObject(i);
                String kind = g.has("imageUrl") ? "image" : g.has("audioUrl") ? "audio" : "text";
                String url = g.optString("imageUrl", g.optString("audioUrl", null));
                list.add(new Message("business", kind, g.getString("message"), topic, url, null, g.getString("time")));
            }
        }
        return list;
    }

    private synchronized Object getChat(Request request) throws Exception {
        String appId = request.param("appId"), user = user(request), topic = request.param("nav");
        if (!server.start.apps.containsKey(appId) || user == null) return AppServer.refused();
        JSONArray data = new JSONArray();
        for (Message message : conversation(appId, user, topic)) {
            if (topic.isEmpty() || topic.equals(message.topic)) data.put(message.json());
        }
        return AppServer.answer(data);
    }

    private synchronized Object addChat(Request request) throws Exception {
        String appId = request.param("appId"), user = user(request), text = request.param("MessageEditText");
        String topic = "FB".equals(request.param("loginType")) ? request.param("videoId") : request.param("NavigationName");
        String kind = "[Image]".equals(text) ? "image" : "[Audio]".equals(text) ? "audio" : "text";
        Request.Upload file = "text".equals(kind) ? null : request.files.get(kind);
        if (!server.start.apps.containsKey(appId) || user == null || topic.isEmpty() || text.isEmpty()
                || (!"text".equals(kind) && (file == null || file.bytes.length == 0))) {
            return AppServer.refused();
        }
        String url = null;
        if (file != null) {
            String path = (uploads.size() + 1) + "/" + file.fileName;
            uploads.put(path, file);
            url = server.data.host + "/uploads/" + path;
        }
        conversation(appId, user, topic).add(new Message(user, kind, text, topic, url, file == null ? null : file.bytes, now()));
        return new JSONObject().put("status", true);
    }

    private void serveUpload(HttpExchange exchange) throws IOException {
        Request.Upload file;
        synchronized (this) {
            file = uploads.get(exchange.getRequestURI().getPath().substring("/uploads/".length()));
        }
        if (file == null) {
            AppServer.send(exchange, 404, "text/plain", "no such file".getBytes("UTF-8"));
        } else {
            AppServer.send(exchange, 200, Data.contentType(file.fileName), file.bytes);
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }
}
