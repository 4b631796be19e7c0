/*
 * Shows one video from the "VideoObject" extra in an embedded YouTube player, with the title,
 * description and a spacer each placed in its own text view below the player. The toolbar and
 * status bar take their colors from the "ThemeObject" extra. A full-screen listener toggles
 * between landscape with hidden bars and portrait with the bars shown. onDestroy releases the
 * player and drops the system UI helper.
 */
package com.dralevan.view.video.grouped;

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

public class GroupVideoItemView extends AppCompatActivity {
    private NamedItem.Video videoObject;
    private YouTubePlayerView playerView;
    private SystemUiController fullscreenHelper;
    private String videoId;
    private TextView titleText;
    private Toolbar toolbar;
    private ThemeColors theme;
    private TextView bodyText;
    private TextView timeText;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initializing variables

        theme = getIntent().getExtras().getParcelable("ThemeObject");
        videoObject = (NamedItem.Video) getIntent().getExtras().getSerializable("VideoObject");


        // The helper is created before the layout and is used only by the full-screen callbacks to
        // hide or show system chrome.
        fullscreenHelper = new SystemUiController(this);
        setContentView(R.layout.reformabit_fullscreen_demo);

        toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        toolbarTitle.setText(videoObject.getTitle());
        toolbarTitle.setTextColor(theme.getColor("Header_Font"));
        toolbarTitle.setTypeface(App.appTypeface);
        // The toolbar uses the theme's Header_Font and Header colors; the title, body and time
        // views below are not recolored here and keep whatever the layout sets.
        toolbar.setBackgroundColor(theme.getColor("Header"));

        ActionBar actionBar = getSupportActionBar();


        Boolean isReformabit = false;
        // Only the second case id picks the alternate back drawable; every other id gets the left
        // arrow, and both are scaled to 60% of their size.
        switch (AppUtils.getAppId(GroupVideoItemView.this)) {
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


        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);




        // setStatusBarColor was added in API 21; on those devices the status bar shows a darkened
        // header color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int color = Color.parseColor(theme.getColorHex("Header"));
            getWindow().setStatusBarColor(AppUtils.darkenColor(color));
        }
        // The player view is already inflated with the YouTube player UI defined in the XML file, initialize it

        playerView = findViewById(R.id.youtube_player_view);

        titleText = findViewById(R.id.TitleText);
        bodyText = findViewById(R.id.BodyText);
        timeText = findViewById(R.id.TimeText);


        videoId = videoObject.getVideoId();


        titleText.setText(videoObject.getTitle());
        bodyText.setText(videoObject.getDescription());
        // The time view holds only three newlines, acting as blank space below the description.
        timeText.setText("\n\n\n");

        // The video id is stored in a field before initialize, so onReady can load it at 0 seconds
        // whenever the player becomes ready.
        playerView.initialize(new AbstractYouTubeListener() {
            @Override
            public void onReady() {
                playerView.loadVideo(videoId, 0f);
            }
        }, true);


        playerView.addFullScreenListener(new YouTubePlayerFullScreenListener() {
            @Override
            public void onYouTubePlayerEnterFullScreen() {
                // Full screen forces landscape and hides the action bar and system chrome; leaving
                // it always returns to portrait.
                GroupVideoItemView.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                GroupVideoItemView.this.getSupportActionBar().hide();

                fullscreenHelper.hideChrome();
            }

            @Override
            public void onYouTubePlayerExitFullScreen() {
                GroupVideoItemView.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                GroupVideoItemView.this.getSupportActionBar().show();

                fullscreenHelper.showChrome();
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is released after the superclass call, and the null check covers a destroy
        // that comes before the view lookup.
        if (playerView != null) {
            playerView.release();
        }
        fullscreenHelper = null;

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is logged by id and consumed; only home triggers back.
        AppUtils.logEvent("item.getItemId()", "" + item.getItemId());

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

        }
        return true;
    }
}
