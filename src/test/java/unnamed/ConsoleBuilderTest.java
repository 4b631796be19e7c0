/*
 * Drives the console's screens under Robolectric against the test server held in the inherited
 * server field. Each test launches the login splash and logs in with logIn, then console turns the
 * queued intent into the app list. From there, open and mainOf take it into an app's splash and
 * main screen, or messageDialog opens the device-switch dialog. Every step takes the intent the
 * previous screen queued via AppRun.nextStarted and starts that activity itself, so the helpers
 * must run in the order login, list, splash, main. The server's request log and its per-app device
 * sets are the shared state the tests read and change to check what the console asked for.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dralevan.FirstStage.FirstSplashActivity;
import com.dralevan.FirstStage.ManagerActivity;
import com.dralevan.FirstStage.SecondSplashActivity;
import com.dralevan.SecondStage.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The builder console (app id com.zenbetix.appbuilder.manager): log in on the splash's form, the
 * account's apps, opening one in admin, demo or promote mode, and the devices that receive each
 * app's customer messages.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConsoleBuilderTest extends AppRun.ServerTest {

    /**
     * The account's e-mail and password as the test server knows them; logIn types them into the
     * form.
     */
    private static final String OWNER = "owner@studio.example", OWNER_PASSWORD = "bake-2024";
    /**
     * Application ids the server keys its device registrations by; BAKERY also appears in the
     * admin page's query string.
     */
    private static final String BAKERY = "com.example.bakery", FLORIST = "com.example.florist", GYM = "com.example.gym";
    /** The colours of the placeholder images: the apps' icons and their splash images. */
    private static final int ORANGE = 0xF08C14, PINK = 0xE65AA0, TEAL = 0x149696, BROWN = 0x78461E, NAVY = 0x141E6E;

    /** Starts the console from the launcher: it shows the login form. */
    private static FirstSplashActivity launch() {
        // ACTION_MAIN starts the splash the way a launcher icon would.
        return AppRun.start(FirstSplashActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    /** Fills the form and taps "Log in" as a user does (the button drops taps in its first second). */
    private static void logIn(Activity login, String email, String password) throws Exception {
        ((EditText) login.findViewById(R.id.loginEdit)).setText(email);
        ((EditText) login.findViewById(R.id.passwordEdit)).setText(password);
        // Two seconds of main-looper time pass before the tap, which is past the button's guard;
        // tapping straight after setText would be dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppRun.tap(login, "Log in");
    }

    /** Logs in from the launcher and opens the console's app list. */
    private static ManagerActivity console(String email, String password) throws Exception {
        logIn(launch(), email, password);
        // A successful login queues ManagerActivity; the test starts it from that intent itself.
        Intent next = AppRun.nextStarted();
        assertEquals(ManagerActivity.class.getName(), next.getComponent().getClassName());
        ManagerActivity manager = AppRun.start(ManagerActivity.class, next);
        // The rows arrive asynchronously, so this waits until the RecyclerView has laid out at
        // least one child before returning.
        AppRun.until("the apps show", () -> rows(manager).getChildCount() > 0);
        return manager;
    }

    private static RecyclerView rows(ManagerActivity manager) {
        // getChildCount and getChildAt on this view see only laid-out rows, so the helpers here
        // find rows by child index, not adapter position.
        return manager.findViewById(R.id.list_view);
    }

    /** The row of the app with this name. */
    private static View row(ManagerActivity manager, String name) {
        // Scans the laid-out children in order and returns the first whose subtree shows the name.
        for (int i = 0; i < rows(manager).getChildCount(); i++) {
            View row = rows(manager).getChildAt(i);
            if (AppRun.findText(row, name) != null) return row;
        }
        // Null when no row shows the name, which the tests use to check that an app is absent from
        // a list.
        return null;
    }

    /** Whether the image shows a picture whose centre has about this colour. */
    private static boolean shows(ImageView image, int rgb) {
        Drawable drawable = image.getDrawable();
        // A missing drawable or a non-bitmap one counts as not showing, so a poll through
        // AppRun.until keeps waiting until the picture arrives.
        if (!(drawable instanceof BitmapDrawable)) return false;
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // Samples one pixel at the centre, for example (50, 50) in a 100x100 bitmap, so only the
        // middle of the picture has to match.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Each channel must differ by less than 12: an expected red of 200 accepts 189 to 211 and
        // rejects 188.
        return Math.abs(Color.red(pixel) - Color.red(rgb)) < 12 && Math.abs(Color.green(pixel) - Color.green(rgb)) < 12
                && Math.abs(Color.blue(pixel) - Color.blue(rgb)) < 12;
    }

    /** Taps an app in the list and returns its splash. */
    private static SecondSplashActivity open(ManagerActivity manager, String name) throws Exception {
        // Tapping the row's text queues the app's splash.
        AppRun.tap(manager, name);
        Intent next = AppRun.nextStarted();
        assertEquals(SecondSplashActivity.class.getName(), next.getComponent().getClassName());
        return AppRun.start(SecondSplashActivity.class, next);
    }

    /** Follows an app's splash into its main screen. */
    private static MainActivity mainOf(SecondSplashActivity splash, int mode) throws Exception {
        // The splash queues the main screen on its own after loading; the -1 default makes a
        // missing adminMode extra fail the mode check.
        Intent next = AppRun.nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(mode, next.getIntExtra("adminMode", -1));
        // The splash is expected to be closing once it has handed over.
        assertTrue(splash.isFinishing());
        return AppRun.start(MainActivity.class, next);
    }

    @Test
    public void logInWithTheAccountsEmailAndPasswordOpensItsConsoleAndIsRememberedOnTheForm() throws Exception {
        FirstSplashActivity login = launch();
        // The login field's hint text is part of the form's expected content.
        assertEquals("e.g. login@studio.example", ((EditText) login.findViewById(R.id.loginEdit)).getHint().toString());
        logIn(login, OWNER, OWNER_PASSWORD);

        Intent next = AppRun.nextStarted();
        assertEquals(ManagerActivity.class.getName(), next.getComponent().getClassName());
        // The app list travels as a parcelable extra, together with the admin token the server
        // issued for the account.
        DemoList apps = next.getParcelableExtra("DemoListObject");
        assertEquals(3, apps.getAppCount());
        assertEquals("adm-7f3a91c2", apps.adminToken);
        // The login must have gone through the server's demoLogin call.
        assertTrue(server.log().contains("api demoLogin"));

        // The next start fills the form with the last login.
        login.finish();
        // The first splash is finished, so this launch is a fresh activity whose fields can only
        // come from the saved login.
        FirstSplashActivity again = launch();
        assertEquals(OWNER, ((EditText) again.findViewById(R.id.loginEdit)).getText().toString());
        assertEquals(OWNER_PASSWORD, ((EditText) again.findViewById(R.id.passwordEdit)).getText().toString());
    }

    @Test
    public void aWrongPasswordAnUnknownEmailOrAnEmptyFieldIsRefusedAndNoNetworkShowsTheDialog() throws Exception {
        FirstSplashActivity login = launch();
        // A wrong password and an unknown e-mail both reach the server and are both refused.
        String[][] refused = {{OWNER, "bake-2025"}, {"nobody@studio.example", OWNER_PASSWORD}};
        for (String[] credentials : refused) {
            int asked = server.log().size();
            logIn(login, credentials[0], credentials[1]);
            // Waits for a new log entry and the refusal toast together; resetting the toast
            // afterwards keeps the previous round's toast from satisfying the next round at once.
            AppRun.until("the server answers", () -> server.log().size() > asked && "Please try again".equals(ShadowToast.getTextOfLatestToast()));
            ShadowToast.reset();
        }

        // The empty-field attempts and the offline attempt must not reach the server, so the log
        // size taken here is compared at the end.
        int asked = server.log().size();
        logIn(login, OWNER, "");
        // Checked straight after the tap without waiting: the empty-field refusal happens before
        // any server call.
        assertEquals("Please fill in account name and pw", ShadowToast.getTextOfLatestToast());
        logIn(login, "", OWNER_PASSWORD);
        assertEquals("Please fill in account name and pw", ShadowToast.getTextOfLatestToast());

        // With the network off the login shows the No Network dialog, sends no request and starts
        // no activity.
        AppRun.network(false);
        logIn(login, OWNER, OWNER_PASSWORD);
        Dialog dialog = AppRun.dialog();
        assertEquals("No Network", Screens.text(dialog, cn.pedant.SweetAlert.R.id.title_text));
        assertEquals(asked, server.log().size());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void theConsoleListsTheAccountsAppsWithTheirIconsNamesAndModes() throws Exception {
        ManagerActivity manager = console(OWNER, OWNER_PASSWORD);

        assertEquals("Builderly Admin", Screens.text(manager, R.id.toolbar_title));
        // The adapter holds all three apps, and the laid-out rows are then read by index in this
        // order.
        assertEquals(3, rows(manager).getAdapter().getItemCount());
        String[][] apps = {{"Corner Bakery", "(Admin Mode)"}, {"Petal Florist", "(Preview Mode)"}, {"Harbour Gym", "(Clean Mode)"}};
        int[] icons = {ORANGE, PINK, TEAL};
        for (int i = 0; i < apps.length; i++) {
            View row = rows(manager).getChildAt(i);
            assertEquals(apps[i][0], Screens.text(row, R.id.row_title));
            assertEquals(apps[i][1], Screens.text(row, R.id.row_mode));
            // Copied into a local so the lambda captures an effectively final value.
            int icon = icons[i];
            AppRun.until(apps[i][0] + "'s icon shows", () -> shows(row.findViewById(R.id.row_icon), icon));
        }
        // The admin app this device receives messages for carries the message mark.
        assertEquals(View.VISIBLE, row(manager, "Corner Bakery").findViewById(R.id.row_manager).getVisibility());
        assertEquals(View.GONE, row(manager, "Petal Florist").findViewById(R.id.row_manager).getVisibility());

        // Another account, whose "e-mail:password" is 50 characters long, lists its own apps.
        manager.finish();
        ManagerActivity agency = console("agency.accounts@shops-and-studios.example", "shops-4u");
        // The agency lists two apps, and Harbour Gym is in admin mode for this account.
        assertEquals(2, rows(agency).getAdapter().getItemCount());
        assertNotNull(row(agency, "Petal Florist"));
        assertEquals("(Admin Mode)", Screens.text(row(agency, "Harbour Gym"), R.id.row_mode));
        assertNull(row(agency, "Corner Bakery"));
    }

    @Test
    public void anAdminAppOpensWithItsIconAndSplashThenItsMainScreenInAdminMode() throws Exception {
        ManagerActivity manager = console(OWNER, OWNER_PASSWORD);
        SecondSplashActivity splash = open(manager, "Corner Bakery");

        ImageView image = splash.findViewById(R.id.splashscreen);
        // The same ImageView first shows the app's icon and later its splash image, so the two are
        // awaited in that order.
        AppRun.until("the app's icon shows", () -> shows(image, ORANGE));
        AppRun.until("the app's splash shows", () -> shows(image, BROWN));
        // Opening in admin mode stores the account's admin token in the shared preferences the
        // app's pages read.
        assertEquals("adm-7f3a91c2", AppRun.prefs().getString("admin_token", null));
        MainActivity main = mainOf(splash, SplashLoader.MODE_ADMIN);

        // The app's own configuration: its name, colour and sections in the drawer.
        assertEquals("Corner Bakery", Screens.text(main, R.id.toolbar_title));
        // The toolbar colour comes from the app's configuration fetched from the server.
        assertEquals(Color.parseColor("#8D5524"), ((ColorDrawable) main.findViewById(R.id.toolbar).getBackground()).getColor());
        // The first section loads asynchronously, so its text is polled for.
        AppRun.until("the first section shows", () -> AppRun.findText(main.getWindow().getDecorView(), "Corner Bakery, Main Street") != null);
        assertTrue(server.log().contains("api getAppConfig"));

        // In admin mode the app's web pages open with the account's admin token.
        Screens.choose(main, "Customer messages");
        WebView web = Screens.page(main, WebFragment.class).getView().findViewById(R.id.webview);
        // In admin mode the page URL carries the appId and the stored admin token as query
        // parameters.
        assertEquals(server.data.fileUrl("builder-bakery-messages.html") + "?appId=" + BAKERY + "&token=adm-7f3a91c2",
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aDemoAppOpensWithoutItsSplashInTabsAndAPromotedAppWithItsSplash() throws Exception {
        // A stale token is planted so the test can see demo mode overwrite it with an empty
        // string.
        AppRun.prefs().edit().putString("admin_token", "left-from-before").commit();
        ManagerActivity manager = console(OWNER, OWNER_PASSWORD);

        SecondSplashActivity florist = open(manager, "Petal Florist");
        ImageView image = florist.findViewById(R.id.splashscreen);
        AppRun.until("the app's icon shows", () -> shows(image, PINK));
        MainActivity demo = mainOf(florist, SplashLoader.MODE_DEMO);
        // After the hand-over the image still shows the icon: the splash image did not replace it
        // in demo mode.
        assertTrue(shows(image, PINK));
        assertEquals("", AppRun.prefs().getString("admin_token", null));
        // A demo app's sections appear as these five tabs.
        for (String tab : new String[]{"Our shop", "Contact us", "About us", "Delivery", "More"}) {
            assertNotNull(tab, AppRun.findText(demo.findViewById(android.R.id.tabs), tab));
        }
        assertEquals("Petal Florist", Screens.text(demo, R.id.toolbar_title));
        AppRun.tap(demo, "About us");
        WebView web = Screens.page(demo, WebFragment.class).getView().findViewById(R.id.webview);
        // In demo mode the page URL has no appId or token parameters.
        assertEquals(server.data.fileUrl("builder-florist-about.html"), shadowOf(web).getLastLoadedUrl());
        // Closing the demo leaves the same console list to open the next app from.
        demo.finish();

        SecondSplashActivity gym = open(manager, "Harbour Gym");
        ImageView gymImage = gym.findViewById(R.id.splashscreen);
        // The promoted app shows its splash image before handing over.
        AppRun.until("the app's splash shows", () -> shows(gymImage, NAVY));
        MainActivity promoted = mainOf(gym, SplashLoader.MODE_PROMOTE);
        assertEquals("Harbour Gym", Screens.text(promoted, R.id.toolbar_title));
    }

    @Test
    public void backWhileTheAppsIconLoadsLeavesWithoutOpeningTheApp() throws Exception {
        ManagerActivity manager = console(OWNER, OWNER_PASSWORD);
        // The icon is slow to come: the user goes back before it has.
        CountDownLatch asked = new CountDownLatch(1);
        // asked signals that the icon request reached the server; answer holds the response back
        // until the test releases it, and the 30-second cap frees the server thread if it is never
        // released.
        CountDownLatch answer = new CountDownLatch(1);
        server.context("/files/builder-bakery-orange-circle.png", exchange -> {
            asked.countDown();
            try {
                answer.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // A response length of -1 sends a 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        AppRun.tap(manager, "Corner Bakery");
        // Built through a controller so the test can drive the splash's lifecycle to destroy by
        // hand.
        ActivityController<SecondSplashActivity> splash = Robolectric.buildActivity(SecondSplashActivity.class, AppRun.nextStarted()).setup();
        int requests;
        try {
            AppRun.until("the icon is asked for", () -> asked.getCount() == 0);
            // The request count once the icon request is in; any later request would show the
            // splash carried on after leaving.
            requests = server.log().size();
            // The loading dialog hands the back press on to the splash, which leaves.
            ShadowDialog.getLatestDialog().onBackPressed();
            splash.pause().stop().destroy();
        } finally {
            // Releasing in finally frees the held server thread even when a step above fails.
            answer.countDown();
        }
        // Polls for three seconds of real time so that a late response, and anything it would
        // trigger, has time to show.
        long end = System.currentTimeMillis() + 3000;
        AppRun.until("three seconds pass", () -> System.currentTimeMillis() > end);
        assertEquals(requests, server.log().size());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void theFirstRunRegistersThisDeviceForTheAccountsAdminAppsOnlyOnce() throws Exception {
        ManagerActivity manager = console(OWNER, OWNER_PASSWORD);

        // The first run registers this device only for the app the account administers.
        assertTrue(server.builder.devicesOf(BAKERY).contains(AppRun.DEVICE_ID));
        assertFalse(server.builder.devicesOf(FLORIST).contains(AppRun.DEVICE_ID));
        assertFalse(server.builder.devicesOf(GYM).contains(AppRun.DEVICE_ID));
        // The default of true makes a missing flag read as a first run, so false proves the run
        // stored it.
        assertFalse(AppRun.prefs().getBoolean("DemofirstTimeOperation", true));

        // Later runs leave the registrations as the server keeps them.
        server.builder.devicesOf(BAKERY).remove(AppRun.DEVICE_ID);
        manager.finish();
        int asked = server.log().size();
        ManagerActivity again = console(OWNER, OWNER_PASSWORD);
        // Only the requests made during the second login are examined.
        List<String> log = server.log().subList(asked, server.log().size());
        assertFalse(log.contains("api updateAdminDevice"));
        assertFalse(server.builder.devicesOf(BAKERY).contains(AppRun.DEVICE_ID));
        // With the registration gone on the server, the row shows no message mark.
        assertEquals(View.GONE, row(again, "Corner Bakery").findViewById(R.id.row_manager).getVisibility());
    }

    /** Opens the console's message dialog from its toolbar and returns its rows' texts. */
    private static ListTexts messageDialog(ManagerActivity manager) throws Exception {
        // The toolbar's message button may not exist yet when the list appears, so it is polled
        // for.
        AppRun.until("the message button shows", () -> manager.findViewById(R.id.talk) != null);
        manager.findViewById(R.id.talk).performClick();
        Dialog dialog = AppRun.dialog();
        // The dialog fills its list asynchronously, so this waits for the first row.
        AppRun.until("the dialog lists the apps", () -> ((ListView) dialog.findViewById(R.id.menuListView)).getChildCount() > 0);
        return new ListTexts(dialog);
    }

    /**
     * Wraps the dialog and its ListView so tests can read and tap entries by child index, which
     * reaches only laid-out rows.
     */
    private static class ListTexts {
        final Dialog dialog;
        final ListView list;

        ListTexts(Dialog dialog) {
            this.dialog = dialog;
            this.list = dialog.findViewById(R.id.menuListView);
        }

        String text(int i) {
            return ((TextView) list.getChildAt(i).findViewById(R.id.menu_text)).getText().toString();
        }

        void tap(int i) {
            // The row's index serves as both position and id; idling the main looper afterwards
            // runs whatever the click posted.
            list.performItemClick(list.getChildAt(i), i, i);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String titleOfLatestAlert() throws Exception {
        // Reads the title of the most recent alert; tests poll it until the expected outcome
        // appears.
        return Screens.text(AppRun.dialog(), cn.pedant.SweetAlert.R.id.title_text);
    }

    @Test
    public void theMessageDialogSwitchesThisDeviceOffAndOnForAnAdminApp() throws Exception {
        ManagerActivity manager = console(OWNER, OWNER_PASSWORD);

        ListTexts menu = messageDialog(manager);
        assertEquals("Use this device to receive Customer Kuma message from below App.", ((TextView) menu.dialog.findViewById(R.id.menuTitle)).getText().toString());
        // Only the admin app is offered, and its entry shows the device's current state.
        assertEquals(1, menu.list.getCount());
        assertEquals("Corner Bakery (On)", menu.text(0));
        // Tapping an entry marked On asks the server to remove this device from that app.
        menu.tap(0);
        AppRun.until("the device is removed", () -> "Admin mode is OFF".equals(titleOfLatestAlert()));
        assertFalse(server.builder.devicesOf(BAKERY).contains(AppRun.DEVICE_ID));
        AppRun.until("the mark goes", () -> row(manager, "Corner Bakery").findViewById(R.id.row_manager).getVisibility() == View.GONE);
        // The alert is dismissed before the dialog is opened again, so the next AppRun.dialog call
        // finds the new one.
        AppRun.dialog().dismiss();

        menu = messageDialog(manager);
        assertEquals("Corner Bakery (Off)", menu.text(0));
        menu.tap(0);
        // Tapping the Off entry adds the device back, and the row's mark returns.
        AppRun.until("the device is added", () -> "Admin mode is ON".equals(titleOfLatestAlert()));
        assertTrue(server.builder.devicesOf(BAKERY).contains(AppRun.DEVICE_ID));
        AppRun.until("the mark shows", () -> row(manager, "Corner Bakery").findViewById(R.id.row_manager).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aSwitchTheServerRefusesLeavesTheAppAsItWasAndAsksToRetry() throws Exception {
        ManagerActivity manager = console(OWNER, OWNER_PASSWORD);
        // Another device's session removed this device meanwhile: the server can't remove it again.
        server.builder.devicesOf(BAKERY).remove(AppRun.DEVICE_ID);

        ListTexts menu = messageDialog(manager);
        menu.tap(0);
        // The server cannot remove a device it no longer lists, so the console asks to retry.
        AppRun.until("the app asks to retry", () -> "Please Retry".equals(titleOfLatestAlert()));
        // A refused switch changes nothing locally: the mark stays and the entry still reads On.
        assertEquals(View.VISIBLE, row(manager, "Corner Bakery").findViewById(R.id.row_manager).getVisibility());
        AppRun.dialog().dismiss();
        assertEquals("Corner Bakery (On)", messageDialog(manager).text(0));
    }
}
