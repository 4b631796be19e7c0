/*
 * Shows one video news item with a share action in the toolbar: a poster image that sizes the
 * video frame and player once it loads, a streaming VideoView with media controls, a fullscreen
 * button, the message text and an optional themed "more" button that opens the button URL in a
 * WebViewFragment. bindNews hands in the whole NewsItem, which is saved as a Serializable so
 * onActivityCreated can restore it after recreation. A progress dialog opened in onActivityCreated
 * closes when the player is prepared, when the poster fails to load, or on pause. The message
 * appears only once the video is prepared, and the position returned by the fullscreen activity
 * resumes playback here.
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
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
 * The Class NewsVideoFragment.
 */
public class NewsVideoFragment extends ToolbarFragment {


    /**
     * Anchor view for the media controller; it takes the poster's layout params once the poster
     * loads.
     */
    private RelativeLayout videoFrame;

    private VideoView videoView;

    /**
     * Tinted and wired to the fullscreen activity only after the poster image loads.
     */
    private ImageView fullscreenButton;

    /**
     * Poster image; its layout params size the frame and player, and its measured shape picks the
     * fullscreen orientation.
     */
    private ImageView videoImage;

    /**
     * Holds the message; it becomes visible only after the player is prepared.
     */
    private TextView titleText;

    /**
     * Created in onActivityCreated, which runs before onPause and before the player can be
     * prepared, the two other places that read it.
     */
    private SweetAlertDialog progressDialog;

    private ThemeColors theme;

    private StringResolver labels;

    /**
     * Set by bindNews and overwritten with the hosting activity when the more button is clicked.
     */
    private FragmentCallback navigator;

    private SharedPreferences preferences;

    private MediaController mediaController;

    private FButton moreButton;

    private View buttonShadow;

    /**
     * Every view, the share text and the video URL are read from it, so it must be bound or
     * restored before onActivityCreated fills the views.
     */
    private NewsResponse.NewsItem newsItem;

    private String appId;

    private String apiUrl;

    private MediaPlayer.OnPreparedListener preparedListener;

    /**
     * Request code for the fullscreen activity; onActivityResult acts only on results carrying it.
     */
    private int fullScreenRequestCode = 5000;

    /**
     * Inflated in onCreateView and kept so onActivityCreated can style it and find the toolbar
     * inside it.
     */
    private View rootView;

    /**
     * Share news.
     */
    private void shareNews() {
        // A message of 40 or more characters is cut to its first 40 and a shorter one is used
        // whole; for example a 100-character message keeps characters 0 to 39. Then come "...",
        // the app name between << and >>, and, when the item has a link, the link after three line
        // breaks.
        String content;
        if (newsItem.getMessage().length() >= 40) {
            if (newsItem.getLink() == null) {
                content = newsItem.getMessage().substring(0, 40) + "..." + "\n<< " + getActivity().getResources().getString(R.string.app_name) + " >>";
            } else {
                content = newsItem.getMessage().substring(0, 40) + "..." + "\n<< " + getActivity().getResources().getString(R.string.app_name) + " >>" + "\n\n\n" + newsItem.getLink();
            }
        } else {
            if (newsItem.getLink() == null) {
                content = newsItem.getMessage() + "..." + "\n<< " + getActivity().getResources().getString(R.string.app_name) + " >>";
            } else {
                content = newsItem.getMessage() + "..." + "\n<< " + getActivity().getResources().getString(R.string.app_name) + " >>" + "\n\n\n" + newsItem.getLink();
            }
        }
        // Hands the text to whichever app accepts a plain-text ACTION_SEND.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, content);
        sendIntent.setType("text/plain");
        getActivity().startActivity(sendIntent);
    }

