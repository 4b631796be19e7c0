package unnamed;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.dralevan.FirstStage.FirstSplashActivity;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import standin.AppServer;

/** Starts the server stand-in and the app as a user does, and runs the app until things happen. */
public class AppRun {

    /** The device's Android id (Robolectric's device has none). */
    public static final String DEVICE_ID = "5e1f00d0c0ffee01";

    /**
     * A test of the app against the server stand-in. Each test starts afresh ({@link #fresh()})
     * with a server of its own ({@link #startServer()}), which stops after the test.
     */
    public abstract static class ServerTest {
        protected AppServer server;

        @Before
        public void startTheServer() throws IOException {
            fresh();
            server = startServer();
        }

        @After
        public void stopTheServer() {
            if (server != null) server.stop();
        }
    }

    /**
     * Forgets what an earlier test left in this JVM, which a new process doesn't hold: a Facebook
     * session (it would log the next start in), the app's static state (cached lists, the chat),
     * the local broadcast receivers of screens left open.
     */
    public static void fresh() {
        if (AccessToken.getCurrentAccessToken() != null) LoginManager.getInstance().logOut();
        AppUtils.clearAppCache();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Gives the device its id, starts the server stand-in and points the app's server addresses at it. */
    public static AppServer startServer() throws IOException {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        AppServer server = AppServer.start();
        AppUtils.apiUrl = server.url(AppServer.API);
        AppUtils.partnerApiUrl = server.url(AppServer.PARTNER);
        AppUtils.shopApiUrl = server.url(AppServer.SHOP);
        AppUtils.courseApiUrl = server.url(AppServer.PARTNER);
        return server;
    }

    /** Runs the main looper, with the app's background work, until the condition holds. */
    public static void until(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting until " + what);
            for (int frame = 0; frame < 6; frame++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                drawWindows();
            }
            Thread.sleep(10);
        }
    }

    /** What the finder finds, once it finds something (the app runs meanwhile, as in until). */
    public static <T> T found(String what, Callable<T> finder) throws Exception {
        AtomicReference<T> found = new AtomicReference<>();
        until(what, () -> {
            found.set(finder.call());
            return found.get() != null;
        });
        return found.get();
    }

    /**
     * Draws every window once, as the display does each frame: views that animate while they are
     * drawn (a drawer sliding open, a dialog's animation) go on only so.
     */
    private static void drawWindows() {
        List<?> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mRoots");
        for (Object root : roots.toArray()) {
            View view = ((ViewRootImpl) root).getView();
            if (view == null || view.getWidth() == 0 || view.getHeight() == 0) continue;
            if (frame == null || frame.getWidth() < view.getWidth() || frame.getHeight() < view.getHeight()) {
                frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            }
            // The frame's time, which view animations (a refresh spinner) read, as the window sets it.
            ReflectionHelpers.setField(ReflectionHelpers.getField(view, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            view.draw(new Canvas(frame));
        }
    }

    private static Bitmap frame;

    /** The activity the app starts next, once it starts one. */
    public static Intent nextStarted() throws Exception {
        return found("an activity starts", () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Starts the activity the app starts next (the main screen after the splash, a log in or out). */
    public static Activity follow() throws Exception {
        Intent next = nextStarted();
        return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** The activity, once its window is laid out and drawn. */
    public static <T extends Activity> T drawn(T activity) throws Exception {
        until("the screen is drawn", () -> activity.getWindow().getDecorView().getWidth() > 0);
        return activity;
    }

    /** Starts an activity of the app from an intent the app made. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Switches the device's Wi-Fi and mobile networks on or off. */
    public static void network(boolean on) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            NetworkInfo.State state = on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, on, state));
        }
    }

    /** A shown view whose text is the given text, or null. */
    public static View findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the shown text as a user does: clicks it, or the nearest clickable view around it. */
    public static void tap(Activity activity, String text) throws Exception {
        View target = found("\"" + text + "\" shows", () -> findText(activity.getWindow().getDecorView(), text));
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a view as a user does: not within a second of the last tap, which the app ignores. */
    public static void tap(View view) {
        pause();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets more than a second go by: the app drops a second tap within a second of the first. */
    public static void pause() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /** The app's own preferences. */
    public static SharedPreferences prefs() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getString(R.string.KEY), Context.MODE_PRIVATE);
    }

    /** The dialog shown last, once one shows. */
    public static Dialog dialog() throws Exception {
        until("a dialog shows", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Launches the app from the launcher and follows it into the activity its splash opens. */
    public static Activity launch() throws Exception {
        start(FirstSplashActivity.class, new Intent(Intent.ACTION_MAIN));
        return follow();
    }
}
