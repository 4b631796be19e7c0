/*
 * Builds a map from each top-level key of a JSON object to an item that holds the optional type,
 * view and value strings of that entry. Lookups by id return an empty string when the id is
 * absent.
 */
package unnamed;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NavConfig extends HashMap<String, NavConfig.ConfigItem> {
    private int count = 0;

    public NavConfig(JSONObject source) throws JSONException {
        count = source.length();
        // Walks source.names() by index, so each key becomes one map entry. A key whose value is
        // not a JSON object makes getJSONObject throw JSONException out of the constructor.
        for (int c = 0; c < getSize(); c++) {
            String id = (String) source.names().get(c);
            JSONObject entry = source.getJSONObject(id);
            ConfigItem item = new ConfigItem();
            // A field that is missing or JSON null stays null in the item rather than becoming a
            // string.
            if (!entry.isNull("type"))
                item.setType(entry.getString("type"));
            if (!entry.isNull("view"))
                item.setView(entry.getString("view"));
            if (!entry.isNull("value"))
                item.setValue(entry.getString("value"));
            put(id, item);
        }
    }

    private int getSize() {
        return count == 0 ? 0 : count;
    }

    /**
     * A missing id makes get return null, and the catch turns the resulting dereference failure
     * into an empty string; a present id whose type was never set returns null.
     */
    public String getActionType(String id) {
        try {
            return get(id).getType();
        } catch (NullPointerException e) {
            return "";
        }
    }

    public String getViewType(String id) {
        try {
            return get(id).getView();
        } catch (NullPointerException e) {
            return "";
        }
    }

    public String getValue(String id) {
        try {
            return get(id).getValue();
        } catch (NullPointerException e) {
            return "";
        }
    }

    class ConfigItem implements Serializable {
        String type;
        String view;
        String value;

        public String getType() {
            return type;
        }
        public void setType(String type) {
            this.type = type;
        }
        public String getView() {
            return view;
        }
        public void setView(String view) {
            this.view = view;
        }
        public String getValue() {
            return value;
        }
        public void setValue(String value) {
            this.value = value;
        }
    }
}
