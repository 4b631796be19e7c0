package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The photos of one album, from the whole answer of getAlbumPhoto.
 */
public class PhotoAlbum {
    private ArrayList<String> imageUrls = new ArrayList<>();

    /**
     * "data" is a string holding the JSON array of photos, as in the other list answers.
     */
    public PhotoAlbum(JSONObject json) throws JSONException {
        JSONArray photos = new JSONArray(json.getString("data"));
        for (int i = 0; i < photos.length(); i++) {
            imageUrls.add(photos.getJSONObject(i).getString("imageUrl"));
        }
    }

    public int getPhotoCount() {
        return imageUrls.size();
    }

    public String getImageUrl(int index) {
        return imageUrls.get(index);
    }
}
