/*
 * Robolectric tests that drive the app from its launcher through the splash to the main screen
 * against the test server from AppRun.ServerTest, checking shared preferences, the cached
 * configuration file, the drawer and tab layouts, back handling and the splash's error dialogs.
 * Before each test, comoApp fetches this app's server entry. Tests then change that entry
 * (layoutMode, status, breakMd5) before launching to steer which path the start takes. Where a
 * test must tell one start's requests from another's, it notes the server log's size first and
 * inspects only what follows.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dralevan.FirstStage.FirstSplashActivity;
import com.dralevan.SecondStage.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import standin.StartActions;

/** The start: launcher, splash, configuration, main screen, and the error paths on the way. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppRun.ServerTest {

    /**
     * Key of this app in the test server's apps map, read before each test.
     */
    private static final String APP = "com.zenbetix.como";
    /**
     * Drawer rows every test expects from the default configuration. The first four reappear as
     * tabs in the tab-mode test, with the rest under More.
     */
    private static final String[] SECTIONS = {"News", "Albums", "Shop", "Videos", "Talk to us",
            "Locations", "Contact us", "About us", "Log in", "Register", "Settings"};

    /**
     * Server-side entry for the app; a test changes it before a launch to change what the start
     * receives.
     */
    private StartActions.App app;

    @Before
    public void comoApp() {
        // Runs before every test, so each test edits a fresh lookup of the entry rather than one
        // held across tests.
        app = server.start.apps.get(APP);
    }

    @Test
    public void firstStartReportsTheInstallCachesTheConfigurationAndShowsItsSectionsInTheDrawer() throws Exception {
        // launch returns the activity the start ends on, so the instanceof check shows the splash
        // handed over to the main screen.
        Activity main = AppRun.launch();

        assertTrue(main instanceof MainActivity);
        // The install report finishes after the screen shows, so the test waits for the preference
        // flag before checking that the server recorded the device.
        AppRun.until("the install is reported", () -> AppRun.prefs().getBoolean("androidInstall", false));
        assertTrue(app.devices.containsKey(AppRun.DEVICE_ID));
        assertFalse(AppRun.prefs().getBoolean("firstTimeOperation", true));
        // The stored version equals the server's current version, so this start read the whole
        // configuration.
        assertEquals(String.valueOf(app.version), AppRun.prefs().getString("version", null));
        assertTrue(new File(main.getFilesDir(), "APPCONFIGTXT").isFile());
        assertNotNull(AppRun.findText(main.getWindow().getDecorView(), "Harbour Studio"));

        // The drawer opens from the toolbar and lists the sections; choosing one shows its page.
        Screens.openDrawer(main);
        // The section name is the assertion message, so a failure names the missing drawer row.
        for (String section : SECTIONS) {
            assertNotNull(section, AppRun.findText(main.getWindow().getDecorView(), section));
        }
        AppRun.tap(main, "Locations");
        AppRun.until("the locations page shows", () -> AppRun.findText(main.getWindow().getDecorView(), "Central shop") != null);
        // Choosing a section also retitles the toolbar with the section's name.
        assertEquals("Locations", ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void tabModeShowsFourSectionsAsTabsAndTheRestUnderMore() throws Exception {
        // layoutMode "1" switches the configuration to the tab layout for this launch.
        app.change("layoutMode", "1");
        Activity main = AppRun.launch();

        for (String tab : new String[]{"News", "Albums", "Shop", "Videos", "More"}) {
            assertNotNull(tab, AppRun.findText(main.findViewById(android.R.id.tabs), tab));
        }
        // A section's tab shows its icon whole (the configuration's icons are 24 pixels square).
        TabWidget tabs = main.findViewById(android.R.id.tabs);
        // Only indexes 0 to 3 are section tabs; the More tab at index 4 is not checked for an
        // icon.
        for (int i = 0; i < 4; i++) {
            // A 24 by 24 bitmap shows the icon was drawn at its own size, not scaled or cropped.
            Bitmap icon = ((BitmapDrawable) ((ImageView) tabs.getChildAt(i).findViewById(R.id.icon)).getDrawable()).getBitmap();
            assertEquals(24, icon.getWidth());
            assertEquals(24, icon.getHeight());
        }
        AppRun.tap(main, "More");
        AppRun.until("the More page lists the other sections",
                () -> AppRun.findText(main.getWindow().getDecorView(), "Contact us") != null);
        // The More page takes "More" as its toolbar title, not the name of a section.
        assertEquals("More", ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());
        AppRun.tap(main, "Contact us");
        AppRun.until("the contact page shows", () -> AppRun.findText(main.getWindow().getDecorView(), "hello@harbour.example") != null);
    }

    @Test
    public void aSecondStartWithTheSameVersionReadsTheCachedConfigurationAndRegistersThePushToken() throws Exception {
        AppRun.launch().finish();
        // Log size after the first start; the subList below then holds only the second start's
        // requests.
        int asked = server.log().size();
        // Acts as a push token already on the device, which the second start is expected to send
        // to the server.
        AppRun.prefs().edit().putString("registration_id", "token-on-this-device").commit();

        Activity main = AppRun.launch();

        assertTrue(main instanceof MainActivity);
        assertNotNull(AppRun.findText(main.getWindow().getDecorView(), "Harbour Studio"));
        // The second start still asks for the configuration even though a cached copy exists.
        assertTrue(server.log().subList(asked, server.log().size()).contains("api getAppConfig"));
        AppRun.until("the push token is registered", () -> AppRun.prefs().getBoolean("FM_register", false));
        // The server stores the token against this device's id.
        assertEquals("token-on-this-device", app.devices.get(AppRun.DEVICE_ID));

        // A new version of the configuration is read again.
        app.change("layoutMode", "1");
        main.finish();
        main = AppRun.launch();
        // Tabs appear after the change, so the start used the new configuration and not the cached
        // one.
        assertNotNull(main.findViewById(android.R.id.tabs));
        assertEquals(String.valueOf(app.version), AppRun.prefs().getString("version", null));
    }

    @Test
    public void theFirstStartAfterAnUpdateReadsTheWholeConfigurationAndTheNextTheCachedCopy() throws Exception {
        AppRun.launch().finish();
        // The app was updated since its first start, which stored an older version code.
        AppRun.prefs().edit().putInt("versionCode", 0).commit();
        AppRun.start(FirstSplashActivity.class, new Intent(Intent.ACTION_MAIN));
        // That start leaves the stored configuration version at "0" instead of the server's
        // version.
        assertEquals("0", AppRun.prefs().getString("version", null));
        // follow() takes up the activity the splash went on to, and the test finishes it.
        AppRun.follow().finish();

        AppRun.start(FirstSplashActivity.class, new Intent(Intent.ACTION_MAIN));
        // The next plain start stores the server's current version again.
        assertEquals(String.valueOf(app.version), AppRun.prefs().getString("version", null));
    }

    @Test
    public void backInTheSplashsFirstSecondLeavesWithoutLoading() throws Exception {
        // setup() creates, starts and resumes the splash, so back is pressed while it is showing.
        ActivityController<FirstSplashActivity> splash = Robolectric.buildActivity(FirstSplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        // Three seconds of real time give any delayed step of the splash a chance to run before
        // the checks.
        long end = System.currentTimeMillis() + 3000;
        AppRun.until("three seconds pass", () -> System.currentTimeMillis() > end);
        assertFalse(server.log().contains("api getAppConfig"));
        // No activity was started, so leaving the splash stopped its hand-over to the next screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void backClosesTheDrawerThenAsksBeforeLeaving() throws Exception {
        MainActivity main = (MainActivity) AppRun.launch();
        Screens.openDrawer(main);

        // Latest dialog before the first back, so the check below shows that back opened no
        // dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        main.onBackPressed();
        AppRun.until("the drawer closes", () -> AppRun.findText(main.getWindow().getDecorView(), "Settings") == null);
        assertEquals(before, ShadowDialog.getLatestDialog());

        // With the drawer closed, back now asks for confirmation instead of leaving.
        main.onBackPressed();
        Dialog dialog = AppRun.dialog();
        assertEquals("Leave Harbour Studio?", Screens.text(dialog, cn.pedant.SweetAlert.R.id.title_text));
        dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        AppRun.until("the app leaves", main::isFinishing);
    }

    /** Starts the app at its launcher and waits for the splash to show an error dialog. */
    private static ShadowAlertDialog splashError() throws Exception {
        // Clearing the shadow's record makes the latest alert dialog come from this start, not
        // from an earlier call in the same test.
        ShadowAlertDialog.reset();
        AppRun.start(FirstSplashActivity.class, new Intent(Intent.ACTION_MAIN));
        AppRun.until("the splash shows an error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theSplashStopsWithTheMatchingDialogWhenTheConfigurationCantBeUsed() throws Exception {
        // With the network off, the splash fails with code 001 before asking the server anything.
        AppRun.network(false);
        assertEquals("Please check your network connection.(Code :001)", splashError().getMessage().toString());
        assertFalse(server.log().contains("api getAppConfig"));

        AppRun.network(true);
        // A configuration whose MD5 does not match gives MD5_ERR, and the version stays "0", so
        // the configuration is not stored.
        app.breakMd5 = true;
        assertEquals("Please check your network connection.(Code :MD5_ERR)", splashError().getMessage().toString());
        assertEquals("0", AppRun.prefs().getString("version", null));

        app.breakMd5 = false;
        // Status "S" gives the suspension dialog, shown by its title.
        app.status = "S";
        assertEquals("Service suspended", splashError().getTitle().toString());

        // An app in testing says so, and goes on to its main screen when the user agrees.
        app.status = "P";
        assertEquals("Testing in progress", splashError().getTitle().toString());
        // The positive button sends the app on to the main screen despite the testing status.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = AppRun.nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
