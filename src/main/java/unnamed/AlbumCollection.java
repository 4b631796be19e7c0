package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The photo albums of the app (getAlbumList), in the order the server lists them.
 */
public class AlbumCollection {
    private ArrayList<Entry> entries = new ArrayList<>();

    public AlbumCollection(JSONArray data) throws JSONException {
        for (int i = 0; i < data.length(); i++) {
            entries.add(new Entry(data.getJSONObject(i)));
        }
    }

    public int size() {
        return entries.size();
    }

    public Entry get(int index) {
        return entries.get(index);
    }

    /**
     * One album of the list; its photos are loaded separately by its id (getAlbumPhoto).
     */
    public static class Entry {
        private String id;
        private String title;
        private String iconUrl;
        private int imageCount;

        public Entry(JSONObject json) throws JSONException {
            id = json.getString("id");
            title = json.getString("title");
            iconUrl = json.getString("iconUrl");
            imageCount = json.getInt("imageCount");
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public int getImageCount() {
            return imageCount;
        }
    }
}
