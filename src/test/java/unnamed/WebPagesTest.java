package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Web pages: a section that is a web page, and a page opened over the screen. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest extends AppRun.ServerTest {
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
        AppRun.until("the page reloads", () -> page.getReloadInvocations() == 1);

        follow(web, server.data.fileUrl("about-team.html"));
        assertEquals(server.data.fileUrl("about-team.html"), page.getLastLoadedUrl());
        assertTrue(Screens.pressBack(web));
        assertEquals(1, page.getGoBackInvocations());
        assertEquals(server.data.fileUrl("about-en.html"), web.getUrl());

        Screens.forgetStarted();
        follow(web, "tel:+85212345678");
        Intent call = AppRun.nextStarted();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:+85212345678", call.getDataString());
        follow(web, "mailto:hello@harbour.example");
        assertEquals("mailto:hello@harbour.example", AppRun.nextStarted().getDataString());
        assertEquals(server.data.fileUrl("about-en.html"), web.getUrl());

        // Choosing the section again, deeper in its site, brings its first page back.
        follow(web, server.data.fileUrl("about-team.html"));
        Screens.choose(main, "About us");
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
        assertEquals(1, page.getReloadInvocations());
        AppRun.network(false);
        Screens.pullToRefresh(refresh);
        assertEquals(1, page.getReloadInvocations());
        assertFalse(refresh.isRefreshing());
        AppRun.network(true);

        follow(web, server.data.fileUrl("about-team.html"));
        assertTrue(Screens.pressBack(web));
        assertEquals(1, page.getGoBackInvocations());
        assertEquals(server.data.fileUrl("about-en.html"), web.getUrl());
        // On the first page the back key is the app's again.
        assertFalse(Screens.pressBack(web));

        // A link that another app opens goes to it, and leaves the page where it was before.
        follow(web, server.data.fileUrl("about-team.html"));
        Screens.forgetStarted();
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "whatsapp://send?phone=85291234567"));
        assertEquals("whatsapp://send?phone=85291234567", AppRun.nextStarted().getDataString());
        assertEquals(server.data.fileUrl("about-en.html"), web.getUrl());
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.com/"));
    }

    /** Follows a link of the page as the WebView does: asks the page's client, then loads it. */
    private static void follow(WebView web, String url) {
        if (web.copyBackForwardList().getSize() == 0) shadowOf(web).pushEntryToHistory(web.getUrl());
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) {
            web.loadUrl(url);
            shadowOf(web).pushEntryToHistory(url);
        }
    }
}
