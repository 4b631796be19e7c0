/*
 * Shows the groups of one content entry as swipeable tabs. onCreate loads the preferences,
 * onCreateView binds the ViewPager and TabLayout, and onActivityCreated restores position and
 * contentId before building a TabPagerAdapter3 on the child fragment manager. It then styles the
 * tabs and links them to the pager. contentId must be set through setContentId or restored from
 * the bundle before onActivityCreated runs. Any exception during setup is printed, and the tabs
 * are then left only partly set up.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.content.ContextCompat;

import com.zenbetix.como.library.App;

public class TopTabFragment extends ManagedFragment {
    private String logTag = this.getClass().getSimpleName();
    private int selectedPosition = -1;
    private TabLayout tabLayout;

    private ViewPager viewPager;
    private SharedPreferences preferences;
    private TabPagerAdapter3 pagerAdapter;
    private ThemeColors theme;
    private String contentId;
    private ContactRepository contactRepository;
    private String serverUrl;
    private String appId;

    public TopTabFragment() {
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    public void setContentId(String id) {
        this.contentId = id;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppUtils.logEvent(logTag, "onActivityCreated");

        if (savedInstanceState != null) {
            this.selectedPosition = savedInstanceState.getInt("mPos");
            this.contentId = savedInstanceState.getString("getcontent");
        }

        this.theme = App.themeManager;
        this.contactRepository = App.contactRepository;
        this.serverUrl = App.apiBaseUrl;
        this.appId = App.appCode;

        try {
            // The child fragment manager keeps the page fragments nested in this fragment, and the
            // language is read from the preferences loaded in onCreate.
            pagerAdapter = new TabPagerAdapter3(getChildFragmentManager(), contentId, theme, contactRepository, serverUrl, appId, AppUtils.getLanguage(preferences));
            AppUtils.logEvent(logTag, "new ViewPagerAdapter");

            viewPager.setAdapter(pagerAdapter);
            tabLayout.setTabTextColors(Color.GRAY, theme.getColor("Header"));
            tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getActivity(), R.color.text_reformabit));
            // Scrollable tabs when there are more than five categories
            if (contactRepository.getConfigStore(contentId).getGroups(AppUtils.getLanguage(preferences)).size() > 5) {
                tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            } else {

                // For example, 6 groups give scrollable tabs, while 5 or fewer are fixed and fill
                // the full width.
                tabLayout.setTabMode(TabLayout.MODE_FIXED);
                tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            }


            // This runs after setAdapter so the tabs are built from the adapter's page titles;
            // passing true keeps them in step when the adapter's data changes.
            tabLayout.setupWithViewPager(viewPager, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = this.getActivity().getSharedPreferences(this.getActivity().getString(R.string.KEY), Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.tab_top, container, false);
        viewPager = rootView.findViewById(R.id.viewpager);
        tabLayout = rootView.findViewById(R.id.sliding_tabs);
        return rootView;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onActivityCreated under "mPos" and "getcontent".
        outState.putInt("mPos", selectedPosition);
        outState.putString("getcontent", contentId);
    }
}
