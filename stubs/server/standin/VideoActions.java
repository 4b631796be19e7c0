package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The server stand-in's actions for video lists: {@code getVideoList} answers the videos of one
 * source (a video section's {@code navConfig} value, or a video group's id) of one app, from
 * stubs/data/videos.json (app id → source id → videos). (getVideoListByLoginId, the videos a member
 * bought, goes beside it.)
 */
public class VideoActions {

    /** App id → source id → its videos, in the order shown; a test may change them. */
    public final Map<String, Map<String, JSONArray>> sources = new HashMap<>();

    VideoActions(AppServer server) throws Exception {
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
    }

    /** The source's videos, with "data" a string holding the array; status false for an unknown app, type or source. */
    private Object getVideoList(Request request) throws Exception {
        Map<String, JSONArray> app = sources.get(request.param("appId"));
        JSONArray videos = app == null ? null : app.get(request.param("sourceId"));
        if (videos == null || !request.param("sourceType").equals("youtube")) {
            return new JSONObject().put("status", false);
        }
        return new JSONObject().put("status", true).put("data", videos.toString());
    }
}
