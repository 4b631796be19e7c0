package unnamed;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The icon table of the app configuration: the config's "icons" object maps an icon id to the
 * icon image (PNG) as Base64 text.
 */
public class AppLogger {

    private HashMap<String, String> icons;

    public AppLogger(JSONObject source) throws JSONException {
        icons = JsonValues.strings(source);
    }

    /**
     * The Base64 image of the icon, or null for an id the table lacks.
     */
    public String getIconData(String iconId) {
        return icons.get(iconId);
    }
}
