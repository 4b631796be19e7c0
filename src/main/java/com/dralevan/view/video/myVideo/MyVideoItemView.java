/*
 * Shows one video from the launching intent: a YouTube player at the top, themed title and expiry
 * text, and a two-page pager below it. Page 0 holds the description and page 1 a
 * RecordTalkFragment tied to the video and app ids. The two buttons switch pages. The player's
 * full-screen callbacks switch orientation, the action bar and the system chrome between portrait
 * and landscape. The player is started in onCreate and released in onDestroy. A marker written in
 * onSaveInstanceState goes into the state that onCreate checks before closing the screen.
 */
package com.dralevan.view.video.myVideo;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenbetix.como.library.App;
import com.pierfrancescosoffritti.youtubeplayer.YouTubePlayerView;

import info.hoang8f.widget.FButton;

import unnamed.AppUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v4.content.ContextCompat;
import android.support.v13.app.FragmentPagerAdapter;
import com.pierfrancescosoffritti.youtubeplayer.YouTubePlayerFullScreenListener;
import com.pierfrancescosoffritti.youtubeplayer.AbstractYouTubeListener;
import unnamed.R;
import unnamed.RecordTalkFragment;
import unnamed.SystemUiController;
import unnamed.TextFragment;
import unnamed.ThemeColors;
import unnamed.ThrottledClickListener;

public class MyVideoItemView extends AppCompatActivity
{

    /**
     * The same view as leftTab: both are looked up from R.id.leftButton, so colouring and click
     * handling land on one button.
     */
    private FButton leftFButton;
    /**
     * Hides the system chrome when the player enters full screen and shows it again when the
     * player leaves.
     */
    private SystemUiController fullscreenHelper;

    private YouTubePlayerView playerView;


    private String videoId;
    private String appId;
    private String expiryDate;
    private String videoThumbnails;
    private String videoTitle;
    private String videoDescription;

    private TextView titleText;

    private TextView expiryDateText;

    private FButton rightFButton;
    private FButton leftTab;
    private FButton rightTab;
    private ViewPager viewPager;
    private ThemeColors theme;

    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        // The screen is closed instead of being restored from a saved state
        if (savedInstanceState != null)
        {
            // onBackPressed does not return from onCreate, so all the setup below still runs on
            // this pass.
            onBackPressed();
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        videoId = getIntent().getStringExtra("VideoId");
        appId = getIntent().getStringExtra("appId");
        expiryDate = getIntent().getStringExtra("VideoExpiryDate");
        videoThumbnails = getIntent().getStringExtra("VideoThumbnails");
        videoTitle = getIntent().getStringExtra("VideoTitle");
        videoDescription = getIntent().getStringExtra("VideoDescription");
        // getExtras() must be non-null and carry "ThemeObject", because theme is used without a
        // null check for every colour below.
        theme = getIntent().getExtras().getParcelable("ThemeObject");

        fullscreenHelper = new SystemUiController(this);

        setContentView(R.layout.fullscreen_demo_reformabit);

        toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setMaxLines(2);
        setSupportActionBar(toolbar);
        toolbarTitle.setText(videoTitle);
        // Title text and header colours come from theme keys, so one layout can take the colours
        // of any theme passed in the intent.
        toolbarTitle.setTextColor(theme.getColor("Header_Font"));

        toolbarTitle.setTypeface(App.appTypeface);

        toolbar.setBackgroundColor(theme.getColor("Header"));

        // The back arrow icon depends on the host app
        switch (AppUtils.getAppId(this)) {
            case "com.zenbetix.demo.appbuilder":

                // Every case except "com.zenbetix.sports.reformabit" uses R.drawable.left; ids not
                // listed fall to the default, which uses the same arrow. Each icon is scaled by
                // 0.6 on both axes.
                getSupportActionBar().setHomeAsUpIndicator(AppUtils.scaledDrawableFromResource(getResources(), R.drawable.left, 0.6f, 0.6f));
                break;

            case "com.zenbetix.appbuilder.manager":

                getSupportActionBar().setHomeAsUpIndicator(AppUtils.scaledDrawableFromResource(getResources(), R.drawable.left, 0.6f, 0.6f));

                break;

            case "com.appone.mobilebuilder.manager":
                getSupportActionBar().setHomeAsUpIndicator(AppUtils.scaledDrawableFromResource(getResources(), R.drawable.left, 0.6f, 0.6f));
                break;

            case "com.zenbetix.sports.reformabit":
                getSupportActionBar().setHomeAsUpIndicator(AppUtils.scaledDrawableFromResource(getResources(), R.drawable.stat_back, 0.6f, 0.6f));
                break;

            default:
                getSupportActionBar().setHomeAsUpIndicator(AppUtils.scaledDrawableFromResource(getResources(), R.drawable.left, 0.6f, 0.6f));
                break;
        }

        // The toolbar's own title TextView shows the video title, so the action bar title is
        // turned off to avoid showing it twice.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        // Window.setStatusBarColor exists only from Lollipop, so older devices keep their default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            int headerColor = Color.parseColor(theme.getColorHex("Header"));
            // The status bar gets a darker shade of the header colour, parsed from its hex form.
            getWindow().setStatusBarColor(AppUtils.darkenColor(headerColor));
        }

