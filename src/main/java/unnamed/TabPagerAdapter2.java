/*
 * Creates the fragment for each tab of a pager from per-tab configuration lists. getItem passes
 * the position to createFragment. createFragment first checks whether the tab's action type is the
 * translated "more" label. Otherwise it switches on the app package, then on the action type and
 * view type, to pick and configure a fragment. There are two package branches, one named package
 * and every other package, and each accepts a different set of view types. A tab that matches no
 * case yields null.
 */
package unnamed;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.content.SharedPreferences;

import com.zenbetix.como.library.App;

import java.util.List;

/**
 * Builds one fragment per tab from parallel lists. actionTypes, viewTypes, contents and names are
 * read at the same index, so each must have at least as many entries as actionTypes. Only
 * actionTypes sets the count.
 */
public class TabPagerAdapter2 extends FragmentPagerAdapter {
    /**
     * Stored from the constructor; the fragment-building code reads the lists, preferences and
     * helpers below instead.
     */
    private FragmentManager fragmentManager;
    private List<String> actionTypes;
    private List<String> viewTypes;
    private List<String> contents;
    private List<String> names;
    /**
     * Read for the stored language when translating the more-tab label, and for the member-login
     * flag in the qrView case.
     */
    private SharedPreferences preferences;

    /**
     * appPackage selects the branch in createFragment. theme, baseUrl and appCode are passed to
     * the news list, Facebook login and chat history fragments.
     */
    ThemeColors theme;
    String appPackage, baseUrl, appCode;

    /**
     * Set as the listener of the more-tab fragment only.
     */
    private FragmentCallback tabListener;
    private StringResolver labels;
    private ContactRepository contactRepository;
    /**
     * Gives a tab index's nav action, used by web and chat history tabs, and its item id, used by
     * grouped video tabs.
     */
    private CategoryIndex navigation;
    private AppSettings appSettings;
    /**
     * Turns a tab's nav action into the source value handed to a chat history fragment.
     */
    private NavConfig navConfig;
    /**
     * Passed with the nav action to each web tab.
     */
    private int loaderMode;

    /**
     * The most recently created more-tab fragment. It is replaced each time that tab is created
     * and is null before then.
     */
    public NavigationDrawerFragment moreFragment;

    /**
     * Keeps the lists by reference, so later changes to them show up in getCount and in the next
     * createFragment call.
     */
    public TabPagerAdapter2(FragmentCallback tabListener,
                            SharedPreferences preferences,
                            String appPackage,
                            FragmentManager fm,
                            List<String> actionTypes,
                            List<String> viewTypes,
                            List<String> contents,
                            List<String> names,
                            ThemeColors theme,
                            StringResolver labels,
                            ContactRepository contactRepository,
                            CategoryIndex navigation,
                            AppSettings appSettings,
                            NavConfig navConfig,
                            int loaderMode,
                            String baseUrl,
                            String appCode

    ) {
        super(fm);
        this.tabListener = tabListener;
        this.preferences = preferences;
        this.appPackage = appPackage;
        this.fragmentManager = fm;
        this.actionTypes = actionTypes;
        this.viewTypes = viewTypes;
        this.contents = contents;
        this.names = names;
        this.theme = theme;
        this.labels = labels;
        this.contactRepository = contactRepository;
        this.navigation = navigation;
        this.appSettings = appSettings;
        this.navConfig = navConfig;
        this.loaderMode = loaderMode;
        this.baseUrl = baseUrl;
        this.appCode = appCode;
    }

    /**
     * FragmentPagerAdapter calls this only when it has no fragment for the position, so
     * createFragment runs once per position while that fragment stays in the fragment manager.
     */
    @Override
    public Fragment getItem(int position) {
        return createFragment( position );
    }

    @Override
    public int getCount() {
        // With an empty actionTypes list the pager shows no tabs, and createFragment is not
        // called.
        return actionTypes.size();
    }

