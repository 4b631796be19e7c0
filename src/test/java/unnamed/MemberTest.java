/*
 * Exercises member flows under Robolectric against the test server: Facebook login for a known and
 * an unknown member, registration and its checks, profile viewing and editing, purchase records,
 * and logging out from two places. This file starts activities itself: start() builds each one
 * through an ActivityController it records, follow() starts the intent AppRun.nextStarted returns,
 * and launch() goes from the splash to the main screen. View lookups search the whole window but
 * keep only views that are shown and on screen, taking the last match. The @After step destroys
 * the recorded activities newest first and ends any Facebook session.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.AppRun.tap;
import static unnamed.Screens.drawerRow;
import static unnamed.Screens.drawerRows;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dralevan.FirstStage.FirstSplashActivity;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AppServer;
import standin.MemberActions;

/** Members: Facebook login, registration, profile, password reset, purchase records, log out. */
@RunWith(RobolectricTestRunner.class)
public class MemberTest extends AppRun.ServerTest {

    /**
     * Key under which the test server keeps this app's members and tokens.
     */
    private static final String APP = "com.zenbetix.como";
    /**
     * The user id LoginManager supplies; the server's login records are keyed by it together with
     * the type "FB".
     */
    private static final String FB_ID = LoginManager.LOCAL_USER_ID;

