/*
 * Builds and runs the app's main screen from a cached configuration. onCreate copies the config's
 * theme, strings, navigation and settings into static App fields. It then builds either a side
 * drawer or a five-tab bar over one CustomViewPager, filling four parallel lists that tell the
 * pager adapter what each page shows. Drawer clicks, tab clicks, swipes and onItemSelected all
 * move the pager, and the resulting page change updates the title, the tab colours,
 * selectedPosition and the options menu. Sub-screens pushed through onFragmentAction go on the
 * fragment back stack under their class name, which onBackPressed and the click handlers inspect.
 * A talk feature is switched on when a navigation item is a camera view; its chat data loads
 * through LoadChatTask and through a local broadcast receiver that onStart registers and onDestroy
 * removes.
 */
package com.dralevan.SecondStage;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.zenbetix.como.library.App;
import com.google.android.gms.maps.MapFragment;
import com.dralevan.utility.firebase.MyFirebaseMessagingService;
import com.dralevan.utility.firebase.NotificationReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

import com.facebook.AccessToken;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import unnamed.SplashConfig;
import unnamed.SplashLoader;
import unnamed.ChatLoadListener;
import unnamed.FragmentCallback;
import unnamed.IndexCallback;
import unnamed.DividerItem;
import unnamed.SectionItem;
import unnamed.TabPagerAdapter;
import unnamed.HistoryAdapter;
import unnamed.TabPagerAdapter2;
import unnamed.TalkAdapter;
import unnamed.LoadChatTask;
import unnamed.AppUtils;
import unnamed.LoadingDialog;
import unnamed.RegisterFragment;
import unnamed.LocationFragment;
import unnamed.ChatFragment;
import unnamed.TalkViewDialog;
import unnamed.WebViewFragment;
import unnamed.WebFragment;
import unnamed.CategoryIndex;
import cn.pedant.SweetAlert.SweetAlertDialog;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import unnamed.R;

/**
 * Activity that owns the toolbar, the navigation UI and the pager. It also acts as tab content
 * factory for the TabHost, chat load listener for LoadChatTask, fragment callback for pages and
 * adapters, index callback and swipe-out listener for the custom pager.
 */
