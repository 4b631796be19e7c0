package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.os.Parcel;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What the reformabit variant's tests do as its user: start the app, choose a section, find a page. */
class ReformabitScreens {

    static final String APP = "com.zenbetix.sports.reformabit";

    /** Forgets what an earlier test left: a Facebook session, the app's cached lists. */
    static void fresh() {
        if (AccessToken.getCurrentAccessToken() != null) LoginManager.getInstance().logOut();
        AppUtils.clearAppCache();
    }

    /** Launches the app from the launcher and waits for the main screen. */
    static Activity launch() throws Exception {
        Activity main = AppRun.launch();
        AppRun.until("the main screen is drawn", () -> main.getWindow().getDecorView().getWidth() > 0);
        return main;
    }

    /** Launches the app while Facebook holds the session of the member who logged in before. */
    static Activity launchLoggedIn() throws Exception {
        LoginManager.getInstance().registerCallback(null, null);
        LoginManager.getInstance().logInWithReadPermissions(null, Arrays.asList("public_profile", "email"));
        Activity main = launch();
        assertTrue(drawerRows(main).contains("My account"));
        return main;
    }

    /** Opens the drawer with the toolbar's menu button and taps the section's row. */
    static void choose(Activity main, String section) throws Exception {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        View row = drawerRow(main, section);
        assertNotNull("no drawer row " + section, row);
        tap(row);
    }

    /** The drawer's rows, in order: each row's name, "—" for a divider. */
    static List<String> drawerRows(Activity main) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = main.findViewById(R.id.material_drawer_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.material_drawer_name);
            rows.add(name == null ? "—" : name.getText().toString());
        }
        return rows;
    }

    static View drawerRow(Activity main, String name) {
        RecyclerView list = main.findViewById(R.id.material_drawer_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.material_drawer_name);
            if (text != null && name.contentEquals(text.getText())) return list.getChildAt(i);
        }
        return null;
    }

    /** Taps a view as a user does: not within a second of the last tap, which the app ignores. */
    static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fragment of the type shown on the screen (a page over the sections, or a section), once it shows. */
    static <T extends Fragment> T page(Activity main, Class<T> type) throws Exception {
        final Object[] found = new Object[1];
        AppRun.until("a " + type.getSimpleName() + " shows", () -> (found[0] = shown(main, type)) != null);
        return type.cast(found[0]);
    }

    static <T extends Fragment> T shown(Activity main, Class<T> type) {
        Fragment top = main.getFragmentManager().findFragmentById(R.id.fragment_container);
        if (top != null && top.getView() != null) return type.isInstance(top) ? type.cast(top) : null;
        for (Fragment fragment : main.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.getView() != null && fragment.getView().isShown() && onScreen(fragment.getView())) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** The view lies on the screen (a pager's pages beside the current one don't). */
    static boolean onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return at[0] >= 0 && at[0] < view.getRootView().getWidth();
    }

    /** Scrolls the list to the row and gives its view. */
    static View row(RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        AppRun.until("row " + position + " shows", () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The texts of one view of each row of the list. */
    static List<String> texts(RecyclerView list, int id) throws Exception {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView text = row(list, i).findViewById(id);
            texts.add(text == null ? null : text.getText().toString());
        }
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        return texts;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static View navigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) return toolbar.getChildAt(i);
        }
        throw new AssertionError("no navigation button");
    }

    /** The intent as the started activity gets it on a device: its extras written to a parcel and read back. */
    static Intent acrossProcesses(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }
}
