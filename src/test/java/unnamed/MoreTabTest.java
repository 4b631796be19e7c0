/*
 * Checks tab layout mode: each section on the More page has an icon, opens its own page inside the
 * bottom container with its name as the title, and returns to the More list on back. Tab mode is
 * set in the server-side configuration before each test. The loop then opens and closes each
 * section in turn from the same drawer fragment.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tab mode: the sections after the fourth are listed under "More", and each opens from there. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest extends AppRun.ServerTest {

    @Before
    public void inTabMode() throws Exception {
        // As a @Before method this runs ahead of every test, so the app is launched with
        // layoutMode "1".
        server.start.apps.get("com.zenbetix.como").change("layoutMode", "1");
    }

    @Test
    public void eachSectionUnderMoreOpensItsPage() throws Exception {
        Activity main = AppRun.launch();
        AppRun.tap(main, "More");
        NavigationDrawerFragment more = Screens.page(main, NavigationDrawerFragment.class);
        AppRun.until("the list shows", () -> AppRun.findText(more.getView(), "Settings") != null);
        // Videos is expected to be absent from the More list, which shows that not every section
        // is listed under More.
        assertNull(AppRun.findText(more.getView(), "Videos"));

        // Each row pairs the visible name with the fragment class its tap should show; Log in and
        // Register both lead to FacebookLoginFragment.
        Object[][] sections = {
                {"Talk to us", ChatFragment.class}, {"Locations", LocationListFragment.class},
                {"Contact us", ContactUsFragment.class}, {"About us", WebFragment.class},
                {"Log in", FacebookLoginFragment.class}, {"Register", FacebookLoginFragment.class},
                {"Settings", SettingsFragment.class}};
        for (Object[] section : sections) {
            String name = (String) section[0];
            View item = AppRun.findText(more.getView(), name);
            assertNotNull(name, item);
            assertNotNull(name + " has its icon", Screens.drawerIcon(item).getDrawable());
            AppRun.tap(main, name);
            // asSubclass turns the stored Class<?> into a Fragment class so that Screens.page
            // returns a Fragment; it throws ClassCastException if an entry is not a Fragment
            // class.
            Fragment page = Screens.page(main, ((Class<?>) section[1]).asSubclass(Fragment.class));
            assertEquals(name, Screens.title(main));
            // The page's parent must be bottom_fragment_container, so the section opens inside the
            // tab layout's bottom area.
            assertEquals(R.id.bottom_fragment_container, ((View) page.getView().getParent()).getId());
            main.onBackPressed();
            // Both the More title and the item are awaited, so the next pass taps a name that is
            // on screen again.
            AppRun.until("the More list is back", () -> "More".equals(Screens.title(main))
                    && AppRun.findText(more.getView(), name) != null);
        }
    }
}