public class MainActivity extends AppCompatActivity implements TabHost.TabContentFactory,
        ChatLoadListener,
        FragmentCallback,
        IndexCallback,
        CustomViewPager.SwipeOutListener {
    /**
     * Created in onCreate, registered in onStart and unregistered in onDestroy through
     * LocalBroadcastManager. Being static, it is shared by all instances, and each new onCreate
     * replaces it with a receiver bound to the new activity.
     */
    public static BroadcastReceiver notificationReceiver;
    /**
     * Log tag. getSimpleName gives the runtime class's simple name, so a subclass would log under
     * its own name.
     */
    public String tag = getClass().getSimpleName();
    /**
     * Used in tab mode only; it maps keys "0" to "4" to their tab items. A LinkedHashMap keeps
     * insertion order, so iterating it adds tabs in index order, and tabAdapter positions match
     * tab indices.
     */
    private HashMap<String, TabItem> tabItems;
    /**
     * Holds the same TabItems as tabItems, in the same order. selectTab and onPageSelected read
     * each tab's stored base icon from it by position before tinting.
     */
    private ArrayAdapter tabAdapter;
    /**
     * Preferences file named by R.string.KEY. It supplies the login flags, the language and the
     * stored screenWidth and screenHeight used for sizing tabs and list items.
     */
    public SharedPreferences prefs;
    /**
     * When false, onCreate makes the tab strip consume every touch so it cannot be dragged; it is
     * initialised to true.
     */
    private boolean allowTabScroll = true;
    /**
     * Layout-mode codes compared with appConfig.getLayoutMode(). Final fields with literal
     * initialisers are compile-time constants, which Java requires for switch case labels.
     * alternateModeB is not final, so it could not be used as one.
     */
    private final String drawerMode = "0";
    private final String alternateModeA = "3";
    private final String tabMode = "1";
    private String alternateModeB = "2";
    /**
     * Horizontal scroll container around the tab strip; scrollToTab moves it toward the newly
     * selected tab.
     */
    private HorizontalScrollView tabScrollView;
    private TabHost tabHost;

    //For Smooth tab scrolling
    private int scrollTargetX;

    /**
     * Drawables for the retail app's unselected tabs while a member is logged in, indexed by tab
     * position. Five tabs are built, so only the first five entries are read, and these icons are
     * shown without tinting.
     */
    public static int[] loggedInTabIcons = {R.drawable.hkshop_news, R.drawable.hkshop_ann, R.drawable.hkshop_qr, R.drawable.hkshop_tran, R.drawable.hkshop_more, R.drawable.hkshop_shop, R.drawable.hkshop_contact, R.drawable.hkshop_lang, R.drawable.hkshop_login};
    /**
     * Logged-out counterpart. These icons are decoded and tinted with the Font_Navi_List colour
     * before display, both when the tabs are built and whenever the selection changes.
     */
    public static int[] loggedOutTabIcons = {R.drawable.hkshop_news, R.drawable.hkshop_ann, R.drawable.hkshop_shop, R.drawable.hkshop_contact, R.drawable.hkshop_more, R.drawable.hkshop_lang, R.drawable.hkshop_login};
    /**
     * Drawer-mode pager adapter; stays null in tab mode.
     */
    private TabPagerAdapter fragmentPagerAdapter = null;
    /**
     * Tab-mode pager adapter. The info click in tab mode reads pages from this field directly
     * rather than from viewPager.getAdapter().
     */
    private TabPagerAdapter2 tabPagerAdapter = null;
    /**
     * Drawer icons for the sports app id while logged out, indexed by navigation position. The
     * drawer loop reads menuIds[i] for every navigation item, so the logged-out item count must
     * not exceed these eight entries.
     */
    private int[] loggedOutMenuIds = {R.drawable.menu_news, R.drawable.menu_abouttutor, R.drawable.menu_aboutrf, R.drawable.menu_video, R.drawable.myvideo, R.drawable.menu_course, R.drawable.menu_login, R.drawable.ic_settings_black_48dp};
    /**
     * Logged-in counterpart with ten entries; the same length rule applies to the logged-in item
     * list.
     */
    private int[] loggedInMenuIds = {R.drawable.menu_news, R.drawable.menu_abouttutor, R.drawable.menu_aboutrf, R.drawable.menu_video, R.drawable.menu_myinfo, R.drawable.myvideo, R.drawable.menu_course, R.drawable.menu_questionnaire, R.drawable.menu_logout, R.drawable.ic_settings_black_48dp};

    /**
     * Selected-tab icons, index-aligned with loggedInTabIcons. The entries from position 5 on
     * repeat the unselected drawables.
     */
    public int[] loggedInSelectedTabIcons = {R.drawable.hkshop_news_sel, R.drawable.hkshop_ann_sel, R.drawable.hkshop_qr_sel, R.drawable.hkshop_tran_sel, R.drawable.hkshop_more_sel, R.drawable.hkshop_shop, R.drawable.hkshop_contact, R.drawable.hkshop_lang, R.drawable.hkshop_login};
    public int[] loggedOutSelectedTabIcons = {R.drawable.hkshop_news_sel, R.drawable.hkshop_ann_sel, R.drawable.hkshop_shop_sel, R.drawable.hkshop_contact_sel, R.drawable.hkshop_more_sel, R.drawable.hkshop_lang, R.drawable.hkshop_login};
    /**
     * Created at the very end of a successful onCreate. It stays null when the config was not
     * loaded or setup failed before that point.
     */
    public LoadingDialog loadingDialog;
    /**
     * Parsed configuration built in onCreate. Its layout mode decides drawer or tab behaviour in
     * onCreate, onBackPressed, onPageSelected and onCreateOptionsMenu.
     */
    private SplashConfig appConfig;


    /**
     * Custom pager holding one page per navigation item (drawer mode) or per tab (tab mode).
     * Swiping can be disabled per page through setDisableScroll.
     */
    private CustomViewPager viewPager;
    /**
     * Toolbar title view. Every page change and sub-screen push rewrites it with a translated
     * label.
     */
    private TextView titleView;
    /**
     * Base64 icon data of the talk item. A non-null value means a talk item exists, which makes
     * onCreateOptionsMenu show the talk menu entry and start chat loading.
     */
    private String cameraIconData = null;
    /**
     * Saved together with the drawer state in onSaveInstanceState when it is non-null.
     */
    private AccountHeader accountHeader = null;
    /**
     * Side drawer; null in tab mode, so every use of it is guarded by a null check.
     */
    private Drawer drawer = null;
    /**
     * Kept as a field; the status-bar step at the end of onCreate uses its non-null value to tell
     * that drawer mode was built.
     */
    private DrawerBuilder drawerBuilder;
    /**
     * Set to this activity in onCreate. It is handed to the tab adapter and used by the drawer's
     * about item to push a full-screen page.
     */
    private FragmentCallback fragmentCallback;
    /**
     * Latest chat loading task. onCreateOptionsMenu starts a new one only when none is pending or
     * running, the receiver replaces it on each notification, and onDestroy cancels it.
     */
    private LoadChatTask talkTask;
    /**
     * elapsedRealtime of the last accepted talk click, for the one-second guard in showTalkDialog.
     */
    private long lastTalkClickTime;
    /**
     * Navigation index of the sub-page shown in the bottom container, or -1 when none. While the
     * More tab (position 4) is current, onCreateOptionsMenu compares it with App.talkItemIndex to
     * choose the talk icon.
     */
    private int selectedPosition = -1;
    /**
     * Talk item icon tinted with Header_Font. onCreateOptionsMenu shows it, scaled 1.8 times, as
     * the talk menu icon.
     */
    public Bitmap talkIcon;
    /**
     * Set to this activity in onCreate; the page listener reads its focused view to hide the soft
     * keyboard.
     */
    Activity currentActivity;

    /**
     * Tab descriptor: the pager index, the translated title and the untinted base icon that the
     * selection code tints per state.
     */
    public class TabItem {
        int tabIndex;
        String title;
        Bitmap icon;

        TabItem(int tabIndex, String title, Bitmap icon) {
            this.tabIndex = tabIndex;
            this.title = title;
            this.icon = icon;
        }

        /**
         * ArrayAdapter renders items with toString, so the adapter shows each tab's title.
         */
        @Override
        public String toString() {
            return title;
        }
    }

    /**
     * Scrolls the tab strip two tab widths beyond the current tab's left edge, to the right when
     * newIdx is higher and to the left otherwise. Example: left 288, width 144, going from tab 1
     * to tab 3 gives 288 + 288 = 576. The scroll is posted with a 100 ms delay, and the Runnable
     * reads the field scrollTargetX, so a second call before it runs changes the target of the
     * pending scroll.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void scrollToTab(int oldIdx, int newIdx) {
        // When called from the tab click handler, tabHost.setCurrentTab has already run, so this
        // is the newly chosen tab.
        View current = tabHost.getCurrentTabView(); //the one thats currently highlighted

        scrollTargetX = (newIdx > oldIdx) ?
                current.getLeft() + tabHost.getCurrentTabView().getWidth() * 2
                : current.getLeft() - tabHost.getCurrentTabView().getWidth() * 2;

        //wait slightly before actually scrolling
        if (tabScrollView != null)
            tabScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (tabScrollView != null)
                        tabScrollView.scrollTo(scrollTargetX, 0);
                }
            }, 100);
    }

    /**
     * Applies a tab choice. It sets the title, moves the pager, optionally scrolls the strip and
     * requests a menu rebuild. It then recolours every tab so only item's tab has the selected
     * style. For the retail app id, icons come from the drawable arrays by login state; for
     * others, each tab's stored icon is tinted with Header when selected or Font_Navi_Name when
     * not.
     */
    private void selectTab(TabItem item, boolean changePage, boolean scrollTabHost) {

        // The first tab shows the app name as title, except for the retail app id, which shows
        // navigation label 0; the other tabs show their own navigation label.
        if (item.tabIndex == 0) {
            switch (AppUtils.getAppId(this)) {
                case "com.zenbetix.retailcompany.hkshopcom":
                    titleView.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs), App.navigation.getLabel(0)));
                    break;

                default:
                    titleView.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs), appConfig.getAppName()));

            }
        } else {
            titleView.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs), App.navigation.getLabel(item.tabIndex)));
        }

        // Read before moving the pager; scrollToTab uses it only to decide the scroll direction.
        int oldSelected = tabHost.getCurrentTab();
        // The second argument is ViewPager's smoothScroll flag, so changePage chooses an animated
        // or an instant move; the page changes in both cases.
        viewPager.setCurrentItem(item.tabIndex, changePage);

        if (scrollTabHost)
            scrollToTab(oldSelected, item.tabIndex);

        // If user change pages, redraw the menu
        invalidateOptionsMenu();
        // Walks every tab view. Each must contain R.id.title and R.id.icon, as inflated from the
        // tab_indicator layout in onCreate.
        for(int i = 0; i < tabHost.getTabWidget().getChildCount(); i++ )
        {
            TextView tv = tabHost.getTabWidget().getChildAt(i).findViewById(R.id.title); //for Selected Tab
            ImageView iv = tabHost.getTabWidget().getChildAt(i).findViewById(R.id.icon); //for Selected Tab

            if(i == item.tabIndex){
                switch (AppUtils.getAppId(this)) {
                    case "com.zenbetix.retailcompany.hkshopcom":
                        tv.setTextColor(App.themeManager.getColor("Button_Pri"));
                        // && binds tighter than ||. The condition therefore reads: the
                        // social-login pref equals haveProfileKey and the plus-member flag is set,
                        // or the separate member-login flag is set.
                        if(prefs.getString("FB_Login", App.noTokenKey).equals(App.haveProfileKey) && prefs.getBoolean("Fb_plus_Member_login", false) || prefs.getBoolean("HKShop_Member_login",false ))
                            iv.setImageResource(loggedInSelectedTabIcons[i]);
                        else
                            iv.setImageResource(loggedOutSelectedTabIcons[i]);
                        break;

                    default:
                        tv.setTextColor(App.themeManager.getColor("Header"));
                        // Takes the TabItem at the same position from tabAdapter, whose order
                        // matches the tab order, and tints its stored icon.
                        iv.setImageBitmap(AppUtils.tintBitmap(((TabItem) tabAdapter.getItem(i)).icon, Color.parseColor(App.themeManager.getColorHex("Header"))));
                }

                // When a drawer exists, it keeps the drawer item whose identifier equals the tab
                // index selected. The second argument false avoids firing the drawer's click
                // listener.
                if(drawer != null){
                    drawer.setSelection((long) i, false);
                }
            }else{
                // Unselected tabs get Font_Navi_Name text; the retail branch below sets the same
                // colour again.
                tv.setTextColor(App.themeManager.getColor("Font_Navi_Name"));
                Bitmap bitmap = null;

                switch (AppUtils.getAppId(this)) {
                    case "com.zenbetix.retailcompany.hkshopcom":
                        tv.setTextColor(App.themeManager.getColor("Font_Navi_Name"));

                        // Logged-in unselected icons are shown from the array as they are.
                        // Logged-out ones are decoded fresh and tinted with Font_Navi_List,
                        // matching how onCreate built them.
                        if(prefs.getString("FB_Login", App.noTokenKey).equals(App.haveProfileKey) && prefs.getBoolean("Fb_plus_Member_login", false) || prefs.getBoolean("HKShop_Member_login",false)){
                            iv.setImageResource(loggedInTabIcons[i]);
                        }else{
                            bitmap = BitmapFactory.decodeResource(getResources(), loggedOutTabIcons[i]);
                            bitmap = AppUtils.tintBitmap(bitmap, Color.parseColor(App.themeManager.getColorHex("Font_Navi_List")));
                            iv.setImageBitmap(bitmap);
                        }
                        break;

                    default:
                        // Tints the stored icon with Font_Navi_Name and logs the hex value used.
                        bitmap = ((TabItem) tabAdapter.getItem(i)).icon;
                        bitmap = AppUtils.tintBitmap(bitmap, Color.parseColor(App.themeManager.getColorHex("Font_Navi_Name")));
                        AppUtils.logEvent("Button Color", App.themeManager.getColorHex("Font_Navi_Name"));
                        iv.setImageBitmap(bitmap);
                }
            }

        }

    }

    /**
     * TabHost needs content for each tab. An empty View is returned because the real pages live in
     * the ViewPager, and the TabHost only provides the indicators.
     */
    @Override
    public View createTabContent(String tag) {
        return new View(this);
    }

    /**
     * Index callback that jumps straight to position without animation, then reloads the page if
     * it is a WebFragment. It casts the adapter to TabPagerAdapter2, the tab-mode adapter.
     */
    @Override
    public void onItemSelected(int position) {
        AppUtils.logEvent("changeFragment", "" + position);
        viewPager.setCurrentItem(position, false);

        int currentIndex = viewPager.getCurrentItem();
        // getItem is used here only for the type test. The reload is sent to the object that
        // instantiateItem returns for the current position.
        Fragment currentFragment = ((TabPagerAdapter2) viewPager.getAdapter()).getItem(currentIndex);
        if (currentFragment instanceof WebFragment) {
            Object fragment = viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem());
            ((WebFragment) fragment).loadPage();
        }
    }

    /**
     * Shows a plain dialog titled "Info". Its message is the translated display name of the
     * contact tied to the navigation item at viewIndex. The language comes from the given
     * context's preferences, not from this activity's field.
     */
    public void showInfoDialog(Activity context, int viewIndex) {
        SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.KEY), Context.MODE_PRIVATE);
        // navigation gives the item id at viewIndex, contactRepository maps it to a display name,
        // and the string resolver then translates that name into the current language.
        String displayName = App.contactRepository.getDisplayName(App.navigation.getItemId(viewIndex));
        //Try to resolve the label
        String concreteLabel = App.stringResolver.translate(AppUtils.getLanguage(prefs), displayName);

        new AlertDialog.Builder(context)
                .setTitle("Info")
                .setMessage(concreteLabel)
                .show();
    }


    /**
     * Called when LoadChatTask, started in onCreateOptionsMenu, finishes. It builds the shared
     * talk adapter, titled with the translated name of the talk item, and a fresh talk dialog.
     */
    @Override
    public void onComplete(Object object) {
        // Runs only when the data store initializes and the loaded object is non-null.
        // App.talkItemIndex must then be a valid navigation index.
        if (App.initDataStore() && object != null) {
            AppUtils.logEvent("App.talkItemIndex", "" + App.talkItemIndex + " " + App.navigation.getItemId(App.talkItemIndex) + " " + App.contactRepository.getDisplayName(App.navigation.getItemId(App.talkItemIndex)));
            String title = App.stringResolver.translate(AppUtils.getLanguage(prefs), App.contactRepository.getDisplayName(App.navigation.getItemId(App.talkItemIndex)));
            // The last argument is 48% of the stored screen width. Example: 720 * .48 = 345.6,
            // cast to 345. 720 is used when screenWidth was never stored.
            App.conversationRecycleAdapter = new TalkAdapter(this, App.apiBaseUrl, App.appCode, title, (int) (prefs.getInt("screenWidth", 720) * .48));
            // Replaces any earlier dialog, so showTalkDialog shows this new instance.
            App.talkDialog = new TalkViewDialog();
        }
    }


    /**
     * Pushes fragment as a sub-screen. With fullScreen it replaces fragment_container. Otherwise
     * it replaces bottom_fragment_container and also sets the title from viewIndex, stores
     * viewIndex in selectedPosition and rebuilds the menu. Both paths first remove any map
     * fragment, then add the transaction to the back stack under the fragment's simple class name,
     * which onBackPressed and the click handlers read.
     */
    @Override
    public void onFragmentAction(boolean fullScreen, Fragment fragment, int viewIndex) {
        // A null fragment does nothing, leaving the title and selectedPosition unchanged.
        if (fragment == null) {
            return;
        }

        try {
            if (fullScreen) {

                // The map fragment in R.id.map is removed in its own transaction, committed before
                // the replacement transaction.
                MapFragment mapFragment = (MapFragment)
                        getFragmentManager().findFragmentById(R.id.map);
                if (mapFragment != null) {
                    getFragmentManager().beginTransaction().remove(mapFragment).commit();
                }
                // Cover everything
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(
                        android.R.animator.fade_in, android.R.animator.fade_out);
                ft.replace(R.id.fragment_container, fragment);
                // The back-stack name is the simple class name; the RegisterFragment and
                // LocationFragment checks elsewhere compare against it.
                ft.addToBackStack(fragment.getClass().getSimpleName());
                ft.commit();
            } else {

                // Remove the map fragment
                MapFragment mapFragment = (MapFragment)
                        getFragmentManager().findFragmentById(R.id.map);
                if (mapFragment != null) {
                    getFragmentManager().beginTransaction().remove(mapFragment).commit();
                }

                // Otherwise only put the fragment to the bottom
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(
                        android.R.animator.fade_in, android.R.animator.fade_out);
                ft.replace(R.id.bottom_fragment_container, fragment);
                ft.addToBackStack(fragment.getClass().getSimpleName());
                // The title uses the navigation label at viewIndex, so viewIndex must be a valid
                // navigation index.
                titleView.setText(
                        App.stringResolver.translate(AppUtils.getLanguage(prefs),
                                App.navigation.getLabel(viewIndex)));
                // Lets onCreateOptionsMenu recognise the talk item even while the pager itself
                // stays on the More page.
                selectedPosition = viewIndex;
                // If user change pages, redraw the menu
                invalidateOptionsMenu();
                ft.commit();
            }
        } catch (IllegalStateException e) {
            // FragmentTransaction.commit throws IllegalStateException once the activity state has
            // been saved. Such a failure is only printed, and the fragment is not shown.
            e.printStackTrace();
        }
    }

    /**
     * Opens the talk dialog once chat data is ready: chatHistory comes from LoadChatTask and the
     * adapter from onComplete. If App.talkDialog is null, this click only creates it, and a later
     * click shows it. A dialog already added is not shown a second time.
     */
    public void showTalkDialog() {
        // Ignore clicks within one second of the previous one
        if (SystemClock.elapsedRealtime() - lastTalkClickTime < 1000) {
            return;
        }

        // Recorded before the data check, so a click that only shows the loading toast still
        // starts the one-second window.
        lastTalkClickTime = SystemClock.elapsedRealtime();

        if (App.chatHistory == null || App.conversationRecycleAdapter == null) {
            Toast.makeText(this, "Message Loading...", Toast.LENGTH_SHORT).show();
        } else {
            if (App.talkDialog == null) {
                App.talkDialog = new TalkViewDialog();
            } else if (!App.talkDialog.isAdded()) {
                // Shown with the framework FragmentManager under the tag "talk".
                App.talkDialog.show(getFragmentManager(), "talk");
            }
        }
    }

    /**
     * Builds App.historyAdapter from the current access token's user id and token, with an item
     * width of 48% of the stored screen width. isNotification is passed through to the adapter.
     * onCreate calls it for the sports app id.
     */
    public void loadTalkHistory(boolean isNotification) throws InterruptedException {

        // getCurrentAccessToken returns null when no user is logged in through the SDK.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // The history adapter is built only when a current access token exists. Otherwise
        // App.historyAdapter keeps its previous value.
        if (accessToken != null) {
            AppUtils.logEvent("ClientGetTalkHistoryAdapter", "ClientGetTalkHistoryAdapter");
            //Load Adapter to History Data
            App.historyAdapter = new HistoryAdapter(this,
                    App.apiBaseUrl,
                    App.appCode,
                    accessToken.getUserId(),
                    accessToken.getToken(),
                    (int) (prefs.getInt("screenWidth", 720) * .48), isNotification);
        }
    }


    /**
     * Handles back in this order. First it closes an open drawer. With an empty back stack it asks
     * before leaving. Otherwise it pops sub-screens, unless a register screen is at the bottom,
     * and restores the title in tab mode.
     */
    @Override
    public void onBackPressed() {
        //First check drawer
        if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
            return;
        }

        //If there is sub fragments on some tabs, we pop it
        FragmentManager fm = getFragmentManager();

        // No sub-screens are open, so leaving the activity needs confirmation.
        if (fm.getBackStackEntryCount() == 0) {
            AppUtils.logEvent("onBackPressed", "fm.getBackStackEntryCount() == 0");

            SweetAlertDialog dialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
            // The translated message may contain the @APPNAME@ placeholder; a null result falls
            // back to the English default below.
            String messageWithPlaceholder = App.stringResolver.translate(AppUtils.getLanguage(prefs), "@leave_app_message");
            if (messageWithPlaceholder == null) {
                messageWithPlaceholder = "Exit @APPNAME@?";
            }

            // Example: "Exit @APPNAME@?" with a translated app name of Demo becomes "Exit Demo?".
            String message = messageWithPlaceholder.replace("@APPNAME@", App.stringResolver.translate(AppUtils.getLanguage(prefs), appConfig.getAppName()));

            dialog.setTitleText(message)
                    .setConfirmText("Yes")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            // Dismisses the dialog and clears the app cache, then runs the default
                            // back action, which leaves the activity because the back stack is
                            // empty.
                            sweetAlertDialog.cancel();
                            AppUtils.clearAppCache();
                            // MainActivity.super reaches the superclass method from inside the
                            // anonymous listener. A plain onBackPressed() call there would reach
                            // this override again and show the dialog again.
                            MainActivity.super.onBackPressed();
                        }
                    })
                    .showCancelButton(true)
                    .setCancelText("Cancel")
                    .show();
        } else {
            AppUtils.logEvent("onBackPressed", "popBackStack");
            //We need to check what fragment is in first place of stack, if it is RegisterFragment we block
            //When first fragment is not RegisterFragment we do normal
            FragmentManager.BackStackEntry bottomEntry = getFragmentManager().getBackStackEntryAt(0);
            String bottomEntryName = bottomEntry.getName();
            AppUtils.logEvent("bottomEntryName", bottomEntryName);

            //If it is RegisterFragment we do nothing
            if (RegisterFragment.class.getSimpleName().contains(bottomEntryName)) {
                return;
                //If it is LocationFragment we remove all FragmentStack to first position
            } else if (LocationFragment.class.getSimpleName().contains(bottomEntryName) && getFragmentManager().getBackStackEntryCount() > 1) {
                // popBackStack is asynchronous, so the count stays the same during this loop, and
                // one pop is queued per entry.
                for (int i = 0; i < getFragmentManager().getBackStackEntryCount(); i++) {

                    getFragmentManager().popBackStack();
                }
            }

            fm.popBackStack();
            // No sub-page is selected any longer, so the tab-mode talk icon falls back to
            // comparing the pager position.
            selectedPosition = -1;

            // If user change pages, redraw the menu
            invalidateOptionsMenu();

            //Update the title name
            switch (appConfig.getLayoutMode()) {
                case drawerMode:
                    //Do nothing, drawer is not an option page
                    break;

                // In tab mode the title follows the pager page that is now showing. Page 0 shows
                // the app name (label 0 for the retail app id), page 4 shows More, and any other
                // page shows its navigation label.
                case tabMode:
                    if (viewPager.getCurrentItem() == 0) {
                        switch (AppUtils.getAppId(this)) {
                            case "com.zenbetix.retailcompany.hkshopcom":
                                titleView.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs), App.navigation.getLabel(0)));
                                break;

                            default:
                                titleView.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs), appConfig.getAppName()));
                        }
                    } else if (viewPager.getCurrentItem() == 4){
                        titleView.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs), "@bottom_tab_more"));
                    } else {
                        titleView.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs),
                                App.navigation.getLabel(viewPager.getCurrentItem())));
                    }
                    break;
            }
        }
    }


    /**
     * Builds the whole screen from the cached config. In order, it fills the static App fields,
     * resets notifications and creates the notification receiver. It then builds the drawer or the
     * tabs while filling the four page lists, finds the talk item, creates the pager adapter from
     * the lists, attaches the page listener and colours the status bar. Any exception in these
     * steps is printed, and the activity finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored for the page listener, which uses it to hide the keyboard.
        currentActivity = this;

        // Also called in onComplete, where its boolean result gates the talk setup.
        App.initDataStore();
        fragmentCallback = this;
        // Must come before everything that reads prefs, including loadTalkHistory and the login
        // checks.
        prefs = getSharedPreferences(getString(R.string.KEY), Context.MODE_PRIVATE);

        try {
            setContentView(R.layout.activity_sample);

            // The splash stage cached this config. The activity also needs an "adminMode" int
            // extra; getExtras() is null when the intent has no extras, and the resulting
            // NullPointerException ends in the catch below, which finishes the activity.
            JSONObject jsonConfig = SplashLoader.readCachedConfig(this);
            // The loader mode the SplashLoader passed on under "adminMode"
            int loaderMode = getIntent().getExtras().getInt("adminMode");

            // SplashConfig parses the JSON. Every App field below is read from it, and other
            // classes then read those statics instead of this object.
            appConfig = new SplashConfig(jsonConfig, this, loaderMode);
            // Must be set before the typeface load below, which reads a font name from the theme.
            App.themeManager = appConfig.getThemeColors();
            App.stringResolver = appConfig.getStringResolver();
            App.contactRepository = appConfig.getContactRepository();
            App.navigation = appConfig.getNavigation();

            App.navConfig = appConfig.getNavConfig();
            App.iconStore = appConfig.getIconStore();
            App.apiBaseUrl = appConfig.getBaseUrl();
            App.appCode = appConfig.getAppCode();
            App.appName = appConfig.getAppName();
            App.appSettings = appConfig.getAppSettings();
            App.loaderMode = appConfig.getLoaderMode();
            // headerConfig is read as a field, unlike the getters above.
            App.headerConfig = appConfig.headerConfig;

            App.appTypeface = AppUtils.loadTypeface(this, App.themeManager.getFont("Content_Font_Family"));

            // Clear All Notifications
            MyFirebaseMessagingService.resetNotificationCounters(getApplicationContext());
            // Counters are reset and shown notifications cancelled each time this activity is
            // created.
            MyFirebaseMessagingService.cancelAllNotifications(this);

            // Create Broadcast Receivers
            notificationReceiver = new BroadcastReceiver() {
                // Runs on the main thread for each local broadcast matching the filter registered
                // in onStart. The action is checked again before anything is done.
                @Override
                public void onReceive(Context context, Intent intent) {
                    AppUtils.logEvent("Receive notification", "NORMAL");
                    if (NotificationReceiver.messageAction.equals(intent.getAction())) {

                        // The behaviour depends on the running app id. The first listed id
                        // refreshes the history adapter, the next two ids ignore the message, and
                        // any other id reloads the chat through a new LoadChatTask.
                        switch (AppUtils.getAppId(context)) {
                            case "com.appone.mobilebuilder.manager":
                                if (App.historyAdapter != null) {
                                    App.historyAdapter.refresh(App.userReloadListener);
                                }
                                break;

                            case "com.zenbetix.demo.appbuilder":
                            case "com.zenbetix.appbuilder.manager":
                                //Do nothing
                                break;

                            default:
                                // Only when a talk adapter exists, that is, after onComplete has
                                // run. The task receives both reload listeners.
                                if (App.conversationRecycleAdapter != null) {
                                    //Create Task
                                    talkTask = new LoadChatTask(MainActivity.this, AppUtils.getAndroidId(MainActivity.this), App.channelName, App.userReloadListener, App.adminReloadListener);
                                    //Execute Task
                                    talkTask.execute();
                                }
                        }
                    }
                }
            };


            // Only the sports app id preloads the talk history here.
            switch (AppUtils.getAppId(this)) {
                case "com.zenbetix.sports.reformabit":
                    //Load Talk History
                    loadTalkHistory(false);
                    break;
            }

            // Four parallel lists: entry i of each describes pager page i (action type, view type,
            // content id and label). Every branch below appends to all four together, and the
            // pager adapter is built from them, so their lengths must stay equal.
            List<String> actionTypes = new ArrayList<String>();
            List<String> viewTypes = new ArrayList<String>();
            List<String> contents = new ArrayList<String>();
            List<String> names = new ArrayList<String>();

            // from appconfig.....
            if (appConfig != null && appConfig.loaded) {
                // The title lives in a custom TextView inside the toolbar; the ActionBar's own
                // title is hidden below.
                Toolbar toolbar = findViewById(R.id.toolbar);
                titleView = toolbar.findViewById(R.id.toolbar_title);
                setSupportActionBar(toolbar);
                titleView.setTextColor(App.themeManager.getColor("Header_Font"));
                titleView.setTypeface(App.appTypeface);

                switch (AppUtils.getAppId(this)) {
                    case "com.zenbetix.retailcompany.hkshopcom":
                        titleView.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs), App.navigation.getLabel(0)));
                        break;

                    default:
                        titleView.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs), appConfig.getAppName()));
                }

                toolbar.setBackgroundColor(App.themeManager.getColor("Header"));
                // Hides the ActionBar's built-in title so only titleView shows.
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                viewPager = findViewById(R.id.pager);

                // The activity receives swipe-past-the-ends callbacks; both handlers are empty.
                viewPager.setOnSwipeOutListener(this);
                AppUtils.logEvent("App Layout", "" + appConfig.getLayoutMode());
                // Layout mode "0" builds a drawer and "1" builds tabs. Any other value builds
                // neither here, and the adapter switch below then sets no pager adapter.
                switch (appConfig.getLayoutMode()) {
                    //********************************************************************************
                    // Left Drawer Mode
                    //********************************************************************************
                    case drawerMode: {
                        AppUtils.logEvent("LEFT_DRAWER_MODE", "Start");
                        // The drawer closes after a 150 ms delay, animates its toggle and takes
                        // its background colour from Navi_Bg.
                        drawerBuilder = new DrawerBuilder().withActivity(this)
                                .withToolbar(toolbar)
                                .withTranslucentStatusBar(true)
                                .withActionBarDrawerToggleAnimated(true)
                                .withDelayOnDrawerClose(150)
                                .withSliderBackgroundColor(App.themeManager.getColor("Navi_Bg"))
                                .withOnDrawerListener(new Drawer.OnDrawerListener() {
                                    // Every slide movement re-selects the drawer item whose
                                    // identifier matches the current page, without firing the
                                    // click listener (second argument false).
                                    @Override
                                    public void onDrawerSlide(View drawerView, float slideOffset) {
                                        //Restore highlight of the current page in the drawer
                                        drawer.setSelection((long) viewPager.getCurrentItem(), false);
                                    }

                                    @Override
                                    public void onDrawerOpened(View drawerView) {
                                    }

                                    @Override
                                    public void onDrawerClosed(View drawerView) {
                                    }
                                });

                        //*****************************************************************************
                        // Construct Header
                        //*****************************************************************************

                        // Header font color with 50% alpha for the selected item
                        String colorNoAlpha = App.themeManager.getColorHex("Header_Font");
                        StringBuilder stringBuilder = new StringBuilder(colorNoAlpha);
                        // Inserting "80" after the '#' turns "#RRGGBB" into "#AARRGGBB" with alpha
                        // 0x80, which is 128 of 255. Example: "#336699" becomes "#80336699". This
                        // expects a six-digit hex string with a leading '#'.
                        colorNoAlpha = stringBuilder.insert(1, "80").toString();
                        int colorReduceAlpha = Color.parseColor(colorNoAlpha);

                        AppUtils.logEvent("LEFT_DRAWER_MODE", "header");
                        // The header is a section item without a divider, showing the translated
                        // app name. The sports app id uses its own title colour and the app
                        // typeface. Other ids use Nav_Font_Family and add a divider line below.
                        switch (AppUtils.getAppId(this)) {
                            case "com.zenbetix.sports.reformabit":
                                drawerBuilder.addDrawerItems(
                                        new SectionItem()
                                                .setDividerShown(false)
                                                .setName(App.stringResolver.translate(AppUtils.getLanguage(prefs), appConfig.getAppName()))
                                                .setTypeface(App.appTypeface)
                                                .setTextColor(ContextCompat.getColor(this, R.color.reformabit_title_colour))
                                );
                                break;

                            default:
                                drawerBuilder.addDrawerItems(
                                        new SectionItem()
                                                .setDividerShown(false)
                                                .setName(App.stringResolver.translate(AppUtils.getLanguage(prefs), appConfig.getAppName()))
                                                .setTypeface(AppUtils.loadTypeface(this, App.themeManager.getFont("Nav_Font_Family")))
                                                .setTextColor(App.themeManager.getColor("Font_Navi_List"))
                                );
                                drawerBuilder.addDrawerItems(
                                        new DividerItem()
                                                .setDividerColor(App.themeManager.getColor("Navi_Line"))
                                );
                                break;
                        }

                        //*****************************************************************************
                        // Construct Drawer Body
                        //*****************************************************************************
                        AppUtils.logEvent("LEFT_DRAWER_MODE", "body");
                        switch (AppUtils.getAppId(this)) {
                            case "com.zenbetix.sports.reformabit":

                                AppUtils.logEvent("prefs.getString(\"FB_Login\", App.noTokenKey)", prefs.getString("FB_Login", App.noTokenKey));
                                AppUtils.logEvent("prefs.getBoolean(\"Fb_plus_Member_login\", false)", "" + prefs.getBoolean("Fb_plus_Member_login", false));
                                // For the sports app id, icons come from the fixed drawable
                                // arrays, not from the config's icon store. The array is swapped
                                // below to match the chosen login mode.
                                int[] menuIds = loggedOutMenuIds;

                                // Only the social-login and plus-member pair counts as logged in
                                // here; the separate member-login flag checked in tab mode is not
                                // read.
                                if (prefs.getString("FB_Login", App.noTokenKey).equals(App.haveProfileKey) && prefs.getBoolean("Fb_plus_Member_login", false)) {
                                    AppUtils.logEvent("MainActivity", "AfterLogin");
                                    // Switching the navigation mode and item list changes what
                                    // every getLength, getLabel and getGroup call below returns.
                                    App.navigation.setMode(CategoryIndex.LOGGED_IN);
                                    App.navigation.setItems(App.navigation.getLoggedInItems());
                                    menuIds = loggedInMenuIds;
                                } else {
                                    AppUtils.logEvent("MainActivity", "BeforeLogin");
                                    App.navigation.setMode(CategoryIndex.LOGGED_OUT);
                                    App.navigation.setItems(App.navigation.getLoggedOutItems());
                                    menuIds = loggedOutMenuIds;
                                }

                                AppUtils.logEvent("App.navigation.getLength()", "" + App.navigation.getLength());
                                // Index of the current group; a divider is added whenever the group changes
                                int groupIndex = 0;

                                // A leading divider separates the section header from the first
                                // group.
                                drawerBuilder.addDrawerItems(
                                        new DividerItem()
                                                .setDividerColor(App.themeManager.getColor("Navi_Line"))
                                );

                                // Items are grouped by getGroup, and groupIndex grows by one at
                                // each mismatch, adding a divider each time. Example: groups
                                // 0,0,1,2 give item 0, item 1, divider, item 2, divider, item 3.
                                // With a jump such as 0,2,2, items 1 and 2 each get a divider
                                // before them until groupIndex reaches 2.
                                for (int i = 0; i < App.navigation.getLength(); i++) {
                                    if (App.navigation.getGroup(i) == groupIndex) {

                                        String iconId = App.navigation.getIconId(i);
                                        String label = App.navigation.getLabel(i);
                                        String translatedName = App.stringResolver.translate(AppUtils.getLanguage(prefs), label);
                                        AppUtils.logEvent("name_matched", translatedName);

                                        // Identifier i ties the drawer item to pager page i; the
                                        // click listener and the slide listener both rely on this.
                                        drawerBuilder.addDrawerItems(
                                                new PrimaryDrawerItem()
                                                        .withName(translatedName)
                                                        .withTypeface(App.appTypeface)
                                                        .withTextColor(App.themeManager.getColor("Font_Navi_List"))
                                                        .withSelectedTextColor(App.themeManager.getColor("Header"))
                                                        .withIcon(menuIds[i])
                                                        .withIconColor(ContextCompat.getColor(this, R.color.reformabit_title_colour))
                                                        .withSelectedIconColor(ContextCompat.getColor(this, R.color.reformabit_title_colour))
                                                        .withIconTintingEnabled(true)
                                                        .withSelectedColor(colorReduceAlpha)
                                                        .withIdentifier((long) i)
                                        );

                                    } else {

                                        groupIndex += 1;

                                        drawerBuilder.addDrawerItems(
                                                new DividerItem()
                                                        .setDividerColor(App.themeManager.getColor("Navi_Line"))
                                        );

                                        String iconId = App.navigation.getIconId(i);
                                        String label = App.navigation.getLabel(i);
                                        String translatedName = App.stringResolver.translate(AppUtils.getLanguage(prefs), label);
                                        AppUtils.logEvent("name_matched", translatedName);

                                        drawerBuilder.addDrawerItems(
                                                new PrimaryDrawerItem()
                                                        .withName(translatedName)
                                                        .withTypeface(App.appTypeface)
                                                        .withTextColor(App.themeManager.getColor("Font_Navi_List"))
                                                        .withSelectedTextColor(App.themeManager.getColor("Header"))
                                                        .withIcon(menuIds[i])
                                                        .withIconColor(ContextCompat.getColor(this, R.color.reformabit_title_colour))
                                                        .withSelectedIconColor(ContextCompat.getColor(this, R.color.reformabit_title_colour))
                                                        .withIconTintingEnabled(true)
                                                        .withSelectedColor(colorReduceAlpha)
                                                        .withIdentifier((long) i)
                                        );
                                    }

                                    //Add
                                    String typeId = App.navigation.getNavAction(i);
                                    // Appended in navigation order, so a list index equals both
                                    // the pager page index and the drawer identifier.
                                    actionTypes.add(App.navConfig.getActionType(typeId));
                                    viewTypes.add(App.navConfig.getViewType(typeId));
                                    contents.add(App.navigation.getItemId(i));
                                    names.add(App.navigation.getLabel(i));

                                    if (App.navConfig.getViewType(typeId).equals("productView")) {
                                        App.productIndex = 0;
                                        // names and contents were appended at index i just above,
                                        // so get(i) reads this item. productIndex is always set to
                                        // 0, and if several items are product views the last one
                                        // wins.
                                        App.productLabel = names.get(i);
                                        App.productId = contents.get(i);
                                    }

                                }
                                break;

                            default:
                                // When navigation is enabled, the login mode decides which item
                                // list is used, and selected items keep the list colour. Otherwise
                                // the current list is used as is, and selected items are
                                // highlighted with Header.
                                if (App.navigation.enabled) {

                                    if (prefs.getString("FB_Login", App.noTokenKey).equals(App.haveProfileKey) && prefs.getBoolean("Fb_plus_Member_login", false)) {
                                        AppUtils.logEvent("MainActivity", "AfterLogin");
                                        App.navigation.setMode(CategoryIndex.LOGGED_IN);
                                        App.navigation.setItems(App.navigation.getLoggedInItems());
                                    } else {
                                        AppUtils.logEvent("MainActivity", "BeforeLogin");
                                        App.navigation.setMode(CategoryIndex.LOGGED_OUT);
                                        App.navigation.setItems(App.navigation.getLoggedOutItems());
                                    }

                                    for (int i = 0; i < App.navigation.getLength(); i++) {
                                        //Fetch Data
                                        String iconId = App.navigation.getIconId(i);
                                        String label = App.navigation.getLabel(i);

                                        // Icons come from the config's icon store as Base64 and
                                        // are decoded into a Bitmap per item. decodeByteArray
                                        // returns null for bytes that are not an image.
                                        byte[] imageAsBytes = Base64.decode(App.iconStore.getIconData(iconId), Base64.DEFAULT);

                                        drawerBuilder.addDrawerItems(
                                                new PrimaryDrawerItem()
                                                        .withName(App.stringResolver.translate(AppUtils.getLanguage(prefs), label))
                                                        .withTypeface(App.appTypeface)
                                                        .withTextColor(App.themeManager.getColor("Font_Navi_List"))
                                                        .withSelectedTextColor(App.themeManager.getColor("Font_Navi_List"))
                                                        .withIcon(new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length)))
                                                        .withIconColor(App.themeManager.getColor("Font_Navi_List"))
                                                        .withSelectedIconColor(App.themeManager.getColor("Font_Navi_List"))
                                                        .withIconTintingEnabled(true)
                                                        .withSelectedColor(colorReduceAlpha)
                                                        .withIdentifier((long) i)
                                        );
                                        //Add
                                        String typeId = App.navigation.getNavAction(i);
                                        actionTypes.add(App.navConfig.getActionType(typeId));
                                        viewTypes.add(App.navConfig.getViewType(typeId));
                                        contents.add(App.navigation.getItemId(i));
                                        names.add(App.navigation.getLabel(i));
                                    }
                                } else {
                                    for (int i = 0; i < App.navigation.getLength(); i++) {
                                        //Fetch Data
                                        String iconId = App.navigation.getIconId(i);
                                        String label = App.navigation.getLabel(i);

                                        byte[] imageAsBytes = Base64.decode(App.iconStore.getIconData(iconId), Base64.DEFAULT);

                                        drawerBuilder.addDrawerItems(
                                                new PrimaryDrawerItem()
                                                        .withName(App.stringResolver.translate(AppUtils.getLanguage(prefs), label))
                                                        .withTypeface(App.appTypeface)
                                                        .withTextColor(App.themeManager.getColor("Font_Navi_List"))
                                                        .withSelectedTextColor(App.themeManager.getColor("Header"))
                                                        .withIcon(new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length)))
                                                        .withIconColor(App.themeManager.getColor("Font_Navi_List"))
                                                        .withSelectedIconColor(App.themeManager.getColor("Header"))
                                                        .withIconTintingEnabled(true)
                                                        .withSelectedColor(colorReduceAlpha)
                                                        .withIdentifier((long) i)
                                        );
                                        //Add
                                        String typeId = App.navigation.getNavAction(i);
                                        actionTypes.add(App.navConfig.getActionType(typeId));
                                        viewTypes.add(App.navConfig.getViewType(typeId));
                                        contents.add(App.navigation.getItemId(i));
                                        names.add(App.navigation.getLabel(i));
                                    }
                                }
                        }

                        AppUtils.logEvent("LEFT_DRAWER_MODE", "onClick");
                        // Drawer clicks map the item identifier to a pager page. Every path
                        // returns false, leaving the click unconsumed for the drawer library's
                        // default handling.
                        drawerBuilder.withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                            @Override
                            public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                                if (drawerItem != null) {
                                    // Identifier 999 opens an about page full screen through
                                    // onFragmentAction, coloured with the header colours, instead
                                    // of switching to a pager page.
                                    if (drawerItem.getIdentifier() == 999) {
                                        //Open Apps Information
                                        Fragment about = WebViewFragment.newInstance("https://www.builder.example/hk/", App.themeManager.getColor("Header_Font"), App.themeManager.getColor("Header"));

                                        if (fragmentCallback != null) {
                                            fragmentCallback.onFragmentAction(true, about, 0);
                                        }
                                        return false;
                                    }

                                    // Open sub-screens are cleared before switching pages. If a
                                    // register screen sits at the bottom of the stack, the click
                                    // is ignored instead.
                                    if(getFragmentManager().getBackStackEntryCount() > 0) {
                                        //We need to check what fragment is in first place of stack, if it is RegisterFragment we block
                                        //When first fragment is not RegisterFragment we do normal
                                        FragmentManager.BackStackEntry bottomEntry = getFragmentManager().getBackStackEntryAt(0);
                                        String bottomEntryName = bottomEntry.getName();
                                        AppUtils.logEvent("bottomEntryName", bottomEntryName);

                                        //If it contain RegisterFragment we do nothing
                                        if (RegisterFragment.class.getSimpleName().contains(bottomEntryName)) {
                                            return false;
                                        }
                                        // Queues one pop per entry; popBackStack is asynchronous,
                                        // so the count does not change during the loop.
                                        for (int i = 0; i < getFragmentManager().getBackStackEntryCount(); i++) {

                                            getFragmentManager().popBackStack();
                                        }
                                    }

                                    //Handle TabPages
                                    TabPagerAdapter tabPagerAdapter = (TabPagerAdapter) viewPager.getAdapter();
                                    // Casts to TabPagerAdapter, the drawer-mode adapter.
                                    // createFragment is asked for this page's fragment only to
                                    // decide what to do next.
                                    Fragment next = tabPagerAdapter.createFragment((int) drawerItem.getIdentifier());
                                    // None after the retail logout, which restarts the activity.
                                    if (next == null) {
                                        return false;
                                    }

                                    AppUtils.logEvent("nextFragment", next.getClass().getSimpleName());
                                    //If user clicks on the same web page item, just reload it
                                    if ((int) drawerItem.getIdentifier() == viewPager.getCurrentItem() && next.getClass().getSimpleName().equals(WebFragment.class.getSimpleName())) {
                                        // Clicking the current web page reloads it on the pager's
                                        // instance instead of changing pages.
                                        WebFragment webFragment = (WebFragment) viewPager.getAdapter().instantiateItem(viewPager, (int) drawerItem.getIdentifier());
                                        webFragment.loadPage();
                                        return false;
                                    }

                                    // Switches without animation; onPageSelected then updates the
                                    // title and the swipe lock.
                                    viewPager.setCurrentItem((int) drawerItem.getIdentifier(), false);
                                }


                                return false;
                            }
                        });

                        AppUtils.logEvent("LEFT_DRAWER_MODE", "refine");
                        ActionBarDrawerToggle
                                drawerToggle;
                        // Both branches build the drawer the same way and differ only in the
                        // drawable used as the menu indicator.
                        switch (AppUtils.getAppId(this)) {
                            case "com.zenbetix.sports.reformabit":
                                // Restores the drawer's saved selection after recreation. A fresh
                                // start selects identifier 0 without firing the click listener.
                                drawerBuilder.withSavedInstance(savedInstanceState);
                                drawer = drawerBuilder.build();
                                if (savedInstanceState == null) {
                                    drawer.setSelection(0L, false);
                                }

                                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                                // Replaces the up arrow with a menu drawable scaled to 60% in both
                                // directions.
                                getSupportActionBar().setHomeAsUpIndicator(
                                        AppUtils.scaledDrawableFromResource(
                                                getResources(),
                                                R.drawable.stat_menu, 0.6f, 0.6f));
                                drawerToggle = drawer.getActionBarDrawerToggle();

                                break;

                            default:
                                drawerBuilder.withSavedInstance(savedInstanceState);
                                drawer = drawerBuilder.build();
                                if (savedInstanceState == null) {
                                    drawer.setSelection(0L, false);
                                }

                                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                                getSupportActionBar().setHomeAsUpIndicator(
                                        AppUtils.scaledDrawableFromResource(
                                                getResources(),
                                                R.drawable.menu_icon,
                                                0.6f, 0.6f));

                                drawerToggle = drawer.getActionBarDrawerToggle();
                        }

                        // Turns on the drawer indicator of the toggle obtained from the built
                        // drawer.
                        drawerToggle.setDrawerIndicatorEnabled(true);
                        break;
                    }

                    //********************************************************************************
                    // Tab Mode
                    //********************************************************************************
                    case tabMode: {

                        // Recreated on every onCreate, so tabs never carry over from an earlier
                        // instance.
                        tabItems = new LinkedHashMap<>();

                        switch (appConfig.getLayoutMode()) {
                            case (alternateModeA):
                                for (int i = 0; i < App.navigation.getLength(); i++) {
                                    String iconId = App.navigation.getIconId(i);
                                    String label = App.navigation.getLabel(i);


                                    byte[] imageAsBytes = Base64.decode(App.iconStore.getIconData(iconId), Base64.DEFAULT);
                                    tabItems.put("" + i,
                                            new TabItem(i,
                                                    App.stringResolver.translate(AppUtils.getLanguage(prefs), label),
                                                    BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length)
                                            )
                                    );

                                    String typeId = App.navigation.getNavAction(i);
                                    actionTypes.add(App.navConfig.getActionType(typeId));
                                    viewTypes.add(App.navConfig.getViewType(typeId));
                                    contents.add(App.navigation.getItemId(i));
                                    names.add(App.navigation.getLabel(i));
                                }
                                break;
                            // Builds five tabs: positions 0 to 3 take navigation items 0 to 3, and
                            // position 4 is a More tab. Navigation data for index 4 is still read,
                            // but that tab uses only the More label and a bundled icon.
                            case (tabMode):
                                if(App.navigation.enabled){
                                    // Tab mode also treats the separate member-login flag as
                                    // logged in; the precedence is the same as in selectTab.
                                    if(prefs.getString("FB_Login", App.noTokenKey).equals(App.haveProfileKey) && prefs.getBoolean("Fb_plus_Member_login", false) || prefs.getBoolean("HKShop_Member_login", false )){
                                        AppUtils.logEvent("MainActivity", "AfterLogin");
                                        App.navigation.setMode(CategoryIndex.LOGGED_IN);
                                        App.navigation.setItems(App.navigation.getLoggedInItems());
                                    }else{
                                        AppUtils.logEvent("MainActivity", "BeforeLogin");
                                        App.navigation.setMode(CategoryIndex.LOGGED_OUT);
                                        App.navigation.setItems(App.navigation.getLoggedOutItems());
                                    }
                                }


                                switch (AppUtils.getAppId(this)) {
                                    case "com.zenbetix.retailcompany.hkshopcom":
                                        //With More added
                                        int maxItem = 5;
                                        for (int i = 0; i < maxItem; i++) {
                                            //Retrieve from collection
                                            String iconId = App.navigation.getIconId(i);
                                            String label = App.navigation.getLabel(i);

                                            // maxItem - 1 is 4, the More position.
                                            if (i != maxItem - 1) {
                                                String typeId = App.navigation.getNavAction(i);
                                                actionTypes.add(App.navConfig.getActionType(typeId));
                                                viewTypes.add(App.navConfig.getViewType(typeId));
                                                contents.add(App.navigation.getItemId(i));
                                                names.add(App.navigation.getLabel(i));

                                                // The login state picks the icon array. Logged-out
                                                // icons are tinted with Font_Navi_List, as in
                                                // selectTab.
                                                if(prefs.getString("FB_Login", App.noTokenKey).equals(App.haveProfileKey) && prefs.getBoolean("Fb_plus_Member_login", false) || prefs.getBoolean("HKShop_Member_login", false)){

                                                    tabItems.put("" + i,
                                                            new TabItem(i,
                                                                    App.stringResolver.translate(AppUtils.getLanguage(prefs), label),
                                                                    BitmapFactory.decodeResource(getResources(), loggedInTabIcons[i])
                                                            ));

                                                }else{
                                                    tabItems.put("" + i,
                                                            new TabItem(i,
                                                                    App.stringResolver.translate(AppUtils.getLanguage(prefs), label),
                                                                    AppUtils.tintBitmap(BitmapFactory.decodeResource(getResources(), loggedOutTabIcons[i]), Color.parseColor(App.themeManager.getColorHex("Font_Navi_List")))
                                                            ));
                                                }

                                            } else {
                                                //Save last one as More
                                                tabItems.put("" + i,
                                                        new TabItem(i,
                                                                App.stringResolver.translate(AppUtils.getLanguage(prefs), "@bottom_tab_more"),
                                                                BitmapFactory.decodeResource(getResources(), R.drawable.hkshop_more)
                                                        )
                                                );

                                                //Add
                                                actionTypes.add(App.stringResolver.translate(AppUtils.getLanguage(prefs), "@bottom_tab_more"));
                                                viewTypes.add(App.stringResolver.translate(AppUtils.getLanguage(prefs), "@bottom_tab_more"));
                                                contents.add(App.stringResolver.translate(AppUtils.getLanguage(prefs), "@bottom_tab_more"));
                                                names.add(App.stringResolver.translate(AppUtils.getLanguage(prefs), "@bottom_tab_more"));
                                            }
                                        }

                                        break;
                                    default:
                                        //With More added
                                        for (int i = 0; i < 5; i++) {
                                            //Retrieve from collection
                                            String iconId = App.navigation.getIconId(i);
                                            String label = App.navigation.getLabel(i);

                                            // Decoded before the index check, so icon data for
                                            // navigation item 4 is read even though the More tab
                                            // uses a bundled drawable.
                                            byte[] imageAsBytes = Base64.decode(App.iconStore.getIconData(iconId), Base64.DEFAULT);

                                            // At position 4 all four page lists receive the
                                            // translated More label as a placeholder. This keeps
                                            // them five entries long and aligned with the tabs.
                                            if (i != 4) {

                                                String typeId = App.navigation.getNavAction(i);
                                                actionTypes.add(App.navConfig.getActionType(typeId));
                                                viewTypes.add(App.navConfig.getViewType(typeId));
                                                contents.add(App.navigation.getItemId(i));
                                                names.add(App.navigation.getLabel(i));

                                                tabItems.put("" + i,
                                                        new TabItem(i,
                                                                App.stringResolver.translate(AppUtils.getLanguage(prefs), label),
                                                                BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length)
                                                        ));

                                            } else {

                                                //Save last one as More
                                                tabItems.put("" + i,
                                                        new TabItem(i,
                                                                App.stringResolver.translate(AppUtils.getLanguage(prefs), "@bottom_tab_more"),
                                                                BitmapFactory.decodeResource(getResources(), R.drawable.ic_apps_black_48dp)
                                                        )
                                                );

                                                //Add
                                                actionTypes.add(App.stringResolver.translate(AppUtils.getLanguage(prefs), "@bottom_tab_more"));
                                                viewTypes.add(App.stringResolver.translate(AppUtils.getLanguage(prefs), "@bottom_tab_more"));
                                                contents.add(App.stringResolver.translate(AppUtils.getLanguage(prefs), "@bottom_tab_more"));
                                                names.add(App.stringResolver.translate(AppUtils.getLanguage(prefs), "@bottom_tab_more"));
                                            }
                                        }
                                }

                                break;
                        }

                        // values() of the LinkedHashMap yields the tabs in insertion order 0 to 4,
                        // so an adapter position equals the tab index.
                        Object[] tabArray = tabItems.values().toArray(new TabItem[0]);
                        tabAdapter = new ArrayAdapter<>(this,
                                android.R.layout.simple_list_item_1, tabArray);

                        tabScrollView = findViewById(R.id.hscroll_tab_host);
                        // A TabHost found by id must use android.R.id.tabhost, and setup() must
                        // run before any addTab.
                        tabHost = findViewById(android.R.id.tabhost);
                        tabHost.setVisibility(View.VISIBLE);
                        tabHost.setup();
                        tabHost.setBackgroundColor(App.themeManager.getColor("Navi_Bg"));
                        // Removes the divider drawn between tabs.
                        tabHost.getTabWidget().setDividerDrawable(null);

                        // Each key becomes the tab's tag. The indicator is inflated without
                        // attaching (false) and filled with the title and the untinted icon.
                        for (String key : tabItems.keySet()) {
                            TabItem item = tabItems.get(key);
                            TabHost.TabSpec spec = tabHost.newTabSpec(key);

                            View indicator = LayoutInflater.from(this)
                                    .inflate(
                                            R.layout.tab_indicator,
                                            tabHost,
                                            false);

                            TextView tv = indicator.findViewById(R.id.title);
                            tv.setText(item.title);
                            tv.setTextColor(App.themeManager.getColor("Font_Navi_Name"));
                            // The retail app id uses text size 8 and other ids 12, in TextView's
                            // default scaled-pixel unit.
                            switch (AppUtils.getAppId(this)) {
                                case "com.zenbetix.retailcompany.hkshopcom":
                                    tv.setTextSize(8);
                                    break;

                                default:
                                    tv.setTextSize(12);
                            }
                            ImageView iv = indicator.findViewById(R.id.icon);
                            iv.setImageBitmap(item.icon);

                            spec.setIndicator(indicator);
                            // Tab content comes from createTabContent on this activity.
                            spec.setContent(this);
                            tabHost.addTab(spec);
                        }

                        // Each tab is 9% of the stored screen height and 20% of the width. Example
                        // with the defaults 1280 x 720: height 115 (115.2 truncated) and width
                        // 144, so five tabs span 720, the full width.
                        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
                            int tabHeight = (int) (prefs.getInt("screenHeight", 1280) * 0.09);
                            tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = tabHeight;

                            int width = (int) (prefs.getInt("screenWidth", 720) * 0.20);
                            tabHost.getTabWidget().getChildAt(i).getLayoutParams().width = width;

                            // Copied into a final local so the anonymous listener can capture it.
                            final int tabPosition = i;

                            // Setting this listener replaces the one TabWidget installs on the tab
                            // view, so the handler switches the tab itself.
                            tabHost.getTabWidget().getChildAt(i).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AppUtils.logEvent("getFragmentManager().getBackStackEntryCount()", getFragmentManager().getBackStackEntryCount() + "");
                                    // Sub-screens are cleared before switching, unless the bottom
                                    // entry's name is part of RegisterFragment.
                                    if (getFragmentManager().getBackStackEntryCount() > 0) {
                                        //We need to check what fragment is in first place of stack, if it is RegisterFragment we block
                                        //When first fragment is not RegisterFragment we do normal
                                        FragmentManager.BackStackEntry bottomEntry = getFragmentManager().getBackStackEntryAt(0);
                                        String bottomEntryName = bottomEntry.getName();
                                        AppUtils.logEvent("bottomEntryName", bottomEntryName);

                                        //If it is RegisterFragment we do nothing
                                        if (!RegisterFragment.class.getSimpleName().contains(bottomEntryName)) {
                                            for (int i = 0; i < getFragmentManager().getBackStackEntryCount(); i++) {

                                                getFragmentManager().popBackStack();

                                                // While on More, each queued pop also resets the
                                                // title to More, clears selectedPosition and
                                                // rebuilds the menu.
                                                if (viewPager.getCurrentItem() == 4){
                                                    titleView.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs), "@bottom_tab_more"));
                                                    selectedPosition = -1;
                                                    // If user change pages, redraw the menu
                                                    invalidateOptionsMenu();
                                                }
                                            }
                                        }
                                    }

                                    //If user clicks on the same tab, reload a web page
                                    if (viewPager.getCurrentItem() == tabPosition) {
                                        // Same tab clicked again: a WebFragment page is reloaded
                                        // through the pager's instance.
                                        int currentIndex = viewPager.getCurrentItem();
                                        Fragment currentFragment = ((TabPagerAdapter2) viewPager.getAdapter()).getItem(currentIndex);
                                        if (currentFragment instanceof WebFragment) {
                                            Object fragment = viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem());
                                            ((WebFragment) fragment).loadPage();
                                        }
                                    } else {
                                        tabHost.setCurrentTab(tabPosition);
                                    }

                                    TabItem item = tabItems.get("" + tabPosition);
                                    // selectTab then moves the pager with animation, scrolls the
                                    // strip and recolours the tabs. On a same-tab click it still
                                    // refreshes the title and the menu.
                                    selectTab(item, true, true);
                                }
                            });
                        }

                        // Touches on the strip are then all consumed by returning true, so it
                        // cannot be dragged; ACTION_UP calls performClick on the strip.
                        if (!allowTabScroll) {
                            tabScrollView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    switch (event.getAction()) {
                                        case MotionEvent.ACTION_UP:
                                            v.performClick();
                                            break;
                                        default:
                                            break;
                                    }
                                    return true;
                                }
                            });
                        }

                        // Restores the tab saved under "Tab" in onSaveInstanceState; a fresh start
                        // uses tab 0.
                        final TabItem tabItem = savedInstanceState == null ?
                                (TabItem) tabAdapter.getItem(0) :
                                (TabItem) tabAdapter.getItem(savedInstanceState.getInt("Tab"));

                        // Applies the initial selection without scrolling the strip.
                        selectTab(tabItem, true, false);
                        getSupportActionBar().setHomeButtonEnabled(false);
                        break;
                    }
                }

                //*****************************************************************************************
                //Reset camera data
                //*****************************************************************************************
                cameraIconData = null;
                // -1 means no talk item; the loop below sets it when one is found.
                App.talkItemIndex = -1;

                //*****************************************************************************************
                //Process all static data
                //*****************************************************************************************
                int size = App.navigation.getLength();
                String viewType;

                SharedPreferences.Editor editor = prefs.edit();
                // APP_Have_Talk is reset to false here and set to true only if a talk item is
                // found; commit writes synchronously.
                editor.putBoolean("APP_Have_Talk", false);
                editor.commit();

                // Walks the whole current navigation list, not just the pages added above, so the
                // talk item may lie beyond the four tab pages.
                for (int i = 0; i < size; i++) {
                    String actionType;

                    String iconId = App.navigation.getIconId(i);
                    String label = App.navigation.getLabel(i);
                    String typeId = App.navigation.getNavAction(i);


                    //Loop to find Camera Menu Data
                    actionType = App.navConfig.getActionType(typeId);
                    viewType = App.navConfig.getViewType(typeId);

                    // A navigation item whose action type is "openCamera" and whose view type is
                    // "cameraView" is the talk item. If several match, the last one wins for the
                    // icon, index, title and label.
                    if (actionType.equals("openCamera") && viewType.equals("cameraView")) {
                        // The raw Base64 string is kept; being non-null, it later enables the talk
                        // menu item.
                        cameraIconData = App.iconStore.getIconData(iconId);
                        //Remember its place
                        App.talkItemIndex = i;
                        //To draw icon data to Talk dialog icon
                        byte[] imageAsBytes = Base64.decode(cameraIconData, Base64.DEFAULT);
                        // The icon is tinted with Header_Font so it stands out on the
                        // header-coloured toolbar.
                        talkIcon = AppUtils.tintBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length), Color.parseColor(App.themeManager.getColorHex("Header_Font")));
                        //Title of Talk Dialog
                        App.talkTitle = App.stringResolver.translate(AppUtils.getLanguage(prefs), label);

                        if (App.talkItemIndex != -1) {
                            // The channel name is the untranslated label, while talkTitle above is
                            // translated.
                            App.channelName = App.navigation.getLabel(App.talkItemIndex);

                            SharedPreferences.Editor talkFlagEditor = prefs.edit();
                            talkFlagEditor.putBoolean("APP_Have_Talk", true);
                            talkFlagEditor.commit();
                        }
                    }
                }

                AppUtils.logEvent(tag, "MainViewPagerAdapter");
                //We choose the adapter used in viewpager
                switch (appConfig.getLayoutMode()) {
                    // The drawer adapter receives this activity and the tab adapter receives
                    // fragmentCallback. Both get the four page lists plus the config objects
                    // stored in App.
                    case drawerMode: {
                        fragmentPagerAdapter = new TabPagerAdapter(
                                this,
                                prefs,
                                AppUtils.getAppId(this),
                                getFragmentManager(),
                                actionTypes,
                                viewTypes,
                                contents,
                                names,
                                App.themeManager,
                                App.stringResolver,
                                App.contactRepository,
                                App.navigation,
                                App.appSettings,
                                App.navConfig,
                                App.loaderMode,
                                appConfig.getBaseUrl(),
                                appConfig.getAppCode());
                        viewPager.setAdapter(fragmentPagerAdapter);
                        break;
                    }

                    case tabMode: {
                        tabPagerAdapter = new TabPagerAdapter2(
                                fragmentCallback,
                                prefs,
                                AppUtils.getAppId(this),
                                getFragmentManager(),
                                actionTypes,
                                viewTypes,
                                contents,
                                names,
                                App.themeManager,
                                App.stringResolver,
                                App.contactRepository,
                                App.navigation,
                                App.appSettings,
                                App.navConfig,
                                App.loaderMode,
                                appConfig.getBaseUrl(),
                                appConfig.getAppCode());
                        viewPager.setAdapter(tabPagerAdapter);
                        AppUtils.getAppId(this).hashCode();
                        // With five pages and a limit of 4, every page stays alive whichever one
                        // is showing.
                        viewPager.setOffscreenPageLimit(4);
                        break;
                    }

                    default:
                        break;
                }
                // Passes the layout-mode code to the custom pager.
                viewPager.setLayout(appConfig.getLayoutMode());

                // Every page change, from a swipe or from setCurrentItem, updates the title, the
                // swipe lock, the tab colours and the menu.
                viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageSelected(int position) {
                        AppUtils.logEvent("position", "" + position);

                        //*************************************************************************************
                        //Change Tab when swipe
                        //*************************************************************************************
                        switch (appConfig.getLayoutMode()) {
                            //****************************************************************************************
                            case (drawerMode): {
                                //we just do a simple naming
                                if (position == 0) {
                                    // In drawer mode, page 0 shows the app name (label 0 for the
                                    // retail app id), and other pages show their navigation label.
                                    switch (AppUtils.getAppId(MainActivity.this)) {
                                        case "com.zenbetix.retailcompany.hkshopcom":
                                            titleView.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs), App.navigation.getLabel(0)));
                                            break;

                                        default:
                                            titleView.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs), appConfig.getAppName()));
                                    }
                                } else {
                                    titleView.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs), App.navigation.getLabel(position)));
                                }

                                //This is for web fragment
                                TabPagerAdapter tabPagerAdapter = (TabPagerAdapter) viewPager.getAdapter();
                                // getItem serves only the type test below; the result decides
                                // whether swiping stays allowed.
                                Object nextFragment = tabPagerAdapter.getItem(position);

                                //If fragment is WebFragment, disable the viewPager scroll
                                if (nextFragment instanceof WebFragment) {
                                    // Web pages lock swiping, except for the sports app id; every
                                    // other page unlocks it.
                                    switch (AppUtils.getAppId(MainActivity.this)) {
                                        case "com.zenbetix.sports.reformabit":
                                            viewPager.setDisableScroll(false);
                                            break;

                                        default:
                                            viewPager.setDisableScroll(true);
                                    }

                                } else {
                                    viewPager.setDisableScroll(false);
                                }
                                break;
                            }
                            //****************************************************************************************
                            case tabMode: {
                                // Only when tabs were built; otherwise nothing happens here beyond
                                // the menu refresh and keyboard step below.
                                if (tabHost != null) {
                                    //for tabMode, we must ask tab to swipe whenever viewpager moves
                                    if (position == 0) {
                                        switch (AppUtils.getAppId(MainActivity.this)) {
                                            case "com.zenbetix.retailcompany.hkshopcom":
                                                titleView.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs), App.navigation.getLabel(0)));
                                                break;

                                            default:
                                                titleView.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs), appConfig.getAppName()));
                                        }
                                    } else if (position == 4) {
                                        titleView.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs), "@bottom_tab_more"));
                                    } else {
                                        titleView.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs), App.navigation.getLabel(position)));
                                    }

                                    //This is for web fragment
                                    TabPagerAdapter2 tabPagerAdapter = (TabPagerAdapter2) viewPager.getAdapter();
                                    Object nextFragment = tabPagerAdapter.getItem(position);

                                    //If fragment is WebFragment, disable the viewPager scroll
                                    if (nextFragment instanceof WebFragment) {
                                        switch (AppUtils.getAppId(MainActivity.this)) {
                                            case "com.zenbetix.sports.reformabit":
                                                viewPager.setDisableScroll(false);
                                                break;

                                            default:
                                                viewPager.setDisableScroll(true);
                                        }

                                    } else {
                                        viewPager.setDisableScroll(false);
                                    }

                                    //additionally, set scroll
                                    int oldSelected = tabHost.getCurrentTab();
                                    // The direction comes from comparing the tab host's current
                                    // tab with the new position.
                                    scrollToTab(oldSelected, position);

                                    // Recolours the tabs the same way selectTab does, because a
                                    // swipe does not go through selectTab.
                                    switch (AppUtils.getAppId(MainActivity.this)) {

                                        case "com.zenbetix.retailcompany.hkshopcom":

                                            for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
                                                TextView tv = tabHost.getTabWidget().getChildAt(i).findViewById(R.id.title); //for Selected Tab
                                                ImageView iv = tabHost.getTabWidget().getChildAt(i).findViewById(R.id.icon); //for Selected Tab

                                                Bitmap bitmap = null;
                                                if (i == position) {
                                                    tv.setTextColor(App.themeManager.getColor("Button_Pri"));

                                                    // Same login precedence as in selectTab: the
                                                    // social-login pair together, or the separate member
                                                    // flag alone.
                                                    if(prefs.getString("FB_Login", App.noTokenKey).equals(App.haveProfileKey) && prefs.getBoolean("Fb_plus_Member_login", false) || prefs.getBoolean("HKShop_Member_login",false )){
                                                        iv.setImageResource(loggedInSelectedTabIcons[i]);
                                                    }else{
                                                        iv.setImageResource(loggedOutSelectedTabIcons[i]);
                                                    }

                                                    if (drawer != null) {
                                                        drawer.setSelection((long) i, false);
                                                    }
                                                } else {
                                                    tv.setTextColor(App.themeManager.getColor("Font_Navi_Name"));
                                                    if(prefs.getString("FB_Login", App.noTokenKey).equals(App.haveProfileKey) && prefs.getBoolean("Fb_plus_Member_login", false) || prefs.getBoolean("HKShop_Member_login",false )){
                                                        iv.setImageResource(loggedInTabIcons[i]);
                                                    }else{
                                                        bitmap = BitmapFactory.decodeResource(getResources(), loggedOutTabIcons[i]);
                                                        bitmap = AppUtils.tintBitmap(bitmap, Color.parseColor(App.themeManager.getColorHex("Font_Navi_List")));
                                                        iv.setImageBitmap(bitmap);
                                                    }

                                                }
                                            }
                                            break;

                                        default:
                                            for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
                                                TextView tv = tabHost.getTabWidget().getChildAt(i).findViewById(R.id.title); //for Selected Tab
                                                ImageView iv = tabHost.getTabWidget().getChildAt(i).findViewById(R.id.icon); //for Selected Tab

                                                if (i == position) {
                                                    tv.setTextColor(App.themeManager.getColor("Header"));
                                                    // The stored icon from tabAdapter is tinted with
                                                    // Header for the selected tab and with
                                                    // Font_Navi_Name for the others.
                                                    iv.setImageBitmap(AppUtils.tintBitmap(((TabItem) tabAdapter.getItem(i)).icon, Color.parseColor(App.themeManager.getColorHex("Header"))));

                                                    if (drawer != null) {
                                                        drawer.setSelection((long) i, false);
                                                    }
                                                } else {
                                                    tv.setTextColor(App.themeManager.getColor("Font_Navi_Name"));
                                                    iv.setImageBitmap(AppUtils.tintBitmap(((TabItem) tabAdapter.getItem(i)).icon, Color.parseColor(App.themeManager.getColorHex("Font_Navi_Name"))));
                                                }
                                            }
                                    }

                                    // Position 4 is More, which has no navigation item of its own,
                                    // so no sub-page is marked as selected.
                                    if (position == 4) {
                                        selectedPosition = -1;
                                    } else {
                                        selectedPosition = position;
                                    }
                                }
                                break;
                            }
                            //****************************************************************************************
                            default:
                        }

                        // If user change pages, redraw the menu
                        invalidateOptionsMenu();

                        // Hides the soft keyboard after a page change, but only when a focused
                        // view with a window token exists.
                        if (currentActivity != null && currentActivity.getCurrentFocus() != null && currentActivity.getCurrentFocus().getWindowToken() != null) {
                            //Force to hide soft keyboard when swipe pager
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                });

                AppUtils.logEvent(tag, "StatusBarColor");
                //*****************************************************************************************
                //For Android Version Greater Than LOLLIPOP
                //*****************************************************************************************
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String headerColorHex = App.themeManager.getColorHex("Header");
                    int statusBarColor = Color.parseColor(headerColorHex);
                    // The status bar gets a darker shade of the Header colour; setStatusBarColor
                    // exists from API 21 (Lollipop), which the check above ensures.
                    statusBarColor = AppUtils.darkenColor(statusBarColor);
                    getWindow().setStatusBarColor(statusBarColor);
                } else /*For Android Version Below LOLLIPOP*/ if (drawerBuilder != null) {
                    // Below Lollipop in drawer mode, the builder is told not to use a translucent
                    // status bar.
                    drawerBuilder.withTranslucentStatusBar(false);
                }

                // Created last, so it exists only if every step above succeeded.
                loadingDialog = new LoadingDialog(this, "main", App.themeManager);
            }


        } catch (Exception ex) {
            ex.printStackTrace();
            // Any setup exception ends here and closes the activity after the stack trace is
            // printed.
            this.finish();
        }
        AppUtils.logEvent(tag, "onCreate End");
    }


    /**
     * Rebuilt on every invalidateOptionsMenu call. The talk entry is hidden when there is no talk
     * navigation item. Otherwise chat loading starts if needed, and the entry shows either an info
     * icon (talk page in view) or the talk icon (elsewhere), each with its own click handler.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){

        getMenuInflater().inflate(R.menu.main_single_icon, menu);
        AppUtils.logEvent("onCreateOptionsMenu", "onCreateOptionsMenu");

        // cameraIconData is set in onCreate only when a talk item was found.
        if (cameraIconData == null) {
            menu.findItem(R.id.talk).setVisible(false);
        } else {
            //Just setup the talkTask
            if (App.chatHistory == null && AppUtils.isOnline(this)
                    && (talkTask == null || talkTask.getStatus() != AsyncTask.Status.PENDING
                    && talkTask.getStatus() != AsyncTask.Status.RUNNING)) {
                // A new task starts only if history is missing, the device is online, and either
                // no task exists or the last one is neither PENDING nor RUNNING (&& binds tighter
                // than ||). The task reports back to onComplete through this listener.
                talkTask = new LoadChatTask(this, this, AppUtils.getAndroidId(this), App.channelName);

                //Execute Task
                talkTask.execute();
            }


            menu.findItem(R.id.talk).setVisible(true);
            //*************************************************************************************
            //Talk Menu
            //*************************************************************************************
            switch (appConfig.getLayoutMode()) {
                //****************************************************************************************
                case drawerMode:
                    // Drawer mode: on the talk page the icon becomes an info icon that opens the
                    // ChatFragment's info dialog.
                    if (App.talkItemIndex != -1 && viewPager.getCurrentItem() == App.talkItemIndex) {

                        //Change Menu icon to info icon
                        menu.findItem(R.id.talk).setIcon(
                                AppUtils.scaledDrawableFromResource(
                                        getResources(),
                                        R.drawable.info, 0.6f, 0.6f));

                        MenuItem menuItem = menu.findItem(R.id.talk);

                        // Checked again at click time; the page at the talk index is cast to
                        // ChatFragment.
                        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                AppUtils.logEvent("menu talk", "clicked");
                                //Call ChatFragment to display the info dialog
                                if (viewPager.getCurrentItem() == App.talkItemIndex) {
                                    ((ChatFragment) ((TabPagerAdapter) viewPager.getAdapter()).getItem(viewPager.getCurrentItem())).showInfoDialog(MainActivity.this, App.talkItemIndex);
                                }

                                return true;
                            }
                        });
                    } else {
                        //Just set icon to talk
                        menu.findItem(R.id.talk).setIcon(
                                AppUtils.scaledDrawableFromBitmap(
                                        getResources(),
                                        talkIcon, 1.8f, 1.8f));

                        // Elsewhere the talk icon, scaled 1.8 times, opens the talk dialog.
                        MenuItem menuItem = menu.findItem(R.id.talk);
                        //Action when Click
                        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                AppUtils.logEvent("menu talk", "clicked");
                                showTalkDialog();

                                return true;
                            }
                        });

                    }
                    break;
                //****************************************************************************************
                case tabMode:

                    //Check position
                    AppUtils.logEvent("App.talkItemIndex, position", "" + App.talkItemIndex + " " + selectedPosition);
                    // && binds before ||. The info icon is used when the talk page is the current
                    // pager page and that page is not More, or when More is current and
                    // selectedPosition holds the talk item. Example: talk index 6, pager on 4 and
                    // selectedPosition 6 gives the info icon; talk index 2 with the pager on 2
                    // does too.
                    if (App.talkItemIndex != -1 && viewPager.getCurrentItem() == App.talkItemIndex && viewPager.getCurrentItem() != 4 || App.talkItemIndex != -1 && selectedPosition == App.talkItemIndex && viewPager.getCurrentItem() == 4) {

                        //Change Menu icon to info icon
                        menu.findItem(R.id.talk).setIcon(
                                AppUtils.scaledDrawableFromResource(
                                        getResources(),
                                        R.drawable.info, 0.6f, 0.6f));

                        MenuItem menuItem = menu.findItem(R.id.talk);

                        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                AppUtils.logEvent("menu talk", "clicked");
                                // Positions from 4 on are items beyond the first four tab pages,
                                // reached through More. The pager has only five pages, so those
                                // items cannot be looked up in the adapter and the activity's own
                                // dialog is used. Lower positions ask the ChatFragment at that
                                // pager position.
                                if (selectedPosition >= 4) {
                                    AppUtils.logEvent("position", "" + selectedPosition);
                                    AppUtils.logEvent("check", "true");
                                    showInfoDialog(MainActivity.this, App.talkItemIndex);
                                } else {
                                    ((ChatFragment) tabPagerAdapter.getItem(selectedPosition)).showInfoDialog(MainActivity.this, App.talkItemIndex);
                                }
                                return true;
                            }
                        });
                    } else {
                        //Just set icon to talk
                        menu.findItem(R.id.talk).setIcon(
                                AppUtils.scaledDrawableFromBitmap(
                                        getResources(),
                                        talkIcon, 1.8f, 1.8f));

                        MenuItem menuItem = menu.findItem(R.id.talk);
                        //Action when Click
                        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                AppUtils.logEvent("menu talk", "clicked");
                                showTalkDialog();

                                return true;
                            }
                        });
                    }

                    break;
                default:
            }
        }

        // Returning true displays the menu.
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The receiver is registered in onStart, once: a registration left from an earlier start is
        // dropped first. It is unregistered in onDestroy. With LocalBroadcastManager, it receives
        // broadcasts from this app only.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(
                notificationReceiver,
                new IntentFilter(NotificationReceiver.messageAction)
        );
    }

    /**
     * Only logs before the default resume handling.
     */
    @Override
    protected void onResume() {
        Log.i(tag, "onResume");
        super.onResume();
    }

    /**
     * Logs each fragment attach, then applies the default handling.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        Log.i(tag, "onAttachFragment");

        super.onAttachFragment(fragment);
    }

    /**
     * Logs and returns the superclass result; no extra state is kept across configuration changes
     * here.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        Log.i(tag, "onRetainCustomNonConfigurationInstance");

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Clears the app cache, stops listening for notification broadcasts and cancels any chat task.
     * cancel(true) may interrupt the task's thread if it is running.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        AppUtils.logEvent(tag, "onDestroy");
        AppUtils.clearAppCache();

        if (notificationReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        }

        if (talkTask != null) {
            talkTask.cancel(true);
            talkTask = null;
        }

        // Only a request; the runtime may ignore it.
        System.gc();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The drawer's and the account header's saveInstanceState each return the bundle to continue
        // with. The chain keeps both states, and super receives the final bundle.
        Bundle target = outState;
        if (drawer != null) {
            // save the navigation to bundle first
            target = drawer.saveInstanceState(outState);
        }
        if (accountHeader != null) {
            target = accountHeader.saveInstanceState(target);
        }

        // Read back as "Tab" in onCreate to reselect the same tab.
        if (tabHost != null) {
            // save last tab index
            target.putInt("Tab", tabHost.getCurrentTab());
        }

        super.onSaveInstanceState(target);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Swiping past the first or the last page does nothing.
     */
    @Override
    public void onSwipeOutFirst() {
    }

    @Override
    public void onSwipeOutLast() {
    }
}
