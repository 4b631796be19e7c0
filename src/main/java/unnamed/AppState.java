package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lookups return null for unknown names. The maps are public fields and may be set to null from
 * outside.
 */
public class AppState {
    public HashMap itemsByName;
    public HashMap resourcesByName;
    public ArrayList<CourseGroup> videoList;
    public NamedItem sourceVideos;
    public Gallery gallery;
    public Gallery productData;
    public AlbumCollection albumCollection;
    public NewsResponse newsResponse;

    public AppState() {
        itemsByName = new HashMap();
        resourcesByName = new HashMap();
    }

    public NamedItem getVideos( String name ) {
        if(itemsByName == null) return null;
        return itemsByName.containsKey(name) ? (NamedItem) itemsByName.get(name) : null;
    }

    /**
     * Adding an item whose name is already present replaces the earlier item.
     */
    public void addVideos( NamedItem item ) {
        itemsByName.put(item.getName(), item);
    }

    public void putAlbum( String name, PhotoAlbum res ) {
        resourcesByName.put(name, res);
    }

    public PhotoAlbum getAlbum( String name ) {
        if(resourcesByName == null) return null;
        return resourcesByName.containsKey(name) ? (PhotoAlbum) resourcesByName.get(name) : null;
    }

}
