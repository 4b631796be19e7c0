/*
 * Drives the app's shop screens under Robolectric against a test server. Each test launches the
 * app and opens the shop from the drawer, then taps through group tabs, product lists, a product
 * page and the checkout activity, checking what the views show and what the server received. Tests
 * edit the server fixtures (server.start, server.shop) before or during a run to shape the
 * catalog, and read server.log() and server.shop.orders afterwards. The helpers share the launched
 * activity in the field main, so openShop or a direct launch must run before tabs(), pager(),
 * page() or shown(). Checkout runs in a PaymentActivity that the test starts itself from the
 * intent the buy button fires.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.AppRun.pause;
import static unnamed.Screens.checkoutPage;
import static unnamed.Screens.dialogShows;
import static unnamed.Screens.lastOrder;
import static unnamed.Screens.payerCancels;
import static unnamed.Screens.paymentServiceReturns;
import static unnamed.Screens.text;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.devmarvel.creditcardentry.library.CreditCardForm;
import com.dralevan.view.product.LockEditText;
import com.dralevan.view.product.PaymentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import standin.ShopActions;

/** Products and checkout, from the shop section of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest extends AppRun.ServerTest {
    /**
     * Key of this app in the server fixtures: it selects the app's config in server.start.apps,
     * its catalog in server.shop.catalogs and single products through server.shop.product.
     */
    private static final String APP = "com.zenbetix.como";

    /**
     * The launched main activity, set by openShop or by a test that launches directly. Every
     * helper that looks up the shop's fragments reads it, so they fail with a null pointer if
     * called before a launch.
     */
    private Activity main;

    @Test
    public void groupsListTheirProductsAsFeedGridOrListAndRefresh() throws Exception {
        openShop();
        TabLayout tabs = tabs().getView().findViewById(R.id.sliding_tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Bags", tabs.getTabAt(0).getText().toString());
        assertEquals("Shoes", tabs.getTabAt(1).getText().toString());

        View bags = page(0);
        assertEquals(3, list(bags).getAdapter().getItemCount());
        View tote = row(bags, 0);
        assertEquals("Canvas tote", text(tote, R.id.ProductName));
        assertEquals("HKD 280", text(tote, R.id.ProductSellingPrice));
        assertEquals(View.GONE, tote.findViewById(R.id.ProductMarkPrice).getVisibility());
        View satchel = row(bags, 1);
        TextView normal = satchel.findViewById(R.id.ProductMarkPrice);
        assertEquals("HKD 1,200", normal.getText().toString());
        assertTrue((normal.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("HKD 990.5", text(satchel, R.id.ProductSellingPrice));
        View wrap = row(bags, 2);
        assertEquals("Gift wrapping", text(wrap, R.id.ProductName));
        assertEquals(View.GONE, wrap.findViewById(R.id.ProductSellingPrice).getVisibility());
        assertEquals(View.GONE, wrap.findViewById(R.id.ProductMarkPrice).getVisibility());
        // The list is filled from the server: a getProductData request must appear in the server
        // log by the time the rows show.
        assertTrue(server.log().contains("api getProductData"));

        // Feed rows take the full width; grid rows half of it, two a row; list rows a square.
        SharedPreferences prefs = main.getSharedPreferences(main.getString(R.string.KEY), Context.MODE_PRIVATE);
        // The app stores the screen size in its private preferences; 720 and 1280 are used only
        // when nothing was stored. Row image widths below are checked against these two values.
        int width = prefs.getInt("screenWidth", 720), height = prefs.getInt("screenHeight", 1280);
        assertEquals(width, row(bags, 0).findViewById(R.id.Image).getLayoutParams().width);
        pause();
        bags.findViewById(R.id.gridview).performClick();
        assertEquals(2, ((GridLayoutManager) list(bags).getLayoutManager()).getSpanCount());
        // Grid mode gives each image half the screen width, so with a width of 720 each image is
        // 360 pixels wide.
        assertEquals(width / 2, row(bags, 0).findViewById(R.id.Image).getLayoutParams().width);
        assertEquals("HKD 990.5", text(row(bags, 1), R.id.ProductSellingPrice));
        pause();
        bags.findViewById(R.id.listview).performClick();
        assertFalse(list(bags).getLayoutManager() instanceof GridLayoutManager);
        // List mode sizes the image from the screen height, truncated to an int. With a height of
        // 1280, 1280 × 0.18 = 230.4, so the width is 230.
        assertEquals((int) (height * 0.18), row(bags, 0).findViewById(R.id.Image).getLayoutParams().width);
        assertEquals("Canvas tote", text(row(bags, 0), R.id.ProductName));
        pause();
        bags.findViewById(R.id.feedview).performClick();
        assertEquals(width, row(bags, 0).findViewById(R.id.Image).getLayoutParams().width);

        // The second tab lists the shoes; a pull reloads them from the server.
        selectTab(1);
        View shoes = page(1);
        assertEquals(2, list(shoes).getAdapter().getItemCount());
        assertEquals("Running shoes", text(row(shoes, 0), R.id.ProductName));
        assertEquals("HKD 650", text(row(shoes, 0), R.id.ProductSellingPrice));
        // Changes the fixture's price after the list has shown 650, so the refresh can only show
        // 590 if it really fetched the product again.
        server.shop.product(APP, "en", "shoe-runner").put("normalPrice", 590);
        // Marks how far the log reached before the pull, so the check at the end only sees
        // requests that the refresh made.
        int asked = server.log().size();
        pullToRefresh(shoes.findViewById(R.id.mPullRefreshView));
        AppRun.until("the new price shows", () -> "HKD 590".equals(text(row(shoes, 0), R.id.ProductSellingPrice)));
        // The spinner must stop once the new data has shown; a layout still refreshing would mean
        // the reload never signalled that it was done.
        assertFalse(((SwipeRefreshLayout) shoes.findViewById(R.id.mPullRefreshView)).isRefreshing());
        assertTrue(server.log().subList(asked, server.log().size()).contains("api getProductData"));
    }

    @Test
    public void productPageShowsItsImagesTextAndPriceAndAnImageFullSize() throws Exception {
        // Clears the satchel's images before the shop opens, so the second half of this test sees
        // a product with no images in the list, on its page and at checkout.
        server.shop.product(APP, "en", "bag-satchel").put("images", new JSONArray());
        openShop();
        View page = open(0, 0).getView();
        assertEquals("Canvas tote", text(page, R.id.productName));
        assertEquals("Heavy canvas, two inside pockets.", text(page, R.id.productContent).trim());
        assertEquals("280", text(page, R.id.productsellingPrice));
        assertEquals("Shop", text(page, R.id.toolbar_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.buyButton).getVisibility());
        assertEquals("Buy now", text(page, R.id.buyButton));

        // Two images, one dot each; the dot follows the page.
        ViewPager images = page.findViewById(R.id.pager_introduction);
        LinearLayout dots = page.findViewById(R.id.viewPagerCountDots);
        assertEquals(2, images.getAdapter().getCount());
        assertEquals(2, dots.getChildCount());
        // Dots are told apart by the drawable resource each was created from; the first image's
        // dot starts selected.
        assertEquals(R.drawable.selecteditem_dot, dot(dots, 0));
        images.setCurrentItem(1);
        // Runs the work posted to the main looper so the page-change listener has updated the dots
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.nonselecteditem_dot, dot(dots, 0));
        assertEquals(R.drawable.selecteditem_dot, dot(dots, 1));

        // Tapping the image shows it full size.
        View second = Screens.pageAt(images, 1);
        pause();
        second.findViewById(R.id.img_pager_item).performClick();
        Dialog full = ShadowDialog.getLatestDialog();
        assertTrue(full.isShowing());
        SharedPreferences prefs = main.getSharedPreferences(main.getString(R.string.KEY), Context.MODE_PRIVATE);
        // The full-size dialog takes the stored screen width, with 720 as the fallback when none
        // was stored.
        assertEquals(prefs.getInt("screenWidth", 720), full.getWindow().getAttributes().width);
        ImageView photo = full.findViewById(R.id.imageView);
        AppRun.until("the full-size image loads", () -> photo.getDrawable() != null);
        full.dismiss();

        // A product without a price has no price and can't be bought.
        main.onBackPressed();
        // Either no fragment is shown or it is no longer a product page; both count as being back
        // on the list.
        AppRun.until("the list shows again", () -> shown() == null || !(shown() instanceof ProductDetailFragment));
        View wrap = open(0, 2).getView();
        assertEquals("Gift wrapping", text(wrap, R.id.productName));
        assertEquals(View.GONE, wrap.findViewById(R.id.itemPrice).getVisibility());
        assertEquals(View.GONE, wrap.findViewById(R.id.buyButton).getVisibility());
        assertEquals(View.GONE, wrap.findViewById(R.id.viewPagerCountDots).getVisibility());

        // A product without images shows the placeholder in the list and at the checkout, and no dots.
        main.onBackPressed();
        AppRun.until("the list shows again", () -> !(shown() instanceof ProductDetailFragment));
        // The satchel is row 1 of the first tab; with its images cleared, its list image is the
        // loading placeholder.
        assertEquals(R.drawable.loading, shadowOf(((ImageView) row(page(0), 1).findViewById(R.id.Image)).getDrawable()).getCreatedFromResId());
        ProductDetailFragment satchel = open(0, 1);
        assertEquals(0, ((ViewPager) satchel.getView().findViewById(R.id.pager_introduction)).getAdapter().getCount());
        assertEquals(View.GONE, satchel.getView().findViewById(R.id.viewPagerCountDots).getVisibility());
        PaymentActivity pay = AppRun.start(PaymentActivity.class, buy(satchel));
        assertEquals("Leather satchel", text(pay, R.id.product_name));
        assertEquals(R.drawable.loading, shadowOf(((ImageView) pay.findViewById(R.id.product_thumb)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aShopWhoseGroupsAreMissingShowsNoTabs() throws Exception {
        // Removes the shop's groups from the app config before launch, so the shop opens with no
        // group to build a tab from.
        server.start.apps.get(APP).config.getJSONObject("contents").remove("products");
        main = AppRun.drawn(AppRun.launch());
        pause();
        Screens.drawerRow(main, "Shop").performClick();
        AppRun.until("the shop shows", () -> tabs() != null);
        // The pager has no pages and the tab strip has no tabs, and neither lookup throws.
        assertEquals(0, pager().getAdapter().getCount());
        assertEquals(0, ((TabLayout) tabs().getView().findViewById(R.id.sliding_tabs)).getTabCount());
    }

    @Test
    public void aSectionNamedWithAnAmpersandListsItsProducts() throws Exception {
        JSONObject config = server.start.apps.get(APP).config;
        // The products entry is relabelled in both navigation lists, so the drawer shows the new
        // label whichever list the app reads.
        for (String list : new String[] {"items", "loggedIn"}) {
            JSONArray items = config.getJSONObject("navigation").getJSONArray(list);
            for (int i = 0; i < items.length(); i++) {
                if ("products".equals(items.getJSONObject(i).getString("nav"))) items.getJSONObject(i).put("label", "@nav_bags & shoes");
            }
        }
        // Maps the label key, which holds an ampersand, to its English text; the drawer row is
        // then found by that text.
        config.getJSONObject("labels").getJSONObject("en").put("@nav_bags & shoes", "Bags & shoes");
        main = AppRun.drawn(AppRun.launch());
        pause();
        Screens.drawerRow(main, "Bags & shoes").performClick();
        AppRun.until("the first tab lists its products", () -> tabs() != null && page(0) != null
                && list(page(0)).getChildCount() > 0);
        assertEquals("Canvas tote", text(row(page(0), 0), R.id.ProductName));
    }

    @Test
    public void checkoutTakesQuantityAndDetailsAndPaysOnTheCheckoutPage() throws Exception {
        openShop();
        ProductDetailFragment detail = open(0, 0);
        Intent buying = buy(detail);
        PaymentActivity pay = AppRun.start(PaymentActivity.class, buying);
        assertEquals("Checkout", text(pay, R.id.toolbar_title));
        assertEquals("Canvas tote", text(pay, R.id.product_name));
        assertEquals("280", text(pay, R.id.unit_price));
        // Quantity 1 at 280 is charged 30 for shipping, making 310.
        assertTotals(pay, "1", "280", "30", "310");
        pay.findViewById(R.id.add_button).performClick();
        // At quantity 2 the subtotal of 560 gets free shipping, so the total equals the subtotal.
        assertTotals(pay, "2", "560", "0", "560");
        pay.findViewById(R.id.minus_button).performClick();
        pay.findViewById(R.id.minus_button).performClick();
        // Two minus taps from 2 leave 1, not 0: the second tap at quantity 1 changes nothing, and
        // shipping is charged again.
        assertTotals(pay, "1", "280", "30", "310");
        // The quantity goes back to 2 for the order checked below.
        pay.findViewById(R.id.add_button).performClick();

        // An empty field is refused: the details aren't checked and Pay sends nothing.
        fillContact(pay, "Ann", "Lee", "", "1 Queen's Road", "Central", "ann@example.com");
        pay.onBackPressed();
        // Back closes the contact form, and with a field empty no preview of the details shows
        // either.
        assertEquals(View.GONE, pay.findViewById(R.id.content_frame2).getVisibility());
        assertEquals(View.GONE, pay.findViewById(R.id.pesonal_preview).getVisibility());
        pause();
        pay.findViewById(R.id.submitButton).performClick();
        assertDialogSays("Please fill in all your details");
        // The refused submit must not reach the server at all.
        assertFalse(server.log().contains("api createOrder"));

        // Filled in, and closed with back from the keyboard of the e-mail field.
        fillContact(pay, null, null, "91234567", null, null, null);
        LockEditText email = pay.findViewById(R.id.email_edit);
        // Sends back the way the keyboard would, before the input method sees it, so the form
        // closes from the e-mail field. The preview then joins first and last name with a space
        // and the two address lines with a newline.
        email.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("Ann Lee", text(pay, R.id.personal_name_field));
        assertEquals("91234567", text(pay, R.id.personal_num_field));
        assertEquals("1 Queen's Road\nCentral", text(pay, R.id.personal_address_field));
        assertEquals("ann@example.com", text(pay, R.id.personal_email_field));
        // Back closes the form again and the toolbar returns to the checkout title.
        pay.onBackPressed();
        assertEquals(View.GONE, pay.findViewById(R.id.content_frame2).getVisibility());
        assertEquals("Checkout", text(pay, R.id.toolbar_title));

        pause();
        pay.findViewById(R.id.terms).performClick();
        // Tapping the terms shows them in a dialog; assertDialogSays dismisses it so the next
        // dialog check starts clean.
        assertDialogSays("Returns within 14 days, unused.");

        // Pay: the order is made and its checkout page opens; it takes no payment, so the test pays.
        WebView checkout = checkoutPage(server, pay);
        ShopActions.Order order = lastOrder(server);
        assertEquals("bag-tote", order.productId());
        assertEquals(2, order.quantity);
        // The server total is 2 × 280 with free shipping, written with two decimals.
        assertEquals("560.00", order.total.toPlainString());
        assertEquals("uuid", order.loginType);
        // The order is tied to this device: its login type is uuid and it carries the device id
        // the test run uses.
        assertEquals(AppRun.DEVICE_ID, order.uuid);
        assertEquals("Lee", order.customer.getString("lastName"));
        assertEquals("91234567", order.customer.getString("phone"));
        assertEquals("Central", order.delivery.getString("shippingAddress2"));
        // Making the order and opening its checkout page do not pay it.
        assertEquals(ShopActions.UNPAID, order.status);

        // The server marks the order paid first; the checkout page then returns to the app as the
        // payment service would.
        assertTrue(server.shop.pay(order.orderId));
        paymentServiceReturns(server, checkout, order);
        AppRun.until("the thank-you dialog shows", () -> dialogShows("\u611f\u8b1d\u8cfc\u8cb7!"));
        assertEquals(ShopActions.PAID, order.status);
        // After payment the checkout page overlay is gone from the activity.
        assertNull(pay.findViewById(R.id.content_frame3));
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        assertTrue(pay.isFinishing());
        // The activity finishes with a result code equal to the fragment's payment request
        // constant.
        assertEquals(ProductDetailFragment.REQUEST_PAYMENT, shadowOf(pay).getResultCode());

        // Back on the main screen, the product page closes.
        shadowOf(main).receiveResult(buying, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        AppRun.until("the product page closes", () -> !(shown() instanceof ProductDetailFragment));
        // Closing the product page also empties the back stack of the main activity.
        assertEquals(0, main.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void cancelledCheckoutStaysUnpaidAndBackClosesTheOverlaysInOrder() throws Exception {
        openShop();
        selectTab(1);
        PaymentActivity pay = AppRun.start(PaymentActivity.class, buy(open(1, 1)));
        assertEquals("Sandals", text(pay, R.id.product_name));
        fillContact(pay, null, null, null, null, null, "sam@example.com");

        // Back closes the contact form, then the checkout page, then the checkout screen.
        pay.onBackPressed();
        assertEquals(View.GONE, pay.findViewById(R.id.content_frame2).getVisibility());
        checkoutPage(server, pay);
        ShopActions.Order first = lastOrder(server);
        // The second back removes the checkout page overlay but keeps the activity open, and the
        // order made for that page stays unpaid.
        pay.onBackPressed();
        assertNull(pay.findViewById(R.id.content_frame3));
        assertFalse(pay.isFinishing());
        assertEquals(ShopActions.UNPAID, first.status);

        // The payer cancels on the checkout page: nothing is paid.
        WebView checkout = checkoutPage(server, pay);
        ShopActions.Order second = lastOrder(server);
        // Each checkout page comes with a new order on the server.
        assertNotSame(first, second);
        // One press of back on a page with history goes back one page.
        for (int page = 0; page < 3; page++) shadowOf(checkout).pushEntryToHistory(checkout.getUrl());
        assertTrue(Screens.pressBack(checkout));
        // The press goes back exactly once.
        assertEquals(1, shadowOf(checkout).getGoBackInvocations());
        payerCancels(checkout);
        AppRun.until("the cancel dialog shows", () -> dialogShows("Payment Canceled"));
        assertNull(pay.findViewById(R.id.content_frame3));
        assertEquals(ShopActions.CANCELLED, second.status);
        // No order on the server is paid, neither the first one, left unpaid, nor the cancelled
        // second one.
        assertEquals(0, server.shop.orders.stream().filter(o -> ShopActions.PAID.equals(o.status)).count());
        assertFalse(pay.isFinishing());
        // Dismissing the cancel dialog leaves the activity on the checkout screen.
        ShadowDialog.getLatestDialog().dismiss();

        pay.onBackPressed();
        // With no overlay left open, back finishes the activity.
        assertTrue(pay.isFinishing());
    }

    @Test
    public void cardMethodAsksForTheCardBeforeTheOrderIsSent() throws Exception {
        openShop();
        PaymentActivity pay = AppRun.start(PaymentActivity.class, buy(open(0, 1)));
        assertEquals("Leather satchel", text(pay, R.id.product_name));
        // This product takes card payment, so the card field shows on the checkout screen.
        assertEquals(View.VISIBLE, pay.findViewById(R.id.payer_credit_card_field).getVisibility());
        fillContact(pay, "Bo", "Chan", null, "8 Harbour Road", "Wan Chai", "bo@example.com");
        pay.onBackPressed();

        // Without a card the order is not sent.
        pause();
        pay.findViewById(R.id.submitButton).performClick();
        assertDialogSays("Please check your card details");
        // The order is refused on the device, before any request to create it.
        assertFalse(server.log().contains("api createOrder"));

        // The card, entered in its dialog, is checked when the dialog closes.
        pause();
        pay.findViewById(R.id.payer_credit_card).performClick();
        // Runs the posted work so the card dialog fragment is added and its dialog shows.
        shadowOf(Looper.getMainLooper()).idle();
        CreditCardDialogFragment card = (CreditCardDialogFragment) pay.getFragmentManager().findFragmentByTag("credit_dialog");
        Dialog dialog = card.getDialog();
        assertTrue(dialog.isShowing());
        CreditCardForm form = dialog.findViewById(R.id.credit_card_form);
        // Two-digit year two years after the current one, so the expiry date lies in the future.
        int year = Calendar.getInstance().get(Calendar.YEAR) % 100 + 2;
        ((EditText) form.getChildAt(0)).setText("4111111111111111");
        ((EditText) form.getChildAt(1)).setText("12/" + year);
        ((EditText) form.getChildAt(2)).setText("123");
        ((EditText) dialog.findViewById(R.id.card_exp_month)).setText("12");
        ((EditText) dialog.findViewById(R.id.card_exp_year)).setText(String.valueOf(year));
        ((EditText) dialog.findViewById(R.id.card_cvv_field)).setText("123");
        // The card is checked when its dialog closes, which back does here; idling lets that check
        // run.
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(card.isValid());
        // A valid card changes the card field's icon to the checked drawable.
        assertEquals(R.drawable.checked_icon,
                shadowOf(((ImageView) pay.findViewById(R.id.payer_credit_card)).getDrawable()).getCreatedFromResId());

        checkoutPage(server, pay);
        ShopActions.Order order = lastOrder(server);
        assertEquals("bag-satchel", order.productId());
        // The order records the card's method, visa, and the satchel's price plus shipping: 990.5
        // + 50 = 1040.50.
        assertEquals("visa", order.paymentMethod);
        assertEquals("1040.50", order.total.toPlainString());
    }

    @Test
    public void pricesShippingAndTheServersOrderRules() throws Exception {
        openShop();
        selectTab(1);

        // Shipping is free from the free-shipping amount on, from the first quantity on; the
        // server charges what the screen shows.
        PaymentActivity pay = AppRun.start(PaymentActivity.class, buy(open(1, 0)));
        // 650 is already past the free-shipping amount at quantity 1, so shipping is 0.
        assertTotals(pay, "1", "650", "0", "650");
        pay.findViewById(R.id.add_button).performClick();
        pay.findViewById(R.id.minus_button).performClick();
        // Going up to 2 and back to 1 leaves shipping at 0.
        assertTotals(pay, "1", "650", "0", "650");
        fillContact(pay, "Cy", "Ho", "98765432", "2 Hill Road", "Sai Ying Pun", "cy@example.com");
        pay.onBackPressed();
        checkoutPage(server, pay);
        assertEquals("650.00", lastOrder(server).total.toPlainString());
        // The server's order carries the same zero shipping the screen showed.
        assertEquals("0.00", lastOrder(server).shipping.toPlainString());
        // Closes the checkout page so the activity can be finished cleanly.
        pay.onBackPressed();

        // Below the amount shipping is charged; above it, it's free; prices keep their format.
        pay.finish();
        // Closes the product page behind the finished checkout screen, back to the list.
        main.onBackPressed();
        AppRun.until("the list shows again", () -> !(shown() instanceof ProductDetailFragment));
        selectTab(0);
        pay = AppRun.start(PaymentActivity.class, buy(open(0, 1)));
        // 990.5 plus 50 shipping gives 1,040.5; amounts keep one decimal place and use a grouping
        // comma.
        assertTotals(pay, "1", "990.5", "50", "1,040.5");
        pay.findViewById(R.id.add_button).performClick();
        // Two satchels make 1,981, and at that amount shipping is free.
        assertTotals(pay, "2", "1,981", "0", "1,981");
        pay.findViewById(R.id.minus_button).performClick();
        assertTotals(pay, "1", "990.5", "50", "1,040.5");
        pay.finish();

        // A sale item without delivery: no shipping line, the sale price is charged.
        main.onBackPressed();
        AppRun.until("the list shows again", () -> !(shown() instanceof ProductDetailFragment));
        selectTab(1);
        pay = AppRun.start(PaymentActivity.class, buy(open(1, 1)));
        // This product has no delivery, so the shipping row is hidden.
        assertEquals(View.GONE, pay.findViewById(R.id.transport_layout).getVisibility());
        pay.findViewById(R.id.add_button).performClick();
        pay.findViewById(R.id.add_button).performClick();
        // Two add taps make quantity 3, and 3 × 199.9 = 599.7 at the sale price.
        assertEquals("599.7", text(pay, R.id.subTotal_price));
        assertEquals("599.7", text(pay, R.id.total_amount_price));
        fillContact(pay, null, null, null, null, null, "sam@example.com");
        pay.onBackPressed();
        checkoutPage(server, pay);
        assertEquals("599.70", lastOrder(server).total.toPlainString());
        // The server charges the sale price per unit, written with two decimals.
        assertEquals("199.90", lastOrder(server).unitPrice.toPlainString());
        pay.onBackPressed();

        // An order for a product the server no longer sells is refused with its message.
        JSONArray products = server.shop.catalogs.get(APP).getJSONArray("en");
        // Drops the sandals from the server's catalog after the checkout screen is already open.
        for (int i = 0; i < products.length(); i++) {
            if ("shoe-sandal".equals(products.getJSONObject(i).getString("productId"))) products.remove(i);
        }
        // Counts the orders now to prove the refused submit adds none.
        int orders = server.shop.orders.size();
        pause();
        pay.findViewById(R.id.submitButton).performClick();
        // The server's refusal message reaches the user as a toast.
        AppRun.until("the refusal shows", () -> "This product is no longer sold".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(orders, server.shop.orders.size());
        // A refused order opens no checkout page.
        assertNull(pay.findViewById(R.id.content_frame3));
        // From the last createOrder request on, the log holds no express checkout request: the
        // refused order went no further.
        assertFalse(server.log().subList(server.log().lastIndexOf("api createOrder"), server.log().size())
                .contains("api setExpressCheckout"));
    }

    // --- the user's steps

    /** Launches the app and chooses the shop in the drawer: the first group's products show. */
    private void openShop() throws Exception {
        // Launches and draws the main activity; the field main is set here and read by every
        // helper below.
        main = AppRun.drawn(AppRun.launch());
        View item = Screens.drawerRow(main, "Shop");
        // Fails with a clear message if the drawer has no Shop row.
        assertNotNull("no drawer item Shop", item);
        pause();
        item.performClick();
        // Waits until the shop fragment, its first page and at least one list row all exist, since
        // the later lookups throw on a null.
        AppRun.until("the shop's first tab lists its products", () -> tabs() != null && page(0) != null
                && list(page(0)).getChildCount() > 0);
    }

    /** Taps the group's tab and waits for its products. */
    private void selectTab(int index) throws Exception {
        // Looks up the tab layout inside the shop fragment on each call, because the fragment may
        // have been rebuilt.
        TabLayout tabs = tabs().getView().findViewById(R.id.sliding_tabs);
        pause();
        tabStrip(tabs).getChildAt(index).performClick();
        // Waits for the pager to move to that page and for the page's list to have rows.
        AppRun.until("tab " + index + " lists its products", () -> pager().getCurrentItem() == index
                && page(index) != null && list(page(index)).getChildCount() > 0);
    }

    /**
     * The tab layout's first child is the strip holding one view per tab; a click on that view
     * selects its tab.
     */
    private static ViewGroup tabStrip(TabLayout tabs) {
        // The cast holds as long as that first child is a view group.
        return (ViewGroup) tabs.getChildAt(0);
    }

    /** Taps the product in the tab's list and gives its page. */
    private ProductDetailFragment open(int tab, int index) throws Exception {
        // Takes the row from the visible page of that tab, so the tab must be selected first.
        View row = row(page(tab), index);
        pause();
        row.performClick();
        // Waits for the product page to be both in the fragment container and built, because the
        // callers read its view at once.
        AppRun.until("the product page opens", () -> shown() instanceof ProductDetailFragment && shown().getView() != null);
        return (ProductDetailFragment) shown();
    }

    /** Taps the product page's buy button: gives the checkout screen the app starts. */
    private Intent buy(ProductDetailFragment detail) throws Exception {
        pause();
        detail.getView().findViewById(R.id.buyButton).performClick();
        // Robolectric records started activities instead of running them; this gives the intent
        // the buy button fired, which the callers pass to AppRun.start.
        Intent intent = AppRun.nextStarted();
        // The intent must target the checkout activity, or the test fails here.
        assertEquals(PaymentActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens the contact form and types the given fields (null leaves a field as it is). */
    private void fillContact(PaymentActivity pay, String name, String surname, String phone,
                             String address1, String address2, String email) throws Exception {
        pause();
        pay.findViewById(R.id.payer_personal_field).performClick();
        // Waits until the form is visible and its e-mail field exists before typing, because type
        // asserts that each field is shown.
        AppRun.until("the contact form shows", () -> pay.findViewById(R.id.content_frame2) != null
                && pay.findViewById(R.id.content_frame2).getVisibility() == View.VISIBLE
                && pay.findViewById(R.id.email_edit) != null);
        // The form changes the toolbar title while it is open.
        assertEquals("Contact details", text(pay, R.id.toolbar_title));
        type(pay, R.id.card_holder_name_edit, name);
        type(pay, R.id.card_holder_surname_edit, surname);
        type(pay, R.id.card_phone_number_edit, phone);
        type(pay, R.id.address_1, address1);
        type(pay, R.id.address_2, address2);
        type(pay, R.id.email_edit, email);
    }

    /** Taps the field, as a finger does through its window (which enters touch mode), then types. */
    private static void type(Activity activity, int id, String text) {
        // A null value skips the field entirely, so earlier input stays.
        if (text == null) return;
        EditText field = activity.findViewById(id);
        assertTrue(field.isShown());
        int[] at = new int[2];
        // Takes the field's position in its window so the touch lands 5 pixels inside its top-left
        // corner.
        field.getLocationInWindow(at);
        long time = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(time, time, action, at[0] + 5, at[1] + 5, 0);
            event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            // Dispatches through the view root so the window enters touch mode, as a real tap
            // would; the looper is idled after the down and after the up.
            field.getViewRootImpl().dispatchInputEvent(event);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The field must hold focus after the tap, or the typed text would not go where a user's
        // would.
        assertTrue(field.hasFocus());
        field.setText(text);
    }

    /**
     * Drags the list down from its top, as a user pulls to refresh. The layout then shows its
     * spinner and, once the spinner's animation ends, tells its listener; Robolectric draws no
     * frames to run that animation, so the listener is told here.
     */
    private static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        long time = SystemClock.uptimeMillis();
        // Drags down the horizontal middle of the layout.
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Moves from 60 to 960 in steps of 50, 19 moves in all. Each event's time grows with y, so
        // the layout sees a steady downward drag.
        for (int y = 60; y <= 1000; y += 50) {
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 1100, MotionEvent.ACTION_UP, x, 1000, 0));
        // The drag alone must start the refresh spinner before the listener is told.
        assertTrue(layout.isRefreshing());
        Screens.pullToRefresh(layout);
    }

    // --- what the screens show

    private void assertTotals(PaymentActivity pay, String quantity, String subtotal, String shipping, String total) {
        // Reads the four figures as text, so the expected strings include the screen's formatting,
        // such as grouping commas.
        assertEquals(quantity, text(pay, R.id.product_quantity));
        assertEquals(subtotal, text(pay, R.id.subTotal_price));
        assertEquals(shipping, text(pay, R.id.transport_price));
        assertEquals(total, text(pay, R.id.total_amount_price));
    }

    private static void assertDialogSays(String text) {
        assertTrue("no dialog says " + text, dialogShows(text));
        // Dismissing the dialog keeps a later getLatestDialog from finding this one again.
        ShadowDialog.getLatestDialog().dismiss();
    }

    private ProductTabFragment tabs() {
        // Callers treat a null from this as the shop not yet shown.
        return Screens.withView(main, ProductTabFragment.class);
    }

    private ViewPager pager() {
        // Reads the shop fragment's view at once, so it throws if the shop is not showing.
        return tabs().getView().findViewById(R.id.viewpager);
    }

    /** The page of the tab at that index, once the pager has laid it out. */
    private View page(int index) {
        return Screens.pageAt(pager(), index);
    }

    private Fragment shown() {
        // The fragment currently in the main container, or null when none is there; tests use it
        // to tell a product page from the list.
        return main.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static RecyclerView list(View page) {
        // Every shop page and list keeps its products in this recycler view.
        return page.findViewById(R.id.recycler_view);
    }

    private static View row(View page, int position) throws Exception {
        // Gives the row view at that adapter position through Screens.row.
        return Screens.row(list(page), position);
    }

    private static int dot(LinearLayout dots, int index) {
        // Identifies a dot by the resource id its drawable was created from, compared with the
        // selected and unselected dot drawables.
        return shadowOf(((ImageView) dots.getChildAt(index)).getDrawable()).getCreatedFromResId();
    }
}
