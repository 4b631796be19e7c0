/*
 * Shows one video news item: a poster image that, once loaded, sets the size of the video frame
 * and player, a streaming VideoView with media controls, a fullscreen button, the item's name,
 * message and creation time, and an optional themed "more" button that opens the button URL in a
 * WebViewFragment. bindNews copies the item's strings into fields, and onSaveInstanceState writes
 * those strings under separate keys so onActivityCreated can restore them after recreation. A
 * progress dialog opened in onActivityCreated closes when the player is prepared, when the poster
 * fails to load, or on pause. Fullscreen playback runs in another activity, and the position it
 * returns resumes playback here.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;
import android.support.v4.content.ContextCompat;

import com.squareup.picasso.Callback;

import com.zenbetix.como.library.App;
import com.dralevan.view.video.FullScreen;

import cn.pedant.SweetAlert.SweetAlertDialog;
import info.hoang8f.widget.FButton;

/**
 * The Class NewsVideoDetailFragment.
 */
public class NewsVideoDetailFragment extends ToolbarFragment {

    /**
     * The TAG.
     */
    private String TAG = "NewsFeedItemView";

    /** The preparedListener. */
    private MediaPlayer.OnPreparedListener preparedListener;

    /** The videoView. */
    private VideoView videoView;

    /** The mediaController. */
    private MediaController mediaController;

    /**
     * Tinted with the Header_Font color and wired to the fullscreen activity only after the poster
     * image loads.
     */
    private ImageView fullscreenButton;

    /**
     * Parsed as a Uri for the player and passed to the fullscreen activity under "Url".
     */
    private String videoUrl;

    /**
     * Poster image; once it loads, its layout params are copied onto the frame and the player, and
     * its measured shape picks the fullscreen orientation.
     */
    private ImageView videoImage;

    /**
     * Anchor view for the media controller.
     */
    private RelativeLayout videoFrame;

    private String fullPictureUrl;

    /**
     * Created in onActivityCreated, which runs before onPause and before the player can be
     * prepared, the two other places that read it.
     */
    private SweetAlertDialog progressDialog;

    /**
     * Request code for the fullscreen activity; onActivityResult acts only on results carrying it.
     */
    private int fullScreenRequestCode = 5000;

    /**
     * Shows the item's name; it is hidden again when the video is prepared.
     */
    private TextView titleText;

    /** The more button. */
    private FButton moreButton;

    /** The button shadow. */
    private View buttonShadow;

    /** The root view. */
    private View rootView;

    /** The preferences. */
    private SharedPreferences preferences;

    /**
     * Shows the message; only the prepared listener makes it visible.
     */
    private TextView bodyText;

    /**
     * Shows the creation time; like the body, it becomes visible only once the video is prepared.
     */
    private TextView timeText;

    /**
     * Each of these strings is saved and restored under its own key, so the fragment never needs
     * the NewsItem after bindNews.
     */
    private String messageText;

    private String nameText;

    private String buttonUrl;

    private String createdTime;

    private String linkUrl;

    /**
     * Bind news.
     *
     * @param newsItem
     *            the news item
     */
    public void bindNews(NewsResponse.NewsItem newsItem) {
        // Copies the item's values into fields without keeping the item; on a fresh instance this
        // must run before onActivityCreated reads them.
        fullPictureUrl = newsItem.getFullPictureUrl();
        videoUrl = newsItem.getVideoUrl();
        messageText = newsItem.getMessage();
        nameText = newsItem.getName();
        buttonUrl = newsItem.getButtonUrl();
        createdTime = newsItem.getCreatedTime();
        linkUrl = newsItem.getLink();
    }

    @Override
    public void setIndex(int i) {
        index = i;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // After recreation the fields come back from the keys written in onSaveInstanceState; a
        // fresh instance relies on bindNews. Each path is logged under TAG.
        if (savedInstanceState != null) {
            AppUtils.logEvent(TAG, "Recreate");
            index = savedInstanceState.getInt("mPos");
            title = savedInstanceState.getString("fragmentTitle");
            fullPictureUrl = savedInstanceState.getString("newsFullPicture");
            messageText = savedInstanceState.getString("newsMessage");
            videoUrl = savedInstanceState.getString("newsVideoUrl");
            nameText = savedInstanceState.getString("newsName");
            buttonUrl = savedInstanceState.getString("newsButtonUrl");
            createdTime = savedInstanceState.getString("newsCreatedTime");
            linkUrl = savedInstanceState.getString("newsLink");
        } else {
            AppUtils.logEvent(TAG, "NEW");
        }

        // Shown until the video is prepared, the image fails to load or the fragment pauses.
        progressDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE)
                .setTitleText("Loading");
        // One specific application id gets its own progress bar color.
        if (AppUtils.getAppId(getActivity()).equals("com.zenbetix.sports.reformabit")) {
            progressDialog.getProgressHelper().setBarColor(ContextCompat.getColor(getActivity(), R.color.text_reformabit));
        }
        // Cancelable, so the user can close it with back while the video is still loading.
        progressDialog.setCancelable(true);
        progressDialog.show();

