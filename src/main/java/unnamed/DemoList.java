package unnamed;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The apps of the account logged in to the builder console, from the "data" object of the
 * demoLogin answer: the account's "adminToken" and its "apps" (id, name, icon, mode
 * "admin"/"demo"/other, and the devices registered to receive the app's customer messages).
 * The apps in "admin" mode also form the admin list, whose entries say whether this device is
 * one of those devices.
 */
public class DemoList implements Parcelable {

    public String adminToken;

    private ArrayList<Entry> entries = new ArrayList<Entry>();
    private ArrayList<Entry> adminEntries = new ArrayList<Entry>();

    public DemoList(JSONObject json, String baseUrl, Activity activity) throws JSONException {
        JSONObject data = json.getJSONObject("data");
        adminToken = data.optString("adminToken", "");
        String deviceId = AppUtils.getAndroidId(activity);
        JSONArray apps = data.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            Entry entry = new Entry();
            entry.appId = app.getString("appId");
            entry.name = app.optString("name", entry.appId);
            entry.mode = app.optString("mode", "");
            // An icon path is read against the server's address
            String icon = app.optString("icon", null);
            try {
                entry.iconUrl = icon == null ? null : new URL(new URL(baseUrl), icon).toString();
            } catch (MalformedURLException e) {
                entry.iconUrl = icon;
            }
            JSONArray devices = app.optJSONArray("adminDevices");
            for (int d = 0; devices != null && d < devices.length(); d++) {
                if (devices.getString(d).equals(deviceId)) {
                    entry.adminDevice = true;
                }
            }
            add(entry);
        }
    }

    private void add(Entry entry) {
        entries.add(entry);
        if (entry.mode.equals("admin")) {
            adminEntries.add(entry);
        }
    }

    public int getAppCount() {
        return entries.size();
    }

    public Entry getEntry(int index) {
        return entries.get(index);
    }

    public String getAppId(int index) {
        return entries.get(index).appId;
    }

    public String getAppLabel(int index) {
        return entries.get(index).name;
    }

    /** The address of the app's icon, or null when it has none. */
    public String getIconUrl(int index) {
        return entries.get(index).iconUrl;
    }

    /** Whether this device receives the customer messages of the admin app with this id. */
    public boolean hasAdminDevice(String appId) {
        for (Entry entry : adminEntries) {
            if (entry.appId.equals(appId)) {
                return entry.adminDevice;
            }
        }
        return false;
    }

    public int getAdminAppCount() {
        return adminEntries.size();
    }

    public String getAdminAppId(int index) {
        return adminEntries.get(index).appId;
    }

    public String getAdminAppName(int index) {
        return adminEntries.get(index).name;
    }

    public boolean isAdminDevice(int index) {
        return adminEntries.get(index).adminDevice;
    }

    public void setAdminDevice(int index, boolean adminDevice) {
        adminEntries.get(index).adminDevice = adminDevice;
    }

    public static class Entry {
        String appId;
        String name;
        String mode;
        String iconUrl;
        boolean adminDevice;

        public String getAppId() {
            return appId;
        }

        /** "admin", "demo", or another mode (opened as a promotion). */
        public String getMode() {
            return mode;
        }
    }

    private DemoList(Parcel in) {
        adminToken = in.readString();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            Entry entry = new Entry();
            entry.appId = in.readString();
            entry.name = in.readString();
            entry.mode = in.readString();
            entry.iconUrl = in.readString();
            entry.adminDevice = in.readInt() != 0;
            add(entry);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(adminToken);
        dest.writeInt(entries.size());
        for (Entry entry : entries) {
            dest.writeString(entry.appId);
            dest.writeString(entry.name);
            dest.writeString(entry.mode);
            dest.writeString(entry.iconUrl);
            dest.writeInt(entry.adminDevice ? 1 : 0);
        }
    }

    public static final Creator<DemoList> CREATOR = new Creator<DemoList>() {
        @Override
        public DemoList createFromParcel(Parcel in) {
            return new DemoList(in);
        }

        @Override
        public DemoList[] newArray(int size) {
            return new DemoList[size];
        }
    };
}
