/*
 * Switches an activity between a full-screen mode and its normal layout. hideChrome puts the
 * window's decor view into fullscreen, hidden-navigation flags and sets every view passed to the
 * constructor to GONE. showChrome sets the decor view back to the stable-layout flag only and
 * makes those views visible again.
 */
package unnamed;

import android.app.Activity;
import android.os.Build;
import android.view.View;

public class SystemUiController {

    private Activity activity;
    private View[] views;

    public SystemUiController( Activity activity, View ... views ){
        this.activity = activity;
        this.views = views;
    }

    /**
     * From KitKat on, the sticky immersive flag is added so bars revealed by a swipe hide again by
     * themselves; earlier releases lack that flag.
     */
    private void enableImmersive( View view ){
        int uiOptions;
        // Pre-Kitkat
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                    View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar
        }
        // Post- KitKat
        else{
            uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                    View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        view.setSystemUiVisibility( uiOptions );
    }

    /**
     * Setting only LAYOUT_STABLE replaces, and so clears, every hide and fullscreen flag set by
     * enableImmersive.
     */
    private void enableLayoutFlags( View view ){
        view.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        );
    }

    public void hideChrome(){
        enableImmersive( activity.getWindow().getDecorView() );
        for( View view : views ){
            view.setVisibility( View.GONE );
            view.invalidate();
        }
    }

    public void showChrome(){
        enableLayoutFlags( activity.getWindow().getDecorView() );
        for( View view : views ){
            view.setVisibility( View.VISIBLE );
            view.invalidate();
        }
    }

}
