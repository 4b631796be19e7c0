/*
 * Robolectric tests of the app's two kinds of web page, run against the test server: the "About
 * us" section shown as a WebFragment, and a WebViewFragment opened from a row of "Contact us".
 * Each test launches the main activity, reaches the page through Screens, and checks the WebView
 * through its Robolectric shadow: the URL loaded, the reload and goBack counts, and the URL after
 * each step. Link taps go through follow, which asks the page's WebViewClient first. When the
 * client declines, follow loads the URL and records it in the shadow's history, so back presses
 * have pages to return to. The last test hands a picked photo back through a content provider
 * registered from GalleryStandIn.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** Web pages: a section that is a web page, and a page opened over the screen. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest extends AppRun.ServerTest {
    /**
     * The activity launched by the running test; each test sets it again.
     */
    private Activity main;

    @Test
    public void theWebSectionLoadsItsPageRefreshesGoesBackAndHandsAppLinksOn() throws Exception {
        main = AppRun.launch();
        Screens.choose(main, "About us");
        WebFragment about = Screens.page(main, WebFragment.class);
        WebView web = about.getView().findViewById(R.id.webview);
        ShadowWebView page = shadowOf(web);
        assertEquals("About us", Screens.title(main));
        assertEquals(server.data.fileUrl("about-en.html"), page.getLastLoadedUrl());

        Screens.pullToRefresh(about.getView().findViewById(R.id.mPullRefreshView));
        // Here the reload is waited for, while the page over the screen is checked at once after
        // its pull.
        AppRun.until("the page reloads", () -> page.getReloadInvocations() == 1);

        follow(web, server.data.fileUrl("about-team.html"));
        assertEquals(server.data.fileUrl("about-team.html"), page.getLastLoadedUrl());
        follow(web, server.data.fileUrl("about-zh.html"));
        // One press goes back one page.
        assertTrue(Screens.pressBack(web));
        // Back from about-zh leaves about-team, so exactly one goBack must be counted for one
        // press.
        assertEquals(1, page.getGoBackInvocations());
        assertEquals(server.data.fileUrl("about-team.html"), web.getUrl());
        assertTrue(Screens.pressBack(web));
        assertEquals(server.data.fileUrl("about-en.html"), web.getUrl());

        Screens.forgetStarted();
        follow(web, "tel:+85212345678");
        Intent call = AppRun.nextStarted();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:+85212345678", call.getDataString());
        follow(web, "mailto:hello@harbour.example");
        assertEquals("mailto:hello@harbour.example", AppRun.nextStarted().getDataString());
        // Both links were taken by the client, so nothing loaded and the page is still the one the
        // two back presses reached.
        assertEquals(server.data.fileUrl("about-en.html"), web.getUrl());

        // Choosing the section again, deeper in its site, brings its first page back.
        follow(web, server.data.fileUrl("about-team.html"));
        Screens.choose(main, "About us");
        // The last loaded URL was about-team, so only a fresh load of the first page satisfies
        // this wait.
        AppRun.until("the first page loads again", () -> server.data.fileUrl("about-en.html").equals(page.getLastLoadedUrl()));
    }

    @Test
    public void aPageOverTheScreenRefreshesGoesBackAndHandsAppLinksOnButNotWhileOffline() throws Exception {
        main = AppRun.launch();
        Screens.choose(main, "Contact us");
        Screens.tapRow(main, "harbour.example");
        WebViewFragment site = Screens.page(main, WebViewFragment.class);
        WebView web = site.getView().findViewById(R.id.webview);
        ShadowWebView page = shadowOf(web);
        SwipeRefreshLayout refresh = site.getView().findViewById(R.id.mPullRefreshView);
        assertEquals(server.data.fileUrl("about-en.html"), page.getLastLoadedUrl());

        Screens.pullToRefresh(refresh);
        // One pull while online gives exactly one reload, the baseline for the offline check
        // below.
        assertEquals(1, page.getReloadInvocations());
        AppRun.network(false);
        Screens.pullToRefresh(refresh);
        // Offline, the pull must not reach the WebView: the count stays 1 and the spinner is
        // turned off, not left running.
        assertEquals(1, page.getReloadInvocations());
        assertFalse(refresh.isRefreshing());
        AppRun.network(true);

        follow(web, server.data.fileUrl("about-team.html"));
        follow(web, server.data.fileUrl("about-zh.html"));
        assertTrue(Screens.pressBack(web));
        assertEquals(1, page.getGoBackInvocations());
        assertEquals(server.data.fileUrl("about-team.html"), web.getUrl());
        assertTrue(Screens.pressBack(web));
        assertEquals(server.data.fileUrl("about-en.html"), web.getUrl());
        // On the first page the back key is the app's again.
        assertFalse(Screens.pressBack(web));

        // A link that another app opens goes to it, and leaves the page where it was before.
        follow(web, server.data.fileUrl("about-team.html"));
        Screens.forgetStarted();
        // The client is called directly, not through follow, so its answer can be asserted: true
        // means the app handed the link to another app and the WebView loads nothing.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "whatsapp://send?phone=85291234567"));
        assertEquals("whatsapp://send?phone=85291234567", AppRun.nextStarted().getDataString());
        assertEquals(server.data.fileUrl("about-en.html"), web.getUrl());
        // An https link gets false, so the WebView loads it itself.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.com/"));
    }

    @Test
    public void aPhotoChosenForTheWebSectionReachesThePageThoughTheGalleryGivesNoFilePath() throws Exception {
        // The authority matches the content URI returned as the pick result below, so the app's
        // query lands in GalleryStandIn.
        Robolectric.setupContentProvider(GalleryStandIn.class, "gallery.example");
        main = AppRun.launch();
        Screens.choose(main, "About us");
        WebView web = Screens.page(main, WebFragment.class).getView().findViewById(R.id.webview);
        ((WebFragment.JsBridge) shadowOf(web).getJavascriptInterface("Android")).choosePhoto();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.example/photos/7")));
        // Only the start of the script is checked, so the path passed to setFilePath is not pinned
        // by this test.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("setFilePath("));
    }

    /** A gallery whose photos have a name and no file path, as a documents provider's have. */
    public static class GalleryStandIn extends ChatTest.MediaStoreStandIn {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor has the DISPLAY_NAME column only, whatever projection is asked for, so
            // getColumnIndex gives -1 for any file-path column.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"harbour.jpg"});
            return cursor;
        }
    }

    /** Follows a link of the page as the WebView does: asks the page's client, then loads it. */
    private static void follow(WebView web, String url) {
        // Right after the first page loads, the history is empty, so the current URL is recorded
        // first; following about-team then leaves two entries, about-en and about-team, and one
        // goBack has somewhere to go.
        if (web.copyBackForwardList().getSize() == 0) shadowOf(web).pushEntryToHistory(web.getUrl());
        // When the client takes the link (tel:, mailto: and the like), nothing is loaded or
        // recorded, so getUrl stays on the page shown before.
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) {
            web.loadUrl(url);
            shadowOf(web).pushEntryToHistory(url);
        }
    }
}
