package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The navigation items of the app configuration, from the config's "navigation" object: "items"
 * (shown before login, and always while the login menu is off) and, optionally, "loggedIn"
 * (shown after login; its presence turns the login menu on). setItems picks the set that the
 * getters read; the logged-out set is read until then.
 */
public class CategoryIndex {

    public static final int LOGGED_OUT = 0;
    public static final int LOGGED_IN = 1;

    /** True when the configuration has a separate set of items for logged-in members. */
    public boolean enabled;

    private int mode = LOGGED_OUT;
    private ArrayList<Item> loggedOutItems;
    private ArrayList<Item> loggedInItems;
    private ArrayList<Item> items;

    public CategoryIndex(JSONObject source) throws JSONException {
        loggedOutItems = readItems(source.optJSONArray("items"));
        enabled = !source.isNull("loggedIn");
        loggedInItems = enabled ? readItems(source.getJSONArray("loggedIn")) : loggedOutItems;
        items = loggedOutItems;
    }

    private static ArrayList<Item> readItems(JSONArray array) throws JSONException {
        ArrayList<Item> list = new ArrayList<Item>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            Item item = new Item();
            item.id = object.optString("id", "");
            item.label = object.optString("label", "");
            item.icon = object.optString("icon", "");
            item.nav = object.optString("nav", "");
            item.group = object.optInt("group", 0);
            list.add(item);
        }
        return list;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public ArrayList<Item> getLoggedInItems() {
        return loggedInItems;
    }

    public ArrayList<Item> getLoggedOutItems() {
        return loggedOutItems;
    }

    public void setItems(ArrayList<Item> items) {
        this.items = items;
    }

    public int getLength() {
        return items.size();
    }

    /** The item's id: the key of its content in the ContactRepository. */
    public String getItemId(int index) {
        return items.get(index).id;
    }

    /** The item's label key, resolved by the StringResolver. */
    public String getLabel(int index) {
        return items.get(index).label;
    }

    /** The key of the item's icon in the AppLogger icon table. */
    public String getIconId(int index) {
        return items.get(index).icon;
    }

    /** The key of the item's entry in the NavConfig (action type, view and value). */
    public String getNavAction(int index) {
        return items.get(index).nav;
    }

    /** The item's group; the drawer puts a divider between groups. */
    public int getGroup(int index) {
        return items.get(index).group;
    }

    public static class Item {
        String id;
        String label;
        String icon;
        String nav;
        int group;
    }
}
