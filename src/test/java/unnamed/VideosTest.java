/*
 * Robolectric tests of the video section against the test server's video sources, which are keyed
 * by app and then by source name. openVideos chooses Videos in the drawer and waits for the
 * visible section fragment. count reads the list's adapter, and each test polls it until a load
 * lands. Pull-to-refresh asks the server for the video list again, a tapped row starts
 * VideoItemView, and that screen's player switches orientation and system bars when entering and
 * leaving full screen.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.Screens.acrossProcesses;
import static unnamed.Screens.navigationButton;
import static unnamed.Screens.pullToRefresh;
import static unnamed.Screens.texts;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralevan.view.video.VideoItemView;
import com.pierfrancescosoffritti.youtubeplayer.YouTubePlayerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The video section (navConfig "videos", a videoView of source "main") and its player. */
@RunWith(RobolectricTestRunner.class)
public class VideosTest extends AppRun.ServerTest {
    /**
     * Key of this app in the server's start and video-source maps.
     */
    private static final String APP = "com.zenbetix.como";
    @Test
    public void listsTheSourceVideosAndPullRefreshes() throws Exception {
        Activity main = AppRun.launch();
        RecyclerView list = openVideos(main);
        AppRun.until("three videos are listed", () -> count(list) == 3);
        assertEquals(Arrays.asList("Warm-up", "Stretching", "Studio tour"), texts(list, R.id.item_textView));
        // The loading picture shows first, so the test waits until row 0 holds a 16:9 bitmap.
        AppRun.until("the first thumbnail is drawn", () -> isThumbnail(list, 0));

        // Adds a fourth video to the server's "main" source; the list shows it only after a
        // refresh.
        server.videos.sources.get(APP).get("main").put(new JSONObject()
                .put("videoId", "vCoolDown04").put("videoTitle", "Cool-down")
                .put("videoDescription", "Breathe out.").put("videoThumbnails", server.data.fileUrl("video-brown-bar.png")));
        // Request count before the pull, so the check below proves the pull made exactly one
        // request.
        int asked = server.asked("api getVideoList");
        // The list's parent is the SwipeRefreshLayout that a pull acts on.
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) list.getParent();
        pullToRefresh(refresh);
        AppRun.until("the new video is listed", () -> count(list) == 4);
        assertEquals(Arrays.asList("Warm-up", "Stretching", "Studio tour", "Cool-down"), texts(list, R.id.item_textView));
        assertEquals(asked + 1, server.asked("api getVideoList"));
        // The spinner stops once the refreshed list arrives.
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void opensAVideoPlaysItFullScreenAndGoesBack() throws Exception {
        Activity main = AppRun.launch();
        RecyclerView list = openVideos(main);
        AppRun.until("the videos are listed", () -> count(list) == 3);
        SystemClock.sleep(1500); // the row drops clicks in the first second of uptime
        // Row 1 is "Stretching", the video whose title, description and id are checked below.
        list.getChildAt(1).performClick();
        Intent next = AppRun.nextStarted();
        assertEquals(VideoItemView.class.getName(), next.getComponent().getClassName());

        // Starts the player screen with the intent the row's click produced.
        VideoItemView video = AppRun.start(VideoItemView.class, acrossProcesses(next));
        Toolbar toolbar = video.findViewById(R.id.toolbar);
        assertEquals("Stretching", ((TextView) toolbar.findViewById(R.id.toolbar_title)).getText().toString());
        // The text block is the title, a blank line, the description, and three trailing newlines.
        assertEquals("Stretching\n\nA slow stretch after class.\n\n\n", ((TextView) video.findViewById(R.id.TitleText)).getText().toString());
        YouTubePlayerView player = video.findViewById(R.id.youtube_player_view);
        AppRun.until("the player plays the video", player::isPlaying);
        assertEquals("vStretch02", player.getVideoId());

        // Full screen requests landscape, hides the action bar and sets the fullscreen system UI
        // flag; leaving full screen undoes all three.
        player.enterFullScreen();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, video.getRequestedOrientation());
        assertFalse(video.getSupportActionBar().isShowing());
        assertTrue((video.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        player.exitFullScreen();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, video.getRequestedOrientation());
        assertTrue(video.getSupportActionBar().isShowing());
        assertEquals(0, video.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);

        navigationButton(toolbar).performClick();
        // The toolbar's navigation button finishes the player screen.
        assertTrue(video.isFinishing());
    }

