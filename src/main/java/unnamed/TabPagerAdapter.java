/*
 * Supplies the pages of a tab pager from four parallel lists of strings, with one entry per tab
 * for action type, view type, content and name. The pager asks getItem for a page, and getItem
 * either returns a login page for the retail app's logout tab or hands off to createFragment.
 * createFragment builds a fragment by choosing on the more label, then on app id, then on action
 * type, then on view type. Built pages are set up from the shared theme, labels, server address,
 * app code, navigation index, nav config and loader mode that the constructor stores. The four
 * lists must stay aligned, since each position reads all four.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.content.SharedPreferences;

import com.zenbetix.como.library.App;

import java.util.List;

/**
 * Extends the support FragmentPagerAdapter, which keeps made pages in the given FragmentManager
 * and calls getItem for a position only when no page for it is held there yet. Any set-up a page
 * needs must therefore happen while it is built in createFragment, not on later visits to the tab.
 */
public class TabPagerAdapter extends FragmentPagerAdapter{

    private FragmentManager fragmentManager;
    /**
     * The hosting activity, cast to FragmentCallback in the constructor; in the shown code it is
     * only handed to the more tab's fragment.
     */
    private FragmentCallback listener;

    /**
     * Parallel lists indexed by tab position, so entry i of each describes tab i. getCount reads
     * only actionTypes, so the other three must hold at least as many entries or createFragment
     * throws IndexOutOfBoundsException for a trailing position.
     */
    private List<String> actionTypes;
    private List<String> viewTypes;
    private List<String> contents;
    private List<String> names;
    /**
     * Read for the current language when translating the more label, and edited to clear login
     * values when the retail logout page is made.
     */
    private SharedPreferences prefs;

    /**
     * Theme, baseUrl and appCode go to every configurable login page, album page and video page;
     * labels go to the login and album pages but not to video pages.
     */
    ThemeColors theme;
    private StringResolver labels;
    private ContactRepository contactRepository;
    String baseUrl;
    String appCode;
    String appId;
    /**
     * Maps a tab position to a nav action and to an item id; video, grouped video and web tabs
     * read it by their tab position.
     */
    private CategoryIndex navigation;
    private AppSettings appSettings;
    /**
     * Turns a nav action taken from navigation into the source value that video tabs are given.
     */
    private NavConfig navConfig;
    
    /**
     * Holds the more tab fragment from the latest createFragment call that matched the more label.
     * It stays null until such a call happens, and each later match replaces it with a new
     * instance.
     */
    public NavigationDrawerFragment moreTab;

    /**
     * Passed unchanged, together with the nav action, to every web tab in every app group.
     */
    private int loaderMode;

    private Activity activity;

