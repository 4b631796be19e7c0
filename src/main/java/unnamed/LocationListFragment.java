/*
 * Lists the locations of one navigation category and opens a detail fragment for the tapped entry.
 * The owner sets the category position and title before the fragment is shown, and
 * onSaveInstanceState and onActivityCreated carry both across recreation. onActivityCreated maps
 * the position to a category id through App.navigation, loads that category's config store from
 * App.contactRepository and binds it to the ListView through LocationAdapter. The hosting activity
 * must implement FragmentCallback, which receives the new LocationFragment.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenbetix.como.library.App;

public class LocationListFragment extends ManagedFragment {
    // Debugging
    private String tag = "LocationListView";

    /**
     * -1 means no category was set; onActivityCreated then leaves the list without an adapter.
     */
    private int selectedPosition = -1;

    private ContactRepository.ConfigStore locations;
    private String fragmentTitle;

    private CategoryIndex categories;
    private ContactRepository locationRepository;

    private StringResolver labels;

    private ListView listView = null;

    private FragmentCallback callback;

    private SharedPreferences preferences;

    private ThemeColors theme;

    public void setPosition(int position) {
        this.selectedPosition = position;
    }

    public void setFragmentTitle(String title) {
        this.fragmentTitle = title;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the values written under the same keys in onSaveInstanceState, overriding
            // anything set through the setters.
            this.selectedPosition = savedInstanceState.getInt("mPos");
            this.fragmentTitle = savedInstanceState.getString("fragmentTitle");
        }

        // The cast throws ClassCastException if the activity does not implement FragmentCallback.
        this.callback = (FragmentCallback) this.getActivity();

        // Returns before any adapter is set, so the list stays empty.
        if (this.selectedPosition == -1)
            return;

        // Load locations
        this.theme = App.themeManager;

        labels = App.stringResolver;

        this.locationRepository = App.contactRepository;

        this.categories = App.navigation;
        // The list position is turned into a category id, and the config store for that id
        // supplies every row.
        this.locations = this.locationRepository.getConfigStore(this.categories.getItemId(this.selectedPosition));

        this.listView.setAdapter(new LocationAdapter());

        this.listView.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                if (LocationListFragment.this.getActivity() == null)
                    return;

                if (LocationListFragment.this.callback != null) {
                    LocationFragment fragment = new LocationFragment();
                    // The detail fragment gets the row position and the whole store, the same
                    // index the adapter used to draw that row.
                    fragment.setIndex(position);
                    fragment.setSettings(LocationListFragment.this.locations);
                    // The title is translated into the language AppUtils derives from preferences,
                    // and the same translated string is logged as the event value.
                    fragment.setTitle(LocationListFragment.this.labels.translate(AppUtils.getLanguage(LocationListFragment.this.preferences),LocationListFragment.this.fragmentTitle));
                    AppUtils.logEvent("Location_fragmentTitle",LocationListFragment.this.labels.translate(AppUtils.getLanguage(LocationListFragment.this.preferences),LocationListFragment.this.fragmentTitle));
                    LocationListFragment.this.callback.onFragmentAction(true,
                            fragment, 0);
                }
            }

        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.preferences = this.getActivity().getSharedPreferences(
                this.getActivity().getString(R.string.KEY), Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The layout's root must be a ListView because of this cast. That view becomes the
        // fragment's whole view.
        this.listView = (ListView) inflater.inflate(R.layout.contact_list,
                container, false);

        this.listView
                .setBackgroundResource(android.R.color.white);

        return this.listView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onActivityCreated.
        outState.putInt("mPos", this.selectedPosition);
        outState.putString("fragmentTitle", this.fragmentTitle);
    }

    class LocationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One row per store entry; an empty store gives an empty list.
            return LocationListFragment.this.locations.getEntries()
                    .size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The id is simply the position, matching the index passed to LocationFragment.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused, and every field is overwritten below, so no old text
            // carries over.
            if (convertView == null)
                convertView = LocationListFragment.this.getActivity()
                        .getLayoutInflater()
                        .inflate(R.layout.location_row, parent, false);

            String title = LocationListFragment.this.locations.getValue(position,
                    ContactRepository.TITLE);
            String subtitle = LocationListFragment.this.locations.getValue(position,
                    ContactRepository.KEY_SUBTITLE);
            String tel = LocationListFragment.this.locations.getValue(position,
                    ContactRepository.PHONE);

            TextView titleView = convertView
                    .findViewById(R.id.row_title);
            TextView subtitleView = convertView
                    .findViewById(R.id.row_title1);
            TextView phoneView = convertView
                    .findViewById(R.id.row_title2);

            titleView.setTypeface(App.appTypeface);
            subtitleView.setTypeface(App.appTypeface);
            phoneView.setTypeface(App.appTypeface);

            titleView.setTextColor(LocationListFragment.this.theme
                    .getColor("Font_main"));
            subtitleView.setTextColor(LocationListFragment.this.theme
                    .getColor("Font_main"));
            phoneView.setTextColor(LocationListFragment.this.theme
                    .getColor("Location_List_Tel"));

            // Title and subtitle go through the string resolver, while the phone number is shown
            // as stored.
            titleView.setText(LocationListFragment.this.labels.translate(AppUtils.getLanguage(LocationListFragment.this.preferences), title));

            subtitleView.setText(LocationListFragment.this.labels.translate(AppUtils.getLanguage(LocationListFragment.this.preferences), subtitle));

            phoneView.setText(tel);

            ImageView iconView = convertView
                    .findViewById(R.id.row_icon);

            // Every row shows the same pin icon.
            iconView.setImageResource(R.drawable.location_pin_g);

            return convertView;
        }

    }

}
