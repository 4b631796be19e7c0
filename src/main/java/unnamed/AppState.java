/*
 * Holds shared app data in public fields, with two lookup maps: video items keyed by their source
 * id and photo albums keyed by name. The maps are raw HashMaps, so each getter casts on the way
 * out and returns null when the key is absent.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

public class AppState {
    public HashMap videosBySource;
    public HashMap albumsByName;
    public ArrayList<CourseGroup> purchasedCourses;
    public NamedItem sourceVideos;
    public Gallery gallery;
    public Gallery productData;
    public AlbumCollection albumCollection;
    public NewsResponse newsResponse;

    public AppState() {
        videosBySource = new HashMap();
        albumsByName = new HashMap();
    }

    public NamedItem getVideos( String sourceId ) {
        if(videosBySource == null) return null;
        return videosBySource.containsKey(sourceId) ? (NamedItem) videosBySource.get(sourceId) : null;
    }

    public void addVideos( NamedItem item ) {
        // The key comes from the item itself, so a later item with the same source id replaces the
        // earlier one.
        videosBySource.put(item.getSourceId(), item);
    }

    public void putAlbum( String name, PhotoAlbum album ) {
        albumsByName.put(name, album);
    }

    public PhotoAlbum getAlbum( String name ) {
        if(albumsByName == null) return null;
        return albumsByName.containsKey(name) ? (PhotoAlbum) albumsByName.get(name) : null;
    }

}
