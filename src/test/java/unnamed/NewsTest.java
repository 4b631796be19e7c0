/*
 * Exercises the news section of the main screen against the test server: the feed list and its
 * refresh, the empty placeholder, article and video pages with sharing and their More link, and
 * the offer flow from getting a coupon to redeeming and using it. Most tests launch the app with
 * start, open a row by its position with open, and then click views directly, waiting with
 * AppRun.until for asynchronous results. The main field is set at launch and read by every helper,
 * so the helpers only work after it is assigned. Server state such as the feeds, issued codes and
 * redemptions is changed or read between steps to control and check what the app sees.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.AppRun.pause;
import static unnamed.Screens.platformPlayer;
import static unnamed.Screens.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dralevan.view.video.FullScreen;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** News, offers and news videos, from the news section of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest extends AppRun.ServerTest {
    /**
     * Key of the app under test in the server's feeds, apps and codes; redemption keys join it
     * with the device id and coupon id using "|".
     */
    private static final String APP = "com.zenbetix.como";
    /**
     * The URL the video post is expected to carry; it is also passed to platformPlayer, so the
     * prepared callbacks get a player for the same video.
     */
    private static final String VIDEO = "https://www.example.com/videos/warm-up.mp4";

    /**
     * Assigned by start or by a test's own AppRun.launch; news, shown and the helpers built on
     * them read it.
     */
    private Activity main;

    @Test
    public void newsListShowsThePostsAndRefreshes() throws Exception {
        start();
        // Row 0 is a plain post with neither a play icon nor a coupon strip, row 1 shows the play
        // icon, and row 2 shows the coupon strip.
        assertEquals("Summer opening hours", text(row(0), R.id.item_textView));
        assertEquals(View.GONE, row(0).findViewById(R.id.play_img).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.CouponText).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.play_img).getVisibility());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.CouponText).getVisibility());
        // Row 2's strip shows the offer's counts: 8 still available and 2 already taken.
        assertEquals("8 left", text(row(2), R.id.left));
        assertEquals("2 taken", text(row(2), R.id.get));
        assertEquals(5, list().getAdapter().getItemCount());

        // Inserting at index 0 puts the new post first in the server feed, so after the refresh it
        // must appear at row 0, and the count goes from 5 to 6.
        server.news.feeds.get(APP).add(0, new JSONObject().put("postId", "n2").put("title", "New classes in July")
                .put("picture", server.data.fileUrl("news-green-square.png")).put("message", "Three new classes."));
        pullToRefresh();
        AppRun.until("the new post shows", () -> list().getAdapter().getItemCount() == 6);
        assertEquals("New classes in July", text(row(0), R.id.item_textView));
        // Once the new post is shown, the refresh spinner must have been turned off.
        assertFalse(news().getView().<SwipeRefreshLayout>findViewById(R.id.mPullRefreshView).isRefreshing());
    }

    @Test
    public void emptyFeedShowsThePlaceholderUntilPostsArrive() throws Exception {
        // Copies the posts before clearing the shared list, so the same five can be restored later
        // to simulate posts arriving.
        List<JSONObject> posts = new ArrayList<>(server.news.feeds.get(APP));
        server.news.feeds.get(APP).clear();
        main = AppRun.launch();
        // news() is null until the fragment exists, so it is checked first; placeholder() would
        // otherwise throw NullPointerException.
        AppRun.until("the placeholder shows", () -> news() != null && placeholder().getVisibility() == View.VISIBLE);
        // Only the start of the placeholder text is compared.
        assertTrue(placeholder().getText().toString().startsWith("Preparing Content..."));
        assertEquals(View.GONE, list().getVisibility());

        server.news.feeds.get(APP).addAll(posts);
        pullToRefresh();
        // Besides visibility, the test waits for laid-out rows, so the list has actually been
        // filled before the counts are checked.
        AppRun.until("the posts show", () -> list().getVisibility() == View.VISIBLE && list().getChildCount() > 0);
        assertEquals(View.GONE, placeholder().getVisibility());
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void articleShowsItsPictureAndTextSharesAndOpensMore() throws Exception {
        start();
        // Row 0, the plain post, opens as an article page.
        NewsFeedItemFragment article = open(0, NewsFeedItemFragment.class);
        TextView body = article.getView().findViewById(R.id.TitleText);
        // The until message ties the body's visibility to the picture load, so waiting for the
        // body also waits for the picture.
        AppRun.until("the picture loads and the text shows", () -> body.getVisibility() == View.VISIBLE);
        // The page shows the message followed by three newlines.
        assertEquals("From June we open at nine every morning, Monday to Saturday.\n\n\n", body.getText().toString());
        assertEquals("News", text(article.getView(), R.id.toolbar_title));

        article.getView().findViewById(R.id.talk).performClick();
        // The shared text cuts the message after forty characters ("From June we open at nine
        // every morning," is exactly forty) and adds "...". It then adds the app name between <<
        // and >>, three newlines and the post's link.
        assertEquals("From June we open at nine every morning,...\n<< " + main.getString(R.string.app_name)
                + " >>\n\n\nhttps://www.example.com/news/summer-hours", shared());

        // Finishes by following the page's More button to the post's web page.
        assertMoreOpens(article);
    }

    @Test
    public void videoPlaysGoesFullScreenAndComesBackAtTheSamePlace() throws Exception {
        start();
        // Row 1, the video post, opens as a NewsVideoFragment.
        NewsVideoFragment item = open(1, NewsVideoFragment.class);
        VideoView player = item.getView().findViewById(R.id.video_view);
        // The video URI is set asynchronously after the page opens, so the test waits before
        // comparing it.
        AppRun.until("the video is set", () -> shadowOf(player).getVideoURIString() != null);
        assertEquals(VIDEO, shadowOf(player).getVideoURIString());
        // The platform's player gets ready: the video plays and the text shows.
        shadowOf(player).getOnPreparedListener().onPrepared(platformPlayer(VIDEO));
        TextView body = item.getView().findViewById(R.id.TitleText);
        assertEquals(View.VISIBLE, body.getVisibility());
        assertEquals("A short warm-up to start the day.\n\n\n", body.getText().toString());
        // Position 42000 ms is set before going full screen, so the test can see it carried to the
        // full-screen player.
        player.seekTo(42000);

        item.getView().findViewById(R.id.fullscreen).performClick();
        // The fullscreen tap only records an intent for FullScreen; Robolectric does not run
        // started activities itself, so the next line builds the activity from that intent.
        Intent fullIntent = AppRun.nextStarted();
        assertEquals(FullScreen.class.getName(), fullIntent.getComponent().getClassName());
        // Started by hand from the captured intent, so FullScreen receives the extras the video
        // page put in it.
        FullScreen full = AppRun.start(FullScreen.class, fullIntent);
        VideoView fullPlayer = full.findViewById(R.id.VideoViewfull);
        assertEquals(VIDEO, shadowOf(fullPlayer).getVideoURIString());
        shadowOf(fullPlayer).getOnPreparedListener().onPrepared(platformPlayer(VIDEO));
        // The full-screen player resumes at 42000, the spot reached on the page.
        assertEquals(42000, fullPlayer.getCurrentPosition());
        // A new position, 51000, checks the way back: the page's player must end up at this spot,
        // not at 42000.
        fullPlayer.seekTo(51000);
        // Back: the platform finishes the activity (Robolectric's back press skips its finish()).
        full.finish();
        // Hands FullScreen's result code and result intent to the main activity by hand, as its
        // onActivityResult would receive them.
        shadowOf(main).receiveResult(fullIntent, shadowOf(full).getResultCode(), shadowOf(full).getResultIntent());
        // Runs the work posted to the main looper, so the page can apply the returned position and
        // resume playback before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // The page's player now sits where the full-screen player stopped, and it is playing
        // again.
        assertEquals(51000, player.getCurrentPosition());
        assertTrue(player.isPlaying());

        item.getView().findViewById(R.id.talk).performClick();
        // The video text is only 33 characters, under the forty-character cut, yet "..." is still
        // added, and no link follows the app name.
        assertEquals("A short warm-up to start the day....\n<< " + main.getString(R.string.app_name) + " >>", shared());

        assertMoreOpens(item);
    }

    @Test
    public void leavingAVideoBeforeItsPictureComesLeavesTheListShowing() throws Exception {
        // gate holds back the picture's response until it is released, and asked drops to zero
        // once the app requests the picture, so the test knows the load is in flight.
        CountDownLatch gate = new CountDownLatch(1);
        CountDownLatch asked = new CountDownLatch(1);
        // Row 1 is the video post; its fullPicture now points to the held-back file.
        server.news.feeds.get(APP).get(1).put("fullPicture", Screens.slowFile(server, "news-navy-triangle.png", gate, asked));
        start();
        NewsVideoFragment item = open(1, NewsVideoFragment.class);
        ImageView picture = item.getView().findViewById(R.id.videoImage);
        // The test waits until the request has been made, so the back presses below happen while
        // the picture is still on its way.
        AppRun.until("the picture is asked for", () -> asked.getCount() == 0);
        // Back closes the loading dialog, back once more leaves the video.
        AppRun.dialog().onBackPressed();
        // The second back press leaves the video page.
        main.onBackPressed();
        // A null activity means the video fragment was detached, so the page is gone before its
        // picture arrives.
        AppRun.until("the list shows again", () -> item.getActivity() == null && list().isShown());
        // The held response is released only after leaving, so the picture arrives for a page that
        // is no longer shown.
        gate.countDown();
        AppRun.until("the picture comes", () -> picture.getDrawable() != null);
        // The late picture must not change what is on screen: the list is still shown.
        assertTrue(list().isShown());
    }

    @Test
    public void offerIsSharedRedeemedAndUsedWithItsCode() throws Exception {
        start();
        OfferDetailFragment offer = open(2, OfferDetailFragment.class);
        View page = offer.getView();
        // The button becomes visible only once the offer has loaded, so the counts below are read
        // after that.
        AppRun.until("the offer shows", () -> page.findViewById(R.id.get_redeem_use_Fbutton).getVisibility() == View.VISIBLE);
        assertEquals("Get it", text(page, R.id.get_redeem_use_Fbutton));
        // Before the coupon is taken: 8 remain and 2 are used, the same numbers the row showed as
        // "8 left" and "2 taken".
        assertEquals("8", text(page, R.id.qRemainNum));
        assertEquals("2", text(page, R.id.qUseNum));

        page.findViewById(R.id.talk).performClick();
        assertEquals("One free class for every new member. Sho...\n<< " + main.getString(R.string.app_name)
                + " >>\n\n\nhttps://www.example.com/offers/free-class", shared());

        // The first tap gets the coupon: the button turns to Redeem, the app shows "Coupon
        // Redeemed", and the counts move by one, 8 to 7 and 2 to 3.
        page.findViewById(R.id.get_redeem_use_Fbutton).performClick();
        AppRun.until("the offer is redeemed", () -> "Redeem".equals(text(page, R.id.get_redeem_use_Fbutton)));
        assertEquals("Coupon Redeemed", ShadowToast.getTextOfLatestToast());
        assertEquals("7", text(page, R.id.qRemainNum));
        assertEquals("3", text(page, R.id.qUseNum));
        // The server has now issued a code for this device and coupon c1; the test reads it there
        // instead of receiving it as a user would.
        String code = server.news.code(APP, AppRun.DEVICE_ID, "c1");
        assertNotNull(code);

        Dialog redeem = openRedeemDialog(page);
        use(redeem, code);
        AppRun.until("the offer is used", () -> "Used".equals(text(page, R.id.get_redeem_use_Fbutton)));
        assertFalse(redeem.isShowing());
        // On the server, the redemption for this app, device and coupon is now marked USED.
        assertEquals("USED", server.news.redemptions.get(APP + "|" + AppRun.DEVICE_ID + "|c1").state);
    }

    @Test
    public void wrongCodeIsRefusedAndUsedOrEndedOffersCantBeRedeemed() throws Exception {
        View page = redeemedOffer();
        String code = server.news.code(APP, AppRun.DEVICE_ID, "c1");

        Dialog redeem = openRedeemDialog(page);
        // Picks whichever of two fixed six-character strings differs from the issued code, so the
        // entered code is certain to be wrong.
        use(redeem, code.equals("000000") ? "111111" : "000000");
        AppRun.until("the code is refused", () -> "Use Fail".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Redeem", text(page, R.id.get_redeem_use_Fbutton));
        // After the refusal, the page still offers Redeem and the server keeps the redemption
        // ACTIVE, so the same dialog can take the right code next.
        assertEquals("ACTIVE", server.news.redemptions.get(APP + "|" + AppRun.DEVICE_ID + "|c1").state);

        use(redeem, code);
        AppRun.until("the offer is used", () -> "Used".equals(text(page, R.id.get_redeem_use_Fbutton)));

        // Back to the list and into the offer again: it shows as used and isn't redeemed again.
        main.onBackPressed();
        OfferDetailFragment again = open(2, OfferDetailFragment.class);
        View usedPage = again.getView();
        assertEquals("Used", text(usedPage, R.id.get_redeem_use_Fbutton));
        // The log length is noted so only requests after this tap are searched: a used offer must
        // be refused on the device with no redeemCoupon call.
        int asked = server.log().size();
        usedPage.findViewById(R.id.get_redeem_use_Fbutton).performClick();
        AppRun.until("the offer says it's used", () -> "Offer Used".equals(ShadowToast.getTextOfLatestToast()));
        // No redeemCoupon request appears in the part of the log after the tap.
        assertFalse(server.log().subList(asked, server.log().size()).contains("api redeemCoupon"));

        // An ended offer: the server refuses it.
        main.onBackPressed();
        // Row 3 holds the ended offer, coupon c2.
        OfferDetailFragment ended = open(3, OfferDetailFragment.class);
        View endedPage = ended.getView();
        assertEquals("Ended", text(endedPage, R.id.get_redeem_use_Fbutton));
        asked = server.log().size();
        endedPage.findViewById(R.id.get_redeem_use_Fbutton).performClick();
        AppRun.until("the offer says it has ended", () -> "Coupon Expired".equals(ShadowToast.getTextOfLatestToast()));
        // Unlike the used offer, the ended one does reach the server, which refuses it with Coupon
        // Expired and issues no code for c2.
        assertTrue(server.log().subList(asked, server.log().size()).contains("api redeemCoupon"));
        assertNull(server.news.code(APP, AppRun.DEVICE_ID, "c2"));
        assertEquals("Ended", text(endedPage, R.id.get_redeem_use_Fbutton));
    }

    @Test
    public void aUseThatFailsClosesItsLoadingDialog() throws Exception {
        View page = redeemedOffer();
        Dialog redeem = openRedeemDialog(page);

        // The server's answer comes back broken.
        server.on("useCoupon", request -> "Service unavailable");
        use(redeem, server.news.code(APP, AppRun.DEVICE_ID, "c1"));
        // Waits until the latest dialog is the LoadingDialog shown while the code is being used,
        // and keeps that dialog for the next check.
        Dialog loading = AppRun.found("the loading dialog shows", () -> ShadowDialog.getLatestDialog() instanceof LoadingDialog ? ShadowDialog.getLatestDialog() : null);
        AppRun.until("the loading dialog closes", () -> !loading.isShowing());
        assertEquals("Use Fail", ShadowToast.getTextOfLatestToast());
        // After the broken reply, the code dialog stays open for another try, and the button still
        // says Redeem.
        assertTrue(redeem.isShowing());
        assertEquals("Redeem", text(page, R.id.get_redeem_use_Fbutton));
    }

    // --- the user's steps

    /** Launches the app; its first section is the news list. */
    private void start() throws Exception {
        main = AppRun.launch();
        // news() is checked first because it is null until the fragment exists, and a nonzero
        // child count means rows are laid out for row() to find.
        AppRun.until("the news list shows", () -> news() != null && list().getVisibility() == View.VISIBLE && list().getChildCount() > 0);
    }

    private NewsFragment news() {
        return Screens.withView(main, NewsFragment.class);
    }

    private RecyclerView list() {
        // list and placeholder dereference news(), so they throw NullPointerException if called
        // before the news fragment exists.
        return news().getView().findViewById(R.id.newsRecycleView);
    }

    private TextView placeholder() {
        return news().getView().findViewById(R.id.textView1);
    }

    private View row(int position) throws Exception {
        return Screens.row(list(), position);
    }

    /** Taps the row and gives the page it opens. */
    private <T extends Fragment> T open(int position, Class<T> type) throws Exception {
        // Paused first, as the app's buttons drop a tap that comes too soon after another.
        pause();
        row(position).performClick();
        // Waits for both the expected fragment type in fragment_container and its view, so the
        // returned page can be searched at once.
        AppRun.until(type.getSimpleName() + " opens", () -> type.isInstance(shown()) && shown().getView() != null);
        return type.cast(shown());
    }

    private Fragment shown() {
        // Whatever fragment fills fragment_container: the news section, or the page the last tap
        // opened there.
        return main.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Pulls the list down to refresh: SwipeRefreshLayout calls its listener, the news page, when
     * its spinner's animation ends, and Robolectric runs no view animation.
     */
    private void pullToRefresh() {
        news().onRefresh();
    }

    /** The text of the next ACTION_SEND the app starts. */
    private String shared() throws Exception {
        Intent intent = AppRun.nextStarted();
        // Also checks that the share is plain text, so a failure here means the button started
        // some other intent.
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Taps the page's "more" button: the post's web page opens. */
    private void assertMoreOpens(Fragment page) throws Exception {
        View more = page.getView().findViewById(R.id.moreButton);
        AppRun.until("the more button shows", () -> more.getVisibility() == View.VISIBLE);
        assertEquals("More", ((TextView) more).getText().toString());
        more.performClick();
        AppRun.until("the web page opens", () -> shown() instanceof WebViewFragment && shown().getView() != null);
        WebView web = shown().getView().findViewById(R.id.webview);
        // Both the article and the video use this helper, so both posts are expected to lead to
        // the same news-hours.html file.
        assertEquals(server.data.fileUrl("news-hours.html"), shadowOf(web).getLastLoadedUrl());
    }

    /** Opens the offer with its code to get and redeems it: its page, whose button then says Redeem. */
    private View redeemedOffer() throws Exception {
        start();
        // Row 2 is the offer with coupon c1, the one the other offer tests redeem and use.
        View page = open(2, OfferDetailFragment.class).getView();
        AppRun.until("the offer shows", () -> page.findViewById(R.id.get_redeem_use_Fbutton).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.get_redeem_use_Fbutton).performClick();
        AppRun.until("the offer is redeemed", () -> "Redeem".equals(text(page, R.id.get_redeem_use_Fbutton)));
        return page;
    }

    /** Taps the offer's button once more: the dialog to enter the redeem code opens. */
    private Dialog openRedeemDialog(View page) throws Exception {
        pause();
        page.findViewById(R.id.get_redeem_use_Fbutton).performClick();
        // The edit field must be present, so that another latest dialog, such as a loading one, is
        // not taken for the code dialog.
        AppRun.until("the redeem dialog opens", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.dialogEnterEditText) != null);
        Dialog redeem = ShadowDialog.getLatestDialog();
        // The title is read from the dialog window's content view.
        assertEquals("Redeem offer", text(redeem.findViewById(android.R.id.content), R.id.dialogTitleText));
        return redeem;
    }

    /** Types the code in the redeem dialog, taps Redeem and confirms. */
    private void use(Dialog redeem, String code) throws Exception {
        pause();
        ((EditText) redeem.findViewById(R.id.dialogEnterEditText)).setText(code);
        redeem.findViewById(R.id.dialogRedeemButton).performClick();
        // Tapping Redeem opens a confirmation; its positive button must say "Use it", and clicking
        // it sends the code.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Use it", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
