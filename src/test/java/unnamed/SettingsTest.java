/*
 * Drives the settings section through the launched app, finding its SettingsFragment page through
 * Screens. One test flips the notifications switch, delivers pushes to the messaging service and
 * counts what the notification manager's shadow has posted. The other taps a language and catches
 * the activity made again with a lifecycle callback. It then checks that the labels and the about
 * page are in that language, and that tapping the same language makes no new screen. Each test
 * keeps the screen it works on in the main field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Switch;

import com.dralevan.utility.firebase.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings section: the app's version, notifications on or off, the language. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppRun.ServerTest {
    /**
     * The screen under test; the language test swaps it for the activity made again after the
     * language changes.
     */
    private Activity main;

    @Test
    public void settingsShowTheVersionAndTurnNotificationsOffAndOn() throws Exception {
        main = AppRun.launch();
        Screens.choose(main, "Settings");
        View page = Screens.page(main, SettingsFragment.class).getView();
        assertEquals("v1.0", Screens.text(page, R.id.version_code));
        assertEquals("Notifications", Screens.text(page, R.id.row_title));
        Switch notifications = page.findViewById(R.id.switch1);
        assertTrue(notifications.isChecked());

        notifications.performClick();
        assertFalse(notifications.isChecked());
        push("Doors open at nine");
        // Off, the push still reaches the service, but no notification is posted.
        assertEquals(0, shownNotifications());

        notifications.performClick();
        push("Doors open at ten");
        // One, not two: the push sent while the switch was off added nothing to the count.
        assertEquals(1, shownNotifications());
    }

    @Test
    public void choosingAnotherLanguageShowsTheLabelsAndPagesInIt() throws Exception {
        main = AppRun.launch();
        Screens.choose(main, "Settings");
        View page = Screens.page(main, SettingsFragment.class).getView();
        assertEquals("Language", Screens.text(page, R.id.Language));
        assertNotNull(AppRun.findText(page, "English"));

        Activity[] next = new Activity[1];
        // Registered before the tap so the callback sees the activity the language change creates;
        // next[0] holds the latest one.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Created(next));
        AppRun.tap(main, "中文");
        AppRun.until("the screen is made again", () -> next[0] != null);
        // From here on the test reads the recreated activity, not the one it launched.
        main = next[0];
        Screens.choose(main, "設定");
        page = Screens.page(main, SettingsFragment.class).getView();
        assertEquals("通知", Screens.text(page, R.id.row_title));
        assertEquals("語言", Screens.text(page, R.id.Language));

        // The chosen language's button stays as it is; the web page is the one in that language.
        Activity shown = main;
        // The tap goes to the language already chosen; the assertSame below then shows that no new
        // activity was created by it.
        AppRun.tap(main, "中文");
        Screens.choose(main, "關於我們");
        WebView web = Screens.page(main, WebFragment.class).getView().findViewById(R.id.webview);
        assertEquals(server.data.fileUrl("about-zh.html"), shadowOf(web).getLastLoadedUrl());
        assertSame(shown, next[0]);
        assertEquals("關於我們", Screens.title(main));
    }

    /** A push arrives at the app's messaging service. */
    private static void push(String text) {
        // setupService builds a new service instance on every call, so each push goes to a fresh
        // service; the message carries a notification part with a title and the text.
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("device").setNotification("Harbour Studio", text).build());
    }

    private static int shownNotifications() {
        // Counts every notification the shadow manager has recorded for the app during the test,
        // so counts add up across pushes.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().size();
    }

    /** Hears of each activity the app creates. */
    private static class Created implements Application.ActivityLifecycleCallbacks {
        /**
         * A one-slot array so the test's lambda can read what the callback writes; the caller
         * creates and owns it.
         */
        private final Activity[] created;

        Created(Activity[] created) {
            this.created = created;
        }

        @Override public void onActivityCreated(Activity activity, Bundle saved) {
            // Overwritten on each creation, so only the most recently created activity is kept.
            created[0] = activity;
        }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityResumed(Activity activity) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }
}
