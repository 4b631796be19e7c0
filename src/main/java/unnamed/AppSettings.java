package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The languages the app offers, from the config's "languages" array: each entry has a "value"
 * (the language code stored in the "language" preference) and a "label" (the button text).
 */
public class AppSettings {

    private ArrayList<String> values = new ArrayList<String>();
    private ArrayList<String> labels = new ArrayList<String>();

    public AppSettings(JSONArray source) throws JSONException {
        for (int i = 0; i < source.length(); i++) {
            JSONObject language = source.getJSONObject(i);
            values.add(language.getString("value"));
            labels.add(language.optString("label", language.getString("value")));
        }
    }

    public String getLabel(int index) {
        return labels.get(index);
    }

    public String getValue(int index) {
        return values.get(index);
    }
}