    /**
     * Every controller that start() builds, in start order.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();

    @After
    public void stop() {
        // Destroys the activities as the system would, so no screen of this test hears of the
        // Facebook log out below (or of a later test's).
        for (int i = activities.size() - 1; i >= 0; i--) {
            try {
                // A lifecycle step may throw for an activity that is already gone; that is ignored
                // so the remaining ones are still torn down.
                activities.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        // Logs out only when a token is present, leaving no session for the next test.
        if (AccessToken.getCurrentAccessToken() != null) LoginManager.getInstance().logOut();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- Log in with Facebook ----------------------------------------------------------------

    @Test
    public void knownMemberLogsInWithFacebook() throws Exception {
        Activity main = launch();
        assertTrue(drawerRows(main).contains("Log in"));
        choose(main, "Log in");
        AppRun.until("the Facebook button shows", () -> shown(main, R.id.login_button) != null);
        // Tapping the Facebook button logs in, and the app then starts another activity, which
        // follow() picks up.
        tap(shown(main, R.id.login_button));

        Activity again = follow();
        // The log shows the profile was fetched, and the new screen's drawer must show the
        // member's rows instead of Log in.
        assertTrue(server.log().contains("api getMemberProfile"));
        List<String> rows = drawerRows(again);
        assertTrue(rows.contains("My account"));
        assertTrue(rows.contains("Log out"));
        assertFalse(rows.contains("Log in"));
        SharedPreferences prefs = AppRun.prefs();
        // Profile fields are stored in the app's shared preferences as strings, height included.
        assertEquals("m1001", prefs.getString("Member_id", null));
        assertEquals("Mei Chan", prefs.getString("Member_Name", null));
        assertEquals("165", prefs.getString("Member_Height", null));
        // The SDK's token must be the one the server issued under the key APP, "FB" and the id
        // joined by single spaces.
        assertEquals(server.members.tokens.get(APP + " FB " + FB_ID), AccessToken.getCurrentAccessToken().getToken());
    }

    // ---- Register ------------------------------------------------------------------------------

    @Test
    public void newMemberIsSentToRegistrationAndRegisters() throws Exception {
        // Removing the member record makes this Facebook login unknown to the server, so the app
        // goes to registration.
        server.members.forget(APP, "FB", FB_ID);
        Activity main = launch();
        // This test picks Register and the next picks Log in; both reach the same Facebook button
        // and registration form.
        choose(main, "Register");
        AppRun.until("the Facebook button shows", () -> shown(main, R.id.login_button) != null);
        tap(shown(main, R.id.login_button));
        AppRun.until("the registration form shows", () -> shown(main, R.id.registerButton) != null);

        // The Facebook name and e-mail are offered.
        assertEquals(LoginManager.LOCAL_USER_NAME, text(main, R.id.user_name));
        assertEquals(LoginManager.LOCAL_USER_EMAIL, text(main, R.id.user_email_edit));
        // The offered e-mail is replaced before submitting.
        type(main, R.id.user_email_edit, "new.member@example.com");
        type(main, R.id.user_height_edit, "178");
        type(main, R.id.user_weight_edit, "70");
        tap(shown(main, R.id.registerButton));
        // Valid fields open the terms dialog; its box must be ticked before the positive button
        // registers.
        Dialog terms = ShadowDialog.getLatestDialog();
        ((CheckBox) terms.findViewById(R.id.dialog_check_box)).setChecked(true);
        tap(terms.findViewById(R.id.positiveButton));
        // A SimpleDialog appearing marks success, and its positive button leads to the next
        // activity.
        AppRun.until("registration succeeds", () -> ShadowDialog.getLatestDialog() instanceof SimpleDialog);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton));

        Activity again = follow();
        // The server must now hold a member for this Facebook id, and the app must store that
        // member's id.
        MemberActions.Member member = server.members.byLogin(APP, "FB", FB_ID);
        assertNotNull(member);
        assertEquals("new.member@example.com", member.info.getString("email"));
        assertEquals(LoginManager.LOCAL_USER_NAME, member.info.getString("name"));
        assertEquals(member.id, AppRun.prefs().getString("Member_id", null));
        assertTrue(drawerRows(again).contains("My account"));
    }

    @Test
    public void registrationRefusesEmptyOrMalformedFieldsAndWantsTheTerms() throws Exception {
        server.members.forget(APP, "FB", FB_ID);
        Activity main = launch();
        choose(main, "Log in");
        AppRun.until("the Facebook button shows", () -> shown(main, R.id.login_button) != null);
        tap(shown(main, R.id.login_button));
        AppRun.until("the registration form shows", () -> shown(main, R.id.registerButton) != null);
        View register = shown(main, R.id.registerButton);

        // Only height is filled and weight stays empty, so the first tap is refused.
        type(main, R.id.user_height_edit, "178");
        tap(register);
        assertEquals("Please fill all fields", ShadowToast.getTextOfLatestToast());
        type(main, R.id.user_weight_edit, "70");
        // Clearing the pre-filled e-mail shows that an empty e-mail alone also refuses the form.
        type(main, R.id.user_email_edit, "");
        tap(register);
        assertEquals("Please fill all fields", ShadowToast.getTextOfLatestToast());
        // new.member@example, with no domain suffix, is refused as invalid, and no terms dialog
        // opens.
        type(main, R.id.user_email_edit, "new.member@example");
        tap(register);
        assertEquals("Please fill in a valid email address", ShadowToast.getTextOfLatestToast());
        // The terms dialog is a CheckBoxDialog, so its absence shows no attempt went forward.
        assertFalse(ShadowDialog.getLatestDialog() instanceof CheckBoxDialog);

        // Valid fields open the terms; agreeing without ticking the box registers nobody.
        type(main, R.id.user_email_edit, "new.member@example.com");
        tap(register);
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms instanceof CheckBoxDialog);
        tap(terms.findViewById(R.id.positiveButton));
        // Drains the looper so any request the tap queued would have run before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(server.log().contains("api registerMember"));
        assertNull(server.members.byLogin(APP, "FB", FB_ID));
    }

    // ---- My profile ----------------------------------------------------------------------------

    @Test
    public void memberSeesAndEditsTheProfile() throws Exception {
        Activity main = launchLoggedIn();
        choose(main, "My account");
        AppRun.until("the profile shows", () -> shown(main, R.id.profile_name) != null);
        assertEquals("Mei Chan", text(main, R.id.profile_name));
        assertEquals("m1001", text(main, R.id.profile_id));

        tap(shown(main, R.id.account_data));
        AppRun.until("the account form shows", () -> shown(main, R.id.user_name_edit) != null);
        assertEquals("Mei Chan", text(main, R.id.user_name_edit));
        assertEquals("1992年4月18日", text(main, R.id.user_birth_edit));
        type(main, R.id.user_name_edit, "Mei Wong");
        type(main, R.id.user_weight_edit, "50");
        tap(shown(main, R.id.user_birth));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based: 11 is December, which the server stores as
        // birthday_month 12.
        picker.updateDate(1991, 11, 24);
        tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        // Tapping talk sends the form; the "Info saved" toast marks completion.
        tap(shown(main, R.id.talk));
        AppRun.until("the profile is saved", () -> "Info saved".equals(ShadowToast.getTextOfLatestToast()));

        MemberActions.Member member = server.members.members.get("m1001");
        assertEquals("Mei Wong", member.info.getString("name"));
        // The server keeps the weight as the string "50".
        assertEquals("50", member.info.getString("weight"));
        assertEquals("12", member.info.getString("birthday_month"));
        assertEquals("24", member.info.getString("birthday_day"));
        main.onBackPressed();
        AppRun.until("the profile shows again", () -> shown(main, R.id.profile_name) != null);
        // Back on the profile, the new name must show.
        assertEquals("Mei Wong", text(main, R.id.profile_name));
    }

    @Test
    public void profileEditsLackingAFieldOrRefusedByTheServerAreNotKept() throws Exception {
        Activity main = launchLoggedIn();
        choose(main, "My account");
        AppRun.until("the profile shows", () -> shown(main, R.id.account_data) != null);
        tap(shown(main, R.id.account_data));
        AppRun.until("the account form shows", () -> shown(main, R.id.user_name_edit) != null);

        // An empty name is refused locally with a toast, and no updateMemberProfile request is
        // made.
        type(main, R.id.user_name_edit, "");
        tap(shown(main, R.id.talk));
        assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast());
        assertFalse(server.log().contains("api updateMemberProfile"));

        type(main, R.id.user_name_edit, "Mei Wong");
        // A malformed e-mail passes the local check and reaches the server, which refuses it.
        type(main, R.id.user_email_edit, "mei.wong@");
        tap(shown(main, R.id.talk));
        // Waits for both the logged request and the latest dialog closing.
        AppRun.until("the server answers", () -> server.log().contains("api updateMemberProfile")
                && !ShadowDialog.getLatestDialog().isShowing());
        // After the refusal, neither the server record nor the stored preferences take the new
        // name or e-mail.
        assertEquals("Mei Chan", server.members.members.get("m1001").info.getString("name"));
        assertEquals("Mei Chan", AppRun.prefs().getString("Member_Name", null));
        assertEquals("local.user@example.com", AppRun.prefs().getString("Member_Email", null));
        assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast());
    }

    // ---- Purchase records ----------------------------------------------------------------------

    @Test
    public void memberSeesPurchaseRecordsAndAnOrdersTerms() throws Exception {
        Activity main = launchLoggedIn();
        // Bought at the app's checkout: one order paid, one left unpaid.
        server.shop.pay(placeOrder("shoe-runner", 2));
        placeOrder("bag-tote", 1);

        choose(main, "My account");
        AppRun.until("the profile shows", () -> shown(main, R.id.purchase_record) != null);
        tap(shown(main, R.id.purchase_record));
        // Three cards: the two existing plans and the paid shoe order, whose quantity 2 shows as
        // total classes with none used.
        AppRun.until("the orders show", () -> shownAll(main, R.id.card_view).size() == 3);
        assertEquals(Arrays.asList("10-class pass", "Private lesson", "Running shoes"), texts(main, R.id.serive_plan_name));
        assertEquals(Arrays.asList("op-5011", "op-5021", "ord1-shoe-runner"), texts(main, R.id.order_number));
        assertEquals(Arrays.asList("10", "1", "2"), texts(main, R.id.total_class));
        assertEquals(Arrays.asList("4", "0", "0"), texts(main, R.id.used_class));

        // Card 1 is the Private lesson, opened to check its terms.
        tap(shownAll(main, R.id.card_view).get(1));
        AppRun.until("the order shows", () -> shown(main, R.id.order_name) != null);
        assertEquals("Private lesson", text(main, R.id.order_name));
        tap(shown(main, R.id.detail_layout));
        Dialog terms = ShadowDialog.getLatestDialog();
        // The terms come in a SimpleBodyDialog whose body holds the plan's text.
        assertTrue(terms instanceof SimpleBodyDialog);
        assertEquals("Book 48 hours ahead. A missed lesson counts as used.",
                ((TextView) terms.findViewById(R.id.dialog_body)).getText().toString());
    }

    /** Places an order at the server's checkout for the logged-in member, as the app's checkout does. */
    private String placeOrder(String productId, int quantity) throws Exception {
        // The body mirrors a checkout request: a one-line cart with the quantity as a string,
        // shipping, customer info, currency, payment method and language. The returned string is
        // what server.shop.pay takes to pay that order.
        return Screens.placeOrder(server, AppServer.API, APP, new JSONObject()
                .put("cart", new JSONArray().put(new JSONObject().put("productId", productId).put("quantity", String.valueOf(quantity))))
                .put("shipping", new JSONObject().put("shippingAddress1", "1 Queen's Road").put("shippingAddress2", "Central"))
                .put("customerInfo", new JSONObject().put("firstName", "Mei Chan").put("lastName", "")
                        .put("email", "local.user@example.com").put("phone", "91234567"))
                .put("currency", "HKD").put("paymentMethod", "paypal").put("language", "en"));
    }

