package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.Toolbar;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/** What the tests of the main screen's sections do as a user: open a section, find its page. */
class Screens {

    /** Opens the drawer with the toolbar's menu button and chooses the section in it. */
    static void choose(Activity main, String section) throws Exception {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        View drawer = main.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_slider_layout);
        final View[] item = new View[1];
        AppRun.until("the drawer shows \"" + section + "\"", () -> (item[0] = AppRun.findText(drawer, section)) != null);
        View target = item[0];
        while (!target.isClickable()) target = (View) target.getParent();
        target.performClick();
        // The drawer slides shut before the user goes on (a back press would close it instead).
        View slider = drawer;
        while (!(slider.getParent() instanceof DrawerLayout)) slider = (View) slider.getParent();
        DrawerLayout layout = (DrawerLayout) slider.getParent();
        View sliding = slider;
        AppRun.until("the drawer closes", () -> !layout.isDrawerVisible(sliding));
    }

    /** Taps the row of a list that shows the text, as the list does when its row is tapped. */
    static void tapRow(Activity main, String text) throws Exception {
        final View[] shown = new View[1];
        AppRun.until("\"" + text + "\" shows", () -> (shown[0] = AppRun.findText(main.getWindow().getDecorView(), text)) != null);
        View row = shown[0];
        while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown fragment of the type, once it shows (a pager page, a full-screen page). */
    static <T extends Fragment> T page(Activity main, Class<T> type) throws Exception {
        final Object[] found = new Object[1];
        AppRun.until("a " + type.getSimpleName() + " shows", () -> (found[0] = shown(main, type)) != null);
        return type.cast(found[0]);
    }

    static <T extends Fragment> T shown(Activity main, Class<T> type) {
        Fragment top = main.getFragmentManager().findFragmentById(R.id.fragment_container);
        if (type.isInstance(top) && top.getView() != null) return type.cast(top);
        for (Fragment fragment : main.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isResumed() && fragment.getView() != null
                    && fragment.getUserVisibleHint()) return type.cast(fragment);
        }
        return null;
    }

    static String title(Activity main) {
        return ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Pulls the page down to refresh it: the layout calls its listener once its spinner has
     * moved into place, which a pull here doesn't set off, so the listener is called as it does.
     */
    static void pullToRefresh(SwipeRefreshLayout layout) {
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(layout, "mListener");
        layout.setRefreshing(true);
        listener.onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the back key on a view that has the focus, as View.dispatchKeyEvent does: the
     * view's key listener first (Robolectric's WebView hands no key to it). Whether it took it.
     */
    static boolean pressBack(View view) {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        View.OnKeyListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "mListenerInfo"), "mOnKeyListener");
        boolean taken = listener.onKey(view, KeyEvent.KEYCODE_BACK, back);
        shadowOf(Looper.getMainLooper()).idle();
        return taken;
    }

    /** Forgets the activities the app started so far (a permission request at the start …). */
    static void forgetStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // dropped
        }
    }

    /** Installs an app on the device with an activity that takes the action on the scheme. */
    static void install(String pkg, String action, String scheme) throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        packages.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        packages.addIntentFilterForActivity(activity, filter);
    }
}
