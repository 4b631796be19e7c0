/*
 * Shows one offer's image, message and remaining and taken counts, and runs a two-step coupon flow
 * from a single button. The first tap starts RedeemCouponTask. Depending on the store's status for
 * the post, that task either sends a redeem request or opens a code-entry dialog, whose
 * confirmation starts UseCouponTask with the typed code. Both tasks make their request off the
 * main thread and record the outcome in the shared fields couponStatus and action. Each task's
 * post-execute step closes the progress dialog and handles the cases it covers, while onComplete
 * refreshes offer and couponStore from a NewsResponse and updates the button, status image and
 * dialogs. Keys written in onSaveInstanceState are read back in onActivityCreated.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.support.v4.content.ContextCompat;

import com.squareup.picasso.Callback;

import com.zenbetix.como.library.App;

import info.hoang8f.widget.FButton;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one offer with its remaining and taken counts and a single action button that redeems the
 * coupon and then uses it, through two background requests. Results come back through onComplete,
 * which reads action (set by whichever task ran last) and couponStatus. The store reports
 * "ACTIVE", "USED" or the text "null". couponStatus holds "active", "ready to use", "redeemed",
 * "used", or Java null after a failed request.
 */
public class OfferDetailFragment extends ToolbarFragment implements ChatLoadListener {

    /**
     * Set by initialize, and replaced by the hosting activity whenever the more button is clicked;
     * used to push the web view fragment.
     */
    private FragmentCallback navigator;
    /**
     * Handed this fragment after a request that completes without an exception; the redeem path
     * reaches it only when the store status is the text "null".
     */
    private ResultListener callback;
    /**
     * Resolves @-prefixed keys for a language code; assigned in onActivityCreated, so nothing may
     * translate before that.
     */
    private StringResolver labels;

    /**
     * Both task fields keep the newest task so onDestroy can cancel it.
     */
    private RedeemCouponTask redeemTask;
    private UseCouponTask useTask;

    /**
     * Replaced by entry index of each NewsResponse that onComplete accepts, so the counts and
     * expiry it shows come from the latest feed.
     */
    private NewsResponse.NewsItem offer;

    /**
     * Maps a post id to the store's status text; requestRedeem and onActivityCreated switch on
     * that text.
     */
    private CouponStatusStore couponStore;

    /**
     * Target of the image request made in onActivityCreated.
     */
    private ImageView feedImage;
    private TextView feedText;

    /**
     * The count labels and numbers start GONE and are revealed by either image callback.
     */
    private TextView remainLabel;
    private TextView remainNum;
    private TextView useLabel;
    private TextView useNum;

    /**
     * Status image and action button are updated together in onActivityCreated and onComplete so
     * they show the same state.
     */
    private ImageView offerStatus;
    private FButton actionButton;
    private FButton moreButton;
    /**
     * A new dialog is created by each task's onPreExecute, so this always refers to the newest
     * one.
     */
    private LoadingDialog progressDialog;

    /**
     * Written on worker threads by requestRedeem and requestUse and read on the main thread by
     * finishRedeem, finishUse and onComplete; each button tap resets it before a task starts.
     */
    private String couponStatus;
    /**
     * Either "redeem" or "use", set at the start of the matching request; it stays null until a
     * task runs, and onComplete's call to equals then throws, which its catch absorbs.
     */
    private String action;
    /**
     * baseUrl and appId are copied from App in onActivityCreated and used by both request URLs.
     */
    private String baseUrl;
    private String appId;

    /**
     * Opened in onCreate; AppUtils.getLanguage reads the display language from it on every
     * translation.
     */
    private SharedPreferences prefs;
    /**
     * Supplies named colours and is also passed to each LoadingDialog.
     */
    private ThemeColors theme;

    /**
     * Kept from onCreateView so onActivityCreated can style it and set up its toolbar.
     */
    private View rootView;

    /**
     * Strip behind the more button; stays invisible unless the offer has a button URL.
     */
    private View buttonShadow;

    private View divider;

    /**
     * The system needs a no-argument constructor to re-create the fragment; data arrives through
     * initialize instead.
     */
    public OfferDetailFragment() {
        // Required empty public constructor
    }