    /**
     * actionType picks the kind of action and viewType the screen within it. An unknown combination
     * returns null, so the pager gets a null fragment at that index.
     */
    public Fragment createFragment(int index) {

        // All four lists are read before any branch. A viewTypes, contents or names list shorter
        // than index + 1 therefore throws IndexOutOfBoundsException here, even for tabs that never
        // use that value.
        String actionType = actionTypes.get(index);
        String viewType = viewTypes.get(index);
        String content = contents.get(index);
        String name = names.get(index);
        ManagedFragment fragment = null;

        // The more tab is found by comparing the action type with the "@bottom_tab_more" label
        // translated into the stored language. This check runs before the package switch, so it
        // applies to every package, and the same label also becomes the fragment's title.
        if (actionType.equals( App.stringResolver.translate(AppUtils.getLanguage(preferences), "@bottom_tab_more"))) {
            moreFragment = NavigationDrawerFragment.newInstance(
                    App.stringResolver.translate(AppUtils.getLanguage(preferences), "@bottom_tab_more"));
            moreFragment.setListener(tabListener);
            return moreFragment;
        }

        // Case order does not matter in a Java switch. "com.zenbetix.sports.reformabit" takes its
        // own case even though default is written first, and every other package uses the default
        // branch.
        switch (appPackage) {
            default:
                // In this branch, an unknown action type or view type returns null.
                switch (actionType) {
                    // webView tabs load the URL configured for this index, in the mode
                    // loaderMode.
                    case "webView":
                        WebFragment webFragment = new WebFragment();
                        fragment = webFragment;
                        fragment.setPosition(index);

                        webFragment.setNavAction(navigation.getNavAction(index), loaderMode);
                        break;
                    // Only the cameraView screen is accepted, and it opens the chat fragment at
                    // this index.
                    case "openCamera":
                        switch (viewType) {
                            case "cameraView":
                                ChatFragment chatFragment = new ChatFragment();
                                fragment = chatFragment;
                                fragment.setPosition(index);
                                break;
                            default:
                                return null;
                        }
                        break;
                    // App-controller tabs cover settings, login and logout, QR scanning,
                    // locations, member info and contact screens.
                    case "appController":
                        switch (viewType) {
                            case "settingView":
                                SettingsFragment settingsFragment = new SettingsFragment();
                                fragment = settingsFragment;
                                fragment.setPosition(index);
                                break;
                            case "logoutAccountView":
                                AppUtils.logEvent("realAppId", appPackage);
                                // falls through to the login handling
                            case "loginAccountView":
                                // Only the package listed here gets a login screen; every other
                                // package gets null for this tab.
                                switch (appPackage) {
                                    case "com.zenbetix.retailcompany.hkshopcom":
                                        LoginFragment loginFragment = new LoginFragment();
                                        fragment = loginFragment;
                                        loginFragment.setIndex(index);
                                        break;
                                    default:
                                        return null;
                                }
                                break;
                            case "qrView":
                                // The stored member-login flag, false when missing, picks the
                                // scanner or the login screen. The choice is fixed for the
                                // fragment created at that moment.
                                if (preferences.getBoolean( "HKShop_Member_login", false)) {
                                    AppUtils.logEvent("qrView", "ready" );
                                    QrScannerFragment qrScannerFragment = new QrScannerFragment();
                                    fragment = qrScannerFragment;
                                    qrScannerFragment.setPosition(index);
                                } else {
                                    LoginFragment loginFragment = new LoginFragment();
                                    fragment = loginFragment;
                                    loginFragment.setIndex(index);
                                }
                                break;
                            // Returns the location list directly instead of going through
                            // fragment, as contactUsView does too.
                            case "locationView":
                                LocationListFragment locationListFragment = new LocationListFragment();
                                locationListFragment.setPosition(index);
                                locationListFragment.setFragmentTitle(name);
                                return locationListFragment;
                            case "myInfoView":
                                MemberInfoFragment memberInfoFragment = new MemberInfoFragment();
                                fragment = memberInfoFragment;
                                fragment.setPosition(index);
                                break;
                            case "contactUsView":
                                ContactUsFragment contactUsFragment = new ContactUsFragment();
                                contactUsFragment.setPosition(index);
                                return contactUsFragment;
                            default:
                                return null;
                        }
                        break;
                    case "serverRequest":
                        switch (viewType) {
                            // News tabs take the tab name as their title and return at once.
                            case "newsView":
                                NewsFragment newsFragment = new NewsFragment();
                                fragment = newsFragment;
                                newsFragment.setPositionAndTitle(index, name);
                                return fragment;
                            // Product tabs in this branch use ProductTabFragment with the real
                            // index. The other branch uses ProductListFragment2 with position 0.
                            case "productView":
                                ProductTabFragment productTabFragment = new ProductTabFragment();
                                fragment = productTabFragment;
                                productTabFragment.setPosition(index);
                                break;
                            // Configured by a single call that carries the index, theme, labels,
                            // server address, app code and tab name.
                            case "albumView":
                                NewsListFragment newsListFragment = new NewsListFragment();
                                newsListFragment.configure(index, theme, labels, baseUrl, appCode, name);
                                return newsListFragment;
                            case "videoView":
                                ChatHistoryFragment chatHistoryFragment = new ChatHistoryFragment();
                                fragment = chatHistoryFragment;
                                fragment.setPosition( index );
                                // The chat history source is this tab's URL passed through
                                // navConfig, together with the theme colours, name, server address
                                // and app code.
                                chatHistoryFragment.setSource( navConfig.getValue( navigation.getNavAction( index )), theme, name, baseUrl, appCode );
                                break;
                            default:
                                return null;
                        }
                        break;
                    default:
                        return null;
                }
                break;

            // Handles this one package's tab set. It adds purchased courses, grouped videos, staff
            // lists and registration, but has no qrView.
            case "com.zenbetix.sports.reformabit":
                switch (actionType) {
                    case "webView":
                        WebFragment webFragment = new WebFragment();
                        fragment = webFragment;
                        fragment.setPosition(index);

                        webFragment.setNavAction(navigation.getNavAction(index), loaderMode);
                        break;
                    case "openCamera":
                        switch (viewType) {
                            case "cameraView":
                                ChatFragment chatFragment = new ChatFragment();
                                fragment = chatFragment;
                                fragment.setPosition(index);
                                break;
                            default:
                                return null;
                        }
                        break;
                    case "serverRequest":
                        switch (viewType) {
                            // The purchased-courses content id is the tab name, not the content
                            // entry.
                            case "myVideoView":
                                PurchasedCoursesFragment purchasedCoursesFragment = new PurchasedCoursesFragment();
                                fragment = purchasedCoursesFragment;
                                purchasedCoursesFragment.setSelectedPosition(index);

                                purchasedCoursesFragment.setContentId(name);
                                break;
                            case "albumView":
                                NewsListFragment newsListFragment = new NewsListFragment();
                                fragment = newsListFragment;
                                newsListFragment.configure(index, theme, labels, baseUrl, appCode, name);
                                return fragment;
                            case "videoView":
                                ChatHistoryFragment chatHistoryFragment = new ChatHistoryFragment();
                                fragment = chatHistoryFragment;
                                fragment.setPosition( index );
                                chatHistoryFragment.setSource( navConfig.getValue( navigation.getNavAction( index )), theme, name, baseUrl, appCode );
                                break;
                            case "groupedVideoView":
                                TopTabFragment topTabFragment = new TopTabFragment();
                                fragment = topTabFragment;
                                topTabFragment.setSelectedPosition( index);
                                // This view takes its content id from navigation at the index.
                                // productView and staffListView take theirs from content instead.
                                topTabFragment.setContentId(navigation.getItemId( index ));
                                break;
                            case "newsView":
                                NewsFragment newsFragment = new NewsFragment();
                                fragment = newsFragment;
                                newsFragment.setPositionAndTitle(index, name);
                                return fragment;
                            case "productView":
                                ProductListFragment2 productListFragment = new ProductListFragment2();
                                fragment = productListFragment;
                                // productView here, and staffListView below, pass position 0
                                // instead of the tab index.
                                productListFragment.setPosition(0);
                                productListFragment.setTitle(name);
                                // Here content carries the content id and name carries the
                                // title.
                                productListFragment.setContentId(content);
                                return fragment;
                            // fragment is still null at this point, so an unknown server-request
                            // view returns null.
                            default:
                                return fragment;
                        }
                        break;
                    case "appController":
                        // Reset so that the default case below returns null for an unknown view
                        // type.
                        fragment = null;
                        switch (viewType) {
                            case "settingView":
                                SettingsFragment settingsFragment = new SettingsFragment();
                                fragment = settingsFragment;
                                fragment.setPosition(index);
                                break;
                            case "registerAccountView":
                            case "loginAccountView":
                            case "logoutAccountView":
                                // Every branch of this inner switch returns, so these cases never
                                // fall through into locationView. Packages other than hkshopcom
                                // get a Facebook login screen configured with the server address
                                // and app code.
                                switch (appPackage) {
                                    case "com.zenbetix.retailcompany.hkshopcom":
                                        LoginFragment loginFragment = new LoginFragment();
                                        loginFragment.setIndex(index);
                                        return loginFragment;
                                    default:
                                        FacebookLoginFragment facebookLoginFragment = new FacebookLoginFragment();
                                        facebookLoginFragment.configure(index, theme, labels, baseUrl, appCode, name);
                                        return facebookLoginFragment;
                                }
                            // Unlike the other branch, location and contact screens here go
                            // through fragment and the final return.
                            case "locationView":
                                LocationListFragment locationListFragment = new LocationListFragment();
                                fragment = locationListFragment;
                                locationListFragment.setPosition(index);
                                locationListFragment.setFragmentTitle(name);
                                break;
                            case "staffListView":
                                StaffListFragment staffListFragment = new StaffListFragment();
                                fragment = staffListFragment;
                                // Position 0 is used regardless of the tab's index.
                                staffListFragment.setPosition(0);
                                staffListFragment.setFragmentTitle(name);
                                // content carries the staff list content and name the title.
                                staffListFragment.setStaffListContent(content);
                                break;
                            case "myInfoView":
                                MemberInfoFragment memberInfoFragment = new MemberInfoFragment();
                                fragment = memberInfoFragment;
                                fragment.setPosition(index);
                                break;
                            case "contactUsView":
                                ContactUsFragment contactUsFragment = new ContactUsFragment();
                                fragment = contactUsFragment;
                                contactUsFragment.setPosition(index);
                                break;
                            default:
                                // fragment is null here because of the reset above, so an unknown
                                // app-controller view returns null.
                                return fragment;
                        }
                        break;
                    // An action type outside webView, openCamera, serverRequest and appController
                    // returns null.
                    default:
                        return null;
                }
        }

        // Reached by the cases that break out of the switch with fragment set to a configured
        // instance.
        return fragment;
    }
}
