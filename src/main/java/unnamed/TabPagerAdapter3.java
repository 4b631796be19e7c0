/*
 * The pager's page count and tab titles come from the groups in the contact repository's config
 * store for contentId, in the language given at construction. The store is queried again on every
 * call rather than cached. Each page is a new VideoListFragment that is given its position and
 * contentId.
 */
package unnamed;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

/**
 * Adapter that creates a VideoListFragment for each page of the ViewPager
 */
class TabPagerAdapter3 extends FragmentPagerAdapter {
    private FragmentManager fragmentManager;
    private String contentId;
    private ThemeColors theme;
    private ContactRepository contactRepository;
    private String serverUrl;
    private String appId;
    private String language;

    public TabPagerAdapter3(FragmentManager fragmentManager, String contentId, ThemeColors theme, ContactRepository contactRepository, String serverUrl, String appId, String language) {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
        this.contentId = contentId;
        this.theme = theme;
        this.contactRepository = contactRepository;
        this.serverUrl = serverUrl;
        this.appId = appId;
        this.language = language;
    }

    @Override
    public Fragment getItem(int position) {

        // FragmentPagerAdapter asks for an item only when that page's fragment is not already held
        // by the manager, so this logs each page created.
        AppUtils.logEvent("position", "" + position);
        VideoListFragment videoListFragment = new VideoListFragment();
        videoListFragment.setPosition(position);
        videoListFragment.setContentId(this.contentId);
        return videoListFragment;
    }

    @Override
    public int getCount() {
        // One page for each group; for example, 4 groups in the chosen language give 4 tabs.
        return contactRepository.getConfigStore(this.contentId).getGroups(this.language).size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // position must be below getCount; the title is that group's name.
        return contactRepository.getConfigStore(this.contentId).getGroups(this.language).get(position).getName();
    }


}
