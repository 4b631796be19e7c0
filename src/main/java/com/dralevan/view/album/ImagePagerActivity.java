/*
 * Opens an album viewer by looking up the album named by the "albumListId" extra in the shared
 * App.dataStore. It styles the toolbar from title and color extras, then hosts an
 * ImagePagerFragment that receives the full intent extras as its arguments. If the data store
 * cannot be initialised or the album is absent, the activity finishes before any layout is set.
 * The toolbar's Up arrow is routed to the normal back behaviour.
 */
package com.dralevan.view.album;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.zenbetix.como.library.App;

import unnamed.R;
import unnamed.AppUtils;
import unnamed.ImagePagerFragment;
import unnamed.ImageViewerExtras;
import unnamed.PhotoAlbum;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

public class ImagePagerActivity extends AppCompatActivity {
    private PhotoAlbum album;
    private String fragmentTitle;
    private int albumPos = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        albumPos = getIntent().getIntExtra("Album Pos", 0);

        String albumListId;
        Bundle extras = getIntent().getExtras();
        albumListId = extras.getString("albumListId");


        // The conditions short-circuit in order: initDataStore must succeed before dataStore is
        // read, and albumsByName must be non-null before getAlbum is called.
        if (App.initDataStore() && App.dataStore.albumsByName != null && App.dataStore.getAlbum(albumListId) != null) {
            album = App.dataStore.getAlbum(albumListId);
        } else {
            finish();
            // The return keeps the rest of onCreate from running after finish, since no layout or
            // album has been set at this point.
            return;
        }

        fragmentTitle = extras.getString("fragmentTitle");


        // Bundle.getInt yields 0 for a missing key, so an absent color leaves the title text or
        // toolbar fully transparent.
        int headerFontColor = extras.getInt("Header_Font");
        int headerColor = extras.getInt("Header");

        setContentView(R.layout.toolbarcontent);
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        toolbarTitle.setText(fragmentTitle);
        toolbarTitle.setTextColor(headerFontColor);
        toolbarTitle.setTypeface(App.appTypeface);
        toolbar.setBackgroundColor(headerColor);


        ActionBar actionBar = getSupportActionBar();


        Boolean isReformabit = false;
        // Only the second case id selects the alternate back icon; the first case and any unlisted
        // id keep the flag false and use the left arrow, both scaled to 60% in each dimension.
        switch (AppUtils.getAppId(ImagePagerActivity.this)) {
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


        // The action bar's own title is hidden because the custom TextView inside the toolbar
        // shows fragmentTitle instead.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        int fragmentIndex = getIntent().getIntExtra(ImageViewerExtras.Keys.fragmentIndexKey, 0);


        String fragmentTag = ImagePagerFragment.class.getSimpleName();
        // After a recreation the fragment manager may already hold a fragment under this tag; it
        // is then reused with its earlier arguments rather than receiving the new extras.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);

        if (fragment == null) {
            fragment = new ImagePagerFragment();
            fragment.setArguments(getIntent().getExtras());
        }

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content, fragment, fragmentTag)
                .commit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

        }
        return true;
    }
}