    // ---- Log out -------------------------------------------------------------------------------

    @Test
    public void loggingOutClearsTheMemberAndShowsTheLoggedOutSections() throws Exception {
        Activity main = launchLoggedIn();
        choose(main, "Log out");
        AppRun.until("the Facebook button shows", () -> shown(main, R.id.login_button) != null);
        // On the Log out page the Facebook button asks for confirmation in an AlertDialog before
        // anything is cleared.
        tap(shown(main, R.id.login_button));
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        tap(question.getButton(DialogInterface.BUTTON_POSITIVE));

        // Confirming starts a new main screen, which must show the logged-out state.
        assertLoggedOut(follow());
    }

    @Test
    public void loggingOutFromMyAccountClearsTheMemberToo() throws Exception {
        Activity main = launchLoggedIn();
        choose(main, "My account");
        AppRun.until("the profile shows", () -> shown(main, R.id.logout_button) != null);
        tap(shown(main, R.id.logout_button));
        // Polls the SweetAlert dialog's title; sweetTitle returns null while no dialog shows.
        AppRun.until("the question shows", () -> "Logout Account".equals(sweetTitle()));
        // confirm_button comes from the SweetAlert library's own resources, not from the app's.
        tap(ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button));

        assertLoggedOut(follow());
    }

    private static void assertLoggedOut(Activity main) {
        assertNull(AccessToken.getCurrentAccessToken());
        SharedPreferences prefs = AppRun.prefs();
        assertNull(prefs.getString("Member_id", null));
        assertNull(prefs.getString("Member_Name", null));
        assertNull(prefs.getString("Member_Email", null));
        // The default true makes a missing flag fail too, so the flag must be explicitly false.
        assertFalse(prefs.getBoolean("Fb_plus_Member_login", true));
        List<String> rows = drawerRows(main);
        assertTrue(rows.contains("Log in"));
        assertFalse(rows.contains("My account"));
        assertFalse(rows.contains("Log out"));
    }

    // ---- helpers -------------------------------------------------------------------------------

    private Activity start(Class<? extends Activity> type, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible; the
        // looper is then idled so posted work runs before the activity is returned.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Launches the app from the launcher and follows its splash into the main screen. */
    private Activity launch() throws Exception {
        // The splash is started with a launcher intent, and the activity it starts next is
        // followed and returned.
        start(FirstSplashActivity.class, new Intent(Intent.ACTION_MAIN));
        Activity main = follow();
        return main;
    }

    /** Launches the app while Facebook holds the session of a member who logged in before. */
    private Activity launchLoggedIn() throws Exception {
        // Passes this class's launch, so the main screen is started through the recorded
        // controllers.
        return Screens.launchLoggedIn(this::launch);
    }

    /** Starts the activity the app starts next and waits until it is drawn. */
    private Activity follow() throws Exception {
        Intent next = AppRun.nextStarted();
        // The class is loaded by name from the intent's component, so any activity the app starts
        // can be followed; a class that is not an Activity makes asSubclass throw.
        return AppRun.drawn(start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next));
    }

    /** Chooses a section in the drawer as a user does: taps its row. */
    private static void choose(Activity activity, String label) throws Exception {
        View row = drawerRow(activity, label);
        // Fails with the missing label instead of a NullPointerException.
        assertNotNull("no drawer row " + label, row);
        tap(row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The views with that id that are on screen (pages of the pager off screen are not). */
    private static List<View> shownAll(Activity activity, int id) {
        List<View> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), id, found);
        List<View> shown = new ArrayList<>();
        // isShown rules out views with a hidden ancestor; onScreen rules out pager pages laid out
        // beside the visible one.
        for (View view : found) if (view.isShown() && onScreen(view)) shown.add(view);
        return shown;
    }

    private static boolean onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        View root = view.getRootView();
        // A view counts when its left edge lies within the root's width and its top above the
        // root's bottom. For example, a pager page at x 1080 in a 1080-wide root is excluded. The
        // top is not checked against zero, so a view scrolled above still counts.
        return at[0] >= 0 && at[0] < root.getWidth() && at[1] < root.getHeight();
    }

    private static View shown(Activity activity, int id) {
        List<View> shown = shownAll(activity, id);
        // Takes the last match in the depth-first walk, or null when none is shown.
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    private static void collect(View view, int id, List<View> found) {
        // Pre-order walk: a view comes before its children, and children go in index order, which
        // fixes the order texts() returns.
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), id, found);
        }
    }

    private static String text(Activity activity, int id) {
        // Casts without a check, so the id must name a shown TextView; when none is shown this
        // throws.
        return ((TextView) shown(activity, id)).getText().toString();
    }

    private static List<String> texts(Activity activity, int id) {
        List<String> texts = new ArrayList<>();
        for (View view : shownAll(activity, id)) texts.add(((TextView) view).getText().toString());
        return texts;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) shown(activity, id)).setText(text);
    }

    private static String sweetTitle() {
        return sweetText(cn.pedant.SweetAlert.R.id.title_text);
    }

    private static String sweetText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when there is no dialog or it is closed, so a poll keeps waiting instead of reading
        // a dismissed dialog.
        if (dialog == null || !dialog.isShowing()) return null;
        TextView view = dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }
}
