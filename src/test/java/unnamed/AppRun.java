package unnamed;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.dralevan.FirstStage.FirstSplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.AppServer;

/** Starts the server stand-in and the app as a user does, and runs the app until things happen. */
public class AppRun {

    /** The device's Android id (Robolectric's device has none). */
    public static final String DEVICE_ID = "5e1f00d0c0ffee01";

    /** Starts the server stand-in and points the app's three server addresses at it. */
    public static AppServer startServer() throws IOException {
        AppServer server = AppServer.start();
        AppUtils.apiUrl = server.url(AppServer.API);
        AppUtils.partnerApiUrl = server.url(AppServer.PARTNER);
        AppUtils.shopApiUrl = server.url(AppServer.SHOP);
        return server;
    }

    /** Runs the main looper, with the app's background work, until the condition holds. */
    public static void until(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting until " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** The activity the app starts next, once it starts one. */
    public static Intent nextStarted() throws Exception {
        final Intent[] next = new Intent[1];
        until("an activity starts", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts an activity of the app from an intent the app made. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Launches the app from the launcher and follows it into the activity its splash opens. */
    public static Activity launch() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        start(FirstSplashActivity.class, new Intent(Intent.ACTION_MAIN));
        Intent next = nextStarted();
        return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }
}
