package unnamed;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.content.SharedPreferences;

import com.zenbetix.como.library.App;

import java.util.List;

/**
 * Builds one fragment per tab from parallel lists. tabNames, viewNames, subtitles and extras are
 * read at the same index, so each must have at least as many entries as tabNames. Only tabNames
 * sets the count.
 */
public class TabPagerAdapter2 extends FragmentPagerAdapter {
    private FragmentManager fragmentManager;
    private List<String> tabNames;
    private List<String> viewNames;
    private List<String> subtitles;
    private List<String> extras;
    private SharedPreferences preferences;

    ThemeColors appData;
    String appPackage, userId, sessionToken;

    private FragmentCallback tabListener;
    private StringResolver helper;
    private ContactRepository viewBuilder;
    private CategoryIndex urlProvider;
    private AppSettings settings;
    private NavConfig linkResolver;
    private int columnCount;

    public NavigationDrawerFragment moreFragment;

    public TabPagerAdapter2(FragmentCallback tabListener,
                            SharedPreferences preferences,
                            String appPackage,
                            FragmentManager fm,
                            List<String> tabNames,
                            List<String> viewNames,
                            List<String> subtitles,
                            List<String> extras,
                            ThemeColors appData,
                            StringResolver helper,
                            ContactRepository viewBuilder,
                            CategoryIndex urlProvider,
                            AppSettings settings,
                            NavConfig linkResolver,
                            int columnCount,
                            String userId,
                            String sessionToken

    ) {
        super(fm);
        this.tabListener = tabListener;
        this.preferences = preferences;
        this.appPackage = appPackage;
        this.fragmentManager = fm;
        this.tabNames = tabNames;
        this.viewNames = viewNames;
        this.subtitles = subtitles;
        this.extras = extras;
        this.appData = appData;
        this.helper = helper;
        this.viewBuilder = viewBuilder;
        this.urlProvider = urlProvider;
        this.settings = settings;
        this.linkResolver = linkResolver;
        this.columnCount = columnCount;
        this.userId = userId;
        this.sessionToken = sessionToken;
    }

    @Override
    public Fragment getItem(int position) {
        return createFragment( position );
    }

    @Override
    public int getCount() {
        return tabNames.size();
    }