    /**
     * Adds the single-icon menu to the toolbar inside v, gives the talk item the share drawable
     * scaled to 60% in both directions, and routes a click on that item to shareNews.
     */
    private void setupToolbar(View v, String title) {
        Toolbar toolbar = v.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.main_single_icon);
        toolbar.getMenu().findItem(R.id.talk).setIcon(
                AppUtils.scaledDrawableFromResource(getActivity().getResources(), R.drawable.share, 0.6f, 0.6f));

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.talk) {
                    shareNews();
                }
                // Every menu click is reported as handled, including ids other than talk.
                return true;
            }
        });
    }

    /**
     * Bind news.
     *
     * @param newsItem the NewsItem object
     */
    public void bindNews(NewsResponse.NewsItem newsItem, FragmentCallback callback) {
        // Must be called before onActivityCreated on a fresh instance, since that method reads the
        // item straight away.
        this.newsItem = newsItem;
        this.navigator = callback;
    }


    @Override
    public void setIndex(int i) {
        // Stores into the inherited index field, which onSaveInstanceState writes under "mPos".
        index = i;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A saved state means the system recreated the fragment without a bindNews call, so index,
        // title and item come back from the keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            index = savedInstanceState.getInt("mPos");
            title = savedInstanceState.getString("fragmentTitle");
            newsItem = (NewsResponse.NewsItem) savedInstanceState
                    .getSerializable("mNews");
        }

        appId = App.appCode;
        apiUrl = App.apiBaseUrl;
        theme = App.themeManager;
        labels = App.stringResolver;

        // Passes the root view, theme and title to the inherited applyThemeStyle, then adds the
        // share menu to the toolbar in the same view.
        applyThemeStyle(rootView, theme, title);
        setupToolbar(rootView, title);

        // Dismissed by preparedListener once the video is ready, by onError, or by onPause.
        progressDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE).setTitleText("Loading");
        // Cancelable, so the user can close it with back while the video is still loading.
        progressDialog.setCancelable(true);
        progressDialog.show();

        // The poster load drives the rest of the setup: on success the player is configured and
        // the text bound, on failure the text is hidden and bound with no player.
        App.imageRequestManager.load(newsItem.getFullPictureUrl())
                .into(videoImage, new Callback() {

                    @Override
                    public void onSuccess() {
                        // The user may have left the screen while the image loaded.
                        if (getActivity() == null) {
                            return;
                        }

                        // The frame and the player take the poster's layout params, so the video
                        // area gets the same size as the loaded image.
                        videoFrame.setLayoutParams(videoImage.getLayoutParams());

                        videoView.setLayoutParams(videoImage.getLayoutParams());

                        // A new controller is made on each successful load and anchored to the
                        // frame, so its controls appear over the video area.
                        mediaController = new MediaController(getActivity());
                        mediaController.setAnchorView(videoFrame);

                        // The video URL is read from the item here and again on each fullscreen
                        // click.
                        Uri videoUri = Uri.parse(newsItem.getVideoUrl());

                        videoView.setMediaController(mediaController);
                        // The listener from onCreate is set before the URI, so it is already in
                        // place when preparing starts.
                        videoView.setOnPreparedListener(preparedListener);
                        videoView.setVideoURI(videoUri);

                        Bitmap fullscreen = BitmapFactory.decodeResource(getActivity().getResources(),
                                R.drawable.fullscreen);

                        // The fullscreen icon is tinted with the theme's Header_Font hex color;
                        // bringToFront raises it above its siblings in the frame.
                        fullscreenButton.setImageBitmap(AppUtils.tintBitmap(fullscreen,
                                Color.parseColor(theme.getColorHex("Header_Font"))));
                        fullscreenButton.bringToFront();
                        fullscreenButton
                                .setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        String mode = "landscape";
                                        // Orientation follows the poster's measured shape: 640 by
                                        // 360 gives landscape, while 360 by 640 or a square image
                                        // gives portrait.
                                        if (videoImage.getMeasuredWidth() > videoImage
                                                .getMeasuredHeight()) {
                                            mode = "landscape";
                                        } else {
                                            mode = "portrait";
                                        }

                                        Intent i = new Intent(getActivity(),
                                                FullScreen.class);
                                        // The position is in milliseconds; onActivityResult reads
                                        // the same "currenttime" key back.
                                        i.putExtra("currenttime", videoView.getCurrentPosition());
                                        i.putExtra("mode", mode);
                                        i.putExtra("Url", newsItem.getVideoUrl());

                                        AppUtils.logEvent("NewsObject.getvideo_url(mPos)", newsItem.getVideoUrl());

                                        startActivityForResult(i, fullScreenRequestCode);
                                    }
                                });

                        // The message is bound now but stays GONE until the prepared listener
                        // shows it.
                        bindViews();
                    }

                    @Override
                    public void onError() {
                        // Without a poster no player is set up and the prepared listener never
                        // runs, so the message stays hidden; the more button can still appear
                        // through bindViews.
                        titleText.setVisibility(View.GONE);
                        progressDialog.dismiss();
                        bindViews();
                    }

                    // Used by both callback outcomes: fills the message and sets up the more
                    // button only when the item has a button URL.
                    private void bindViews() {
                        titleText.setTypeface(App.appTypeface);
                        titleText.setTextColor(theme.getColor("Font_main"));
                        // Three trailing line breaks leave blank space under the message.
                        titleText.setText(newsItem.getMessage() + "\n\n\n");

                        if (newsItem.getButtonUrl() != null) {
                            buttonShadow.setBackgroundColor(theme
                                    .getColor("Location_Bg"));
                            moreButton.setText(labels.translate(
                                    AppUtils.getLanguage(preferences),
                                    "@news_btn_more"));
                            moreButton.setTextColor(theme
                                    .getColor("Button_Pri_Font"));
                            moreButton.setButtonColor(theme
                                    .getColor("Button_Pri"));
                            moreButton.setShadowColor(theme
                                    .getColor("Button_Sdw"));
                            moreButton.setShadowEnabled(true);
                            moreButton.setShadowHeight(4);
                            moreButton.setCornerRadius(12);

                            moreButton.setOnClickListener(new ThrottledClickListener() {

                                @Override
                                public void onThrottledClick(View v) {
                                    // The navigator is taken from the hosting activity at click
                                    // time, replacing the one from bindNews; when the fragment is
                                    // detached the click does nothing.
                                    navigator = (FragmentCallback) getActivity();
                                    if (navigator != null) {
                                        WebViewFragment newFragment = WebViewFragment
                                                .newInstance(newsItem.getButtonUrl(),
                                                        theme.getColor("Header_Font"),
                                                        theme.getColor("Header"));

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
                        // 30000 resumes at 30 seconds.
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

        // Built in onCreate, before the views exist; it touches the dialog and the message view
        // only when the player reports prepared, after onActivityCreated has created them.
        preparedListener = new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Reveals the message once playback starts; it has been GONE since onCreateView.
                titleText.setVisibility(View.VISIBLE);
            }
        };

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without attaching to the container, while still using the container for layout
        // params.
        rootView = inflater.inflate(R.layout.news_feed_item_v, container, false);
        rootView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));

        videoImage = rootView.findViewById(R.id.videoImage);
        videoView = rootView.findViewById(R.id.video_view);
        fullscreenButton = rootView.findViewById(R.id.fullscreen);
        videoFrame = rootView.findViewById(R.id.video_frame_layout);
        titleText = rootView.findViewById(R.id.TitleText);
        titleText.setMovementMethod(LinkMovementMethod.getInstance());
        // Kept GONE until the prepared listener shows it; LinkMovementMethod makes links in the
        // message clickable.
        titleText.setVisibility(View.GONE);
        buttonShadow = rootView.findViewById(R.id.buttonShadow);
        moreButton = rootView.findViewById(R.id.moreButton);
        moreButton.setVisibility(View.INVISIBLE);
        // INVISIBLE keeps the button's layout space until bindViews shows it.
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
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onActivityCreated; the item goes in with
        // putSerializable, so NewsItem must be Serializable.
        outState.putInt("mPos", index);
        outState.putString("fragmentTitle", title);
        outState.putSerializable("mNews", newsItem);
    }

}