    @Test
    public void aSourceTheServerLacksStaysEmptyAndAPullOfflineAsksNothing() throws Exception {
        JSONObject nav = server.start.apps.get(APP).config.getJSONObject("navConfig");
        // Points the videos section at a "later" source that the server has no videos for yet.
        server.start.apps.get(APP).change("navConfig", nav.put("videos", nav.getJSONObject("videos").put("value", "later")));
        Activity main = AppRun.launch();
        RecyclerView list = openVideos(main);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) list.getParent();
        // Even an unknown source costs one request on first load, and the spinner then stops.
        AppRun.until("the server is asked", () -> server.asked("api getVideoList") == 1);
        AppRun.until("the spinner stops", () -> !refresh.isRefreshing());
        // The list stays empty, not in error, while the source has no videos.
        assertEquals(0, count(list));

        // Gives the server the "later" source now, so only a request that reaches the server can
        // list it.
        server.videos.sources.get(APP).put("later", new JSONArray()
                .put(new JSONObject().put("videoId", "vLater01").put("videoTitle", "Coming up")
                        .put("videoDescription", "Next week.").put("videoThumbnails", server.data.fileUrl("video-brown-bar.png"))));
        // The current network infos are saved so they can be restored after the offline pull.
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // With both mobile and Wi-Fi info removed, the app sees no connection.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        pullToRefresh(refresh);
        // Runs the work the pull posted to the main looper before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(refresh.isRefreshing());
        // Still one request: the offline pull stopped its spinner without asking the server.
        assertEquals(1, server.asked("api getVideoList"));

        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // With the network restored, the same pull fetches the new source.
        pullToRefresh(refresh);
        AppRun.until("the source's video is listed", () -> count(list) == 1);
        assertEquals(Arrays.asList("Coming up"), texts(list, R.id.item_textView));
        assertFalse(refresh.isRefreshing());
    }

    /** Chooses "Videos" in the drawer as a user does; the list of the video section. */
    private static RecyclerView openVideos(Activity main) throws Exception {
        // Taps the drawer's Videos row as a user would, rather than opening the fragment directly.
        Screens.drawerRow(AppRun.drawn(main), "Videos").performClick();
        // found polls until the lambda returns non-null; when several ChatHistoryFragments are
        // visible, the last one in the manager's list wins.
        ChatHistoryFragment section = AppRun.found("the video section shows", () -> {
            ChatHistoryFragment shown = null;
            for (Fragment fragment : main.getFragmentManager().getFragments()) {
                if (fragment instanceof ChatHistoryFragment && fragment.getView() != null && fragment.getView().isShown()) shown = (ChatHistoryFragment) fragment;
            }
            return shown;
        });
        // The section's RecyclerView is a child of the SwipeRefreshLayout that the tests pull.
        return section.getView().findViewById(R.id.recycler_view);
    }

    private static int count(RecyclerView list) {
        // An adapter that is not yet set counts as zero rows, so waits poll safely before the
        // first load.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The row shows the video's 16:9 thumbnail (the loading picture is square). */
    private static boolean isThumbnail(RecyclerView list, int row) {
        Drawable shown = ((ImageView) list.getChildAt(row).findViewById(R.id.item_img)).getDrawable();
        if (!(shown instanceof BitmapDrawable)) return false;
        Bitmap bitmap = ((BitmapDrawable) shown).getBitmap();
        // A 16:9 bitmap passes, for example 320 by 180 gives 320 * 9 = 2880 = 180 * 16; a square
        // one of width w gives 9w against 16w and fails.
        return bitmap.getWidth() * 9 == bitmap.getHeight() * 16;
    }
}
