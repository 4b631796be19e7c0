/*
 * Robolectric tests of the reformabit variant's course screens, run against the server that
 * AppRun.ServerTest provides as server. Each test first seeds the server (chat replies, cleared
 * purchases, a failing endpoint). It then drives the UI through the ReformabitScreens and AppRun
 * helpers and checks both the views and what reached the server: its log, its chat messages and
 * its orders. Most screen updates arrive asynchronously, so checks wait through AppRun.until
 * before asserting. The @After method resets the app and drains the main looper so that nothing
 * pending carries into the next test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.AppRun.tap;
import static unnamed.ReformabitScreens.*;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.dralevan.view.product.PaymentActivity;
import com.dralevan.view.video.myVideo.MyVideoItemView;
import com.facebook.login.LoginManager;
import com.pierfrancescosoffritti.youtubeplayer.YouTubePlayerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import standin.AppServer;
import standin.ChatActions;
import standin.ShopActions;
import standin.VideoActions;

/** The reformabit variant's courses: the member's courses, their videos with a chat each, buying a course. */
@RunWith(RobolectricTestRunner.class)
public class CoursesReformabitTest extends AppRun.ServerTest {

    /**
     * The Facebook SDK's local user id; ME prefixes it with "FB:", the key under which the chat
     * server holds this member's conversation (see last()).
     */
    private static final String FB_ID = LoginManager.LOCAL_USER_ID;
    private static final String ME = "FB:" + FB_ID;

