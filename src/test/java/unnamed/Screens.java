package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralevan.view.product.PaymentActivity;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.AppServer;
import standin.ShopActions;

/**
 * What the tests of the main screen's sections do as a user: open a section, find its page, read
 * what it shows, pay at the checkout.
 */
public class Screens {

    /** Opens the drawer with the toolbar's menu button and chooses the section in it. */
    static void choose(Activity main, String section) throws Exception {
        navigationButton(main.findViewById(R.id.toolbar)).performClick();
        View drawer = main.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_slider_layout);
        View target = AppRun.found("the drawer shows \"" + section + "\"", () -> AppRun.findText(drawer, section));
        while (!target.isClickable()) target = (View) target.getParent();
        target.performClick();
        // The drawer slides shut before the user goes on (a back press would close it instead).
        View slider = drawer;
        while (!(slider.getParent() instanceof DrawerLayout)) slider = (View) slider.getParent();
        DrawerLayout layout = (DrawerLayout) slider.getParent();
        View sliding = slider;
        AppRun.until("the drawer closes", () -> !layout.isDrawerVisible(sliding));
    }

    /**
     * Launches the app (as the launch given does) while Facebook holds the session of a member
     * who logged in before this start, so no login screen of this run waits for the result.
     */
    static Activity launchLoggedIn(Callable<Activity> launch) throws Exception {
        LoginManager.getInstance().registerCallback(null, null);
        LoginManager.getInstance().logInWithReadPermissions(null, Arrays.asList("public_profile", "email"));
        Activity main = launch.call();
        assertTrue(drawerRows(main).contains("My account"));
        return main;
    }

    /** Opens the drawer as a user does, with the toolbar's menu button. */
    public static void openDrawer(Activity main) throws Exception {
        navigationButton(main.findViewById(R.id.toolbar)).performClick();
        AppRun.until("the drawer opens", () -> AppRun.findText(main.getWindow().getDecorView(), "Settings") != null);
    }

    /** The toolbar's navigation button (the drawer's menu button, or the arrow back). */
    static View navigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) return toolbar.getChildAt(i);
        }
        throw new AssertionError("no navigation button");
    }

    /** The drawer's rows, in order: each row's name, "—" for a divider. */
    static List<String> drawerRows(Activity main) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = main.findViewById(R.id.material_drawer_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.material_drawer_name);
            rows.add(name == null ? "—" : name.getText().toString());
        }
        return rows;
    }

    /** The drawer's row of that name, or null. */
    static View drawerRow(Activity main, String name) {
        RecyclerView list = main.findViewById(R.id.material_drawer_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.material_drawer_name);
            if (text != null && name.contentEquals(text.getText())) return list.getChildAt(i);
        }
        return null;
    }

    /** The icon of a drawer item, beside its name. */
    static ImageView drawerIcon(View name) {
        View row = (View) name.getParent();
        while (row.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_icon) == null) row = (View) row.getParent();
        return row.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_icon);
    }

    /** Taps the row of a list that shows the text, as the list does when its row is tapped. */
    static void tapRow(Activity main, String text) throws Exception {
        View row = AppRun.found("\"" + text + "\" shows", () -> AppRun.findText(main.getWindow().getDecorView(), text));
        while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown fragment of the type, once it shows (a pager page, a full-screen page). */
    static <T extends Fragment> T page(Activity main, Class<T> type) throws Exception {
        return AppRun.found("a " + type.getSimpleName() + " shows", () -> shown(main, type));
    }

    /** The app's fragment of the type that has its view (shown or not), or null. */
    static <T extends Fragment> T withView(Activity main, Class<T> type) {
        for (Fragment fragment : main.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.getView() != null) return type.cast(fragment);
        }
        return null;
    }

    static <T extends Fragment> T shown(Activity main, Class<T> type) {
        Fragment top = main.getFragmentManager().findFragmentById(R.id.fragment_container);
        if (type.isInstance(top) && top.getView() != null) return type.cast(top);
        for (Fragment fragment : main.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isResumed() && fragment.getView() != null
                    && fragment.getUserVisibleHint()) return type.cast(fragment);
        }
        return null;
    }

    static String title(Activity main) {
        return ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Scrolls the list to the row and gives its view. */
    static View row(RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        AppRun.until("row " + position + " shows", () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The texts of one view of each row of the list. */
    static List<String> texts(RecyclerView list, int id) throws Exception {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView text = row(list, i).findViewById(id);
            texts.add(text == null ? null : text.getText().toString());
        }
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        return texts;
    }

    /** The page of the pager at that index, once the pager has laid it out; else null. */
    static View pageAt(ViewPager pager, int index) {
        if (pager.getWidth() == 0) return null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == index * pager.getWidth()) return pager.getChildAt(i);
        }
        return null;
    }

    /**
     * Pulls the page down to refresh it: the layout calls its listener once its spinner has
     * moved into place, which a pull here doesn't set off, so the listener is called as it does.
     */
    static void pullToRefresh(SwipeRefreshLayout layout) {
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(layout, "mListener");
        layout.setRefreshing(true);
        listener.onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent as the started activity gets it on a device: its extras written to a parcel and read back. */
    static Intent acrossProcesses(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** The platform's media player, prepared with the video (Robolectric plays nothing). */
    static MediaPlayer platformPlayer(String url) throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(120000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(url);
        player.prepare();
        return player;
    }

    /**
     * The address of a file of stubs/data/files that comes over a slow network: the server
     * stand-in sends it once the gate opens. Asked counts down when the app asks for it.
     */
    static String slowFile(AppServer server, String name, CountDownLatch gate, CountDownLatch asked) {
        server.context("/slow/", exchange -> {
            asked.countDown();
            new Thread(() -> {
                try (InputStream in = new URL(server.data.fileUrl(name)).openStream()) {
                    gate.await();
                    byte[] body = in.readAllBytes();
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                    exchange.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        });
        return server.data.fileUrl(name).replace("/files/", "/slow/");
    }

    /**
     * Taps a voice message's icon; the player, once it plays the clip. The clip takes two seconds
     * to load (Robolectric's player waits them out on the thread that prepares it): the screen
     * doesn't wait for it.
     */
    static MediaPlayer tapToPlay(View icon) throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 2000));
        AppRun.pause();
        long tapped = SystemClock.uptimeMillis();
        icon.performClick();
        assertTrue("the screen waited for the clip to load", SystemClock.uptimeMillis() - tapped < 2000);
        AppRun.until("the clip plays", () -> players.get(0).isPlaying());
        return players.get(0);
    }

    /** The fill colour of a chat row's bubble. */
    static int bubbleColour(View row) {
        return ((GradientDrawable) ((View) row.findViewById(R.id.TextView03).getParent()).getBackground()).getColor().getDefaultColor();
    }

    /** Whether the dialog shown last is showing the text. */
    static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && AppRun.findText(dialog.getWindow().getDecorView(), text) != null;
    }

    /**
     * Presses the back key on a view that has the focus, as View.dispatchKeyEvent does: the
     * view's key listener first (Robolectric's WebView hands no key to it), with the key going
     * down and then up. Whether it took the key going down.
     */
    static boolean pressBack(View view) {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        View.OnKeyListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "mListenerInfo"), "mOnKeyListener");
        boolean taken = listener.onKey(view, KeyEvent.KEYCODE_BACK, back);
        listener.onKey(view, KeyEvent.KEYCODE_BACK, KeyEvent.changeAction(back, KeyEvent.ACTION_UP));
        shadowOf(Looper.getMainLooper()).idle();
        return taken;
    }

    /** Forgets the activities the app started so far (a permission request at the start …). */
    static void forgetStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // dropped
        }
    }

    /** Installs an app on the device with an activity that takes the action on the scheme. */
    static void install(String pkg, String action, String scheme) throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        packages.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        packages.addIntentFilterForActivity(activity, filter);
    }

    // ---- the checkout

    /** Taps Pay: the order is made and its checkout page opens over the screen. */
    static WebView checkoutPage(AppServer server, PaymentActivity pay) throws Exception {
        int orders = server.shop.orders.size();
        AppRun.tap(pay.findViewById(R.id.submitButton));
        AppRun.until("the checkout page opens", () -> pay.findViewById(R.id.content_frame3) != null
                && pay.findViewById(R.id.webview) != null && shadowOf((WebView) pay.findViewById(R.id.webview)).getLastLoadedUrl() != null);
        assertEquals(orders + 1, server.shop.orders.size());
        WebView web = pay.findViewById(R.id.webview);
        assertEquals(server.url(AppServer.API).replace("/api/app.php", "/checkout/express?token=" + lastOrder(server).token),
                shadowOf(web).getLastLoadedUrl());
        return web;
    }

    /**
     * The payer follows the checkout page's Cancel link: the page is read and the link asked for
     * from the server by the test, as the payer's browser would, and the web view then finishes
     * loading it.
     */
    static void payerCancels(WebView web) throws Exception {
        String page = get(shadowOf(web).getLastLoadedUrl());
        assertTrue(page.contains("This checkout takes no payment."));
        Matcher href = Pattern.compile("id=\"cancel\" href=\"([^\"]+)\"").matcher(page);
        assertTrue(href.find());
        load(web, href.group(1).replace("&amp;", "&"));
    }

    /**
     * The payment service's redirect after a payment, the test's own step once it has paid the
     * order with {@code server.shop.pay}: the checkout page goes to the order's return address.
     */
    static void paymentServiceReturns(AppServer server, WebView web, ShopActions.Order order) throws Exception {
        load(web, server.url(AppServer.API) + "?token=" + order.token + "&action=doExpressCheckoutPayment&PayerID=PAYER1");
    }

    private static void load(WebView web, String url) throws Exception {
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        get(url);
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        web.loadUrl(url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ShopActions.Order lastOrder(AppServer server) {
        List<ShopActions.Order> orders = server.shop.orders;
        return orders.get(orders.size() - 1);
    }

    /**
     * Places an order of the cart at the checkout of the server's base, for the member logged in
     * with Facebook, as the app's checkout does. The order's id.
     */
    static String placeOrder(AppServer server, String base, String appId, JSONObject cart) throws Exception {
        String form = "appId=" + appId + "&loginType=FB&loginId=" + LoginManager.LOCAL_USER_ID
                + "&accessToken=" + AccessToken.getCurrentAccessToken().getToken()
                + "&cartJson=" + URLEncoder.encode(cart.toString(), "UTF-8");
        HttpURLConnection http = (HttpURLConnection) new URL(server.url(base) + "?action=createOrder").openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data").getString("orderId");
        }
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
