package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Switch;

import com.dralevan.FirstStage.FirstSplashActivity;
import com.dralevan.SecondStage.MainActivity;
import com.dralevan.utility.firebase.MyFirebaseInstanceIdService;
import com.dralevan.utility.firebase.MyFirebaseMessagingService;
import com.dralevan.utility.firebase.NotificationReceiver;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

/** Push messages: the device's token, notifications, the launcher badge. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppRun.ServerTest {

    private static final String APP = "com.zenbetix.como";
    /** The broadcast the system hands each push to the app with. */
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    /** The broadcast the home screen takes badge counts with (ShortcutBadger's DefaultBadger). */
    private static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";

    private Application context;
    private ShadowNotificationManager notifications;
    private int pushes;

    @Before
    public void start() {
        context = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // A new process counts from nothing (the statics outlive a test in this JVM).
        MyFirebaseMessagingService.notificationId = 0;
        NotificationReceiver.badgeCount = 0;
        // Play services, which hands the pushes over, holds the permission the receiver asks for.
        shadowOf(context).grantPermissions("com.google.android.c2dm.permission.SEND");
    }

    /** A push arrives as the system delivers one: to the app's receivers, and to its messaging service. */
    private void push(String title, String body) {
        pushes++;
        context.sendBroadcast(new Intent(RECEIVE).setPackage(context.getPackageName()));
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(
                new RemoteMessage.Builder(APP).setMessageId("m" + pushes).setNotification(title, body).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theFirstStartRegistersTheNewTokenThroughTheInstanceIdService() throws Exception {
        // The process starts: the system creates the manifest's content providers (Firebase's among them).
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        Activity main = AppRun.launch();
        assertTrue(main instanceof MainActivity);
        assertFalse(server.log().contains("api regFCM"));

        // The new token starts the app's instance id service, which stores and registers it.
        Intent refresh = shadowOf(context).getNextStartedService();
        assertEquals(MyFirebaseInstanceIdService.class.getName(), refresh.getComponent().getClassName());
        Robolectric.buildService(MyFirebaseInstanceIdService.class, refresh).create().startCommand(0, 1);
        AppRun.until("the token is registered", () -> AppRun.prefs().getBoolean("FM_register", false));
        String token = FirebaseInstanceId.getInstance().getToken();
        assertNotNull(token);
        assertEquals(token, AppRun.prefs().getString("registration_id", null));
        assertEquals(token, server.start.apps.get(APP).devices.get(AppRun.DEVICE_ID));
    }

    @Test
    public void aPushShowsANotificationThatOpensTheAppUnlessSwitchedOffInSettings() throws Exception {
        Activity main = AppRun.launch();
        final List<Intent> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter(NotificationReceiver.messageAction));
        main.finish();

        push("Harbour Studio", "Ten percent off today");
        AppRun.until("the open screens hear of the push", () -> heard.size() == 2);
        assertEquals(1, notifications.size());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Harbour Studio", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ten percent off today", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Tapping it opens the app: the splash, then the main screen, which clears the notifications.
        shown.contentIntent.send();
        Intent opened = AppRun.nextStarted();
        assertEquals(FirstSplashActivity.class.getName(), opened.getComponent().getClassName());
        AppRun.start(FirstSplashActivity.class, opened);
        main = AppRun.start(MainActivity.class, AppRun.nextStarted());
        assertEquals(0, notifications.size());

        // Switched off in the settings, a push shows nothing, but the open screens still hear of it.
        Screens.openDrawer(main);
        AppRun.tap(main, "Settings");
        final Activity shownMain = main;
        AppRun.until("the settings page shows", () -> shownMain.findViewById(R.id.switch1) != null);
        Switch notificationSwitch = main.findViewById(R.id.switch1);
        assertTrue(notificationSwitch.isChecked());
        notificationSwitch.performClick();
        assertFalse(AppRun.prefs().getBoolean("notification", true));
        push("Harbour Studio", "Last chance");
        AppRun.until("the open screens hear of the push", () -> heard.size() == 3);
        assertEquals(0, notifications.size());
        assertEquals(0, NotificationReceiver.badgeCount);
    }

    @Test
    public void aPushWithDataOnlyShowsNoNotification() throws Exception {
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(
                new RemoteMessage.Builder(APP).setMessageId("d1").addData("chat", "new").build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());
    }

    /** The count the home screen was last told to show on the app's icon, or -1. */
    private int badge() {
        int count = -1;
        for (Intent sent : shadowOf(context).getBroadcastIntents()) {
            if (BADGE.equals(sent.getAction()) && APP.equals(sent.getStringExtra("badge_count_package_name"))) {
                count = sent.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }

    @Test
    public void theIconCountsUnreadPushesUntilTheAppOrTheChatIsOpened() throws Exception {
        // A home screen that takes badge counts.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.home";
        home.activityInfo.name = "com.example.home.BadgeReceiver";
        home.resolvePackageName = "com.example.home";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(BADGE), home);

        push("Harbour Studio", "New autumn collection");
        push("Harbour Studio", "Doors open at nine");
        assertEquals(2, badge());
        assertEquals(2, notifications.size());

        // Opening the app clears the notifications and the count.
        Activity main = AppRun.launch();
        assertEquals(0, badge());
        assertEquals(0, notifications.size());

        // So does opening the chat, after a push that came while the app was open.
        push("Harbour Studio", "We answered you");
        assertEquals(1, badge());
        assertEquals(1, notifications.size());
        Screens.openDrawer(main);
        AppRun.tap(main, "Talk to us");
        AppRun.until("the chat clears the count", () -> badge() == 0 && notifications.size() == 0);
    }
}
