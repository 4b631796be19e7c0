/*
 * Tests the reformabit variant's main screen and its sections under Robolectric, against the test
 * server. It covers the drawer's rows, groups, icons and colours for a guest and for a member, the
 * tutor cards and their photo loading, the free-video tabs and player, and the news article and
 * video pages. Launching and view lookup come from the statically imported ReformabitScreens
 * helpers; the private helpers here read drawer icons, card photos, pager pages and the news list.
 * After each test, AppRun.fresh is called and the main looper is drained.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.AppRun.tap;
import static unnamed.ReformabitScreens.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dralevan.view.video.FullScreen;
import com.dralevan.view.video.grouped.GroupVideoItemView;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.pierfrancescosoffritti.youtubeplayer.YouTubePlayerView;
import com.zenbetix.como.library.App;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The reformabit variant's main screen and its sections: the drawer, the tutors, the free videos, the news. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenReformabitTest extends AppRun.ServerTest {

    @After
    public void stop() {
        AppRun.fresh();
        // Runs any tasks the finished test left queued on the main looper, so they run now rather
        // than during the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- The main screen: the drawer's own icons and groups, its header colour ----------------

    @Test
    public void drawerHasTheVariantsIconsGroupsAndHeaderColour() throws Exception {
        Activity main = launch();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals("Reformabit", text(toolbar, R.id.toolbar_title));
        // The cast requires the toolbar background to be a ColorDrawable; the expected value is an
        // ARGB int with full alpha.
        assertEquals(0xFF00897B, ((ColorDrawable) toolbar.getBackground()).getColor());

        // Each "—" separates groups, so a guest sees four groups under the header: news, the about
        // rows, the video and course rows, then login and settings.
        assertEquals(Arrays.asList("Reformabit", "—", "News", "—", "Our tutors", "About Reformabit", "—",
                "Free videos", "My courses", "Courses", "—", "Log in", "Settings"), drawerRows(main));
        TextView header = drawerRow(main, "Reformabit").findViewById(R.id.material_drawer_name);
        assertEquals(main.getColor(R.color.reformabit_title_colour), header.getCurrentTextColor());
        // Eight icons for the guest's eight section rows, in row order; icons() counts only
        // PrimaryDrawerItem entries.
        assertEquals(Arrays.asList(R.drawable.menu_news, R.drawable.menu_abouttutor, R.drawable.menu_aboutrf,
                R.drawable.menu_video, R.drawable.myvideo, R.drawable.menu_course, R.drawable.menu_login,
                R.drawable.ic_settings_black_48dp), icons(main));
        // Finishes the guest's activity before launching again as a member.
        main.finish();

        // A member sees the member's sections, with their own icons, in five groups.
        Activity member = launchLoggedIn();
        assertEquals(Arrays.asList("Reformabit", "—", "News", "—", "Our tutors", "About Reformabit", "—",
                "Free videos", "—", "My account", "My courses", "Courses", "Health questionnaire", "—",
                "Log out", "Settings"), drawerRows(member));
        // Ten icons for the member's ten section rows, including the account, questionnaire and
        // logout icons a guest lacks.
        assertEquals(Arrays.asList(R.drawable.menu_news, R.drawable.menu_abouttutor, R.drawable.menu_aboutrf,
                R.drawable.menu_video, R.drawable.menu_myinfo, R.drawable.myvideo, R.drawable.menu_course,
                R.drawable.menu_questionnaire, R.drawable.menu_logout, R.drawable.ic_settings_black_48dp), icons(member));

        // A row opens its section.
        choose(member, "Health questionnaire");
        WebFragment page = page(member, WebFragment.class);
        WebView web = page.getView().findViewById(R.id.webview);
        AppRun.until("the questionnaire loads", () -> shadowOf(web).getLastLoadedUrl() != null);
        // The questionnaire page is served by the test server, and the loaded URL must match it
        // exactly.
        assertEquals(server.data.fileUrl("rf-questionnaire.html"), shadowOf(web).getLastLoadedUrl());
    }

    /** The icon of each section's row, tinted in the variant's title colour. */
    private static List<Integer> icons(Activity main) {
        RecyclerView list = main.findViewById(R.id.material_drawer_recycler_view);
        FastAdapter<?> adapter = (FastAdapter<?>) list.getAdapter();
        List<Integer> icons = new ArrayList<>();
        // Walks every adapter position and skips anything that is not a PrimaryDrawerItem. Each
        // kept item must report the variant's title colour as its icon colour before its icon
        // resource is recorded.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (!(adapter.getItem(i) instanceof PrimaryDrawerItem)) continue;
            PrimaryDrawerItem item = (PrimaryDrawerItem) adapter.getItem(i);
            assertEquals(main.getColor(R.color.reformabit_title_colour), item.getIconColor(main));
            icons.add(item.getIcon().getIconRes());
        }
        return icons;
    }

    // ---- The tutors: staff cards from the configuration, each opening its page ----------------

    @Test
    public void tutorsShowAsCardsAndAPhotoOpensTheTutorsPage() throws Exception {
        Activity main = launch();
        choose(main, "Our tutors");
        StaffListFragment tutors = page(main, StaffListFragment.class);
        RecyclerView cards = tutors.getView().findViewById(R.id.recycler_view);
        // Waits for all three configured tutors to be bound before the cards are read.
        AppRun.until("the cards show", () -> cards.getChildCount() == 3);
        assertEquals(Arrays.asList("Amy Wong", "Ben Lau", "Cara Ho"), texts(cards, R.id.staff_name));
        assertEquals(Arrays.asList("Head coach", "Physiotherapist", "Pilates tutor"), texts(cards, R.id.staff_position));
        // Two cards a row.
        assertEquals(row(cards, 0).getTop(), row(cards, 1).getTop());
        // A larger top for the third card shows it wrapped onto a second row instead of sitting
        // beside the first two.
        assertTrue(row(cards, 2).getTop() > row(cards, 0).getTop());

        // Tapping the second card's photo, Ben's, must open his page and not the first card's.
        tap(row(cards, 1).findViewById(R.id.staff_image));
        WebViewFragment page = page(main, WebViewFragment.class);
        WebView web = page.getView().findViewById(R.id.webview);
        AppRun.until("the tutor's page loads", () -> shadowOf(web).getLastLoadedUrl() != null);
        // The tutor's page URL comes from the test server's files and must match exactly.
        assertEquals(server.data.fileUrl("rf-staff-ben.html"), shadowOf(web).getLastLoadedUrl());

        main.onBackPressed();
        // Back pops the tutor page, and the list fragment must be shown again.
        AppRun.until("the cards show again", () -> shown(main, StaffListFragment.class) != null);
    }

    @Test
    public void aRecycledCardKeepsItsNewTutorsPhoto() throws Exception {
        // Two one-shot latches are handed to Screens.slowFile: the test releases gate itself
        // further down, and waits for asked to reach zero before reading Ben's photo.
        CountDownLatch gate = new CountDownLatch(1);
        CountDownLatch asked = new CountDownLatch(1);
        String amysPhoto = Screens.slowFile(server, "rf-staff-teal-circle.png", gate, asked);
        // Points the first tutor's image at the slow file before launch, so the app reads that URL
        // when it builds the cards.
        server.start.apps.get(APP).config.getJSONObject("contents").getJSONObject("tutors").getJSONArray("staff")
                .getJSONObject(0).put("image", amysPhoto);
        Activity main = launch();
        choose(main, "Our tutors");
        RecyclerView cards = page(main, StaffListFragment.class).getView().findViewById(R.id.recycler_view);
        // Requires both that the slow request was asked for and that card 1 shows a photo, so
        // Ben's photo is in place while Amy's is still held back.
        AppRun.until("Ben's photo shows while Amy's is on its way", () -> asked.getCount() == 0
                && cards.getChildCount() == 3 && photo(cards.findViewHolderForAdapterPosition(1)) != null);
        Bitmap bens = photo(cards.findViewHolderForAdapterPosition(1));

        // Scrolling fast, the list binds Amy's card to Ben before her photo comes.
        RecyclerView.ViewHolder card = cards.findViewHolderForAdapterPosition(0);
        // Rebinding holder 0 to position 1 mimics recycling: the holder that was waiting for Amy's
        // photo now belongs to Ben.
        cards.getAdapter().onBindViewHolder(card, 1);
        // The rebound card must show Ben's photo at once, as the very same Bitmap instance.
        assertSame(bens, photo(card));
        // Her photo comes, to a view that asks for it now too and to any load still waiting for it.
        ImageView later = new ImageView(main);
        // A fresh request for the same URL; its drawable appearing signals that the slow photo was
        // delivered once the gate opened.
        App.imageRequestManager.load(amysPhoto).into(later);
        gate.countDown();
        AppRun.until("Amy's photo comes", () -> later.getDrawable() != null);
        assertEquals("Ben Lau", text(card.itemView, R.id.staff_name));
        // After delivery, the recycled card must still show Ben's name and the same Bitmap, not
        // Amy's photo.
        assertSame(bens, photo(card));
    }

    /** The photo a tutor's card shows, once it has come. */
    private static Bitmap photo(RecyclerView.ViewHolder card) {
        Drawable photo = ((ImageView) card.itemView.findViewById(R.id.staff_image)).getDrawable();
        // Only a BitmapDrawable whose bitmap is 120 pixels wide counts: a 120-wide bitmap is
        // returned, while another width or a non-bitmap drawable gives null.
        return photo instanceof BitmapDrawable && ((BitmapDrawable) photo).getBitmap().getWidth() == 120
                ? ((BitmapDrawable) photo).getBitmap() : null;
    }

    // ---- Free videos: a tab per video group, each a list opening the grouped video player ------

    @Test
    public void videoGroupsShowAsTabsAndAVideoOpensInThePlayer() throws Exception {
        Activity main = launch();
        choose(main, "Free videos");
        TopTabFragment groups = page(main, TopTabFragment.class);
        TabLayout tabs = groups.getView().findViewById(R.id.sliding_tabs);
        ViewPager pager = groups.getView().findViewById(R.id.viewpager);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Stretching", tabs.getTabAt(0).getText().toString());
        assertEquals("Core", tabs.getTabAt(1).getText().toString());
        RecyclerView stretching = list(pager, 0);
        // The adapter may still be unset, so it is null-checked before its items are counted.
        AppRun.until("the group's videos show", () -> stretching.getAdapter() != null && stretching.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("Neck release", "Hip opener"), texts(stretching, R.id.item_textView));

        // The TabLayout's first child holds the tab views, so child 1 is the second tab, Core.
        tap(((ViewGroup) tabs.getChildAt(0)).getChildAt(1));
        AppRun.until("the second tab shows", () -> pager.getCurrentItem() == 1);
        RecyclerView core = list(pager, 1);
        AppRun.until("its videos show", () -> core.getAdapter() != null && core.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("Plank basics"), texts(core, R.id.item_textView));
        // The second group's videos are fetched by a request the server logs as partner
        // getVideoList.
        assertTrue(server.log().contains("partner getVideoList"));

        tap(((ViewGroup) tabs.getChildAt(0)).getChildAt(0));
        AppRun.until("the first tab shows", () -> pager.getCurrentItem() == 0);
        // A video row starts an activity rather than a fragment; the intent is captured and then
        // started by hand.
        tap(row(stretching, 1));
        Intent next = AppRun.nextStarted();
        assertEquals(GroupVideoItemView.class.getName(), next.getComponent().getClassName());
        GroupVideoItemView video = AppRun.start(GroupVideoItemView.class, acrossProcesses(next));
        Toolbar toolbar = video.findViewById(R.id.toolbar);
        assertEquals("Hip opener", text(toolbar, R.id.toolbar_title));
        assertEquals("Hip opener", text(video.getWindow().getDecorView(), R.id.TitleText));
        assertEquals("Loosen the hips after sitting.", text(video.getWindow().getDecorView(), R.id.BodyText));
        YouTubePlayerView player = video.findViewById(R.id.youtube_player_view);
        // Waits until the player reports playing; its video id must be the one configured for the
        // second row.
        AppRun.until("the player plays the video", player::isPlaying);
        assertEquals("rfHips02", player.getVideoId());
        navigationButton(toolbar).performClick();
        // The toolbar's navigation button must finish the player activity.
        assertTrue(video.isFinishing());
    }

    /** The list of the pager's page at that index, once the pager has laid it out. */
    private static RecyclerView list(ViewPager pager, int index) throws Exception {
        // pageAt returns null until the pager has created that page, so this waits before the
        // lookup below.
        AppRun.until("page " + index + " is laid out", () -> pageAt(pager, index) != null);
        return pageAt(pager, index).findViewById(R.id.recycler_view);
    }

    // ---- The news pages of this variant ---------------------------------------------------------

    @Test
    public void newsArticleShowsItsTextAndOpensMore() throws Exception {
        Activity main = launch();
        RecyclerView news = news(main);
        // Two posts: row 0 opens an article page and row 1 a video page, as the tests below rely
        // on.
        assertEquals(Arrays.asList("Open day on Saturday", "Three moves for a straight back"), texts(news, R.id.item_textView));
        tap(row(news, 0));
        NewsFeedItemFragment2 article = page(main, NewsFeedItemFragment2.class);
        View view = article.getView();
        // The wait keys on BodyText turning visible.
        AppRun.until("the picture loads and the text shows", () -> view.findViewById(R.id.BodyText).getVisibility() == View.VISIBLE);
        assertEquals("News", text(view, R.id.toolbar_title));
        assertEquals("Try a reformer class for free this Saturday.", text(view, R.id.BodyText));
        // The time text carries three trailing newlines, and the assertion matches them exactly.
        assertEquals("2024-07-06 10:00\n\n\n", text(view, R.id.TimeText));
        // The article page hides its title view.
        assertEquals(View.GONE, view.findViewById(R.id.TitleText).getVisibility());
        assertMoreOpens(main, view);
    }

    @Test
    public void newsVideoPlaysGoesFullScreenAndOpensMore() throws Exception {
        Activity main = launch();
        RecyclerView news = news(main);
        tap(row(news, 1));
        NewsVideoDetailFragment item = page(main, NewsVideoDetailFragment.class);
        View view = item.getView();
        VideoView player = view.findViewById(R.id.video_view);
        String video = "https://www.example.com/reformabit/straight-back.mp4";
        AppRun.until("the video is set", () -> shadowOf(player).getVideoURIString() != null);
        assertEquals(video, shadowOf(player).getVideoURIString());
        // Captures the dialog shown while the video loads, so that its closing can be checked
        // after preparation.
        Dialog loading = AppRun.dialog();
        // The platform's player gets ready: the video plays, the loading dialog closes, the text shows.
        shadowOf(player).getOnPreparedListener().onPrepared(platformPlayer(video));
        assertFalse(loading.isShowing());
        assertEquals(View.VISIBLE, view.findViewById(R.id.BodyText).getVisibility());
        assertEquals("Amy shows three moves to do at your desk.", text(view, R.id.BodyText));
        // Moves to 30 s; the full-screen intent's currenttime extra must carry this 30000.
        player.seekTo(30000);

        tap(view.findViewById(R.id.fullscreen));
        Intent full = AppRun.nextStarted();
        assertEquals(FullScreen.class.getName(), full.getComponent().getClassName());
        // The Url and currenttime extras carry the video address and the position in milliseconds.
        assertEquals(video, full.getStringExtra("Url"));
        assertEquals(30000, full.getIntExtra("currenttime", 0));
        FullScreen fullScreen = AppRun.start(FullScreen.class, full);
        VideoView fullPlayer = fullScreen.findViewById(R.id.VideoViewfull);
        shadowOf(fullPlayer).getOnPreparedListener().onPrepared(platformPlayer(video));
        // The full-screen player moves on to 45 s, a position that must come back to the page.
        fullPlayer.seekTo(45000);
        // Back: the platform finishes the activity; the page plays on from there.
        fullScreen.finish();
        // Hands the full-screen activity's result code and intent to the main activity, as the
        // platform would after finish.
        shadowOf(main).receiveResult(full, shadowOf(fullScreen).getResultCode(), shadowOf(fullScreen).getResultIntent());
        // Runs the queued result handling before the position is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The page resumes at 45000 ms rather than its own 30000, so it must use the returned
        // position.
        assertEquals(45000, player.getCurrentPosition());
        assertTrue(player.isPlaying());
        assertMoreOpens(main, view);
    }

    @Test
    public void newsVideoWhosePictureFailsClosesItsLoadingDialog() throws Exception {
        // Replaces the second post's picture so that its load fails, the case this test covers.
        server.news.feeds.get(APP).get(1).put("fullPicture", server.data.fileUrl("rf-news-missing.png"));
        Activity main = launch();
        tap(row(news(main), 1));
        View view = page(main, NewsVideoDetailFragment.class).getView();
        // Right after the video page opens, the latest dialog is its loading dialog.
        Dialog loading = ShadowDialog.getLatestDialog();
        AppRun.until("the loading dialog closes", () -> !loading.isShowing());
        // The more button must still appear when the picture fails.
        assertEquals(View.VISIBLE, view.findViewById(R.id.moreButton).getVisibility());
    }

    private static RecyclerView news(Activity main) throws Exception {
        NewsFragment section = page(main, NewsFragment.class);
        RecyclerView list = section.getView().findViewById(R.id.newsRecycleView);
        // Waits for exactly the two posts the feed holds.
        AppRun.until("the posts show", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        return list;
    }

    private void assertMoreOpens(Activity main, View page) throws Exception {
        View more = page.findViewById(R.id.moreButton);
        // Both news tests end here: the button reads More and opens the same page URL.
        AppRun.until("the more button shows", () -> more.getVisibility() == View.VISIBLE);
        assertEquals("More", ((TextView) more).getText().toString());
        tap(more);
        WebViewFragment web = page(main, WebViewFragment.class);
        WebView view = web.getView().findViewById(R.id.webview);
        AppRun.until("the page loads", () -> shadowOf(view).getLastLoadedUrl() != null);
        assertEquals(server.data.fileUrl("rf-news-openday.html"), shadowOf(view).getLastLoadedUrl());
    }
}
