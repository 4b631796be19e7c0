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
    public ArrayList<CourseGroup> history;
    public NamedItem selected;
    public Gallery profile;
    public AlbumCollection settings;
    public NewsResponse session;

    public AppState() {
        itemsByName = new HashMap();
        resourcesByName = new HashMap();
    }

    public NamedItem getItem( String name ) {
        if(itemsByName == null) return null;
        return itemsByName.containsKey(name) ? (NamedItem) itemsByName.get(name) : null;
    }

    /**
     * Adding an item whose name is already present replaces the earlier item.
     */
    public void addItem( NamedItem item ) {
        itemsByName.put(item.getName(), item);
    }

    public void putResource( String name, PhotoAlbum res ) {
        resourcesByName.put(name, res);
    }

    public PhotoAlbum getResource( String name ) {
        if(resourcesByName == null) return null;
        return resourcesByName.containsKey(name) ? (PhotoAlbum) resourcesByName.get(name) : null;
    }

}
