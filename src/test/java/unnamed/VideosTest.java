package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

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
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralevan.view.video.VideoItemView;
import com.pierfrancescosoffritti.youtubeplayer.YouTubePlayerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.AppServer;

/** The video section (navConfig "videos", a videoView of source "main") and its player. */
@RunWith(RobolectricTestRunner.class)
public class VideosTest {
    private static final String APP = "com.zenbetix.como";
    private AppServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void listsTheSourceVideosAndPullRefreshes() throws Exception {
        server = AppRun.startServer();
        Activity main = AppRun.launch();
        RecyclerView list = openVideos(main);
        AppRun.until("three videos are listed", () -> count(list) == 3);
        assertEquals(names("Warm-up", "Stretching", "Studio tour"), titles(list));
        AppRun.until("the first thumbnail is drawn", () -> isThumbnail(list, 0));

        server.videos.sources.get(APP).get("main").put(new JSONObject()
                .put("videoId", "vCoolDown04").put("videoTitle", "Cool-down")
                .put("videoDescription", "Breathe out.").put("videoThumbnails", server.data.fileUrl("video-brown-bar.png")));
        int asked = count("api getVideoList");
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) list.getParent();
        pull(refresh);
        AppRun.until("the new video is listed", () -> count(list) == 4);
        assertEquals(names("Warm-up", "Stretching", "Studio tour", "Cool-down"), titles(list));
        assertEquals(asked + 1, count("api getVideoList"));
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void opensAVideoPlaysItFullScreenAndGoesBack() throws Exception {
        server = AppRun.startServer();
        Activity main = AppRun.launch();
        RecyclerView list = openVideos(main);
        AppRun.until("the videos are listed", () -> count(list) == 3);
        SystemClock.sleep(1500); // the row drops clicks in the first second of uptime
        list.getChildAt(1).performClick();
        Intent next = AppRun.nextStarted();
        assertEquals(VideoItemView.class.getName(), next.getComponent().getClassName());

        VideoItemView video = AppRun.start(VideoItemView.class, acrossProcesses(next));
        Toolbar toolbar = video.findViewById(R.id.toolbar);
        assertEquals("Stretching", ((TextView) toolbar.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("Stretching\n\nA slow stretch after class.\n\n\n", ((TextView) video.findViewById(R.id.TitleText)).getText().toString());
        YouTubePlayerView player = video.findViewById(R.id.youtube_player_view);
        AppRun.until("the player plays the video", player::isPlaying);
        assertEquals("vStretch02", player.getVideoId());

        player.enterFullScreen();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, video.getRequestedOrientation());
        assertFalse(video.getSupportActionBar().isShowing());
        assertTrue((video.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        player.exitFullScreen();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, video.getRequestedOrientation());
        assertTrue(video.getSupportActionBar().isShowing());
        assertEquals(0, video.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);

        navigationButton(toolbar).performClick();
        assertTrue(video.isFinishing());
    }

    @Test
    public void aSourceTheServerLacksStaysEmptyAndAPullOfflineAsksNothing() throws Exception {
        server = AppRun.startServer();
        JSONObject nav = server.start.apps.get(APP).config.getJSONObject("navConfig");
        server.start.apps.get(APP).change("navConfig", nav.put("videos", nav.getJSONObject("videos").put("value", "later")));
        Activity main = AppRun.launch();
        RecyclerView list = openVideos(main);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) list.getParent();
        AppRun.until("the server is asked", () -> count("api getVideoList") == 1);
        AppRun.until("the spinner stops", () -> !refresh.isRefreshing());
        assertEquals(0, count(list));

        server.videos.sources.get(APP).put("later", new JSONArray()
                .put(new JSONObject().put("videoId", "vLater01").put("videoTitle", "Coming up")
                        .put("videoDescription", "Next week.").put("videoThumbnails", server.data.fileUrl("video-brown-bar.png"))));
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        pull(refresh);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(refresh.isRefreshing());
        assertEquals(1, count("api getVideoList"));

        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        pull(refresh);
        AppRun.until("the source's video is listed", () -> count(list) == 1);
        assertEquals(names("Coming up"), titles(list));
        assertFalse(refresh.isRefreshing());
    }

    /** Chooses "Videos" in the drawer as a user does; the list of the video section. */
    private static RecyclerView openVideos(Activity main) throws Exception {
        AppRun.until("the main screen is drawn", () -> main.getWindow().getDecorView().getWidth() > 0);
        View item = find(main.getWindow().getDecorView(), "Videos");
        while (!(item.getParent() instanceof RecyclerView)) item = (View) item.getParent();
        item.performClick();
        final ChatHistoryFragment[] section = new ChatHistoryFragment[1];
        AppRun.until("the video section shows", () -> {
            for (Fragment fragment : main.getFragmentManager().getFragments()) {
                if (fragment instanceof ChatHistoryFragment && fragment.getView() != null && fragment.getView().isShown()) section[0] = (ChatHistoryFragment) fragment;
            }
            return section[0] != null;
        });
        return section[0].getView().findViewById(R.id.recycler_view);
    }

    /**
     * The end of a pull on the list: the layout calls the listener registered with it (its own
     * gesture ends in a view animation, which Robolectric doesn't run without drawing).
     */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** The intent as the started activity gets it on a device: its extras written to a parcel and read back. */
    private static Intent acrossProcesses(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    private static View navigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) return toolbar.getChildAt(i);
        }
        throw new AssertionError("no navigation button");
    }

    private int count(String action) {
        int n = 0;
        for (String asked : server.log()) if (asked.equals(action)) n++;
        return n;
    }

    private static int count(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The row shows the video's 16:9 thumbnail (the loading picture is square). */
    private static boolean isThumbnail(RecyclerView list, int row) {
        Drawable shown = ((ImageView) list.getChildAt(row).findViewById(R.id.item_img)).getDrawable();
        if (!(shown instanceof BitmapDrawable)) return false;
        Bitmap bitmap = ((BitmapDrawable) shown).getBitmap();
        return bitmap.getWidth() * 9 == bitmap.getHeight() * 16;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < count(list); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.item_textView)).getText().toString());
        }
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        return titles;
    }

    private static List<String> names(String... names) {
        List<String> list = new ArrayList<>();
        for (String name : names) list.add(name);
        return list;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