        applyThemeStyle(rootView, App.themeManager, title);

        // The poster load drives the rest of the setup: on success the player is configured and
        // the texts bound, on failure the texts are hidden and bound with no player.
        App.imageRequestManager.load(fullPictureUrl)
                .into(videoImage, new Callback() {

                    @Override
                    public void onSuccess() {
                        // The user may have left the screen while the image loaded.
                        if (getActivity() == null) {
                            return;
                        }

                        // The frame and the player take the poster's layout params, so the video
                        // area gets the same size as the loaded image.
                        videoFrame.setLayoutParams(videoImage
                                .getLayoutParams());

                        videoView.setLayoutParams(videoImage.getLayoutParams());

                        // A new controller is made on each successful load and anchored to the
                        // frame, so its controls appear over the video area.
                        mediaController = new MediaController(getActivity());
                        mediaController.setAnchorView(videoFrame);

                        Uri videoUri = Uri.parse(videoUrl);

                        videoView.setMediaController(mediaController);
                        // The listener from onCreate is set before the URI, so it is already in
                        // place when preparing starts.
                        videoView.setOnPreparedListener(preparedListener);
                        videoView.setVideoURI(videoUri);

                        Bitmap fullscreen = BitmapFactory.decodeResource(
                                getActivity().getResources(),
                                R.drawable.fullscreen);

                        // The fullscreen icon is decoded from resources and tinted with the
                        // theme's Header_Font hex color; bringToFront raises it above its siblings
                        // in the frame.
                        fullscreenButton.setImageBitmap(AppUtils.tintBitmap(
                                fullscreen, Color.parseColor(App.themeManager
                                        .getColorHex("Header_Font"))));

                        fullscreenButton.bringToFront();
                        fullscreenButton
                                .setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        // Orientation follows the poster's measured shape: 640 by
                                        // 360 gives landscape, while 360 by 640 or a square image
                                        // gives portrait.
                                        String mode = "landscape";
                                        if (videoImage.getMeasuredWidth() > videoImage
                                                .getMeasuredHeight()) {
                                            mode = "landscape";
                                        } else {
                                            mode = "portrait";
                                        }

                                        // Sends the current position in milliseconds with the mode
                                        // and URL; the result returns to onActivityResult through
                                        // fullScreenRequestCode.
                                        Intent i = new Intent(getActivity(),
                                                FullScreen.class);
                                        i.putExtra("currenttime",
                                                videoView.getCurrentPosition());
                                        i.putExtra("mode", mode);
                                        i.putExtra("Url", videoUrl);

                                        startActivityForResult(i, fullScreenRequestCode);

                                    }
                                });

