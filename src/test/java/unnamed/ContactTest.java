/*
 * Drives the app to its Contact us page under Robolectric and checks the intent each contact row
 * starts when tapped. Before launch, each test registers fake handlers with Screens.install, so
 * some intents find an installed app and others do not. The first test expects the mail and
 * messaging rows to go through a chooser, the phone and social rows to start directly, and the web
 * site to open in the app's own web view. The second test expects the two social rows to fall back
 * to https pages when their apps are absent.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The contact section: the contacts from the configuration, each opening its app or page. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest extends AppRun.ServerTest {
    /**
     * The activity launched by the current test; each test assigns it again.
     */
    private Activity main;

    @Test
    public void eachContactOpensItsApp() throws Exception {
        // Registers a package that answers ACTION_DIAL for tel URIs before launch, so a dial
        // intent has an activity to resolve to.
        Screens.install("com.example.dialer", Intent.ACTION_DIAL, "tel");
        main = AppRun.launch();
        Screens.choose(main, "Contact us");
        ListView rows = (ListView) Screens.page(main, ContactUsFragment.class).getView();
        // Six rows, one for each contact tapped below: mail, phone, messaging, two social pages
        // and the web site.
        AppRun.until("the contacts show", () -> rows.getChildCount() == 6);
        assertEquals("Contact us", Screens.title(main));
        assertEquals("hello@harbour.example", Screens.text(rows.getChildAt(0), R.id.row_title));
        assertNotNull(((ImageView) rows.getChildAt(0).findViewById(R.id.row_icon)).getDrawable());
        // Clears the intents started so far, so each nextStarted below returns the intent from the
        // tap just before it.
        Screens.forgetStarted();

        Screens.tapRow(main, "hello@harbour.example");
        // The mail row starts a chooser; chosen asserts that and returns the intent inside it.
        Intent mail = chosen(AppRun.nextStarted());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"hello@harbour.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        Screens.tapRow(main, "+852 1234 5678");
        Intent call = AppRun.nextStarted();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // Spaces in the displayed number are dropped from the URI: "+852 1234 5678" becomes
        // "tel:+85212345678".
        assertEquals("tel:+85212345678", call.getDataString());

        Screens.tapRow(main, "WhatsApp");
        Intent whatsapp = chosen(AppRun.nextStarted());
        assertEquals(Intent.ACTION_SENDTO, whatsapp.getAction());
        assertEquals("smsto:+85291234567", whatsapp.getDataString());
        assertEquals("com.whatsapp", whatsapp.getPackage());

        Screens.tapRow(main, "Facebook");
        Intent facebook = AppRun.nextStarted();
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/harbour.example", facebook.getDataString());
        assertEquals("com.facebook.katana", facebook.getPackage());

        Screens.tapRow(main, "Instagram");
        Intent instagram = AppRun.nextStarted();
        assertEquals(Intent.ACTION_VIEW, instagram.getAction());
        assertEquals("http://instagram.com/_u/harbour.example", instagram.getDataString());
        assertEquals("com.instagram.android", instagram.getPackage());

        // The web site opens over the page, inside the app.
        Screens.tapRow(main, "harbour.example");
        WebViewFragment site = Screens.page(main, WebViewFragment.class);
        WebView web = site.getView().findViewById(R.id.webview);
        // The site row opens a WebViewFragment over the page, loading the server's English about
        // page rather than the host shown in the row.
        assertEquals(server.data.fileUrl("about-en.html"), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void withoutTheFacebookOrInstagramAppTheirPagesOpenInTheBrowser() throws Exception {
        // Only a browser for https VIEW intents is installed, so the social apps' own intents have
        // no app to resolve to.
        Screens.install("com.example.browser", Intent.ACTION_VIEW, "https");
        main = AppRun.launch();
        Screens.choose(main, "Contact us");
        Screens.page(main, ContactUsFragment.class);
        Screens.forgetStarted();
        // With activity checking on, starting an intent that no installed activity handles throws,
        // which drives the app to its https fallback.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        Screens.tapRow(main, "Facebook");
        Intent facebook = AppRun.nextStarted();
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals("https://www.facebook.com/harbour.example", facebook.getDataString());

        Screens.tapRow(main, "Instagram");
        assertEquals("https://instagram.com/harbour.example", AppRun.nextStarted().getDataString());
    }

    /** The intent a chooser offers. */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The wrapped intent is read from EXTRA_INTENT, the extra that Intent.createChooser stores
        // it in.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
