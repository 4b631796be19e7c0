package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.Screens.text;
import static unnamed.Screens.title;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabWidget;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.dralevan.FirstStage.FirstSplashActivity;
import com.dralevan.SecondStage.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AppServer;
import standin.ShopMemberActions;
import standin.StartActions;

/** The shop counter app: camera permission, its tabs, shop login, and QR transactions. */
@RunWith(RobolectricTestRunner.class)
public class ShopCounterHkshopTest extends AppRun.ServerTest {

    private static final String TEA_EMAIL = "counter@harbourtea.example";
    private static final String TEA_PASSWORD = "tea-for-two";
    /**
     * Customer QR payloads: JSON with an id and a name, both of which the transaction form shows.
     */
    private static final String CHAN = "{\"id\":\"c9001\",\"name\":\"Chan Tai Man\"}";
    private static final String LEE = "{\"id\":\"c9002\",\"name\":\"Lee Siu Ling\"}";

    // ---- Camera permission at the first start -------------------------------------------------

    @Test
    public void firstStartAsksForTheCameraAndStartsOnceGranted() throws Exception {
        // The controller's setup plus an idle looper, so the splash has already made its
        // permission request.
        FirstSplashActivity splash = splash();

        assertEquals(Manifest.permission.CAMERA, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        // The permission request also shows up as a started activity with the request action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // Three seconds pass on the looper's clock without an answer and nothing more starts: the
        // splash doesn't move on by time alone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Granted in the shadow as well as answered, so a later permission check by the app sees
        // it too.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answer(splash, PackageManager.PERMISSION_GRANTED);
        Intent next = AppRun.nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void refusedCameraExplainsAndOffersTheAppSettings() throws Exception {
        ActivityController<FirstSplashActivity> controller = splashController();
        FirstSplashActivity splash = controller.get();
        answer(splash, PackageManager.PERMISSION_DENIED);
        // The refusal is reported with the same text the explanation dialog shows on the next
        // start.
        assertTrue(ShadowToast.showedToast("Please switch on Camera Permission to use QR Code Scanner"));

        // Started again without the camera, the app explains and offers its settings.
        splash = recreated(controller);
        Dialog explain = AppRun.dialog();
        assertEquals("Please switch on Camera Permission to use QR Code Scanner", text(explain, cn.pedant.SweetAlert.R.id.content_text));
        explain.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        Intent settings = shadowOf(splash).getNextStartedActivityForResult().intent;
        // Permission requests were also started for result; they are skipped until the settings
        // intent comes up.
        while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(settings.getAction())) {
            settings = shadowOf(splash).getNextStartedActivityForResult().intent;
        }
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page is opened for this app's own package through a package: URI.
        assertEquals("package:" + splash.getPackageName(), settings.getData().toString());

        // Back from the settings with the camera on, the app starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The result goes back to the same splash activity, which then leads on to the main
        // screen.
        shadowOf(splash).receiveResult(settings, Activity.RESULT_OK, null);
        recreated(controller);
        Intent next;
        // Started intents without a component, such as permission requests, are passed over until
        // the explicit one.
        do {
            next = AppRun.nextStarted();
        } while (next.getComponent() == null);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    // ---- The main screen's tabs ---------------------------------------------------------------

    @Test
    public void tabsShowTheShopIconsSelectedAndLoggedInSets() throws Exception {
        Activity main = launch();

        // Logged out, the middle tab is Shops, and the first tab starts selected, so its icon is
        // the selected one.
        assertEquals(Arrays.asList("News", "Notices", "Shops", "Contact us", "More"), tabTitles(main));
        assertEquals(R.drawable.hkshop_news_sel, iconOf(main, 0));
        tapTab(main, 2);
        assertEquals(R.drawable.hkshop_shop_sel, iconOf(main, 2));
        assertEquals("Shops", title(main));

        logIn(main, TEA_EMAIL, TEA_PASSWORD);
        // The login starts the main screen again with the member's tab set; follow gives that new
        // activity.
        main = AppRun.follow();
        assertEquals(Arrays.asList("News", "Notices", "Scan", "Records", "More"), tabTitles(main));
        assertEquals(R.drawable.hkshop_news_sel, iconOf(main, 0));
        // Unselected tabs keep their plain icons; selecting Records swaps its icon for the
        // selected one and turns News back to plain.
        assertEquals(R.drawable.hkshop_qr, iconOf(main, 2));
        assertEquals(R.drawable.hkshop_tran, iconOf(main, 3));
        tapTab(main, 3);
        assertEquals(R.drawable.hkshop_tran_sel, iconOf(main, 3));
        assertEquals(R.drawable.hkshop_news, iconOf(main, 0));
    }

    // ---- Shop login and log out -----------------------------------------------------------------

    @Test
    public void shopMemberLogsInKeepsTheShopAndLogsOut() throws Exception {
        Activity main = launch();
        logIn(main, TEA_EMAIL, TEA_PASSWORD);
        toast("Logged in");

        main = AppRun.follow();
        SharedPreferences prefs = AppRun.prefs();
        assertTrue(prefs.getBoolean("HKShop_Member_login", false));
        assertEquals("s501", prefs.getString("memberID", null));
        assertEquals("Central", prefs.getString("branch", null));
        assertEquals("HKD", prefs.getString("currency", null));
        assertEquals("Harbour Tea House", prefs.getString("vendorNameEN", null));
        assertEquals("海港茶室", prefs.getString("vendorNameZH", null));
        assertEquals(ShopMemberActions.hash(TEA_PASSWORD), prefs.getString("memberloginPw", null));
        assertEquals("Scan", tabTitles(main).get(2));

        // Log out on the More tab also starts the main screen again, now with the logged-out tabs.
        openMore(main, "Log out");
        main = AppRun.follow();
        assertFalse(prefs.getBoolean("HKShop_Member_login", true));
        assertNull(prefs.getString("memberID", null));
        assertNull(prefs.getString("vendorNameEN", null));
        assertEquals("Shops", tabTitles(main).get(2));
    }

    @Test
    public void inTheDrawerOnlyChoosingLogOutLogsTheMemberOut() throws Exception {
        logIn(launch(), TEA_EMAIL, TEA_PASSWORD);
        // The screen made after the login is finished so that the launch below starts afresh with
        // the changed config.
        AppRun.follow().finish();
        // The drawer, with one list of sections for everyone (Log out last, after Settings).
        StartActions.App app = server.start.apps.get("com.zenbetix.retailcompany.hkshopcom");
        app.change("navigation", new JSONObject().put("items", app.config.getJSONObject("navigation").getJSONArray("loggedIn")));
        app.change("layoutMode", "0");
        Activity main = AppRun.launch();

        // The drawer's pager makes the pages beside the one shown before they show.
        Screens.choose(main, "Settings");
        // Choosing a section other than Log out, even with pages made beside it, starts nothing
        // and keeps the login.
        Screens.page(main, SettingsFragment.class);
        assertTrue(AppRun.prefs().getBoolean("HKShop_Member_login", false));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        Screens.choose(main, "Log out");
        assertEquals(MainActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        assertFalse(AppRun.prefs().getBoolean("HKShop_Member_login", true));
        assertNull(AppRun.prefs().getString("memberID", null));
    }

    @Test
    public void loginRefusesAWrongPasswordEmptyFieldsAndAnExpiredMember() throws Exception {
        Activity main = launch();
        String[][] refused = {{TEA_EMAIL, "tea-for-three"}, {"", ""}, {TEA_EMAIL, ""},
                {"old.counter@harbourtea.example", TEA_PASSWORD}};
        // Counts the server's profile requests; each round must raise it, and the total must be
        // four, so even empty fields reach the server.
        int asked = 0;
        for (String[] login : refused) {
            logIn(main, login[0], login[1]);
            // Copied into a final local because the lambda can't capture asked, which changes each
            // round.
            final int before = asked;
            AppRun.until("the login is answered", () -> profileAsks() > before && ShadowToast.getTextOfLatestToast() != null
                    && ShadowToast.getTextOfLatestToast().equals("Wrong e-mail or password"));
            asked = profileAsks();
            // Cleared so the next round waits for its own toast, not this one's.
            ShadowToast.reset();
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            assertFalse(AppRun.prefs().getBoolean("HKShop_Member_login", false));
        }
        assertEquals(refused.length, asked);
    }

    @Test
    public void forgottenPasswordIsMailedToAShopMemberOnly() throws Exception {
        Activity main = launch();
        openMore(main, "Shop login");
        AppRun.pause();
        AppRun.tap(main, "Forgot password?");
        ForgotPasswordFragment forgot = page(main, ForgotPasswordFragment.class);

        type(forgot.getView(), R.id.loginEdit, "nobody@harbourtea.example");
        tapButton(forgot.getView(), R.id.submit_button);
        AppRun.until("the refusal shows", () -> "Something went wrong(000)".equals(text(ShadowDialog.getLatestDialog(), cn.pedant.SweetAlert.R.id.content_text)));
        ShadowDialog.getLatestDialog().dismiss();

        type(forgot.getView(), R.id.loginEdit, TEA_EMAIL);
        tapButton(forgot.getView(), R.id.submit_button);
        AppRun.until("the mail is sent", () -> "A new password is on its way".equals(text(ShadowDialog.getLatestDialog(), cn.pedant.SweetAlert.R.id.content_text)));
        // Only the shop members' reset list got the mail, and the general members' list stays
        // empty, so the request went to the shop side.
        assertEquals(Arrays.asList(TEA_EMAIL), server.shopMembers.resetMails);
        assertTrue(server.members.resetMails.isEmpty());
    }

    @Test
    public void startRechecksTheShopMember() throws Exception {
        Activity main = launch();
        logIn(main, TEA_EMAIL, TEA_PASSWORD);
        AppRun.follow().finish();

        // Still a member: the next start stays logged in.
        main = AppRun.launch();
        // Two profile requests: one at the login, one when this start rechecks the stored member.
        assertEquals(2, profileAsks());
        assertEquals("Scan", tabTitles(main).get(2));
        main.finish();

        // The membership expired meanwhile: the next start shows the logged-out set.
        server.shopMembers.members.get("s501").status = "EXPIRED";
        main = AppRun.launch();
        // The third request finds the member expired, and the app clears its login flag before
        // showing the tabs.
        assertEquals(3, profileAsks());
        assertFalse(AppRun.prefs().getBoolean("HKShop_Member_login", true));
        assertEquals("Shops", tabTitles(main).get(2));
        main.finish();

        // A password changed elsewhere logs the device out altogether.
        server.shopMembers.members.get("s501").status = "AVAILABLE";
        logIn(AppRun.launch(), TEA_EMAIL, TEA_PASSWORD);
        AppRun.follow().finish();
        // The server's password no longer matches the stored hash, so the next start drops the
        // stored one.
        server.shopMembers.members.get("s501").password = "new-tea";
        main = AppRun.launch();
        assertNull(AppRun.prefs().getString("memberloginPw", null));
        assertEquals("Shops", tabTitles(main).get(2));
    }

    // ---- QR transactions ------------------------------------------------------------------------

    @Test
    public void scanEnterConfirmAndStartTheNext() throws Exception {
        // A second shop member whose currency is MOP, which the form, the confirmation and the
        // server's record all show.
        Activity main = scanner("till@lotusbakery.example", "egg-tart-88");
        QRCodeReaderView camera = camera(main);

        // A code that isn't a customer's is ignored.
        assertTrue(camera.deliverRead("https://www.counter.example/"));
        // A plain address isn't a customer's JSON, so after the looper runs no transaction form
        // shows.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shown(main, TransactionFragment.class));

        assertTrue(camera.deliverRead(CHAN));
        TransactionFragment form = page(main, TransactionFragment.class);
        assertEquals("Lotus Bakery", text(form.getView(), R.id.shop_name_field));
        assertEquals("Chan Tai Man", text(form.getView(), R.id.customer_name_field));
        assertEquals("c9001", text(form.getView(), R.id.customer_id_field));
        assertEquals("MOP", text(form.getView(), R.id.transcation_amount_unit));
        // The camera goes on reading behind the form; a second read opens nothing more.
        assertTrue(camera.deliverRead(LEE));
        // Still one back-stack entry: only the form pushed by the first read.
        assertEquals(1, main.getFragmentManager().getBackStackEntryCount());

        type(form.getView(), R.id.transcation_amount_field, "38.5");
        tapButton(form.getView(), R.id.transaction_confirm_button);
        ConfirmTransactionFragment confirm = page(main, ConfirmTransactionFragment.class);
        // The confirmation shows the currency and the typed amount joined by a space.
        assertEquals("MOP 38.5", text(confirm.getView(), R.id.transcation_amount_field));
        assertEquals("Lotus Bakery", text(confirm.getView(), R.id.shop_name_field));
        tapButton(confirm.getView(), R.id.transaction_confirm_button);

        TransactionSuccessFragment done = page(main, TransactionSuccessFragment.class);
        assertEquals("Chan Tai Man (c9001) paid MOP 38.5", text(done.getView(), R.id.body));
        // Exactly one transaction is recorded, under the logged-in member s502, with the amount as
        // a BigDecimal.
        assertEquals(1, server.shopMembers.transactions.size());
        ShopMemberActions.Transaction made = server.shopMembers.transactions.get(0);
        assertEquals("s502", made.memberId);
        assertEquals("c9001", made.customerId);
        assertEquals(new BigDecimal("38.5"), made.amount);
        assertEquals("MOP", made.currency);

        // The next transaction: back to the scanner, scan again, the next customer.
        tapButton(done.getView(), R.id.transaction_create_new_button);
        // Create new pops back to the scanner, and the scanner is told to scan again before the
        // next read.
        AppRun.until("the scanner shows again", () -> main.getFragmentManager().getBackStackEntryCount() == 0);
        AppRun.pause();
        AppRun.tap(main, main.getString(R.string.scan_again));
        assertTrue(camera.deliverRead(LEE));
        form = page(main, TransactionFragment.class);
        assertEquals("Lee Siu Ling", text(form.getView(), R.id.customer_name_field));
    }

    @Test
    public void transactionRefusesBadAmountsUnknownCustomersAndFailedRequests() throws Exception {
        Activity main = scanner(TEA_EMAIL, TEA_PASSWORD);
        QRCodeReaderView camera = camera(main);

        // A code without the customer's name warns.
        assertTrue(camera.deliverRead("{\"id\":\"c9001\"}"));
        toast("This code lacks the customer's name");

        // An amount that isn't a number goes no further.
        assertTrue(camera.deliverRead(CHAN));
        TransactionFragment form = page(main, TransactionFragment.class);
        // An empty amount and one with a letter each give the toast and leave the confirmation
        // unshown; toasts are reset so each round waits on its own.
        for (String amount : new String[]{"", "12a"}) {
            ShadowToast.reset();
            type(form.getView(), R.id.transcation_amount_field, amount);
            tapButton(form.getView(), R.id.transaction_confirm_button);
            toast("Please fill this in");
            assertNull(shown(main, ConfirmTransactionFragment.class));
        }

        // The server refuses a customer it doesn't know: the app says so and stays on the confirmation.
        main.getFragmentManager().popBackStack();
        AppRun.until("the scanner shows again", () -> main.getFragmentManager().getBackStackEntryCount() == 0);
        AppRun.pause();
        AppRun.tap(main, main.getString(R.string.scan_again));
        assertTrue(camera.deliverRead("{\"id\":\"c0404\",\"name\":\"Nobody\"}"));
        form = page(main, TransactionFragment.class);
        type(form.getView(), R.id.transcation_amount_field, "20");
        tapButton(form.getView(), R.id.transaction_confirm_button);
        ConfirmTransactionFragment confirm = page(main, ConfirmTransactionFragment.class);
        tapButton(confirm.getView(), R.id.transaction_confirm_button);
        toast("The transaction was refused");
        // After the refusal, the last dialog shown is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shown(main, TransactionSuccessFragment.class));
        assertNotNull(shown(main, ConfirmTransactionFragment.class));

        // A request that fails shows no success either.
        server.on(AppServer.SHOP, "newTransaction", request -> {
            throw new IllegalStateException("the database is down");
        });
        tapButton(confirm.getView(), R.id.transaction_confirm_button);
        toast("Please check your network.[member01]");
        assertNull(shown(main, TransactionSuccessFragment.class));
        assertNotNull(shown(main, ConfirmTransactionFragment.class));
        // Neither the refused attempt nor the failed one recorded a transaction on the server.
        assertTrue(server.shopMembers.transactions.isEmpty());
    }

    // ---- helpers --------------------------------------------------------------------------------

    private static <T extends Fragment> T page(Activity main, Class<T> type) throws Exception {
        // Polls shown until it gives a fragment, with the type's name in the wait's description.
        return AppRun.found("a " + type.getSimpleName() + " shows", () -> shown(main, type));
    }

    /** The fragment of the type on top of the screen (full screen, or the page on show). */
    private static <T extends Fragment> T shown(Activity main, Class<T> type) {
        Fragment top = main.getFragmentManager().findFragmentById(R.id.fragment_container);
        // When the container holds a fragment, it alone decides: a different type there means
        // nothing of this type is on top, even if a page of that type exists below it.
        if (top != null) return type.isInstance(top) && top.getView() != null ? type.cast(top) : null;
        for (Fragment fragment : main.getFragmentManager().getFragments()) {
            // With an empty container, a page counts only when it is resumed, laid out, shown and
            // user-visible, which leaves out pages the pager makes beside the current one.
            if (type.isInstance(fragment) && fragment.isResumed() && fragment.getView() != null
                    && fragment.getView().isShown() && fragment.getUserVisibleHint()) return type.cast(fragment);
        }
        return null;
    }

    private ActivityController<FirstSplashActivity> splashController() {
        // An ACTION_MAIN intent, as a launcher sends; setup creates, starts, resumes and shows the
        // activity before the looper runs what it posted.
        ActivityController<FirstSplashActivity> controller = Robolectric.buildActivity(FirstSplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private FirstSplashActivity splash() {
        return splashController().get();
    }

    private static FirstSplashActivity recreated(ActivityController<FirstSplashActivity> controller) {
        // Only runs what is queued and gives the controller's current activity; it doesn't rebuild
        // the activity itself.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The system's answer to the splash's camera request. */
    private static void answer(FirstSplashActivity splash, int result) {
        // Calls the splash's result callback directly with request code 999, the camera permission
        // and the given result, then runs what the splash posted.
        splash.onRequestPermissionsResult(999, new String[]{Manifest.permission.CAMERA}, new int[]{result});
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the app with the camera already allowed. */
    private static Activity launch() throws Exception {
        // Granted beforehand so the splash doesn't stop at its permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return AppRun.launch();
    }

    private static TabWidget tabs(Activity main) {
        return main.findViewById(android.R.id.tabs);
    }

    private static List<String> tabTitles(Activity main) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs(main).getChildCount(); i++) {
            titles.add(text(tabs(main).getChildAt(i), R.id.title));
        }
        return titles;
    }

    private static int iconOf(Activity main, int tab) {
        ImageView icon = tabs(main).getChildAt(tab).findViewById(R.id.icon);
        // The resource id the icon's drawable was made from, so tests compare it with R.drawable
        // ids.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static void tapTab(Activity main, int tab) {
        tabs(main).getChildAt(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the toast shows. */
    private static void toast(String text) throws Exception {
        AppRun.until("\"" + text + "\" shows", () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Chooses an item of the More tab. */
    private static void openMore(Activity main, String item) throws Exception {
        // Index 4 is More, the last of the five tabs in both the logged-out and logged-in sets.
        tapTab(main, 4);
        AppRun.tap(main, item);
    }

    private static void type(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    private static void tapButton(View parent, int id) {
        AppRun.tap(parent.findViewById(id));
    }

    /** Logs in with the shop login of the More tab (already shown when it is the page on top). */
    private static void logIn(Activity main, String email, String password) throws Exception {
        // Opens the More tab only when no login page is on top, so a refused login can be tried
        // again in place.
        if (shown(main, LoginFragment.class) == null) openMore(main, "Shop login");
        LoginFragment login = page(main, LoginFragment.class);
        type(login.getView(), R.id.loginEdit, email);
        type(login.getView(), R.id.passwordEdit, password);
        tapButton(login.getView(), R.id.login_SubmitButton);
    }

    private int profileAsks() {
        return server.asked("shop getMemberProfile");
    }

    /** Logs the shop member in and opens the scanner tab. */
    private static Activity scanner(String email, String password) throws Exception {
        Activity main = launch();
        logIn(main, email, password);
        main = AppRun.follow();
        // Tab 2 is Scan once logged in.
        tapTab(main, 2);
        return main;
    }

    private static QRCodeReaderView camera(Activity main) throws Exception {
        QrScannerFragment scanner = page(main, QrScannerFragment.class);
        QRCodeReaderView camera = scanner.getView().findViewById(R.id.qrView);
        // Waits for the camera to start so that reads delivered by the test reach a running
        // reader.
        AppRun.until("the camera is on", camera::isCameraOn);
        return camera;
    }
}
