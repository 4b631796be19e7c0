/*
 * Shows one video from the "VideoObject" extra in an embedded YouTube player, with its title in
 * the toolbar and its title and description below the player, all colored from the "ThemeObject"
 * extra. The player loads the video once it reports ready. Its full-screen listener switches
 * between landscape with hidden bars and portrait with the action bar and system chrome restored.
 * onDestroy releases the player, and the toolbar Up arrow acts as back.
 */
package com.dralevan.view.video;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.zenbetix.como.library.App;
import com.pierfrancescosoffritti.youtubeplayer.YouTubePlayerView;

import unnamed.R;
import unnamed.AppUtils;
import unnamed.NamedItem;
import unnamed.SystemUiController;
import unnamed.ThemeColors;
import com.pierfrancescosoffritti.youtubeplayer.AbstractYouTubeListener;
import com.pierfrancescosoffritti.youtubeplayer.YouTubePlayerFullScreenListener;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

public class VideoItemView extends AppCompatActivity {
    private static int defaultFlag = 1;
    private NamedItem.Video videoObject;
    private YouTubePlayerView playerView;
    private SystemUiController fullscreenHelper;
    private String videoId;
    private TextView titleText;
    private Toolbar toolbar;
    private ThemeColors theme;

    private int videoPos = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initializing variables


        videoPos = getIntent().getIntExtra("Video Pos", 0);

        // The theme supplies every color below through named keys, and the video supplies the
        // title, description and id.
        theme = getIntent().getExtras().getParcelable("ThemeObject");
        videoObject = (NamedItem.Video) getIntent().getExtras().getSerializable("VideoObject");


        fullscreenHelper = new SystemUiController(VideoItemView.this);
        setContentView(R.layout.fullscreen_demo);

        toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        // Long titles wrap to at most two lines in the toolbar.
        toolbarTitle.setMaxLines(2);
        setSupportActionBar(toolbar);
        toolbarTitle.setText(videoObject.getTitle());
        toolbarTitle.setTextColor(theme.getColor("Header_Font"));
        toolbarTitle.setTypeface(App.appTypeface);
        toolbar.setBackgroundColor(theme.getColor("Header"));


        ActionBar actionBar = getSupportActionBar();



        Boolean isReformabit = false;
        // The second case id alone selects the alternate back icon; other ids, listed or not, get
        // the left arrow, and both are scaled to 60% in each dimension.
        switch (AppUtils.getAppId(VideoItemView.this)) {
            case "com.zenbetix.demo.appbuilder":
                break;
            case "com.zenbetix.sports.reformabit":
                isReformabit = true;
                break;
        }

        if (isReformabit) {
            actionBar.setHomeAsUpIndicator(AppUtils.scaledDrawableFromResource(getResources(), R.drawable.stat_back, 0.6f, 0.6f));
        } else {
            actionBar.setHomeAsUpIndicator(AppUtils.scaledDrawableFromResource(getResources(), R.drawable.left, 0.6f, 0.6f));
        }


        // The action bar's own title is turned off because the custom toolbar TextView carries it.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);


        // Window.setStatusBarColor exists only from API 21, so older devices keep their default
        // status bar; newer ones get a darkened copy of the header color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int color = Color.parseColor(theme.getColorHex("Header"));
            getWindow().setStatusBarColor(AppUtils.darkenColor(color));
        }
        // The player view is already inflated with the YouTube player UI defined in the XML file, initialize it

        playerView = findViewById(R.id.youtube_player_view);

        titleText = findViewById(R.id.TitleText);


        videoId = videoObject.getVideoId();


        titleText.setTextColor(theme.getColor("Font_main"));
        // Title, a blank line, the description, then three trailing newlines as
        // space below the text.
        titleText.setText(videoObject.getTitle() + "\n\n" + videoObject.getDescription() + "\n\n\n");

        // The video is loaded from onReady, after the player signals it is ready, starting at 0
        // seconds.
        playerView.initialize(new AbstractYouTubeListener() {
            @Override
            public void onReady() {
                playerView.loadVideo(videoId, 0f);
            }
        }, true);


        playerView.addFullScreenListener(new YouTubePlayerFullScreenListener() {
            @Override
            public void onYouTubePlayerEnterFullScreen() {
                // Entering full screen forces landscape and hides both the action bar and the
                // system chrome; exiting reverses each step and returns to portrait, not to any
                // earlier orientation.
                VideoItemView.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                VideoItemView.this.getSupportActionBar().hide();

                fullscreenHelper.hideChrome();
            }

            @Override
            public void onYouTubePlayerExitFullScreen() {
                VideoItemView.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                VideoItemView.this.getSupportActionBar().show();

                fullscreenHelper.showChrome();
            }
        });

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that comes before the player view was found.
        if (playerView != null) {
            playerView.release();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each menu selection is logged with its item id as a string; true is returned for every
        // item, home or not.
        AppUtils.logEvent("item.getItemId()", "" + item.getItemId());

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

        }
        return true;
    }


}
