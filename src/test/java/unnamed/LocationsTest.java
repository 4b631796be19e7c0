/*
 * Drives the locations section end to end under Robolectric, against the test server that
 * AppRun.ServerTest supplies. The app is launched, the drawer's Locations row opens a list, and a
 * row opens a location page with text, a map pin and a call button. The first test checks the
 * rows, the page fields, the map's marker and camera moves, and the dial intent. The second edits
 * the server's configuration before launching, so one location is built without a phone. Each test
 * assigns its own launched activity to the shared field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.StartActions;

/** The locations section: the list from the configuration, one location's page, map and call. */
@RunWith(RobolectricTestRunner.class)
public class LocationsTest extends AppRun.ServerTest {
    /**
     * Written at the start of each test and never reset, so a test must assign it before reading
     * it.
     */
    private Activity main;

    @Test
    public void theListShowsEachLocationAndALocationShowsItsPageMapAndCallsIt() throws Exception {
        // Registers an app that handles ACTION_DIAL for tel data before launch, so the later Call
        // tap has a handler; the second test installs none and expects nothing to start.
        Screens.install("com.example.dialer", Intent.ACTION_DIAL, "tel");
        main = AppRun.launch();
        Screens.choose(main, "Locations");
        LocationListFragment list = Screens.page(main, LocationListFragment.class);
        ListView rows = (ListView) list.getView();
        // The assertions below read rows by child index, so they wait until both configured
        // locations are bound.
        AppRun.until("the rows show", () -> rows.getChildCount() == 2);
        assertEquals("Central shop", Screens.text(rows.getChildAt(0), R.id.row_title));
        assertEquals("1 Queen's Road Central", Screens.text(rows.getChildAt(0), R.id.row_title1));
        assertEquals("+85212345678", Screens.text(rows.getChildAt(0), R.id.row_title2));
        assertEquals("Harbour shop", Screens.text(rows.getChildAt(1), R.id.row_title));

        // The phone dialled below differs from the first row's number, so a page bound to the
        // wrong row fails the test.
        Screens.tapRow(main, "Harbour shop");
        LocationFragment location = Screens.page(main, LocationFragment.class);
        View page = location.getView();
        assertEquals("Locations", Screens.text(page, R.id.toolbar_title));
        assertEquals("Harbour shop", Screens.text(page, R.id.TitleText));
        assertEquals("8 Harbour Road", Screens.text(page, R.id.qRemainNum));
        assertEquals("Opening hours", Screens.text(page, R.id.textViewOH));
        assertEquals("Daily 11:00-21:00", Screens.text(page, R.id.qRemainText));

        // The map arrives asynchronously through the page's child map fragment; see map().
        GoogleMap map = map(location);
        AppRun.until("the pin is set", () -> map.getMarkers().size() == 1);
        // The marker must sit at these coordinates, and the first camera move must target them.
        LatLng harbour = new LatLng(22.2799, 114.1720);
        assertEquals(harbour, map.getMarkers().get(0).getPosition());
        List<CameraUpdate> moves = map.getCameraUpdates();
        assertEquals(harbour, moves.get(0).getTarget());
        // Only the first and last camera updates are checked: the first centres on the pin, the
        // last sets zoom 15, compared with a delta of 0.
        assertEquals(15f, moves.get(moves.size() - 1).getZoom(), 0f);

        AppRun.tap(main, "Call");
        Intent call = AppRun.nextStarted();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+85287654321", call.getDataString());
    }

    @Test
    public void aLocationWithoutAPhoneHasNoCallButtonAndWithoutADialerTheButtonDoesNothing() throws Exception {
        // The configuration is edited on the server before launch, so the app reads the edited
        // version; row 1 is the second location, Harbour shop.
        StartActions.App app = server.start.apps.get("com.zenbetix.como");
        JSONObject contents = app.config.getJSONObject("contents");
        contents.getJSONObject("locations").getJSONArray("rows").getJSONObject(1).remove("phone");
        app.change("contents", contents);
        main = AppRun.launch();
        Screens.choose(main, "Locations");
        Screens.tapRow(main, "Harbour shop");
        View page = Screens.page(main, LocationFragment.class).getView();
        AppRun.until("the page shows", () -> "Harbour shop".equals(Screens.text(page, R.id.TitleText)));
        // With the phone removed, the page's moreButton is expected GONE, so it takes no space.
        assertEquals(View.GONE, page.findViewById(R.id.moreButton).getVisibility());

        // The toolbar's arrow leads back to the list; the other location has a phone, but no app
        // on the device dials.
        Screens.navigationButton(page.findViewById(R.id.toolbar)).performClick();
        // shown returns null once no LocationFragment is displayed, which marks the return to the
        // list.
        AppRun.until("the list shows again", () -> Screens.shown(main, LocationFragment.class) == null);
        Screens.tapRow(main, "Central shop");
        View central = Screens.page(main, LocationFragment.class).getView();
        // The identity check makes sure a new page view was built, rather than the old page still
        // being found.
        AppRun.until("the other page shows", () -> central != page && "Central shop".equals(Screens.text(central, R.id.TitleText)));
        Screens.forgetStarted();
        AppRun.tap(main, "Call");
        // No dialer was installed in this test, so the tap is expected to start nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The map the page's map fragment hands out. */
    private static GoogleMap map(LocationFragment location) throws Exception {
        // The map fragment is a child of the location page, found by its layout id.
        MapFragment fragment = (MapFragment) location.getChildFragmentManager().findFragmentById(R.id.map);
        // A one-element array lets the callback lambda store the map, since a lambda cannot assign
        // a local variable.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(ready -> map[0] = ready);
        // getMapAsync hands the map to a callback; this waits for it before returning.
        AppRun.until("the map is ready", () -> map[0] != null);
        return map[0];
    }
}
