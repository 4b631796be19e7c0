package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The per-item settings of the app configuration. The config's "contents" object maps a
 * navigation item's id to its ConfigStore: a display name ("title"), rows of fields ("rows":
 * locations, contacts), named groups ("groups": product categories, video groups, top tabs) and
 * staff ("staff").
 */
public class ContactRepository {

    // Field names of a row
    public static final String TITLE = "title";
    public static final String KEY_SUBTITLE = "subtitle";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String REMAIN_NUM = "remainNum";
    public static final String USE_NUM = "useNum";
    public static final String OFFICE_HOUR = "officeHour";
    public static final String PHONE = "phone";
    private static final String ICON = "icon";
    private static final String LINK = "link";

    private HashMap<String, ConfigStore> stores = new HashMap<String, ConfigStore>();

    public ContactRepository(JSONObject source) throws JSONException {
        Iterator<String> ids = source.keys();
        while (ids.hasNext()) {
            String id = ids.next();
            stores.put(id, new ConfigStore(source.getJSONObject(id)));
        }
    }

    /**
     * The settings of the item, or null for an item that has none.
     */
    public ConfigStore getConfigStore(String itemId) {
        return stores.get(itemId);
    }

    /**
     * The label key of the item's display name, or null for an item that has none.
     */
    public String getDisplayName(String itemId) {
        ConfigStore store = stores.get(itemId);
        return store == null ? null : store.title;
    }

    /** The NavConfig key of a contact row's link. */
    public String getLinkKey(String itemId, int row) {
        return stores.get(itemId).getValue(row, LINK);
    }

    /** The drawable name of a contact row's icon. */
    public String getIconName(String itemId, int row) {
        return stores.get(itemId).getValue(row, ICON);
    }

    /** The text of a contact row. */
    public String getTitle(String itemId, int row) {
        return stores.get(itemId).getValue(row, TITLE);
    }

    public static class ConfigStore {
        String title;
        private ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        private JSONArray groups;
        private ArrayList<StaffMember> staff = new ArrayList<StaffMember>();

        ConfigStore(JSONObject source) throws JSONException {
            title = source.optString("title", null);
            JSONArray rowArray = source.optJSONArray("rows");
            if (rowArray != null) {
                for (int i = 0; i < rowArray.length(); i++) {
                    rows.add(JsonValues.strings(rowArray.getJSONObject(i)));
                }
            }
            groups = source.optJSONArray("groups");
            if (groups == null) {
                groups = new JSONArray();
            }
            JSONArray staffArray = source.optJSONArray("staff");
            if (staffArray != null) {
                for (int i = 0; i < staffArray.length(); i++) {
                    staff.add(new StaffMember(staffArray.getJSONObject(i)));
                }
            }
        }

        /**
         * A field of a row, or null when the row lacks it.
         */
        public String getValue(int row, String key) {
            return rows.get(row).get(key);
        }

        public List<HashMap<String, String>> getEntries() {
            return rows;
        }

        /**
         * The groups with their names in the language. A group without a name in that language
         * takes its first name.
         */
        public List<CourseGroupItem> getGroups(String language) {
            ArrayList<CourseGroupItem> list = new ArrayList<CourseGroupItem>();
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.optJSONObject(i);
                String name = nameOf(group, language);
                // Products are listed under the group's name in the language
                list.add(new CourseGroupItem(name, name));
            }
            return list;
        }

        /**
         * The group ids by group name, for the names in every language.
         */
        public HashMap<String, String> getGroupIds() {
            HashMap<String, String> ids = new HashMap<String, String>();
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.optJSONObject(i);
                JSONObject names = group.optJSONObject("name");
                if (names == null) {
                    continue;
                }
                Iterator<String> languages = names.keys();
                while (languages.hasNext()) {
                    ids.put(names.optString(languages.next()), group.optString("id"));
                }
            }
            return ids;
        }

        public ArrayList<StaffMember> getStaffMembers() {
            return staff;
        }

        private static String nameOf(JSONObject group, String language) {
            JSONObject names = group.optJSONObject("name");
            if (names == null) {
                return "";
            }
            if (names.has(language)) {
                return names.optString(language);
            }
            Iterator<String> languages = names.keys();
            return languages.hasNext() ? names.optString(languages.next()) : "";
        }
    }

    public static class StaffMember {
        private String url;
        private String name;
        private String position;
        private String imageUrl;

        StaffMember(JSONObject source) {
            url = source.optString("url", null);
            name = source.optString("name", "");
            position = source.optString("position", "");
            imageUrl = source.optString("image", null);
        }

        /** The address of the staff member's page, opened when the photo is tapped. */
        public String getUrl() {
            return url;
        }

        public String getName() {
            return name;
        }

        public String getPosition() {
            return position;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
