package unnamed;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The icon table of the app configuration: the config's "icons" object maps an icon id to the
 * icon image (PNG) as Base64 text.
 */
public class AppLogger {

    private HashMap<String, String> icons = new HashMap<String, String>();

    public AppLogger(JSONObject source) throws JSONException {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            icons.put(key, source.getString(key));
        }
    }

    /**
     * The Base64 image of the icon, or null for an id the table lacks.
     */
    public String getIconData(String iconId) {
        return icons.get(iconId);
    }
}
