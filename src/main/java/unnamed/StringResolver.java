package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The labels of the app configuration, by language and key. The config's "labels" object maps
 * each language code to a table of label key ("@name") to text.
 */
public class StringResolver implements Parcelable {

    private JSONObject source;
    private HashMap<String, HashMap<String, String>> tables = new HashMap<String, HashMap<String, String>>();
    private String defaultLanguage;

    public StringResolver(JSONObject source) throws JSONException {
        this.source = source;
        Iterator<String> languages = source.keys();
        while (languages.hasNext()) {
            String language = languages.next();
            if (defaultLanguage == null) {
                defaultLanguage = language;
            }
            tables.put(language, JsonValues.strings(source.getJSONObject(language)));
        }
    }

    /**
     * The text of the key in the language. A language the labels lack (such as "first" before
     * one is chosen) reads the first language. Null when the key has no text.
     */
    public String translate(String language, String key) {
        HashMap<String, String> table = tables.get(language);
        if (table == null) {
            table = tables.get(defaultLanguage);
        }
        return table == null ? null : table.get(key);
    }

    /**
     * The address of a web page: a page given as a label key ("@name") is the text of that key
     * in the language, any other page is the address itself.
     */
    public String buildUrl(String language, String page) {
        if (page != null && page.startsWith("@")) {
            return translate(language, page);
        }
        return page;
    }

    /**
     * The number of languages the labels are written in.
     */
    public int count() {
        return tables.size();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(source.toString());
    }

    public static final Creator<StringResolver> CREATOR = new Creator<StringResolver>() {
        @Override
        public StringResolver createFromParcel(Parcel in) {
            try {
                return new StringResolver(new JSONObject(in.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public StringResolver[] newArray(int size) {
            return new StringResolver[size];
        }
    };
}