    @After
    public void stop() {
        // Resets the app between tests; idling the main looper then runs any tasks still queued,
        // so none of them fire during the next test.
        AppRun.fresh();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- My courses: log in with Facebook, see the courses bought -----------------------------

    @Test
    public void loggingInOnMyCoursesShowsTheCoursesBought() throws Exception {
        // Launched without logging in, so My courses first shows the Facebook button and the
        // products on sale.
        Activity main = launch();
        choose(main, "My courses");
        PurchasedCoursesFragment courses = page(main, PurchasedCoursesFragment.class);
        View view = courses.getView();
        // Not logged in: the Facebook button, and the courses on sale.
        AppRun.until("the courses on sale show", () -> products(view) != null && products(view).getChildCount() == 2);
        assertEquals(View.VISIBLE, view.findViewById(R.id.fb_login_layout).getVisibility());
        assertEquals(Arrays.asList("Posture basics", "Core strength"), texts(products(view), R.id.ProductName));
        assertEquals(Arrays.asList("Six weeks to stand and sit straight.", "A stronger middle in four weeks."),
                texts(products(view), R.id.BodyText));

        // After the login tap, the test continues on the activity the tap led to, waited for until
        // drawn, rather than on main.
        tap(view.findViewById(R.id.login_button));
        Activity member = AppRun.drawn(AppRun.follow());
        // The profile call in the server log shows that the login reached the partner endpoint
        // before My courses is opened again.
        assertTrue(server.log().contains("partner getMemberProfile"));
        choose(member, "My courses");
        RecyclerView bought = courseList(member);
        assertEquals(Arrays.asList("Posture basics"), texts(bought, R.id.row_title));
        // In this list, row_count holds the purchase date, not a count.
        assertEquals(Arrays.asList("2024-05-02"), texts(bought, R.id.row_count));
        assertTrue(server.log().contains("partner getVideoListByLoginId"));
    }

    // ---- A course's videos, each with its description and its own chat -------------------------

    @Test
    public void courseVideoPlaysWithItsDescriptionAndItsOwnChat() throws Exception {
        // forMember builds the chat topic for one video and member; messages about "Sitting well"
        // must carry sitting, and the reply seeded below carries the other video's topic.
        String sitting = VideoActions.forMember("rfSit02", FB_ID);
        String standing = VideoActions.forMember("rfStand01", FB_ID);
        // The tutor answered earlier about another video of the course.
        server.chat.reply(APP, ME, standing, "Keep your heels on the wall.");
        Activity main = launchLoggedIn();
        choose(main, "My courses");
        tap(row(courseList(main), 0));

        OrderVideoListFragment videos = page(main, OrderVideoListFragment.class);
        assertEquals("Posture basics", text(videos.getView(), R.id.toolbar_title));
        RecyclerView list = videos.getView().findViewById(R.id.recycler_view);
        // Week headers are rows of the same list, so "Sitting well" is at index 2, not 1.
        assertEquals(Arrays.asList("Week 1", "Standing tall", "Sitting well", "Week 2", "Shoulder rolls"), texts(list, R.id.row_title));
        // A video row's row_count holds that video's description.
        assertEquals("Set up your chair and screen.", text(row(list, 2), R.id.row_count));

        tap(row(list, 2));
        // The tap only records the intent; the test checks its target class and then starts
        // MyVideoItemView itself from that intent, passed through acrossProcesses.
        Intent next = AppRun.nextStarted();
        assertEquals(MyVideoItemView.class.getName(), next.getComponent().getClassName());
        MyVideoItemView video = AppRun.start(MyVideoItemView.class, acrossProcesses(next));
        View screen = video.getWindow().getDecorView();
        assertEquals("Sitting well", text(screen, R.id.toolbar_title));
        YouTubePlayerView player = video.findViewById(R.id.youtube_player_view);
        AppRun.until("the player plays the video", player::isPlaying);
        assertEquals("rfSit02", player.getVideoId());
        // The description view holds the text followed by three newlines, so the search must match
        // the whole string.
        AppRun.until("the description shows", () -> AppRun.findText(screen, "Set up your chair and screen.\n\n\n") != null);
        // The course's expiry date: bought 2024-05-02, valid for 180 days.
        assertEquals("\u5230\u671f\u65e5: 2024-10-29", text(screen, R.id.expDate));

        // The chat about this video: nothing said about it yet.
        ViewPager pages = video.findViewById(R.id.viewpager);
        // rightButton moves the ViewPager to page 1, the chat.
        tap(video.findViewById(R.id.rightButton));
        AppRun.until("the chat page shows", () -> pages.getCurrentItem() == 1);
        RecyclerView messages = screen.findViewById(R.id.RecycleList);
        // An adapter not yet set counts as an empty chat.
        assertEquals(0, messages.getAdapter() == null ? 0 : messages.getAdapter().getItemCount());

        ((EditText) screen.findViewById(R.id.EditText)).setText("Is a cushion fine?");
        tap(screen.findViewById(R.id.submitButton));
        // Waits on the server side: the conversation's last message must be the one just typed.
        AppRun.until("the message is sent", () -> last().text.equals("Is a cushion fine?"));
        ChatActions.Message sent = last();
        assertEquals("Is a cushion fine?", sent.text);
        // The topic is sitting, not standing, so the message belongs to this video's chat only.
        assertEquals(sitting, sent.topic);
        // Two items, the greeting and the message; the earlier reply about the other video is not
        // among them.
        AppRun.until("the chat shows it after the tutor's greeting", () -> messages.getAdapter() != null
                && messages.getAdapter().getItemCount() == 2);
        assertEquals("Ask your tutor anything about this video.", text(row(messages, 0), R.id.TextView02));
        assertEquals("Is a cushion fine?", text(row(messages, 1), R.id.TextView02));
        // A successful send clears the input.
        assertEquals("", text(screen, R.id.EditText));
        // The tutor's bubble is light, the member's dark.
        assertEquals(video.getColor(R.color.gray_white), bubbleColour(row(messages, 0)));
        assertEquals(video.getColor(R.color.gray_dark), bubbleColour(row(messages, 1)));

        // The tutor answers; a voice message follows, and the chat shows both.
        server.chat.reply(APP, ME, sitting, "Yes, a firm one.");
        // The member lets the app use the microphone when it asks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tap(screen.findViewById(R.id.recordImage));
        // While recording, the counter takes the place of the text field.
        assertEquals(View.GONE, screen.findViewById(R.id.EditText).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.talkProgressBar).getVisibility());
        // The counter runs in real seconds, empty until its first tick; from the tenth on it reads
        // "0:10", "0:11" ...
        AppRun.until("ten seconds are counted", () -> !text(screen, R.id.talkProgressBar).matches("(0:0\\d / 1:00)?"));
        String counter = text(screen, R.id.talkProgressBar);
        assertTrue(counter, counter.matches("0:1\\d / 1:00"));
        byte[] clip = "a voice clip".getBytes("UTF-8");
        // What the microphone recorded (the media recorder writes nothing here).
        Files.write(new File(video.getExternalCacheDir(), "audio.mp3").toPath(), clip);
        tap(screen.findViewById(R.id.submitButton));
        // A voice message reaches the server with the text "[Audio]" and the clip as its bytes.
        AppRun.until("the clip is sent", () -> last().text.equals("[Audio]"));
        ChatActions.Message voice = last();
        assertEquals("[Audio]", voice.text);
        assertEquals(sitting, voice.topic);
        assertArrayEquals(clip, voice.bytes);
        // Four items: the greeting, the question, the tutor's answer and the clip.
        AppRun.until("the chat shows the answer and the clip", () -> messages.getAdapter().getItemCount() == 4);
        assertEquals("Yes, a firm one.", text(row(messages, 2), R.id.TextView02));
        // The clip's row carries a row_icon view, which is tapped next to play it.
        assertTrue(row(messages, 3).findViewById(R.id.row_icon) != null);

        // Tapped, the clip plays.
        tapToPlay(row(messages, 3).findViewById(R.id.row_icon));

        // The Facebook session ends meanwhile: a send posts nothing and leaves the chat usable.
        LoginManager.getInstance().logOut();
        ((EditText) screen.findViewById(R.id.EditText)).setText("Are you there?");
        // After logout, this send must close its loading dialog without posting anything.
        tap(screen.findViewById(R.id.submitButton));
        AppRun.until("the loading dialog closes", () -> !ShadowDialog.getLatestDialog().isShowing());
        // The same holds for a voice send: record, submit, then wait for the dialog to close.
        tap(screen.findViewById(R.id.recordImage));
        tap(screen.findViewById(R.id.submitButton));
        AppRun.until("the loading dialog closes", () -> !ShadowDialog.getLatestDialog().isShowing());
        // The last message is still the earlier clip, so the text "Are you there?" never reached
        // the server.
        assertEquals("[Audio]", last().text);

        // The toolbar's navigation button finishes the video activity.
        navigationButton((Toolbar) video.findViewById(R.id.toolbar)).performClick();
        assertTrue(video.isFinishing());
    }

