package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralevan.view.album.ImagePagerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

import standin.AlbumActions;

/**
 * Photo albums from the main screen's albums section (type albumView): the album list with pull to
 * refresh, an album's photo grid, a photo full screen with swiping, and what they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumsTest extends AppRun.ServerTest {

    private static final String APP = "com.zenbetix.como";

    /**
     * Null until a test or openAlbums launches the app; every finder below searches this
     * activity's window.
     */
    private Activity main;

    @Before
    public void realViewAnimations() {
        // The refresh spinner tells the list to load when its animation ends, which only a real
        // view animation (run as the window is drawn) reports.
        ShadowView.setUseRealViewAnimations(true);
    }

    @After
    public void stop() {
        // The switch is static and outlives the test in this JVM, so it is turned back off for
        // whichever test runs next.
        ShadowView.setUseRealViewAnimations(false);
    }

    @Test
    public void albumListFromTheDrawerAndPullToRefresh() throws Exception {
        RecyclerView list = openAlbums();

        // Each row reads as title, a space and its count, and rows are joined by "|". The empty
        // album is still listed, with (0).
        assertEquals("Studio (3)|Classes (2)|Coming soon (0)", rows(list));
        // Each row's cover is the album's own picture (a white square on blue for Studio).
        ImageView cover = list.getChildAt(0).findViewById(R.id.row_icon);
        // Waits until the cover's bitmap is 64 wide; a corner pixel must be blue and the centre
        // pixel white.
        Bitmap bitmap = loaded(cover, 64);
        assertColor(46, 109, 164, bitmap.getPixel(2, 2));
        assertColor(255, 255, 255, bitmap.getPixel(32, 32));

        // The new album goes in at index 0 of the server's own list, so after a refresh it must be
        // the first row.
        AlbumActions.Album added = new AlbumActions.Album("a4", "Outdoors", server.data.fileUrl("album-classes.png"));
        added.photos.add(server.data.fileUrl("photo-teal-bar.png"));
        server.albums.apps.get(APP).add(0, added);
        pull(refreshLayout(list));
        // Only the first row is awaited, because the rows are rebuilt as the refreshed answer
        // arrives.
        AppRun.until("the list shows the new album", () -> rows(list).startsWith("Outdoors (1)|"));
        assertEquals("Outdoors (1)|Studio (3)|Classes (2)|Coming soon (0)", rows(list));
        // Two asks are the first load plus the pull, so the refresh really went to the server.
        assertEquals(2, server.asked("api getAlbumList"));
        assertFalse(refreshLayout(list).isRefreshing());
    }

    @Test
    public void albumOpensAsAGridOfItsPhotos() throws Exception {
        RecyclerView grid = openAlbum(openAlbums(), "Studio");

        assertEquals("Studio", toolbarTitle(grid));
        assertEquals(3, grid.getAdapter().getItemCount());
        // findViewHolderForAdapterPosition has no holder for a cell not yet laid out, so cell
        // would fail before this.
        AppRun.until("three cells are laid out", () -> grid.getChildCount() == 3);
        assertColor(220, 40, 40, centre(loaded((ImageView) cell(grid, 0), 96)));
        assertColor(240, 140, 20, centre(loaded((ImageView) cell(grid, 1), 96)));
        assertColor(140, 60, 180, centre(loaded((ImageView) cell(grid, 2), 96)));
        // One ask opens the album, and the three photos come from the addresses in that answer.
        assertEquals(1, server.asked("api getAlbumPhoto"));

        // Back from the grid shows the list again; the album opens once more from what was loaded.
        findView(toolbarOf(grid), v -> v instanceof ImageButton).performClick();
        RecyclerView list = albumList();
        AppRun.until("the list is back", () -> list.isShown() && findView(main, AlbumsTest::isGrid) == null);
        // A second tap within a second is dropped as a double tap.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView again = openAlbum(list, "Studio");
        assertEquals(3, again.getAdapter().getItemCount());
        // The count is still 1, so the second opening used what was loaded and asked nothing.
        assertEquals(1, server.asked("api getAlbumPhoto"));
    }

    @Test
    public void photoOpensFullScreenSwipesAndGoesBack() throws Exception {
        RecyclerView grid = openAlbum(openAlbums(), "Studio");
        AppRun.until("three cells are laid out", () -> grid.getChildCount() == 3);

        cell(grid, 1).performClick();
        // The viewer is built from the intent the cell's tap made, as the system would start it.
        ImagePagerActivity viewer = AppRun.start(ImagePagerActivity.class, AppRun.nextStarted());
        ViewPager pager = viewer.findViewById(R.id.pager);
        assertEquals("Studio", ((TextView) viewer.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(3, pager.getAdapter().getCount());
        // Item 1 is the cell that was tapped, the second photo.
        assertEquals(1, pager.getCurrentItem());
        assertColor(240, 140, 20, centre(loaded(shownPage(pager), 96)));

        int shown = pager.getScrollX();
        // The finger moves from 80% to 10% of the width, leftwards, over 220 ms: a swipe to the
        // next page.
        drag(pager, pager.getWidth() * 0.8f, pager.getHeight() / 2f, pager.getWidth() * 0.1f, pager.getHeight() / 2f);
        // Settled means one full width further, e.g. a scroll of 480 becomes 960 on a 480-wide
        // pager.
        AppRun.until("the pager settles on the next photo", () -> pager.getCurrentItem() == 2 && pager.getScrollX() == shown + pager.getWidth());
        assertColor(140, 60, 180, centre(loaded(shownPage(pager), 96)));

        // Up in the toolbar goes back to the grid.
        findView(viewer, v -> v instanceof ImageButton && v.getParent() instanceof Toolbar).performClick();
        // Up finishes only the viewer, which leaves the album's grid under it still shown.
        assertTrue(viewer.isFinishing());
        assertTrue(grid.isShown());
    }

    @Test
    public void emptyAlbumShowsAnEmptyGridAndAnUnknownOneOpensNothing() throws Exception {
        RecyclerView list = openAlbums();

        RecyclerView grid = openAlbum(list, "Coming soon");
        assertEquals("Coming soon", toolbarTitle(grid));
        assertEquals(0, grid.getAdapter().getItemCount());
        // Back from the empty grid returns to the list, as the toolbar's button does.
        main.onBackPressed();
        AppRun.until("the list is back", () -> list.isShown() && findView(main, AlbumsTest::isGrid) == null);

        // The album went from the server after the list was shown: its id is unknown there now.
        server.albums.apps.get(APP).remove(server.albums.album(APP, "a2"));
        tap(list, "Classes");
        // The second ask: the first one opened Coming soon.
        AppRun.until("the server is asked for the album", () -> server.asked("api getAlbumPhoto") == 2);
        AppRun.until("the loading dialog closes", () -> !ShadowDialog.getLatestDialog().isShowing());
        // The last dialog is the loading one, closed again without any grid being opened.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        assertNull(findView(main, AlbumsTest::isGrid));
        assertTrue(list.isShown());
    }

    @Test
    public void turningTheDeviceWhileAnAlbumLoadsClosesItsLoadingDialog() throws Exception {
        RecyclerView list = openAlbums();
        CountDownLatch gate = new CountDownLatch(1);
        // The answer is held on the server's thread until the gate opens, so the album is still
        // loading when the screen is recreated.
        server.on("getAlbumPhoto", request -> {
            gate.await();
            return "{}";
        });
        try {
            tap(list, "Classes");
            AppRun.until("the server is asked for the album", () -> server.asked("api getAlbumPhoto") == 1);
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading instanceof LoadingDialog && loading.isShowing());
            // The device turns: the screen is made anew.
            main.recreate();
            // Runs the destroy and create steps that recreate posts on the main looper.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertFalse(loading.isShowing());
        } finally {
            // Releases the held request even when an assertion fails, so the server can stop after
            // the test.
            gate.countDown();
        }
    }

    @Test
    public void noAlbumsOrARefusedListShowsTheEmptyText() throws Exception {
        // A copy is taken because clear empties the very list the server reads.
        List<AlbumActions.Album> albums = new ArrayList<>(server.albums.apps.get(APP));
        server.albums.apps.get(APP).clear();
        // The app is launched directly, since openAlbums would wait for rows that never come.
        main = AppRun.launch();
        chooseAlbumsInTheDrawer();
        AppRun.until("the album list is answered", () -> server.asked("api getAlbumList") == 1);
        AppRun.until("the empty text shows", () -> albumPage() != null && albumPage().findViewById(R.id.textView1).isShown());
        View page = albumPage();
        RecyclerView list = albumList();
        // GONE, not just empty: the list gives its place to the text.
        assertEquals(View.GONE, list.getVisibility());

        server.albums.apps.get(APP).addAll(albums);
        pull((SwipeRefreshLayout) page.findViewById(R.id.mPullRefreshView));
        AppRun.until("the list shows", () -> list.isShown() && list.getChildCount() == 3);
        assertEquals(View.GONE, page.findViewById(R.id.textView1).getVisibility());

        // An app the server doesn't know gets no list: the empty text shows again.
        server.albums.apps.remove(APP);
        pull((SwipeRefreshLayout) page.findViewById(R.id.mPullRefreshView));
        AppRun.until("the refused list is answered", () -> server.asked("api getAlbumList") == 3);
        AppRun.until("the empty text shows", () -> page.findViewById(R.id.textView1).isShown());
        assertEquals(View.GONE, list.getVisibility());
    }

    // ---- the way a user goes ----

    /** Launches the app and chooses the albums section in the drawer; answers the list once shown. */
    private RecyclerView openAlbums() throws Exception {
        main = AppRun.launch();
        chooseAlbumsInTheDrawer();
        // albumList is read again on each check, since the section's page may not exist yet or may
        // be replaced.
        AppRun.until("the album list shows", () -> albumList() != null && albumList().isShown() && albumList().getChildCount() > 0);
        return albumList();
    }

    private void chooseAlbumsInTheDrawer() throws Exception {
        // The window must be laid out first, or the drawer has no size to open into.
        AppRun.drawn(main);
        DrawerLayout drawer = (DrawerLayout) findView(main, v -> v instanceof DrawerLayout);
        drawer.openDrawer(Gravity.START);
        AppRun.until("the drawer opens", () -> drawer.isDrawerOpen(Gravity.START));
        // Only a shown "Albums" label counts, so a hidden copy elsewhere is skipped.
        View label = findView(main, v -> v instanceof TextView && v.isShown() && "Albums".contentEquals(((TextView) v).getText()));
        rowOf(label).performClick();
        // isDrawerVisible is false only once the drawer has slid fully closed.
        AppRun.until("the drawer closes", () -> !drawer.isDrawerVisible(Gravity.START));
    }

    /** Taps the album's row and answers the grid it opens. */
    private RecyclerView openAlbum(RecyclerView list, String title) throws Exception {
        tap(list, title);
        // The grid must be shown and the last dialog, the loading one, closed, so the album's
        // answer has been handled.
        AppRun.until("the album's grid shows", () -> findView(main, AlbumsTest::isGrid) != null
                && findView(main, AlbumsTest::isGrid).isShown() && ShadowDialog.getLatestDialog() != null
                && !ShadowDialog.getLatestDialog().isShowing());
        return (RecyclerView) findView(main, AlbumsTest::isGrid);
    }

    /**
     * Only rows laid out as children are searched; a missing title fails and lists the rows that
     * are there.
     */
    private void tap(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.contentEquals(((TextView) row.findViewById(R.id.row_title)).getText())) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + title + " in " + rows(list));
    }

    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // Drags 900 pixels down the middle of the layout, from y 100 to 1000.
        drag(layout, layout.getWidth() / 2f, 100, layout.getWidth() / 2f, 1000);
    }

    /** Drags a finger across the view, in the view's own coordinates. */
    private static void drag(View view, float x0, float y0, float x1, float y1) throws Exception {
        // All events share one down time, and each move's event time is 20 ms after the one
        // before.
        long start = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            // Move i lies i tenths of the way, e.g. i = 5 is halfway, at start + 100.
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 20, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        // The finger lifts at the end point 220 ms after touching, 20 ms after the last move.
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 220, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    // ---- reading the screen ----

    /** The albums section's page (its NewsListFragment), once it's there. */
    private View albumPage() {
        NewsListFragment page = Screens.withView(main, NewsListFragment.class);
        return page == null ? null : page.getView();
    }

    private RecyclerView albumList() {
        View page = albumPage();
        return page == null ? null : (RecyclerView) page.findViewById(R.id.newsRecycleView);
    }

    private static SwipeRefreshLayout refreshLayout(RecyclerView list) {
        // The list's direct parent has to be the SwipeRefreshLayout, or the cast fails.
        return (SwipeRefreshLayout) list.getParent();
    }

    private static boolean isGrid(View v) {
        // The grid is told apart from the album list by its adapter type, not by its id.
        return v instanceof RecyclerView && ((RecyclerView) v).getAdapter() instanceof PhotoGridAdapter;
    }

    private static String rows(RecyclerView list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (i > 0) text.append('|');
            text.append(((TextView) row.findViewById(R.id.row_title)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.row_count)).getText());
        }
        return text.toString();
    }

    private static Toolbar toolbarOf(View grid) {
        // The grid's toolbar is looked up beside the grid, in the grid's parent.
        return (Toolbar) ((View) grid.getParent()).findViewById(R.id.toolbar);
    }

    private static String toolbarTitle(View grid) {
        return ((TextView) toolbarOf(grid).findViewById(R.id.toolbar_title)).getText().toString();
    }

    private static View cell(RecyclerView grid, int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.image);
    }

    /** The page that fills the pager now. */
    private static ImageView shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // The page whose left edge equals the scroll fills the pager, e.g. item 2 sits at left
            // 960 when the width is 480.
            if (child.getLeft() == pager.getScrollX()) return (ImageView) child;
        }
        throw new AssertionError("no page at " + pager.getScrollX());
    }

    /** Waits until the picture (of that width) has come from the server into the view. */
    private static Bitmap loaded(ImageView view, int width) throws Exception {
        // Any other drawable, or a bitmap of another width, keeps the wait going.
        AppRun.until("a picture loads", () -> {
            Drawable drawable = view.getDrawable();
            return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() == width;
        });
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static int centre(Bitmap bitmap) {
        // For a 96-wide bitmap this is the pixel at (48, 48).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** The pictures are kept in RGB 565, so a colour may be off by a few steps. */
    private static void assertColor(int red, int green, int blue, int pixel) {
        // Alpha is masked out of the message, e.g. 0xff2e6da4 prints as #2e6da4.
        String message = String.format("expected #%02x%02x%02x, was #%06x", red, green, blue, pixel & 0xffffff);
        // Each channel may differ by at most 8, which allows for the 5-bit red and blue of RGB
        // 565.
        assertTrue(message, Math.abs(Color.red(pixel) - red) <= 8 && Math.abs(Color.green(pixel) - green) <= 8
                && Math.abs(Color.blue(pixel) - blue) <= 8);
    }

    private static View rowOf(View view) {
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    private static View findView(Activity activity, Predicate<View> test) {
        // Searches only this activity's own window, from its decor view down.
        return findView(activity.getWindow().getDecorView(), test);
    }

    private static View findView(View view, Predicate<View> test) {
        // Searches depth first and returns the first match, which may be the starting view itself,
        // or null.
        if (test.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findView(((ViewGroup) view).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }
}