    /**
     * tabName picks the kind of action and viewName the screen within it. An unknown combination
     * returns null, so the pager gets a null fragment at that index.
     */
    public Fragment createFragment(int index) {

        String tabName = tabNames.get(index);
        String viewName = viewNames.get(index);
        String subtitle = subtitles.get(index);
        String extra = extras.get(index);
        ManagedFragment fragment = null;

        // The More tab is recognised by its translated label in the current language and is
        // checked before anything else. Every call builds a new instance and overwrites
        // moreFragment.
        if (tabName.equals( App.imageLoader.translate(AppUtils.getLanguage(preferences), "@bottom_tab_more"))) {
            moreFragment = NavigationDrawerFragment.newInstance(
                    App.imageLoader.translate(AppUtils.getLanguage(preferences), "@bottom_tab_more"));
            moreFragment.setListener(tabListener);
            return moreFragment;
        }

        // Case order does not matter in a Java switch. "com.zenbetix.sports.reformabit" takes its
        // own case even though default is written first, and every other package uses the default
        // branch.
        switch (appPackage) {
            default:
                switch (tabName) {
                    // webView tabs load the URL configured for this index, laid out with
                    // columnCount.
                    case "webView":
                        WebFragment webFragment = new WebFragment();
                        fragment = webFragment;
                        fragment.setPosition(index);

                        webFragment.setNavAction(urlProvider.getNavAction(index), columnCount);
                        break;
                    case "openCamera":
                        switch (viewName) {
                            case "cameraView":
                                ChatFragment chatFragment = new ChatFragment();
                                fragment = chatFragment;
                                fragment.setPosition(index);
                                break;
                            default:
                                return null;
                        }
                        break;
                    case "appController":
                        switch (viewName) {
                            case "settingView":
                                SettingsFragment settingsFragment = new SettingsFragment();
                                fragment = settingsFragment;
                                fragment.setPosition(index);
                                break;
                            case "logoutAccountView":
                                // Logout only logs the package and then shares the login handling
                                // below it.
                                AppUtils.logEvent("realAppId", appPackage);
                                // falls through to the login handling
                            case "loginAccountView":
                                // Only the hkshopcom package gets a login screen here, and any
                                // other package yields null.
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
                                // The scanner is shown only when the stored "HKShop_Member_login"
                                // flag is true; otherwise the same tab shows the login screen. The
                                // flag is read each time the fragment is built.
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
                            case "locationView":
                                LocationListFragment locationListFragment = new LocationListFragment();
                                locationListFragment.setPosition(index);
                                locationListFragment.setFragmentTitle(extra);
                                // Returning directly has the same result as breaking, since the
                                // method ends by returning fragment.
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
                        switch (viewName) {
                            case "newsView":
                                NewsFragment newsFragment = new NewsFragment();
                                fragment = newsFragment;
                                newsFragment.setPositionAndTitle(index, extra);
                                return fragment;
                            case "productView":
                                ProductTabFragment productTabFragment = new ProductTabFragment();
                                fragment = productTabFragment;
                                productTabFragment.setPosition(index);
                                break;
                            case "albumView":
                                NewsListFragment newsListFragment = new NewsListFragment();
                                newsListFragment.configure(index, appData, helper, userId, sessionToken, extra);
                                return newsListFragment;
                            case "videoView":
                                ChatHistoryFragment chatHistoryFragment = new ChatHistoryFragment();
                                fragment = chatHistoryFragment;
                                fragment.setPosition( index );
                                // The chat history source is this tab's URL passed through
                                // linkResolver, together with the theme colours, extra and the
                                // session values.
                                chatHistoryFragment.setSource( linkResolver.getValue( urlProvider.getNavAction( index )), appData, extra, userId, sessionToken );
                                break;
                            default:
                                return null;
                        }
                        break;
                    default:
                        return null;
                }
                break;

            case "com.zenbetix.sports.reformabit":
                switch (tabName) {
                    case "webView":
                        WebFragment webFragment = new WebFragment();
                        fragment = webFragment;
                        fragment.setPosition(index);

                        webFragment.setNavAction(urlProvider.getNavAction(index), columnCount);
                        break;
                    case "openCamera":
                        switch (viewName) {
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
                        switch (viewName) {
                            case "myVideoView":
                                PurchasedCoursesFragment purchasedCoursesFragment = new PurchasedCoursesFragment();
                                fragment = purchasedCoursesFragment;
                                purchasedCoursesFragment.setSelectedPosition(index);

                                purchasedCoursesFragment.setContentId(extra);
                                break;
                            case "albumView":
                                NewsListFragment newsListFragment = new NewsListFragment();
                                fragment = newsListFragment;
                                newsListFragment.configure(index, appData, helper, userId, sessionToken, extra);
                                return fragment;
                            case "videoView":
                                ChatHistoryFragment chatHistoryFragment = new ChatHistoryFragment();
                                fragment = chatHistoryFragment;
                                fragment.setPosition( index );
                                chatHistoryFragment.setSource( linkResolver.getValue( urlProvider.getNavAction( index )), appData, extra, userId, sessionToken );
                                break;
                            case "groupedVideoView":
                                TopTabFragment topTabFragment = new TopTabFragment();
                                fragment = topTabFragment;
                                topTabFragment.setSelectedPosition( index);
                                // This view takes its content id from urlProvider at the index.
                                // productView and staffListView take theirs from subtitle instead.
                                topTabFragment.setContentId(urlProvider.getItemId( index ));
                                break;
                            case "newsView":
                                NewsFragment newsFragment = new NewsFragment();
                                fragment = newsFragment;
                                newsFragment.setPositionAndTitle(index, extra);
                                return fragment;
                            case "productView":
                                ProductListFragment2 productListFragment = new ProductListFragment2();
                                fragment = productListFragment;
                                productListFragment.setPosition(0);
                                productListFragment.setTitle(extra);
                                // Here subtitle carries the content id and extra carries the
                                // title.
                                productListFragment.setContentId(subtitle);
                                return fragment;
                            default:
                                // fragment is still null at this point, so an unknown view yields
                                // null, as in the other branches.
                                return fragment;
                        }
                        break;
                    case "appController":
                        // Reset so that an unknown view in this branch returns null.
                        fragment = null;
                        switch (viewName) {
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
                                // get a Facebook login screen configured with the session values.
                                switch (appPackage) {
                                    case "com.zenbetix.retailcompany.hkshopcom":
                                        LoginFragment loginFragment = new LoginFragment();
                                        loginFragment.setIndex(index);
                                        return loginFragment;
                                    default:
                                        FacebookLoginFragment facebookLoginFragment = new FacebookLoginFragment();
                                        facebookLoginFragment.configure(index, appData, helper, userId, sessionToken, extra);
                                        return facebookLoginFragment;
                                }
                            case "locationView":
                                LocationListFragment locationListFragment = new LocationListFragment();
                                fragment = locationListFragment;
                                locationListFragment.setPosition(index);
                                locationListFragment.setFragmentTitle(extra);
                                break;
                            case "staffListView":
                                StaffListFragment staffListFragment = new StaffListFragment();
                                fragment = staffListFragment;
                                staffListFragment.setPosition(0);
                                staffListFragment.setFragmentTitle(extra);
                                // subtitle carries the staff list content and extra the title.
                                staffListFragment.setStaffListContent(subtitle);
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
                                return fragment;
                        }
                        break;
                    default:
                        return null;
                }
        }

        return fragment;
    }
}