    /** When the chat's history can't be read at the start, a video's chat opens, and fills at the next send. */
    @Test
    public void courseVideoChatOpensWhenTheHistoryWasNotReadAtTheStart() throws Exception {
        // From launch, every getChat call to the partner endpoint answers with an error body;
        // passing null at the next override removes it.
        server.on(AppServer.PARTNER, "getChat", request -> "Service unavailable");
        Activity main = launchLoggedIn();
        choose(main, "My courses");
        tap(row(courseList(main), 0));
        // The server answers again from here on.
        server.on(AppServer.PARTNER, "getChat", null);
        // Index 2 is again the "Sitting well" row, after the two headers and the first video.
        tap(row(page(main, OrderVideoListFragment.class).getView().findViewById(R.id.recycler_view), 2));
        MyVideoItemView video = AppRun.start(MyVideoItemView.class, acrossProcesses(AppRun.nextStarted()));
        tap(video.findViewById(R.id.rightButton));
        RecyclerView messages = video.findViewById(R.id.RecycleList);
        ((EditText) video.findViewById(R.id.EditText)).setText("Is a cushion fine?");
        tap(video.findViewById(R.id.submitButton));
        // Even though the history failed to load at the start, the first send fills the chat with
        // the greeting and the message.
        AppRun.until("the chat shows the tutor's greeting and the message", () -> messages.getAdapter() != null
                && messages.getAdapter().getItemCount() == 2);
        assertEquals("Is a cushion fine?", text(row(messages, 1), R.id.TextView02));
    }

    // ---- The courses on sale: the Courses section's grid, My courses' feed ---------------------

