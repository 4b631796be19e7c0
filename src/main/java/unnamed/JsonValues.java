package unnamed;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads values out of the app's JSON: its configuration and its server's answers.
 */
public final class JsonValues {

    private JsonValues() {
    }

    /**
     * The fields of the object as a table of name to text; an empty table for a null object.
     */
    public static HashMap<String, String> strings(JSONObject object) throws JSONException {
        HashMap<String, String> table = new HashMap<String, String>();
        if (object == null) {
            return table;
        }
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            table.put(key, object.getString(key));
        }
        return table;
    }

    /**
     * The text of the field, or null when the object lacks it or holds null there.
     */
    public static String stringOrNull(JSONObject object, String name) throws JSONException {
        return object.isNull(name) ? null : object.getString(name);
    }
}
