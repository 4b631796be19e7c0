package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The server stand-in's actions for photo albums (getAlbumList, getAlbumPhoto). The albums of each
 * app come from stubs/data/albums.json and are kept in {@link #apps}, where a test may add, change
 * or remove albums and photos; the answers are built from that state on every request.
 */
public class AlbumActions {

    /** One photo album: its id, title, cover picture and the addresses of its photos in order. */
    public static class Album {
        public final String id;
        public String title;
        public String iconUrl;
        public final List<String> photos = new ArrayList<>();

        public Album(String id, String title, String iconUrl) {
            this.id = id;
            this.title = title;
            this.iconUrl = iconUrl;
        }
    }

    /** App id → its albums, in the order they're listed. */
    public final Map<String, List<Album>> apps = new LinkedHashMap<>();

    AlbumActions(AppServer server) throws Exception {
        JSONObject data = server.data.object("albums.json");
        for (Iterator<String> ids = data.keys(); ids.hasNext(); ) {
            String appId = ids.next();
            JSONArray list = data.getJSONArray(appId);
            List<Album> albums = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.getJSONObject(i);
                Album album = new Album(entry.getString("id"), entry.getString("title"), entry.getString("iconUrl"));
                JSONArray photos = entry.getJSONArray("photos");
                for (int p = 0; p < photos.length(); p++) album.photos.add(photos.getString(p));
                albums.add(album);
            }
            apps.put(appId, albums);
        }
        server.on("getAlbumList", this::getAlbumList);
        server.on("getAlbumPhoto", this::getAlbumPhoto);
    }

    /** The album of that app with that id, or null. */
    public Album album(String appId, String albumId) {
        List<Album> albums = apps.get(appId);
        if (albums == null) return null;
        for (Album album : albums) {
            if (album.id.equals(albumId)) return album;
        }
        return null;
    }

    private Object getAlbumList(Request request) throws Exception {
        List<Album> albums = apps.get(request.param("appId"));
        if (albums == null) return AppServer.refused();
        JSONArray list = new JSONArray();
        for (Album album : albums) {
            list.put(new JSONObject()
                    .put("id", album.id)
                    .put("title", album.title)
                    .put("iconUrl", album.iconUrl)
                    .put("imageCount", album.photos.size()));
        }
        // "data" is the array written as a string, as the app parses it a second time.
        return AppServer.answer(list.toString());
    }

    private Object getAlbumPhoto(Request request) throws Exception {
        Album album = album(request.param("appId"), request.param("albumId"));
        if (album == null) return AppServer.refused();
        JSONArray photos = new JSONArray();
        for (String url : album.photos) photos.put(new JSONObject().put("imageUrl", url));
        return AppServer.answer(photos.toString());
    }
}