    @Test
    public void coursesSectionShowsTheCoursesAsAGridWithTheirPrices() throws Exception {
        Activity main = launch();
        choose(main, "Courses");
        ProductListFragment2 section = page(main, ProductListFragment2.class);
        RecyclerView grid = section.getView().findViewById(R.id.recycler_view);
        AppRun.until("the courses show", () -> grid.getChildCount() == 2);
        // Two spans and equal row tops: the two course cards sit side by side on one row.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(row(grid, 0).getTop(), row(grid, 1).getTop());
        assertEquals(Arrays.asList("Posture basics", "Core strength"), texts(grid, R.id.ProductName));
        assertEquals(Arrays.asList("HKD 880", "HKD 680"), texts(grid, R.id.ProductSellingPrice));
        // The marked price of the second course is shown struck through next to its selling price.
        TextView normal = row(grid, 1).findViewById(R.id.ProductMarkPrice);
        assertEquals("HKD 780", normal.getText().toString());
        assertTrue((normal.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // The product call in the server log shows that the grid came from the partner endpoint.
        assertTrue(server.log().contains("partner getProductData"));

        tap(row(grid, 0));
        ProductDetailFragment detail = page(main, ProductDetailFragment.class);
        assertEquals("Posture basics", text(detail.getView(), R.id.productName));
        assertEquals("Courses", text(detail.getView(), R.id.toolbar_title));
        // The content view holds the course text followed by four newlines.
        assertEquals("Twelve videos, two a week, with your tutor's answers in each video's chat.\n\n\n\n",
                text(detail.getView(), R.id.productContent));
    }

    // ---- Buying a course: the checkout and its thank-you; only paid courses are listed ----------

    @Test
    public void aMemberWithoutCoursesBuysOneAndOnlyPaidCoursesAreListed() throws Exception {
        // With the purchases cleared, the logged-in member owns no course at the start.
        server.videos.purchases.clear();
        Activity main = launchLoggedIn();
        // An order of another course that was never paid.
        String unpaid = placeOrder("rf-posture");

        choose(main, "My courses");
        PurchasedCoursesFragment courses = page(main, PurchasedCoursesFragment.class);
        View view = courses.getView();
        // A member without courses gets the products on sale in place of the course list, and no
        // login button.
        AppRun.until("the courses on sale show instead", () -> products(view) != null && products(view).getChildCount() == 2);
        assertEquals(View.GONE, view.findViewById(R.id.recycler_view).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.fb_login_layout).getVisibility());

        // intro_button on the second product opens the detail page for that course.
        tap(row(products(view), 1).findViewById(R.id.intro_button));
        ProductDetailFragment detail = page(main, ProductDetailFragment.class);
        assertEquals("Core strength", text(detail.getView(), R.id.productName));
        // The buy button's label is asserted before it is tapped.
        assertEquals("Buy the course", text(detail.getView(), R.id.buyButton));
        tap(detail.getView().findViewById(R.id.buyButton));
        Intent buying = AppRun.nextStarted();
        assertEquals(PaymentActivity.class.getName(), buying.getComponent().getClassName());
        // The test starts PaymentActivity itself from the intent the buy tap recorded.
        PaymentActivity pay = AppRun.start(PaymentActivity.class, buying);
        assertEquals("Core strength", text(pay.getWindow().getDecorView(), R.id.product_name));
        // The total shows the bare amount, with no currency prefix such as the grid's "HKD 680".
        assertEquals("680", text(pay.getWindow().getDecorView(), R.id.total_amount_price));
        // A member's name and e-mail are those of the membership; a course needs nothing more.
        assertEquals("Mei Chan", text(pay.getWindow().getDecorView(), R.id.personal_name_field));
        // The name and e-mail fields are filled from the membership rather than typed in.
        assertEquals("local.user@example.com", text(pay.getWindow().getDecorView(), R.id.personal_email_field));

        // checkoutPage opens the web checkout; the order exists on the server by then, so
        // lastOrder can read it.
        WebView checkout = checkoutPage(server, pay);
        ShopActions.Order order = lastOrder(server);
        assertEquals("rf-core", order.productId());
        // The order carries the member's login type and id, which link it to this member.
        assertEquals("FB", order.loginType);
        assertEquals(FB_ID, order.loginId);
        assertEquals("Mei Chan", order.customer.getString("firstName"));
        assertEquals(ShopActions.UNPAID, order.status);
        // The server marks the order paid; paymentServiceReturns then brings the checkout page
        // back to the app as the payment service would.
        assertTrue(server.shop.pay(order.orderId));
        paymentServiceReturns(server, checkout, order);
        AppRun.until("the thank-you dialog shows", () -> dialogShows("\u611f\u8b1d\u8cfc\u8cb7\u8ab2\u7a0b!"));
        // The order must be marked paid by the time the thank-you dialog shows.
        assertEquals(ShopActions.PAID, order.status);
        Dialog thanks = ShadowDialog.getLatestDialog();
        // The label of the dialog's positive button is checked before it is tapped.
        assertEquals("\u586b\u5beb\u5065\u5eb7\u554f\u5377", text(thanks.getWindow().getDecorView(), R.id.positiveButton));
        tap(thanks.findViewById(R.id.positiveButton));
        assertTrue(pay.isFinishing());
        // PaymentActivity finishes with REQUEST_PAYMENT as its result code.
        assertEquals(ProductDetailFragment.REQUEST_PAYMENT, shadowOf(pay).getResultCode());
        // PaymentActivity was started by the test rather than by main, so the test hands its
        // result back to main itself.
        shadowOf(main).receiveResult(buying, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        // That result closes the product page and empties the back stack.
        AppRun.until("the product page closes", () -> shown(main, ProductDetailFragment.class) == null
                && main.getFragmentManager().getBackStackEntryCount() == 0);

        // A pull on My courses lists the course paid for, not the one left unpaid.
        pull(view.findViewById(R.id.mPullRefreshView));
        // After the pull, courseList waits until the new list is laid out.
        RecyclerView bought = courseList(main);
        assertEquals(Arrays.asList("Core strength"), texts(bought, R.id.row_title));
        // The date shown is the order's createdDate.
        assertEquals(Arrays.asList(order.createdDate), texts(bought, R.id.row_count));
        // Once the member owns a course, the box of products on sale is hidden.
        assertEquals(View.GONE, view.findViewById(R.id.product_fragment).getVisibility());

        // Paid later, the other course joins the list at the next pull.
        server.shop.pay(unpaid);
        // Paying the older order on the server is not enough; only a pull reloads the list.
        pull(view.findViewById(R.id.mPullRefreshView));
        // The wait is on the adapter's count, because the list object stays the same across pulls.
        AppRun.until("both courses show", () -> bought.getAdapter().getItemCount() == 2);
        // Both courses are listed, with "Posture basics" first although it was paid after "Core
        // strength".
        assertEquals(Arrays.asList("Posture basics", "Core strength"), texts(bought, R.id.row_title));
    }

    // ---- helpers --------------------------------------------------------------------------------

    /** The list of the courses on sale inside My courses, once it shows. */
    private static RecyclerView products(View myCourses) {
        // Returns null until the box of products is visible, so the until conditions that call it
        // read null as "not yet".
        View box = myCourses.findViewById(R.id.product_fragment);
        if (box == null || box.getVisibility() != View.VISIBLE) return null;
        return box.findViewById(R.id.recycler_view);
    }

    /** The member's courses in My courses, once they show. */
    private static RecyclerView courseList(Activity main) throws Exception {
        // page returns My courses, the same fragment on which a pull reloads the list.
        PurchasedCoursesFragment courses = page(main, PurchasedCoursesFragment.class);
        RecyclerView list = courses.getView().findViewById(R.id.recycler_view);
        // Waits until the list is visible and every adapter item has a laid-out child, so texts
        // reads all rows.
        AppRun.until("the courses show", () -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null
                && list.getChildCount() == list.getAdapter().getItemCount());
        return list;
    }

    /** A pull on the list, until the list is reloaded. */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // pullToRefresh starts the refresh; the wait ends when the layout stops refreshing, which
        // is when the reload is done.
        pullToRefresh(layout);
        AppRun.until("the list is reloaded", () -> !layout.isRefreshing());
    }

    /** Places an order of one course at the server's checkout for the logged-in member, as the app's checkout does. */
    private String placeOrder(String productId) throws Exception {
        // Posts to the partner endpoint one unit of the given product for the member, in HKD by
        // paypal, and returns the new order's id.
        return Screens.placeOrder(server, AppServer.PARTNER, APP, new JSONObject()
                .put("cart", new JSONArray().put(new JSONObject().put("productId", productId).put("quantity", "1")))
                .put("customerInfo", new JSONObject().put("firstName", "Mei").put("lastName", "Chan").put("email", "local.user@example.com"))
                .put("currency", "HKD").put("paymentMethod", "paypal").put("language", "en"));
    }

    /** The last message of the member's conversation. */
    private ChatActions.Message last() {
        // Reads the server's copy of the conversation under APP and ME; on an empty conversation,
        // get(-1) throws.
        List<ChatActions.Message> messages = server.chat.messages(APP, ME);
        return messages.get(messages.size() - 1);
    }
}
