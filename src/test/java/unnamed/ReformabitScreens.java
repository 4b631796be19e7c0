package unnamed;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;

/**
 * What the reformabit variant's tests do as its user: start the app, choose a section, find a
 * page; the rest as in Screens.
 */
class ReformabitScreens extends Screens {

    static final String APP = "com.zenbetix.sports.reformabit";

    /** Launches the app from the launcher and waits for the main screen. */
    static Activity launch() throws Exception {
        return AppRun.drawn(AppRun.launch());
    }

    /** Launches the app while Facebook holds the session of the member who logged in before. */
    static Activity launchLoggedIn() throws Exception {
        return launchLoggedIn(ReformabitScreens::launch);
    }

    /** Opens the drawer with the toolbar's menu button and taps the section's row. */
    static void choose(Activity main, String section) throws Exception {
        navigationButton(main.findViewById(R.id.toolbar)).performClick();
        View row = drawerRow(main, section);
        assertNotNull("no drawer row " + section, row);
        AppRun.tap(row);
    }

    /** The fragment of the type shown on the screen (a page over the sections, or a section), once it shows. */
    static <T extends Fragment> T page(Activity main, Class<T> type) throws Exception {
        return AppRun.found("a " + type.getSimpleName() + " shows", () -> shown(main, type));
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
}
