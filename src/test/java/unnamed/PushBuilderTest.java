/*
 * Walks the builder console from login through its app list to opening one app, and checks that
 * the app's admin messaging topic is subscribed only once that app is opened. Each activity is
 * started by hand from the intent the previous one recorded, since Robolectric does not launch
 * started activities itself.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;

import com.dralevan.FirstStage.FirstSplashActivity;
import com.dralevan.FirstStage.ManagerActivity;
import com.dralevan.FirstStage.SecondSplashActivity;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The builder console's pushes: the admin topic of the app it opens. */
@RunWith(RobolectricTestRunner.class)
public class PushBuilderTest extends AppRun.ServerTest {

    @Test
    public void openingAnAppSubscribesToItsAdminTopic() throws Exception {
        FirstSplashActivity login = AppRun.start(FirstSplashActivity.class, new Intent(Intent.ACTION_MAIN));
        ((EditText) login.findViewById(R.id.loginEdit)).setText("owner@studio.example");
        ((EditText) login.findViewById(R.id.passwordEdit)).setText("bake-2024");
        // A user takes a moment: the app's buttons drop taps within a second.
        AppRun.pause();
        login.findViewById(R.id.splashSubmitButton).performClick();
        // The login tap starts the manager screen; its recorded intent is taken and started here.
        ManagerActivity manager = AppRun.start(ManagerActivity.class, AppRun.nextStarted());
        // At the app list the topic is not yet subscribed, so the subscription comes from opening
        // the app, not from logging in.
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("com.example.bakery.admin"));

        // Paused again so the tap on the app's name is not dropped as coming too soon after the
        // login tap.
        AppRun.pause();
        AppRun.tap(manager, "Corner Bakery");
        Intent open = AppRun.nextStarted();
        // Tapping an app in the list starts SecondSplashActivity.
        assertEquals(SecondSplashActivity.class.getName(), open.getComponent().getClassName());
        AppRun.start(SecondSplashActivity.class, open);
        // The subscription is awaited rather than checked at once, since it happens after
        // SecondSplashActivity starts.
        AppRun.until("the app's admin topic is subscribed",
                () -> FirebaseMessaging.getInstance().getSubscribedTopics().contains("com.example.bakery.admin"));
    }
}
