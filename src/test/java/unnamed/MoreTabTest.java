package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AppServer;

/** Tab mode: the sections after the fourth are listed under "More", and each opens from there. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {
    private AppServer server;

    @Before
    public void start() throws Exception {
        server = AppRun.startServer();
        server.start.apps.get("com.zenbetix.como").change("layoutMode", "1");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void eachSectionUnderMoreOpensItsPage() throws Exception {
        Activity main = AppRun.launch();
        AppRun.tap(main, "More");
        NavigationDrawerFragment more = Screens.page(main, NavigationDrawerFragment.class);
        AppRun.until("the list shows", () -> AppRun.findText(more.getView(), "Settings") != null);
        assertNull(AppRun.findText(more.getView(), "Videos"));

        Object[][] sections = {
                {"Talk to us", ChatFragment.class}, {"Locations", LocationListFragment.class},
                {"Contact us", ContactUsFragment.class}, {"About us", WebFragment.class},
                {"Log in", FacebookLoginFragment.class}, {"Register", FacebookLoginFragment.class},
                {"Settings", SettingsFragment.class}};
        for (Object[] section : sections) {
            String name = (String) section[0];
            View item = AppRun.findText(more.getView(), name);
            assertNotNull(name, item);
            assertNotNull(name + " has its icon", icon(item));
            AppRun.tap(main, name);
            Fragment page = Screens.page(main, ((Class<?>) section[1]).asSubclass(Fragment.class));
            assertEquals(name, Screens.title(main));
            assertEquals(R.id.bottom_fragment_container, ((View) page.getView().getParent()).getId());
            main.onBackPressed();
            AppRun.until("the More list is back", () -> "More".equals(Screens.title(main))
                    && AppRun.findText(more.getView(), name) != null);
        }
    }

    /** The icon of a drawer item, beside its name. */
    private static Object icon(View name) {
        View row = (View) name.getParent();
        while (row.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_icon) == null) row = (View) row.getParent();
        return ((ImageView) row.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_icon)).getDrawable();
    }
}