        playerView = findViewById(R.id.youtube_player_view);
        titleText = findViewById(R.id.TitleText);
        expiryDateText = findViewById(R.id.expDate);

        leftFButton = findViewById(R.id.leftButton);
        leftFButton.setButtonColor(ContextCompat.getColor(this, R.color.fbutton_color_reformabit));
        leftFButton.setShadowColor(ContextCompat.getColor(this, R.color.fbutton_shadowcolor_reformabit));

        rightFButton = findViewById(R.id.rightButton);
        rightFButton.setButtonColor(ContextCompat.getColor(this, R.color.fbutton_color_reformabit));
        rightFButton.setShadowColor(ContextCompat.getColor(this, R.color.fbutton_shadowcolor_reformabit));


        viewPager = findViewById(R.id.viewpager);
        // With two pages and a limit of 1, the page not in view stays alive, so the recording page
        // keeps its state while the description is shown.
        viewPager.setOffscreenPageLimit(1);
        // Uses the framework FragmentManager, not the support one, because the v13
        // FragmentPagerAdapter works with android.app fragments.
        VideoPagerAdapter pagerAdapter = new VideoPagerAdapter(getFragmentManager());
        viewPager.setAdapter(pagerAdapter);


        titleText.setTextColor(theme.getColor("Font_main"));
        titleText.setText(videoTitle);

        expiryDateText.setTextColor(theme.getColor("Font_main"));
        // Puts a fixed label before the raw expiry string from the intent. If the extra is
        // missing, the text ends in "null".
        expiryDateText.setText("到期日: " + expiryDate);

        playerView.initialize(new AbstractYouTubeListener() {
            @Override
            public void onReady() {
                // The video is loaded only once the player reports ready, and it starts at 0
                // seconds.
                playerView.loadVideo(videoId, 0f);

            }
        }, true);

        playerView.addFullScreenListener(new YouTubePlayerFullScreenListener() {
            @Override
            public void onYouTubePlayerEnterFullScreen() {

                // Full screen forces landscape and hides both the action bar and the system
                // chrome. The exit callback below reverses all three.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                getSupportActionBar().hide();
                fullscreenHelper.hideChrome();
            }

            @Override
            public void onYouTubePlayerExitFullScreen() {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                getSupportActionBar().show();
                fullscreenHelper.showChrome();

            }
        });


        // Finds the same view as leftFButton, so the colours set above and this click listener
        // apply to one button.
        leftTab = findViewById(R.id.leftButton);
        leftTab.setOnClickListener(new ThrottledClickListener()
        {
            @Override
            public void onThrottledClick(View view) {
                // Page 0 is the description. The second argument asks for a smooth scroll instead
                // of a jump.
                viewPager.setCurrentItem(0, true);

            }});

        rightTab = findViewById(R.id.rightButton);
        rightTab.setOnClickListener(new ThrottledClickListener()
        {
            @Override
            public void onThrottledClick(View view) {
                // Page 1 is the recording fragment that VideoPagerAdapter builds for index 1.
                viewPager.setCurrentItem(1, true);

            }


        });

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Frees the player's resources when the activity goes away. playerView is set in onCreate,
        // which always runs first.
        playerView.release();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The item id is logged as text before it is handled.
        AppUtils.logEvent("item.getItemId()", item.getItemId() + "");
        switch (item.getItemId()) {

            case android.R.id.home:
                // The toolbar's up arrow closes the screen the same way as the back button.
                onBackPressed();
                break;

        }

        // Returns true for every item, not just home, so every menu selection is marked as handled
        // here.
        return true;
    }


    @Override
    protected void onSaveInstanceState(Bundle savedState) {


        // Adds a marker entry to the saved state before the superclass writes its own.
        savedState.putString("saved", "saved");

        super.onSaveInstanceState(savedState);

    }


    class VideoPagerAdapter extends FragmentPagerAdapter
    {
        /**
         * Fixed at two, so getItem is only asked for positions 0 and 1.
         */
        private int pageCount = 2;

        public VideoPagerAdapter (FragmentManager fm) {
            super(fm);
        }


        @Override
        public Fragment getItem(int position)
        {

            switch(position)
            {

                case 0:

                    // The description is the page's text; its subtitle stays empty.
                    return TextFragment.newInstance(videoDescription, "");

                case 1:

                    RecordTalkFragment recordTalkFragment =new RecordTalkFragment();
                    // The fragment gets the video and app ids from the intent, which ties this
                    // page to this video.
                    recordTalkFragment.setChatParams(videoId, appId);
                    return recordTalkFragment;



            }

            // Not reached while getCount returns 2, since the pager asks only for positions 0 and
            // 1.
            return null;
        }




        @Override
        public int getCount()
        {
            return pageCount;
        }
    }

}
