package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The videos of one source (getVideoList). It is cached under its name, which is the source id
 * it was loaded for.
 */
public class NamedItem {
    private String sourceId;
    private ArrayList<Video> videos = new ArrayList<>();

    /**
     * "data" is a string holding the JSON array of videos, as in the other list answers.
     */
    public NamedItem(JSONObject json) throws JSONException {
        JSONArray data = new JSONArray(json.getString("data"));
        for (int i = 0; i < data.length(); i++) {
            videos.add(new Video(data.getJSONObject(i)));
        }
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public int getCount() {
        return videos.size();
    }

    public Video get(int index) {
        return videos.get(index);
    }

    public String getTitle(int index) {
        return videos.get(index).getTitle();
    }

    public String getImageUrl(int index) {
        return videos.get(index).getImageUrl();
    }

    /**
     * One video; it travels to the video screens as a Serializable.
     */
    public static class Video implements Serializable {
        private String videoId;
        private String title;
        private String description;
        private String imageUrl;

        public Video(JSONObject json) throws JSONException {
            videoId = json.getString("videoId");
            title = json.getString("videoTitle");
            description = json.getString("videoDescription");
            imageUrl = json.getString("videoThumbnails");
        }

        public String getVideoId() {
            return videoId;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
