/*
 * Builds a borderless, non-dimming dialog that shows only an animated dots loader, placed using
 * screen sizes stored in shared preferences. One constructor takes an explicit colour. The other
 * picks colour, vertical offset and cancelability from a location string and the theme. Both
 * request the window feature before setContentView. Pressing back closes the dialog and then
 * passes the back press on to the host activity.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.support.v4.content.ContextCompat;

import com.dralevan.utility.loading.LoadingDots;

public class LoadingDialog extends Dialog {

    /**
     * Kept so that onBackPressed can forward the back press to the host.
     */
    private Activity activity;

    /**
     * The colour's alpha is replaced with 0x80, so an opaque 0xFF3366CC is drawn as 0x803366CC.
     */
    public LoadingDialog(Activity host, int color) {
        super(host);
        activity = host;

        SharedPreferences prefs = host.getSharedPreferences(host.getString(R.string.KEY), Context.MODE_PRIVATE);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // requestFeature must come before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);


        setContentView(R.layout.custom_loading_progress);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        LoadingDots loader = findViewById(R.id.LoadingDots1);
        // keep the colour but force half transparency
        loader.setDotsColor(0x80000000 | (color & 0x00ffffff));
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) loader.getLayoutParams();
        // The top margin places the dots at 80% of the stored screen height, so the default of
        // 1280 gives 1024 px.
        mlp.setMargins(0, (int) (prefs.getInt("screenHeight", 1280) * 0.8), 0, 0);

        // Touches outside do not close this dialog, but the back key still dismisses it through
        // the onBackPressed override below.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
        loader.requestLayout();
    }

    public LoadingDialog(Activity host, String location, ThemeColors theme) {
        super(host);
        activity = host;

        SharedPreferences prefs = host.getSharedPreferences(host.getString(R.string.KEY), Context.MODE_PRIVATE);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);


        setContentView(R.layout.custom_loading_progress);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        LoadingDots loader = findViewById(R.id.LoadingDots1);

        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) loader.getLayoutParams();
        // A null location throws NullPointerException here. The login case offsets by 85% of the
        // screen width, so the default of 720 gives 612 px.
        if (location.equals("splash")) {
            this.setCanceledOnTouchOutside(false);
            this.setCancelable(false);
            loader.setDotsColor(ContextCompat.getColor(host, R.color.gray_white));
            mlp.setMargins(0, (int) (prefs.getInt("screenHeight", 1280) * 0.8), 0, 0);
        } else if (location.equals("login")) {
            this.setCanceledOnTouchOutside(false);
            this.setCancelable(false);
            loader.setDotsColor(ContextCompat.getColor(host, R.color.gray_light));
            mlp.setMargins(0, (int) (prefs.getInt("screenWidth", 720) * 0.85), 0, 0);
        } else {
            // The header colour gets the same half alpha as in the other constructor, and the
            // offset is 70% of the height, so 1280 gives 896 px.
            loader.setDotsColor(0x80000000|(theme.getColor("Header")&0x00ffffff));
            mlp.setMargins(0, (int) (prefs.getInt("screenHeight", 1280) * 0.7), 0, 0);
            // Only these three locations can be closed by an outside touch or by cancel.
            if (location.equals("webview") || location.equals("album") || location.equals("product")) {
                this.setCanceledOnTouchOutside(true);
                this.setCancelable(true);
            } else {
                this.setCanceledOnTouchOutside(false);
                this.setCancelable(false);
            }

        }

        loader.requestLayout();
    }

    @Override
    public void onBackPressed() {
        // The dialog is dismissed first so it is gone before the activity handles the back press.
        dismiss();
        activity.onBackPressed();
    }
}
