package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.dralevan.FirstStage.FirstSplashActivity;
import com.dralevan.FirstStage.ManagerActivity;
import com.dralevan.FirstStage.SecondSplashActivity;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.AppServer;

/** The builder console's pushes: the admin topic of the app it opens. */
@RunWith(RobolectricTestRunner.class)
public class PushBuilderTest {

    private AppServer server;

    @Before
    public void startServer() throws Exception {
        server = AppRun.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void openingAnAppSubscribesToItsAdminTopic() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, AppRun.DEVICE_ID);
        FirstSplashActivity login = AppRun.start(FirstSplashActivity.class, new Intent(Intent.ACTION_MAIN));
        ((EditText) login.findViewById(R.id.loginEdit)).setText("owner@studio.example");
        ((EditText) login.findViewById(R.id.passwordEdit)).setText("bake-2024");
        // A user takes a moment: the app's buttons drop taps within a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        login.findViewById(R.id.splashSubmitButton).performClick();
        ManagerActivity manager = AppRun.start(ManagerActivity.class, AppRun.nextStarted());
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("com.example.bakery.admin"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        AppRun.tap(manager, "Corner Bakery");
        Intent open = AppRun.nextStarted();
        assertEquals(SecondSplashActivity.class.getName(), open.getComponent().getClassName());
        AppRun.start(SecondSplashActivity.class, open);
        AppRun.until("the app's admin topic is subscribed",
                () -> FirebaseMessaging.getInstance().getSubscribedTopics().contains("com.example.bakery.admin"));
    }
}