                        // Texts are bound after the player is set up; body and time stay GONE
                        // until the prepared listener shows them.
                        bindViews();
                    }

                    @Override
                    public void onError() {
                        // Without a poster no player is set up and the prepared listener never
                        // runs, so the text views are hidden and the dialog is closed here.
                        titleText.setVisibility(View.GONE);
                        bodyText.setVisibility(View.GONE);
                        timeText.setVisibility(View.GONE);
                        progressDialog.dismiss();
                        bindViews();
                    }

                    // Used by both callback outcomes: fills name, message and time, and sets up
                    // the more button only when the item has a button URL, so after a failed
                    // poster the more button can still appear on its own.
                    private void bindViews() {
                        titleText.setTypeface(App.appTypeface);
                        titleText.setText(nameText);

                        bodyText.setTypeface(App.appTypeface);
                        bodyText.setText(messageText);

                        timeText.setTypeface(App.appTypeface);
                        // Three line breaks after the time leave space below it.
                        timeText.setText(createdTime + "\n\n\n");
                        if (buttonUrl != null) {
                            buttonShadow.setBackgroundColor(App.themeManager
                                    .getColor("Location_Bg"));
                            moreButton.setText(App.stringResolver.translate(
                                    AppUtils.getLanguage(preferences),
                                    "@news_btn_more"));
                            moreButton.setTextColor(App.themeManager
                                    .getColor("Button_Pri_Font"));
                            moreButton.setButtonColor(App.themeManager
                                    .getColor("Button_Pri"));
                            moreButton.setShadowColor(App.themeManager
                                    .getColor("Button_Sdw"));
                            moreButton.setShadowEnabled(true);
                            moreButton.setShadowHeight(4);
                            moreButton.setCornerRadius(12);

                            moreButton
                                    .setOnClickListener(new ThrottledClickListener() {

                                        @Override
                                        public void onThrottledClick(View v) {
                                            // The navigator is looked up from the hosting activity
                                            // on each click; when the fragment is detached the
                                            // click is ignored.
                                            FragmentCallback navigator = (FragmentCallback) getActivity();
                                            if (navigator != null) {
                                                WebViewFragment newFragment = WebViewFragment
                                                        .newInstance(
                                                                buttonUrl,
                                                                App.themeManager
                                                                        .getColor("Header_Font"),
                                                                App.themeManager
                                                                        .getColor("Header"));

                                                navigator.onFragmentAction(true, newFragment, 0);
                                            }
                                        }

                                    });

                            moreButton.setVisibility(View.VISIBLE);
                            buttonShadow.setVisibility(View.VISIBLE);
                        }

                    }
                });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for the fullscreen request is used; a missing extra or a position of 0
        // leaves the player as it is.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == fullScreenRequestCode)) {
            if (data.hasExtra("currenttime")) {
                int currentTime = data.getExtras().getInt("currenttime", 0);
                if (currentTime > 0) {
                    if (videoView != null) {
                        // Playback is started and then moved to the returned time; for example
                        // 12500 resumes at 12.5 seconds.
                        videoView.start();
                        videoView.seekTo(currentTime);
                    }
                }
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences file named by the KEY string resource; it is read to pick the language of
        // the more button label.
        preferences = getActivity().getSharedPreferences(
                getActivity().getString(R.string.KEY), Context.MODE_PRIVATE);

        // Built in onCreate, before the views exist; it touches views and the dialog only when the
        // player reports prepared, and by then onActivityCreated has created both.
        preparedListener = new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Once playing, the name is hidden and the message and time shown; this is the
                // only place body and time become visible.
                titleText.setVisibility(View.GONE);
                bodyText.setVisibility(View.VISIBLE);
                timeText.setVisibility(View.VISIBLE);
            }
        };

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without attaching to the container, while still using the container for layout
        // params.
        rootView = inflater.inflate(
                R.layout.reformabit_news_feed_item_v, container,
                false);
        rootView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));

        videoImage = rootView.findViewById(R.id.videoImage);
        videoView = rootView.findViewById(R.id.video_view);
        fullscreenButton = rootView
                .findViewById(R.id.fullscreen);
        videoFrame = rootView
                .findViewById(R.id.video_frame_layout);

        titleText = rootView.findViewById(R.id.TitleText);
        titleText.setMovementMethod(LinkMovementMethod.getInstance());
        // Name, body and time all start GONE; the body gets LinkMovementMethod so links in the
        // message are clickable.
        titleText.setVisibility(View.GONE);

        bodyText = rootView.findViewById(R.id.BodyText);
        bodyText.setMovementMethod(LinkMovementMethod.getInstance());
        bodyText.setVisibility(View.GONE);

        timeText = rootView.findViewById(R.id.TimeText);
        timeText.setVisibility(View.GONE);

        buttonShadow = rootView.findViewById(R.id.buttonShadow);
        moreButton = rootView.findViewById(R.id.moreButton);
        // INVISIBLE keeps the button's layout space until bindViews shows it.
        moreButton.setVisibility(View.INVISIBLE);
        buttonShadow.setVisibility(View.INVISIBLE);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes a loading dialog that is still open so it is not left showing when the fragment
        // pauses.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each key must match the one read in onActivityCreated; the position is an int and every
        // other value a String.
        outState.putInt("mPos", index);
        outState.putString("fragmentTitle", title);
        outState.putString("newsFullPicture", fullPictureUrl);
        outState.putString("newsVideoUrl", videoUrl);
        outState.putString("newsMessage", messageText);
        outState.putString("newsName", nameText);
        outState.putString("newsButtonUrl", buttonUrl);
        outState.putString("newsCreatedTime", createdTime);
        outState.putString("newsLink", linkUrl);

        super.onSaveInstanceState(outState);
    }

}