    /**
     * Stores every argument without checking it. The activity must implement FragmentCallback or
     * the cast throws ClassCastException, and appId must be non-null because getItem calls equals
     * on it and createFragment switches on it.
     */
    public TabPagerAdapter(Activity activity, SharedPreferences prefs, String appId, FragmentManager fm,
                           List<String> actionTypes, List<String> viewTypes, List<String> contents, List<String> names,
                           ThemeColors theme, StringResolver labels, ContactRepository contactRepository, CategoryIndex navigation,
                           AppSettings appSettings, NavConfig navConfig, int loaderMode, String baseUrl, String appCode) {
        super(fm);
        this.activity = activity;
        this.listener = (FragmentCallback) activity;
        this.prefs = prefs;
        this.appId = appId;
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
     * Called by the pager when it needs a page for a position it does not hold. For example, with
     * the retail app id and viewTypes entry 3 equal to logoutAccountView, position 3 yields a
     * LoginFragment with index 3. Every other position goes to createFragment, whose result can be
     * null when no case matches.
     */
    @Override public Fragment getItem(int position) {
        // Logs the requested position as a string before any page is chosen.
        AppUtils.logEvent("position", String.valueOf(position));
        // The pager makes pages before they show, so the retail logout page is a login page here,
        // as in tab mode. Logging out is left to createFragment, called when the user chooses it.
        if (appId.equals("com.zenbetix.retailcompany.hkshopcom") && viewTypes.get(position).equals("logoutAccountView")) {
            LoginFragment loginFragment = new LoginFragment();
            loginFragment.setIndex(position);
            return loginFragment;
        }
        return createFragment(position);
    }

    @Override
    public int getCount() {
        // The tab count comes from actionTypes alone. If that list is longer than viewTypes,
        // contents or names, asking for a trailing position throws.
        return actionTypes.size();
    }

    /**
     * Builds the page for one position by reading all four list entries there. The more label is
     * checked first. Otherwise the app id picks a group, the action type picks a family of pages
     * and the view type picks the page. A combination with no case leaves fragment null, and null
     * is returned. The retail logout case runs its side effects instead of building a page.
     */
    public Fragment createFragment(int position) {
        // Every branch except the more tab assigns its page to this variable, and the single
        // return at the end hands it back.
        ManagedFragment fragment = null;
        String actionType = actionTypes.get(position);
        String viewType = viewTypes.get(position);
        String content = contents.get(position);
        String name = names.get(position);
        // Logs the four entries for this position as key and value pairs.
        AppUtils.logEvent("action_type", actionType);
        AppUtils.logEvent("view_type", viewType);
        AppUtils.logEvent("content", content);
        AppUtils.logEvent("name", name);

        // The more tab is found by comparing the action type with the translation of the
        // @bottom_tab_more key in the language stored in prefs. Its actionTypes entry must
        // therefore hold the translated text for that language, not the key. After the language in
        // prefs changes, the same entry may no longer match, and it then falls through to the app
        // id switch.
        String more = App.stringResolver.translate(AppUtils.getLanguage(prefs), "@bottom_tab_more");
        if(actionType.equals(more)) {
            // Each match makes a new fragment titled with the same translation and stores it in
            // moreTab, replacing any earlier one.
            moreTab = NavigationDrawerFragment.newInstance(App.stringResolver.translate(AppUtils.getLanguage(prefs), "@bottom_tab_more"));
            // The listener given here is the activity that the constructor cast to
            // FragmentCallback.
            moreTab.setListener(listener);
            return moreTab;
        } else {
            // Each known app id has its own set of tab layouts
            int index = -1;
            // A string switch on a null appId throws NullPointerException. An id with no case
            // keeps index -1, which reaches the default group shared with index 4.
            switch(appId){
                case "com.zenbetix.sports.reformabit":
                    index = 0;
                    break;
                case "com.zenbetix.retailcompany.hkshopcom":
                    index = 1;
                    break;
                case "com.zenbetix.demo.appbuilder":
                    index = 2;
                    break;
                case "com.zenbetix.appbuilder.manager":
                    index = 3;
                    break;
                case "com.appone.mobilebuilder.manager":
                    index = 4;
                    break;
            }
            // For example, the demo builder id gives index 2, so an appController tab with
            // settingView becomes a SettingsFragment holding its own tab position.
            switch (index) {
                // The sports group is the only one with staff list, grouped video and purchased
                // courses pages. Its product tab is a ProductListFragment2 fed from contents
                // rather than a ProductTabFragment.
                case 0:
                    // SPORT
                    switch (actionType) {
                        case "appController":
                            // An appController tab whose view type has no case here leaves
                            // fragment null.
                            switch (viewType) {
                                case "myInfoView":
                                    // Info
                                    MemberInfoFragment infoFragment = new MemberInfoFragment();
                                    // Most pages get their tab position through setPosition or a
                                    // similar setter; the exceptions are noted where they occur.
                                    infoFragment.setPosition(position);
                                    fragment = infoFragment;
                                    break;
                                // Register, login and logout all get the same configurable login
                                // page here, so no view type in this group logs out when its page
                                // is made.
                                case "registerAccountView":
                                case "loginAccountView":
                                case "logoutAccountView":
                                    // Login
                                    FacebookLoginFragment loginFragment = new FacebookLoginFragment();
                                    fragment = loginFragment;
                                    // The login fragment gets the shared theme and labels
                                    // together with the server address, app code and tab name.
                                    loginFragment.configure(position, theme, labels, baseUrl, appCode, name);
                                    break;
                                case "locationView":
                                    // Location
                                    LocationListFragment locationFragment = new LocationListFragment();
                                    locationFragment.setPosition(position);
                                    locationFragment.setFragmentTitle(name);
                                    fragment = locationFragment;
                                    break;
                                case "contactUsView":
                                    // ContactUs
                                    ContactUsFragment contactUsFragment = new ContactUsFragment();
                                    contactUsFragment.setPosition(position);
                                    fragment = contactUsFragment;
                                    break;
                                case "staffListView":
                                    // Staff list
                                    StaffListFragment staffListFragment = new StaffListFragment();
                                    // Unlike most pages, the staff list always gets position 0,
                                    // not its tab position. Its title is the tab name and its
                                    // content is the contents entry for this tab.
                                    staffListFragment.setPosition(0);
                                    staffListFragment.setFragmentTitle(name);
                                    staffListFragment.setStaffListContent(content);
                                    fragment = staffListFragment;
                                    break;
                                case "settingView":
                                    // Settings
                                    SettingsFragment settingsFragment = new SettingsFragment();
                                    settingsFragment.setPosition(position);
                                    fragment = settingsFragment;
                                    break;
                            }
                            break;
                        case "serverRequest":
                            switch (viewType) {
                                case "videoView":
                                    // Video
                                    ChatHistoryFragment chatHistoryFragment = new ChatHistoryFragment();
                                    chatHistoryFragment.setPosition(position);
                                    // The URL is resolved in two steps. navigation maps the tab
                                    // position to a nav action, and navConfig maps that nav
                                    // action to the value passed as the source.
                                    String navAction = navigation.getNavAction(position);
                                    String url = navConfig.getValue(navAction);
                                    // Along with the resolved source, the video page gets the
                                    // theme, the tab name, the server address and the app code;
                                    // labels are not passed.
                                    chatHistoryFragment.setSource(url, theme, name, baseUrl, appCode);
                                    fragment = chatHistoryFragment;
                                    break;
                                case "groupedVideoView":
                                    TopTabFragment topTabFragment = new TopTabFragment();
                                    topTabFragment.setSelectedPosition(position);
                                    // The content id comes from navigation at this position, not
                                    // from the contents list.
                                    topTabFragment.setContentId(navigation.getItemId(position));
                                    fragment = topTabFragment;
                                    break;
                                case "myVideoView":
                                    PurchasedCoursesFragment pcFragment = new PurchasedCoursesFragment();
                                    pcFragment.setSelectedPosition(position);
                                    // The purchased courses page is given the tab name as its
                                    // content id, not the contents entry.
                                    pcFragment.setContentId(name);
                                    fragment = pcFragment;
                                    break;
                                case "newsView":
                                    NewsFragment newsFragment = new NewsFragment();
                                    // Position and tab name are set in one call.
                                    newsFragment.setPositionAndTitle(position, name);
                                    fragment = newsFragment;
                                    break;
                                case "albumView":
                                    NewsListFragment newsListFragment = new NewsListFragment();
                                    // The album page is set up by the same six-argument configure
                                    // call as the login page, with the tab name last.
                                    newsListFragment.configure(position, theme, labels, baseUrl, appCode, name);
                                    fragment = newsListFragment;
                                    break;
                                case "productView":
                                    // product list
                                    ProductListFragment2 productListFragment2 = new ProductListFragment2();
                                    // Like the staff list, this product list gets position 0. Its
                                    // title is the tab name and its content id is the contents
                                    // entry.
                                    productListFragment2.setPosition(0);
                                    productListFragment2.setTitle(name);
                                    productListFragment2.setContentId(content);
                                    fragment = productListFragment2;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case "webView":
                            // webView is matched on the action type alone. The view type is not
                            // read, so any webView tab yields a web page.
                            WebFragment webFragment = new WebFragment();
                            webFragment.setPosition(position);
                            // The loader mode given to the constructor goes to every web tab
                            // unchanged.
                            webFragment.setNavAction(navigation.getNavAction(position), loaderMode);
                            fragment = webFragment;
                            break;
                        case "openCamera":
                            // Only the cameraView view type makes a page here; any other view type
                            // leaves fragment null.
                            switch (viewType) {
                                case "cameraView":
                                    ChatFragment chatFragment = new ChatFragment();
                                    chatFragment.setPosition(position);
                                    fragment = chatFragment;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Only the retail app id reaches this group. It adds a QR scanner page and has no
                // register case, so a register view type returns null. It is also the only group
                // whose logout case does not build a login page.
                case 1:
                    // Retail app
                    switch (actionType) {
                        case "appController":
                            switch (viewType) {
                                case "myInfoView":
                                    // Info
                                    MemberInfoFragment infoFragment = new MemberInfoFragment();
                                    infoFragment.setPosition(position);
                                    fragment = infoFragment;
                                    break;
                                case "loginAccountView":
                                    AppUtils.logEvent("realAppId", appId);
                                    // Switches on appId again. With the retail id, a LoginFragment
                                    // gets the position as its index, the same page getItem makes
                                    // for the logout tab.
                                    switch(appId){
                                        case "com.zenbetix.retailcompany.hkshopcom":
                                            LoginFragment hsLoginFragment = new LoginFragment();
                                            hsLoginFragment.setIndex(position);
                                            fragment = hsLoginFragment;
                                            break;
                                        default:
                                            FacebookLoginFragment loginFragment = new FacebookLoginFragment();
                                            fragment = loginFragment;
                                            loginFragment.configure(position, theme, labels, baseUrl, appCode, name);
                                    }
                                    break;
                                case "logoutAccountView":
                                    // Logout
                                    AppUtils.logEvent("realAppId", appId);
                                    // Creating this page for the retail app id has side effects.
                                    // It clears the login values from prefs and restarts the
                                    // activity, and it leaves fragment null. getItem gives the
                                    // pager a login page instead, so only a user's choice runs it.
                                    switch(appId){
                                        case "com.zenbetix.retailcompany.hkshopcom":
                                            // Clear login values
                                            AppUtils.clearHkShopLoginPrefs(prefs.edit());
                                            AppUtils.restartActivity(activity);
                                            break;
                                        default:
                                            FacebookLoginFragment logoutFragment = new FacebookLoginFragment();
                                            fragment = logoutFragment;
                                            logoutFragment.configure(position, theme, labels, baseUrl, appCode, name);
                                    }
                                    break;
                                case "locationView":
                                    // Location
                                    LocationListFragment locationFragment = new LocationListFragment();
                                    locationFragment.setPosition(position);
                                    locationFragment.setFragmentTitle(name);
                                    fragment = locationFragment;
                                    break;
                                case "contactUsView":
                                    // ContactUs
                                    ContactUsFragment contactUsFragment = new ContactUsFragment();
                                    contactUsFragment.setPosition(position);
                                    fragment = contactUsFragment;
                                    break;
                                case "qrView":
                                    // Qr Code
                                    AppUtils.logEvent("qrView", "ready");
                                    QrScannerFragment qrFragment = new QrScannerFragment();
                                    qrFragment.setPosition(position);
                                    fragment = qrFragment;
                                    break;
                                case "settingView":
                                    // Settings
                                    SettingsFragment settingsFragment = new SettingsFragment();
                                    settingsFragment.setPosition(position);
                                    fragment = settingsFragment;
                                    break;
                            }
                            break;
                        case "serverRequest":
                            switch (viewType) {
                                case "videoView":
                                    // Video
                                    ChatHistoryFragment chatHistoryFragment = new ChatHistoryFragment();
                                    chatHistoryFragment.setPosition(position);
                                    String navAction = navigation.getNavAction(position);
                                    String url = navConfig.getValue(navAction);
                                    chatHistoryFragment.setSource(url, theme, name, baseUrl, appCode);
                                    fragment = chatHistoryFragment;
                                    break;
                                case "newsView":
                                    NewsFragment newsFragment = new NewsFragment();
                                    newsFragment.setPositionAndTitle(position, name);
                                    fragment = newsFragment;
                                    break;
                                case "albumView":
                                    NewsListFragment newsListFragment = new NewsListFragment();
                                    fragment = newsListFragment;
                                    newsListFragment.configure(position, theme, labels, baseUrl, appCode, name);
                                    break;
                                case "productView":
                                    // product list
                                    ProductTabFragment productTabFragment = new ProductTabFragment();
                                    productTabFragment.setPosition(position);
                                    fragment = productTabFragment;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case "webView":
                            WebFragment webFragment = new WebFragment();
                            webFragment.setPosition(position);
                            // Same nav action lookup by tab position and same loaderMode as the
                            // sports group's web tab.
                            webFragment.setNavAction(navigation.getNavAction(position), loaderMode);
                            fragment = webFragment;
                            break;
                        case "openCamera":
                            switch (viewType) {
                                case "cameraView":
                                    ChatFragment chatFragment = new ChatFragment();
                                    chatFragment.setPosition(position);
                                    fragment = chatFragment;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // The demo group has no staff, grouped video, purchased courses or QR pages.
                // Register, login and logout all share the configurable login page.
                case 2:
                    // DEMO
                    switch (actionType) {
                        case "appController":
                            switch (viewType) {
                                case "myInfoView":
                                    // Info
                                    MemberInfoFragment infoFragment = new MemberInfoFragment();
                                    infoFragment.setPosition(position);
                                    fragment = infoFragment;
                                    break;
                                case "registerAccountView":
                                case "loginAccountView":
                                case "logoutAccountView":
                                    // Login
                                    FacebookLoginFragment loginFragment = new FacebookLoginFragment();
                                    fragment = loginFragment;
                                    loginFragment.configure(position, theme, labels, baseUrl, appCode, name);
                                    break;
                                case "locationView":
                                    // Location
                                    LocationListFragment locationFragment = new LocationListFragment();
                                    locationFragment.setPosition(position);
                                    locationFragment.setFragmentTitle(name);
                                    fragment = locationFragment;
                                    break;
                                case "contactUsView":
                                    // ContactUs
                                    ContactUsFragment contactUsFragment = new ContactUsFragment();
                                    contactUsFragment.setPosition(position);
                                    fragment = contactUsFragment;
                                    break;
                                case "settingView":
                                    // Settings
                                    SettingsFragment settingsFragment = new SettingsFragment();
                                    settingsFragment.setPosition(position);
                                    fragment = settingsFragment;
                                    break;
                            }
                            break;
                        case "serverRequest":
                            switch (viewType) {
                                case "videoView":
                                    // Video
                                    ChatHistoryFragment chatHistoryFragment = new ChatHistoryFragment();
                                    chatHistoryFragment.setPosition(position);
                                    // Same two-step lookup as in the sports group: position to nav
                                    // action, then nav action to source.
                                    String navAction = navigation.getNavAction(position);
                                    String url = navConfig.getValue(navAction);
                                    chatHistoryFragment.setSource(url, theme, name, baseUrl, appCode);
                                    fragment = chatHistoryFragment;
                                    break;
                                case "newsView":
                                    NewsFragment newsFragment = new NewsFragment();
                                    newsFragment.setPositionAndTitle(position, name);
                                    fragment = newsFragment;
                                    break;
                                case "albumView":
                                    NewsListFragment newsListFragment = new NewsListFragment();
                                    fragment = newsListFragment;
                                    newsListFragment.configure(position, theme, labels, baseUrl, appCode, name);
                                    break;
                                case "productView":
                                    // product list
                                    ProductTabFragment productTabFragment = new ProductTabFragment();
                                    productTabFragment.setPosition(position);
                                    fragment = productTabFragment;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case "webView":
                            WebFragment webFragment = new WebFragment();
                            webFragment.setPosition(position);
                            // Web tabs here receive the same loaderMode as in every other group.
                            webFragment.setNavAction(navigation.getNavAction(position), loaderMode);
                            fragment = webFragment;
                            break;
                        case "openCamera":
                            switch (viewType) {
                                case "cameraView":
                                    ChatFragment chatFragment = new ChatFragment();
                                    chatFragment.setPosition(position);
                                    fragment = chatFragment;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // The builder manager group builds the same page for each action and view type as
                // the demo group.
                case 3:
                    // App builder
                    switch (actionType) {
                        case "appController":
                            switch (viewType) {
                                case "myInfoView":
                                    // Info
                                    MemberInfoFragment infoFragment = new MemberInfoFragment();
                                    infoFragment.setPosition(position);
                                    fragment = infoFragment;
                                    break;
                                case "registerAccountView":
                                case "loginAccountView":
                                case "logoutAccountView":
                                    // Login
                                    FacebookLoginFragment loginFragment = new FacebookLoginFragment();
                                    fragment = loginFragment;
                                    loginFragment.configure(position, theme, labels, baseUrl, appCode, name);
                                    break;
                                case "locationView":
                                    // Location
                                    LocationListFragment locationFragment = new LocationListFragment();
                                    locationFragment.setPosition(position);
                                    locationFragment.setFragmentTitle(name);
                                    fragment = locationFragment;
                                    break;
                                case "contactUsView":
                                    // ContactUs
                                    ContactUsFragment contactUsFragment = new ContactUsFragment();
                                    contactUsFragment.setPosition(position);
                                    fragment = contactUsFragment;
                                    break;
                                case "settingView":
                                    // Settings
                                    SettingsFragment settingsFragment = new SettingsFragment();
                                    settingsFragment.setPosition(position);
                                    fragment = settingsFragment;
                                    break;
                            }
                            break;
                        case "serverRequest":
                            switch (viewType) {
                                case "videoView":
                                    // Video
                                    ChatHistoryFragment chatHistoryFragment = new ChatHistoryFragment();
                                    chatHistoryFragment.setPosition(position);
                                    String navAction = navigation.getNavAction(position);
                                    String url = navConfig.getValue(navAction);
                                    chatHistoryFragment.setSource(url, theme, name, baseUrl, appCode);
                                    fragment = chatHistoryFragment;
                                    break;
                                case "newsView":
                                    NewsFragment newsFragment = new NewsFragment();
                                    newsFragment.setPositionAndTitle(position, name);
                                    fragment = newsFragment;
                                    break;
                                case "albumView":
                                    NewsListFragment newsListFragment = new NewsListFragment();
                                    fragment = newsListFragment;
                                    newsListFragment.configure(position, theme, labels, baseUrl, appCode, name);
                                    break;
                                case "productView":
                                    // product list
                                    ProductTabFragment productTabFragment = new ProductTabFragment();
                                    productTabFragment.setPosition(position);
                                    fragment = productTabFragment;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case "webView":
                            WebFragment webFragment = new WebFragment();
                            webFragment.setPosition(position);
                            webFragment.setNavAction(navigation.getNavAction(position), loaderMode);
                            fragment = webFragment;
                            break;
                        case "openCamera":
                            switch (viewType) {
                                case "cameraView":
                                    ChatFragment chatFragment = new ChatFragment();
                                    chatFragment.setPosition(position);
                                    fragment = chatFragment;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Index 4 and the -1 left for any app id without a case share this group, so an
                // unrecognised app id still gets the general pages instead of null for every tab.
                case 4:
                default:
                    // Mobile builder and any other app id
                    switch (actionType) {
                        case "appController":
                            switch (viewType) {
                                case "myInfoView":
                                    // Info
                                    MemberInfoFragment infoFragment = new MemberInfoFragment();
                                    infoFragment.setPosition(position);
                                    fragment = infoFragment;
                                    break;
                                case "registerAccountView":
                                case "loginAccountView":
                                // As in the demo and builder groups, logout here makes a login
                                // page and has no side effects.
                                case "logoutAccountView":
                                    // Login
                                    FacebookLoginFragment loginFragment = new FacebookLoginFragment();
                                    fragment = loginFragment;
                                    loginFragment.configure(position, theme, labels, baseUrl, appCode, name);
                                    break;
                                case "locationView":
                                    // Location
                                    LocationListFragment locationFragment = new LocationListFragment();
                                    locationFragment.setPosition(position);
                                    locationFragment.setFragmentTitle(name);
                                    fragment = locationFragment;
                                    break;
                                case "contactUsView":
                                    // ContactUs
                                    ContactUsFragment contactUsFragment = new ContactUsFragment();
                                    contactUsFragment.setPosition(position);
                                    fragment = contactUsFragment;
                                    break;
                                case "settingView":
                                    // Settings
                                    SettingsFragment settingsFragment = new SettingsFragment();
                                    settingsFragment.setPosition(position);
                                    fragment = settingsFragment;
                                    break;
                            }
                            break;
                        case "serverRequest":
                            switch (viewType) {
                                case "videoView":
                                    // Video
                                    ChatHistoryFragment chatHistoryFragment = new ChatHistoryFragment();
                                    chatHistoryFragment.setPosition(position);
                                    // Whatever navConfig returns for this nav action is passed on
                                    // as the source unchanged, with no check on it here.
                                    String navAction = navigation.getNavAction(position);
                                    String url = navConfig.getValue(navAction);
                                    chatHistoryFragment.setSource(url, theme, name, baseUrl, appCode);
                                    fragment = chatHistoryFragment;
                                    break;
                                case "newsView":
                                    NewsFragment newsFragment = new NewsFragment();
                                    newsFragment.setPositionAndTitle(position, name);
                                    fragment = newsFragment;
                                    break;
                                case "albumView":
                                    NewsListFragment newsListFragment = new NewsListFragment();
                                    fragment = newsListFragment;
                                    newsListFragment.configure(position, theme, labels, baseUrl, appCode, name);
                                    break;
                                case "productView":
                                    // product list
                                    ProductTabFragment productTabFragment = new ProductTabFragment();
                                    productTabFragment.setPosition(position);
                                    fragment = productTabFragment;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // As elsewhere, the view type is not read for web tabs.
                        case "webView":
                            WebFragment webFragment = new WebFragment();
                            webFragment.setPosition(position);
                            webFragment.setNavAction(navigation.getNavAction(position), loaderMode);
                            fragment = webFragment;
                            break;
                        case "openCamera":
                            switch (viewType) {
                                case "cameraView":
                                    ChatFragment chatFragment = new ChatFragment();
                                    chatFragment.setPosition(position);
                                    fragment = chatFragment;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
        // Null here means no case matched the entries at this position, or the retail logout case
        // ran. getItem passes the value to the pager as it is.
        return fragment;
    }
}
