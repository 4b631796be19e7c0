/*
 * Checks that the shop app shows a separate icon for each section on its More page once its
 * navigation is reduced to one item list. The test rewrites the app's configuration on the test
 * server before launch and grants the camera permission. It then opens More, waits for the list,
 * and compares each section's icon bitmap with the drawable resource it should come from.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StartActions;

/** The shop app's More tab draws each section with its own icon. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabHkshopTest extends AppRun.ServerTest {

    @Test
    public void withoutALoginMenuEachSectionUnderMoreHasItsOwnIcon() throws Exception {
        // One list of sections for everyone: the configuration has no list for members.
        StartActions.App app = server.start.apps.get("com.zenbetix.retailcompany.hkshopcom");
        JSONObject navigation = app.config.getJSONObject("navigation");
        // Replaces the navigation value with an object holding only "items", filled from the
        // existing "loggedIn" array. This runs before AppRun.launch so that the launched app
        // receives the changed configuration.
        app.change("navigation", new JSONObject().put("items", navigation.getJSONArray("loggedIn")));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity main = AppRun.launch();
        AppRun.tap(main, "More");
        NavigationDrawerFragment more = Screens.page(main, NavigationDrawerFragment.class);
        AppRun.until("the list shows", () -> AppRun.findText(more.getView(), "Shops") != null);

        String[] sections = {"Shops", "Contact us", "Settings", "Log out"};
        // Paired by index with sections: Settings is expected to use hkshop_lang, and Log out to
        // use hkshop_login.
        int[] icons = {R.drawable.hkshop_shop, R.drawable.hkshop_contact, R.drawable.hkshop_lang, R.drawable.hkshop_login};
        for (int i = 0; i < sections.length; i++) {
            // The section name is the assertion message, so a failure names the item with the
            // wrong icon.
            assertEquals(sections[i], icons[i], iconOf(AppRun.findText(more.getView(), sections[i])));
        }
    }

    /** The resource a drawer item's icon, beside its name, was made from. */
    private static int iconOf(View name) {
        // getCurrent resolves a state or level drawable to the one drawn now; the cast below
        // throws ClassCastException if that is not a BitmapDrawable.
        Drawable icon = Screens.drawerIcon(name).getDrawable().getCurrent();
        // Robolectric's bitmap shadow records the resource id the bitmap was decoded from, so
        // icons are compared by resource id rather than by pixels.
        return shadowOf(((BitmapDrawable) icon).getBitmap()).getCreatedFromResId();
    }
}
