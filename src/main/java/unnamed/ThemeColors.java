package unnamed;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The theme of the app configuration: colours and font names by key. The config's "theme" object
 * holds "colors" (key to "#RRGGBB") and "fonts" (key to a font name, the file
 * assets/fonts/&lt;name&gt;.ttf).
 */
public class ThemeColors implements Parcelable {

    private JSONObject source;
    private HashMap<String, String> colors;
    private HashMap<String, String> fonts;

    public ThemeColors(JSONObject source) throws JSONException {
        this.source = source;
        colors = JsonValues.strings(source.optJSONObject("colors"));
        fonts = JsonValues.strings(source.optJSONObject("fonts"));
    }

    /**
     * The colour code "#RRGGBB" of the key; black for a key the theme lacks.
     */
    public String getColorHex(String key) {
        String code = colors.get(key);
        return code == null ? "#000000" : code;
    }

    public int getColor(String key) {
        return Color.parseColor(getColorHex(key));
    }

    /**
     * The font name of the key, or null for a key the theme lacks.
     */
    public String getFont(String key) {
        return fonts.get(key);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(source.toString());
    }

    public static final Creator<ThemeColors> CREATOR = new Creator<ThemeColors>() {
        @Override
        public ThemeColors createFromParcel(Parcel in) {
            try {
                return new ThemeColors(new JSONObject(in.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public ThemeColors[] newArray(int size) {
            return new ThemeColors[size];
        }
    };
}