    private void shareOffer() {

        // Text of 40 or more characters is cut to its first 40, so a 50-character text keeps 40.
        // "..." and the app name in << >> are appended either way. When the offer has a link, it
        // follows after three newlines.
        String shareText = (offer.getMessage().length() >= 40) ? ((offer.getLink() == null) ? offer.getMessage().substring(0, 40) + "...\n<< " + getActivity().getResources().getString(R.string.app_name) + " >>" :
                offer.getMessage().substring(0, 40) + "...\n<< " + getActivity().getResources().getString(R.string.app_name) + " >>\n\n\n" + offer.getLink()) :
                ((offer.getLink() == null) ? offer.getMessage() + "...\n<< " + getActivity().getResources().getString(R.string.app_name) + " >>" :
                        offer.getMessage() + "...\n<< " + getActivity().getResources().getString(R.string.app_name) + " >>\n\n\n" + offer.getLink());

        // Started directly, without a chooser, so the system resolves which app receives the text.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        sendIntent.setType("text/plain");
        getActivity().startActivity(sendIntent);
    }

    /**
     * Inflates the single-icon menu and reuses its talk item as the share action, with the share
     * icon scaled to 60% in both directions.
     */
    private void setupToolbar(View container, String title) {
        Toolbar toolbar = container.findViewById(R.id.toolbar);


        toolbar.inflateMenu(R.menu.main_single_icon);

        Drawable shareIcon = AppUtils.scaledDrawableFromResource(getActivity().getResources(), R.drawable.share, 0.6f, 0.6f);
        Menu toolbarMenu = toolbar.getMenu();
        MenuItem item = toolbarMenu.findItem(R.id.talk);
        item.setIcon(shareIcon);

        // Every menu click returns true and so counts as handled, even when the item is not the
        // share one.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Handle the menu item
                if (item.getItemId() == R.id.talk) {
                    shareOffer();
                }
                return true;
            }
        });

    }

    /**
     * Builds, without showing, the confirmation asked for after a code is typed into redeemDialog.
     * codeInput is read only when the positive button is pressed, so redeemDialog must already
     * have been built.
     */
    private AlertDialog.Builder createUseConfirmDialog() {

        // Not cancelable, so back presses and outside taps leave it open and only the two buttons
        // close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(labels.translate(AppUtils.getLanguage(prefs), "@redeempage_popup")).setCancelable(false)
                .setPositiveButton(labels.translate(AppUtils.getLanguage(prefs), "@redeempage_popup_ok"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Resets the status, so a response without a true used flag leaves "ready
                        // to use", which onComplete reports as "Use Fail", while a request that
                        // throws turns it to null.
                        couponStatus = "ready to use";
                        // Placeholders are replaced one after another. Only the typed code is
                        // URL-encoded: a code "AB 12" becomes "AB%2012", while the post id, device
                        // id and app id go in as they are.
                        useUrl = baseUrl + "?action=useCoupon&appId=:app_id&uuid=:device_uuid&postId=:post_id&redeemCode=:redeem";
                        useUrl = useUrl.replace(":post_id", offer.getPostId());
                        useUrl = useUrl.replace(":device_uuid", AppUtils.getAndroidId(getActivity()));
                        useUrl = useUrl.replace(":app_id", appId);
                        useUrl = useUrl.replace(":redeem", Uri.encode(codeInput.getText().toString()));
                        // Replacing useTask means onDestroy cancels only the most recent use
                        // request.
                        useTask = new UseCouponTask(useUrl);
                        useTask.execute((Void) null, null);
                    }
                })
                .setNegativeButton(labels.translate(AppUtils.getLanguage(prefs), "@redeempage_popup_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        return builder;
    }

    /**
     * Code-entry dialog built on the "ready to use" path; onComplete's use branch dismisses it
     * once the coupon is used.
     */
    private Dialog redeemDialog;
    /**
     * Text field inside redeemDialog, rebound each time that dialog is built.
     */
    private EditText codeInput;
    /**
     * Newest confirmation builder and dialog, rebuilt on every tap of the dialog's redeem button.
     */
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog alertDialog;
    /**
     * Last URLs built for the redeem and use requests.
     */
    private String redeemUrl;
    private String useUrl;

    /**
     * On a fresh start this must run before onActivityCreated, which reads offer and couponStore
     * at once. After a restore, those two come from the bundle, but the listeners do not.
     */
    public void initialize(NewsResponse.NewsItem item, CouponStatusStore coupons, ResultListener host, FragmentCallback fragmentCallback) {
        offer = item;
        couponStore = coupons;
        callback = host;
        navigator = fragmentCallback;
    }

    /**
     * Closes any showing progress dialog first. It goes further only when App.initDataStore()
     * returns true and the response is a non-null NewsResponse. Any exception, such as a failed
     * cast, is caught and printed.
     */
    @Override
    public void onComplete(Object response) {

        if (progressDialog.isShowing()) {
            progressDialog.cancel();
        }

        try {

            NewsResponse feeds = (NewsResponse) response;

            if (App.initDataStore() && feeds != null) {
                // index must still point at this offer in the new feed, or a different item
                // replaces it.
                offer = feeds.get(index);
                couponStore = feeds.getCouponStore();

                // When this follows requestRedeem, couponStatus is "redeemed" if the response flag
                // was true and otherwise still "active" from the button tap.
                if (action.equals("redeem")) {

                    if(couponStatus != null) {

                        switch (couponStatus) {
                            // Same dialog as the one finishRedeem builds; its redeem button opens
                            // the confirmation from createUseConfirmDialog.
                            case "ready to use":

                                redeemDialog = new Dialog(getActivity());
                                redeemDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                //setting custom layout to dialog
                                redeemDialog.setContentView(R.layout.dialog_redeem);

                                // Title
                                TextView dialogTitle = redeemDialog.findViewById(R.id.dialogTitleText);
                                // Message
                                TextView dialogSubTitle = redeemDialog.findViewById(R.id.dialogSubTitleText);
                                TextView dialogEnter = redeemDialog.findViewById(R.id.dialogEnterTextView);
                                // Text
                                TextView dialogTnc = redeemDialog.findViewById(R.id.dialogText);
                                // Enter
                                codeInput = redeemDialog.findViewById(R.id.dialogEnterEditText);
                                // redeem button
                                FButton dialogRedeemButton = redeemDialog.findViewById(R.id.dialogRedeemButton);
                                FButton dialogCancelButton = redeemDialog.findViewById(R.id.dialogCancelButton);

                                dialogTitle.setText(labels.translate(AppUtils.getLanguage(prefs), "@redeempage_title"));
                                dialogSubTitle.setText(labels.translate(AppUtils.getLanguage(prefs), "@redeempage_subtitle"));
                                dialogEnter.setText(labels.translate(AppUtils.getLanguage(prefs), "@redeempage_enter_code"));
                                // The terms text stores line breaks as a backslash followed by n;
                                // these become real newlines, and two newlines are added at the
                                // end.
                                dialogTnc.setText(labels.translate(AppUtils.getLanguage(prefs), "@redeempage_tnc").replace("\\n", "\n") + "\n\n");
                                dialogRedeemButton.setText(labels.translate(AppUtils.getLanguage(prefs), "@redeempage_redeembtn"));
                                dialogCancelButton.setText(labels.translate(AppUtils.getLanguage(prefs), "@redeempage_cancel"));

                                // COLOR

                                dialogRedeemButton.setTextColor(theme.getColor("Button_Pri_Font"));
                                dialogRedeemButton.setButtonColor(theme.getColor("Button_Pri"));
                                dialogRedeemButton.setShadowColor(theme.getColor("Button_Sdw"));
                                dialogRedeemButton.setShadowEnabled(true);
                                dialogRedeemButton.setShadowHeight(2);
                                dialogRedeemButton.setCornerRadius(12);

                                dialogCancelButton.setTextColor(theme.getColor("Button_Sec_Font"));
                                dialogCancelButton.setButtonColor(theme.getColor("Button_Sec"));
                                dialogCancelButton.setShadowColor(theme.getColor("Button_Sdw"));
                                dialogCancelButton.setShadowEnabled(true);
                                dialogCancelButton.setShadowHeight(2);
                                dialogCancelButton.setCornerRadius(12);

                                dialogRedeemButton.setOnClickListener(new ThrottledClickListener() {
                                    @Override
                                    public void onThrottledClick(View view) {
                                        dialogBuilder = createUseConfirmDialog();
                                        alertDialog = dialogBuilder.create();
                                        alertDialog.show();
                                    }
                                });

                                dialogCancelButton.setOnClickListener(new ThrottledClickListener() {
                                    @Override
                                    public void onThrottledClick(View view) {
                                        redeemDialog.dismiss();
                                    }
                                });
                                redeemDialog.show();

                                // Set after show, so the dialog spans the screen width and wraps
                                // its content height.
                                redeemDialog.getWindow().setLayout(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                );
                                break;

                            // Shows the refreshed counts with the redeem label; the next tap runs
                            // requestRedeem again against the refreshed store.
                            case "redeemed":
                                remainNum.setText(offer.getRemaining());
                                useNum.setText(offer.getTaken());
                                actionButton.setText(labels.translate(AppUtils.getLanguage(prefs), "@offer_button_redeem"));
                                offerStatus.setImageResource(R.drawable.offer_redeemnow);
                                Toast toast = Toast.makeText(getActivity(), "Coupon Redeemed", Toast.LENGTH_LONG);
                                toast.show();
                                break;

                            // Here the redeem request succeeded but its flag was not true; the
                            // refreshed expired flag picks the message.
                            case "active":
                                if ("true".equals(offer.getExpired())) {
                                    toast = Toast.makeText(getActivity(), "Coupon Expired", Toast.LENGTH_LONG);
                                } else {
                                    toast = Toast.makeText(getActivity(), "Please retry", Toast.LENGTH_LONG);
                                }
                                toast.show();
                                break;

                            case "used":
                                toast = Toast.makeText(getActivity(), "Offer Used", Toast.LENGTH_LONG);
                                toast.show();
                                break;
                        }
                    }
                    AppUtils.logEvent("redeem end", "redeem end");

                } else if (action.equals("use")) {
                    // "used" appears only when the use response's flag was true; "ready to use"
                    // left by the confirmation button means the request did not mark the coupon
                    // used.
                    if(couponStatus !=null) {
                        try{
                            if("used".equals(couponStatus)){
                                actionButton.setText(labels.translate(AppUtils.getLanguage(prefs), "@offer_button_used"));
                                offerStatus.setImageResource(R.drawable.offer_used);
                                // The use request is started only from redeemDialog's
                                // confirmation, so the dialog exists by this point.
                                redeemDialog.dismiss();
                            } else{
                                Toast.makeText(getActivity(), "Use Fail", Toast.LENGTH_LONG).show();
                            }
                        } catch (NumberFormatException e){
                            e.printStackTrace();
                        }
                    }
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills and styles the views from offer and couponStore, then reveals them once the image
     * request finishes. It relies on prefs from onCreate and on the views cached in onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On restore, the position, title, offer and coupon map are read back with
        // onSaveInstanceState's keys. The activity is then asked to go back, yet the setup below
        // still runs on the restored values.
        if (savedInstanceState != null) {
            index = savedInstanceState.getInt("mPos");
            title = savedInstanceState.getString("fragmentTitle");
            offer = (NewsResponse.NewsItem) savedInstanceState.getSerializable("mNews");
            couponStore = new CouponStatusStore((HashMap<String, String>) savedInstanceState.getSerializable("coupon"));
            getActivity().onBackPressed();
        }

        // Read from App on every setup; baseUrl and appId feed both tasks' URLs.
        appId = App.appCode;
        baseUrl = App.apiBaseUrl;
        theme = App.themeManager;
        labels = App.stringResolver;
        applyThemeStyle(rootView, theme, title);
        setupToolbar(rootView, title);

        // Only the exact text "false" counts as not expired; null or any other value takes the
        // else branch with the ended label.
        if("false".equals(offer.getExpired())) {

            // A switch on a Java String throws NullPointerException for null, so the store must
            // return a non-null status. A status matching no case leaves the layout's own text and
            // image.
            switch (couponStore.getStatus(offer.getPostId())) {

                // "ACTIVE" corresponds to requestRedeem's "ready to use" path, so the next tap
                // opens the code-entry dialog.
                case "ACTIVE":
                    actionButton.setText(labels.translate(AppUtils.getLanguage(prefs), "@offer_button_redeem"));
                    offerStatus.setImageResource(R.drawable.offer_redeemnow);
                    break;

                case "USED":
                    actionButton.setText(labels.translate(AppUtils.getLanguage(prefs), "@offer_button_used"));
                    offerStatus.setImageResource(R.drawable.offer_used);
                    break;

                // "null" is the store's text for no coupon yet. With remaining exactly "0", the
                // offer shows the ended label; otherwise it shows the available one.
                case "null":
                    if ("0".equals(offer.getRemaining())) {
                        actionButton.setText(labels.translate(AppUtils.getLanguage(prefs), "@offer_button_end"));
                        actionButton.setTextColor(theme.getColor("Button_Sec_Font"));
                        actionButton.setButtonColor(theme.getColor("Button_Sec"));
                        actionButton.setShadowColor(theme.getColor("Button_Sdw"));
                    } else {
                        actionButton.setText(labels.translate(AppUtils.getLanguage(prefs), "@offer_button_ava"));
                        offerStatus.setImageResource(R.drawable.offer_ava);
                    }
                    break;

            }
        } else {
            actionButton.setText(labels.translate(AppUtils.getLanguage(prefs), "@offer_button_end"));
            actionButton.setTextColor(theme.getColor("Button_Sec_Font"));
            actionButton.setButtonColor(theme.getColor("Button_Sec"));
            actionButton.setShadowColor(theme.getColor("Button_Sdw"));

        }

        remainNum.setText(offer.getRemaining());
        useNum.setText(offer.getTaken());

        feedText.setText(offer.getMessage() + "\n\n\n");

        remainNum.setTextColor(theme.getColor("Offer_Left"));
        useNum.setTextColor(theme.getColor("Offer_Taken"));
        remainLabel.setText(labels.translate(AppUtils.getLanguage(prefs), "@offer_left"));
        useLabel.setText(labels.translate(AppUtils.getLanguage(prefs), "@offer_taken"));

        remainLabel.setTypeface(App.appTypeface);
        useLabel.setTypeface(App.appTypeface);
        feedText.setTypeface(App.appTypeface);

        feedText.setTextColor(theme.getColor("Font_main"));

        actionButton.setTextColor(theme.getColor("Button_Pri_Font"));
        actionButton.setButtonColor(theme.getColor("Button_Pri"));
        actionButton.setShadowColor(theme.getColor("Button_Sdw"));
        actionButton.setShadowEnabled(true);
        actionButton.setShadowHeight(4);
        actionButton.setCornerRadius(12);

        // Each tap resets couponStatus to "active" before a new redeem task starts; requestRedeem
        // then overwrites it from the store status and the response.
        actionButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                couponStatus = "active";
                redeemTask = new RedeemCouponTask();
                redeemTask.execute((Void) null, null);
            }
        });

        // Without a button URL, the more button and its strip keep the INVISIBLE state set in
        // onCreateView.
        if (offer.getButtonUrl() != null) {
            buttonShadow.setBackgroundColor(theme.getColor("Location_Bg"));
            moreButton.setText(labels.translate(AppUtils.getLanguage(prefs), "@news_btn_more"));
            moreButton.setTextColor(theme.getColor("Button_Pri_Font"));
            moreButton.setButtonColor(theme.getColor("Button_Pri"));
            moreButton.setShadowColor(theme.getColor("Button_Sdw"));
            moreButton.setShadowEnabled(true);
            moreButton.setShadowHeight(4);
            moreButton.setCornerRadius(12);
            moreButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    // The hosting activity is cast on each click and replaces the navigator from
                    // initialize; the cast throws if the activity does not implement
                    // FragmentCallback.
                    navigator = (FragmentCallback) getActivity();
                    if (navigator != null) {
                        WebViewFragment fragment = WebViewFragment.newInstance(offer.getButtonUrl(), theme.getColor("Header_Font"), theme.getColor("Header"));
                        navigator.onFragmentAction(true, fragment, 0);
                    }
                }
            });
            moreButton.setVisibility(View.VISIBLE);

            buttonShadow.setVisibility(View.VISIBLE);
        }


        // The loading drawable serves as both placeholder and error image. Both callbacks reveal
        // the same views, so the content appears whether or not the image loads.
        App.imageRequestManager.load(offer.getImageUrl()).placeholder(R.drawable.loading).error(R.drawable.loading).into(feedImage, new Callback() {
            @Override
            public void onSuccess() {
                feedText.setVisibility(View.VISIBLE);

                offerStatus.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.VISIBLE);

                remainLabel.setVisibility(View.VISIBLE);
                useLabel.setVisibility(View.VISIBLE);
                remainNum.setVisibility(View.VISIBLE);
                useNum.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);

            }

            @Override
            public void onError() {
                feedText.setVisibility(View.VISIBLE);

                offerStatus.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.VISIBLE);

                remainLabel.setVisibility(View.VISIBLE);
                useLabel.setVisibility(View.VISIBLE);
                remainNum.setVisibility(View.VISIBLE);
                useNum.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Opens the preferences file named by R.string.KEY in private mode before the view methods
     * read the language from it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getActivity().getSharedPreferences(getActivity().getString(R.string.KEY), Context.MODE_PRIVATE);
    }

    /**
     * Content views start GONE, and the more button and its strip start INVISIBLE, until
     * onActivityCreated and the image callback decide what shows.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        rootView = inflater.inflate(R.layout.news_feed_item_q, container,
                false);
        rootView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));

        offerStatus = rootView.findViewById(R.id.offerStatus);
        actionButton = rootView.findViewById(R.id.get_redeem_use_Fbutton);
        feedImage = rootView.findViewById(R.id.feedImage);
        feedText = rootView.findViewById(R.id.feedText);
        // Lets link spans in the message text respond to taps.
        feedText.setMovementMethod(LinkMovementMethod.getInstance());

        remainLabel = rootView.findViewById(R.id.qRemainText);
        useLabel = rootView.findViewById(R.id.qUseText);
        remainNum = rootView.findViewById(R.id.qRemainNum);
        useNum = rootView.findViewById(R.id.qUseNum);

        moreButton = rootView.findViewById(R.id.moreButton);
        // INVISIBLE keeps the more button's space in the layout, unlike the GONE views below.
        moreButton.setVisibility(View.INVISIBLE);
        buttonShadow = rootView.findViewById(R.id.buttonShadow);
        buttonShadow.setVisibility(View.INVISIBLE);
        divider = rootView.findViewById(R.id.line);

        feedText.setVisibility(View.GONE);
        offerStatus.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);
        remainLabel.setVisibility(View.GONE);
        useLabel.setVisibility(View.GONE);
        remainNum.setVisibility(View.GONE);
        useNum.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
        return rootView;
    }

    /**
     * doInBackground runs requestRedeem on a worker thread, and onPostExecute runs finishRedeem on
     * the main thread. Only the store status "null" sends a request; "ACTIVE" and "USED" just set
     * couponStatus for finishRedeem.
     */
    class RedeemCouponTask extends AsyncTask<Void, Void, Void> {
        private RedeemCouponTask() {
        }

        protected Void requestRedeem(Void... voidArray) {
            // Set on the background thread; onComplete reads it to choose the redeem branch.
            action = "redeem";

                // Worked cases: "ACTIVE" gives "ready to use", and finishRedeem opens the code
                // dialog. With "null", a redeemed flag of true gives "redeemed"; false leaves
                // "active", which shows "Please retry" or "Coupon Expired". Any other status sends
                // nothing and leaves "active".
                switch (couponStore.getStatus(offer.getPostId())) {
                    case "null":
                        // Same placeholder scheme as the use URL, but without a code; none of the
                        // values is encoded.
                        redeemUrl = baseUrl + "?action=redeemCoupon&appId=:app_id&uuid=:device_uuid&postId=:post_id";
                        redeemUrl = redeemUrl.replace(":post_id", offer.getPostId());
                        redeemUrl = redeemUrl.replace(":device_uuid", AppUtils.getAndroidId(getActivity()));
                        redeemUrl = redeemUrl.replace(":app_id", appId);

                        try {
                            JSONObject response = JsonFetcher.fetchJson(redeemUrl);
                            // getBoolean throws JSONException when the key is missing or its value
                            // is not a boolean, which the catch turns into a null couponStatus.
                            if (response.getBoolean("redeemed")) {
                                couponStatus = "redeemed";
                            }
                            // Passes this fragment to the listener. On failure this call is
                            // skipped, so onComplete does not run for that attempt.
                            callback.onResult(OfferDetailFragment.this);
                        } catch (IOException | JSONException ex) {
                            ex.printStackTrace();
                            // With null, finishRedeem only closes the progress dialog and shows
                            // nothing else.
                            couponStatus = null;
                        }
                        break;
                    case "ACTIVE":
                        AppUtils.logEvent("ACTIVE", "ACTIVE");
                        couponStatus = "ready to use";
                        break;
                    case "USED":
                        AppUtils.logEvent("USED", "USED");
                        couponStatus = "used";
                        break;
                }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new progress dialog on each run replaces the field. It is cancelled in
            // finishRedeem or onComplete.
            progressDialog = new LoadingDialog(getActivity(), "webview", theme);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        /**
         * Runs on the main thread after requestRedeem and does nothing once the fragment has no
         * activity. "redeemed" has no case here; onComplete shows that result.
         */
        protected void finishRedeem(Void result) {
            super.onPostExecute(result);
            if (getActivity() != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                if(couponStatus != null) {

                    switch (couponStatus) {

                        case "ready to use":

                            // Code-entry dialog for a coupon the store reports as ACTIVE, laid out
                            // and coloured like the one built in onComplete.
                            redeemDialog = new Dialog(getActivity());
                            redeemDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            //setting custom layout to dialog
                            redeemDialog.setContentView(R.layout.dialog_redeem);

                            // Title
                            TextView dialogTitle = redeemDialog.findViewById(R.id.dialogTitleText);
                            // Message
                            TextView dialogSubTitle = redeemDialog.findViewById(R.id.dialogSubTitleText);
                            TextView dialogEnter = redeemDialog.findViewById(R.id.dialogEnterTextView);
                            // Text
                            TextView dialogTnc = redeemDialog.findViewById(R.id.dialogText);
                            // Enter
                            codeInput = redeemDialog.findViewById(R.id.dialogEnterEditText);
                            // redeem button
                            FButton dialogRedeemButton = redeemDialog.findViewById(R.id.dialogRedeemButton);
                            FButton dialogCancelButton = redeemDialog.findViewById(R.id.dialogCancelButton);

                            dialogTitle.setText(labels.translate(AppUtils.getLanguage(prefs), "@redeempage_title"));
                            dialogSubTitle.setText(labels.translate(AppUtils.getLanguage(prefs), "@redeempage_subtitle"));
                            dialogEnter.setText(labels.translate(AppUtils.getLanguage(prefs), "@redeempage_enter_code"));
                            dialogTnc.setText(labels.translate(AppUtils.getLanguage(prefs), "@redeempage_tnc").replace("\\n", "\n") + "\n\n");
                            dialogRedeemButton.setText(labels.translate(AppUtils.getLanguage(prefs), "@redeempage_redeembtn"));
                            dialogCancelButton.setText(labels.translate(AppUtils.getLanguage(prefs), "@redeempage_cancel"));

                            // COLOR

                            dialogRedeemButton.setTextColor(theme.getColor("Button_Pri_Font"));
                            dialogRedeemButton.setButtonColor(theme.getColor("Button_Pri"));
                            dialogRedeemButton.setShadowColor(theme.getColor("Button_Sdw"));
                            dialogRedeemButton.setShadowEnabled(true);
                            dialogRedeemButton.setShadowHeight(2);
                            dialogRedeemButton.setCornerRadius(12);

                            dialogCancelButton.setTextColor(theme.getColor("Button_Sec_Font"));
                            dialogCancelButton.setButtonColor(theme.getColor("Button_Sec"));
                            dialogCancelButton.setShadowColor(theme.getColor("Button_Sdw"));
                            dialogCancelButton.setShadowEnabled(true);
                            dialogCancelButton.setShadowHeight(2);
                            dialogCancelButton.setCornerRadius(12);

                            dialogRedeemButton.setOnClickListener(new ThrottledClickListener() {
                                @Override
                                public void onThrottledClick(View view) {
                                    dialogBuilder = createUseConfirmDialog();
                                    alertDialog = dialogBuilder.create();
                                    alertDialog.show();
                                }
                            });

                            dialogCancelButton.setOnClickListener(new ThrottledClickListener() {
                                @Override
                                public void onThrottledClick(View view) {
                                    redeemDialog.dismiss();
                                }
                            });
                            redeemDialog.show();

                            redeemDialog.getWindow().setLayout(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                            );
                            break;

                        // "active" here means the store status was "null" with a response flag
                        // that was not true, or a status matching none of the three cases.
                        case "active":
                            if ("true".equals(offer.getExpired())) {
                                Toast.makeText(getActivity(), "Coupon Expired", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getActivity(), "Please retry", Toast.LENGTH_LONG).show();
                            }
                            break;

                        // Reached when the store already reports "USED"; no request was sent.
                        case "used":
                            Toast.makeText(getActivity(), "Offer Used", Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a worker thread, so requestRedeem must not touch any view.
            return requestRedeem(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread, and not at all if onDestroy cancelled the task.
            finishRedeem(result);
        }

    }

    /**
     * Sends the typed code to mark a redeemed coupon as used. The URL is built by
     * createUseConfirmDialog.
     */
    class UseCouponTask extends AsyncTask<Void, Void, Void> {
        /**
         * Complete use request URL, built by the confirmation button before the task starts.
         */
        String url;

        public UseCouponTask(String url) {
            this.url = url;
        }

        protected Void requestUse(Void... voidArray) {
            // Set before the request, so onComplete takes the use branch.
            action = "use";
            JSONObject response = null;
            try {
                response = JsonFetcher.fetchJson(url);
                // A false used flag leaves couponStatus at "ready to use", as set by the
                // confirmation button.
                if (response.getBoolean("used")) {
                    couponStatus = "used";
                }
                // All screen updates for this request happen in onComplete, including cancelling the
                // progress dialog and closing the redeem dialog.
                callback.onResult(OfferDetailFragment.this);
            } catch (IOException | JSONException ex) {
                ex.printStackTrace();
                couponStatus = null;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Creates this task's own progress dialog and replaces the field; finishUse or
            // onComplete closes it.
            progressDialog = new LoadingDialog(getActivity(), "webview", theme);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        protected void finishUse(Void result) {
            // A failed request never reaches the listener, so its dialog is closed here.
            super.onPostExecute(result);
            // The getActivity check keeps the dialog and the toast from being touched after the
            // fragment detaches.
            if (couponStatus == null && getActivity() != null) {
                progressDialog.cancel();
                Toast.makeText(getActivity(), "Use Fail", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return requestUse(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            finishUse(result);
        }

    }

    /**
     * Cancels both tasks and allows interruption. A cancelled AsyncTask calls onCancelled instead
     * of onPostExecute, so finishRedeem and finishUse are skipped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (redeemTask != null) {
            redeemTask.cancel(true);
            redeemTask = null;
        }
        if (useTask != null) {
            useTask.cancel(true);
            useTask = null;
        }
    }

    /**
     * These keys must match the ones read in onActivityCreated; the coupon store is saved whole as
     * a Serializable.
     */
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("mPos", index);
        bundle.putString("fragmentTitle", title);
        bundle.putSerializable("mNews", offer);
        bundle.putSerializable("coupon", couponStore);

    }

}
