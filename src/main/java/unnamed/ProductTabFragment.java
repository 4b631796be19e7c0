/*
 * Hosts a tab strip over a ViewPager whose pages are ProductListFragment instances, one for each
 * group in the configuration store of the navigation item at position. onActivityCreated resolves
 * the category id, attaches the adapter and styles the tabs. Each page gets its group index, the
 * navigation label and the category id. Tab count and titles come from the store for the current
 * language.
 */
package unnamed;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenbetix.como.library.App;

public class ProductTabFragment extends ManagedFragment {


  private int position = -1;

  private String categoryId;

  private ViewPager viewPager;
  private TabLayout tabLayout;


  private SharedPreferences prefs;

  private String TAG = "ProductTabView";

  public void setPosition(int position) {
    this.position = position;
  }


  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    if (savedInstanceState != null && position == -1)
      position = savedInstanceState.getInt("mPos");

    // This id is used both as the store name and as each page's content.
    categoryId = App.navigation.getItemId(position);

    viewPager.setOffscreenPageLimit(1);
    // The child fragment manager makes the pages belong to this fragment rather than to the
    // activity.
    TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());
    viewPager.setAdapter(adapter);


    tabLayout.setTabTextColors(Color.GRAY, App.themeManager.getColor("Header"));
    tabLayout.setSelectedTabIndicatorColor(App.themeManager.getColor("Header"));


    // More than four groups gives scrollable tabs, so 5 groups scroll while 4 are fixed and fill
    // the width.
    if (adapter.getCount() > 4) {
      tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
    } else {
      tabLayout.setTabMode(TabLayout.MODE_FIXED);
      tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    }
    tabLayout.setupWithViewPager(viewPager, true);
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    prefs = getActivity().getSharedPreferences(getActivity().getString(R.string.KEY), Context.MODE_PRIVATE);
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    AppUtils.logEvent(TAG, "onCreateView");
    View rootView = inflater.inflate(R.layout.tab_top, null);


    viewPager = rootView.findViewById(R.id.viewpager);
    tabLayout = rootView.findViewById(R.id.sliding_tabs);


    return rootView;
  }


  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("mPos", position);
  }


  class TabPagerAdapter extends FragmentPagerAdapter {

    private FragmentManager fragmentManager;

    public TabPagerAdapter(FragmentManager fm) {
      super(fm);
      this.fragmentManager = fm;

    }

    @Override
    public Fragment getItem(int num) {

      // FragmentPagerAdapter calls getItem only when no fragment exists yet for that index.
      ProductListFragment fragment = new ProductListFragment();
      fragment.setPosition(num);
      // This uses the outer position field, not num, so every page gets the same navigation label
      // as its title.
      fragment.setTitle(App.navigation.getLabel(position));
      fragment.setContent(categoryId);
      return fragment;
    }

    @Override
    public int getCount() {
      // If any link in this chain is null the adapter reports zero tabs, which avoids a
      // NullPointerException.
      if (App.contactRepository != null
          && App.contactRepository.getConfigStore(categoryId) != null
          && App.contactRepository.getConfigStore(categoryId).getGroups(AppUtils.getLanguage(prefs)) != null)
        return App.contactRepository.getConfigStore(categoryId).getGroups(AppUtils.getLanguage(prefs)).size();
      return 0;
    }


    @Override
    public CharSequence getPageTitle(int position) {


      // There are no null checks here; the pager asks only for indexes below getCount, which is
      // nonzero only when the store and its groups exist.
      return App.contactRepository.getConfigStore(categoryId).getGroups(AppUtils.getLanguage(prefs)).get(position).getName();
    }
  }
}
