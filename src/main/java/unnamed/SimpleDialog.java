/*
 * Shows only a title and one button; MemberRegistrationTask uses it for its success message. The
 * title, button text and listener are stored by the setters and applied in onCreate, so they must
 * be set before show is called.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.support.v4.content.ContextCompat;

import info.hoang8f.widget.FButton;

public class SimpleDialog extends Dialog {

    public TextView titleView;
    public FButton positiveButton;

    private String title, positiveText;
    private View.OnClickListener positiveListener;

    public void setPositiveListener(View.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    /**
     * An overload of Dialog.setTitle. The text appears in the layout's title view, not in the
     * window title, which is turned off.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setPositiveText(String positiveText) {
        this.positiveText = positiveText;
    }

    public SimpleDialog(Context context, int themeResId) {
        super(context, themeResId);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = getContext().getSharedPreferences(getContext().getString(R.string.KEY), Context.MODE_PRIVATE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Replaces the theme's window background with a plain color from resources.
        getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.transparent_bg)));

        setContentView(R.layout.reformabit_simple_dialog);
        titleView = findViewById(R.id.dialog_title);
        titleView.setText(title);
        positiveButton = findViewById(R.id.positiveButton);
        // The width is 95% of the saved screen width: the 720 default gives 684, and 1080 gives
        // 1026.
        positiveButton.setWidth((int) (preferences.getInt("screenWidth", 720) * 0.95));
        positiveButton.setButtonColor(AppUtils.getColorCompat(getContext(), R.color.fbutton_color_reformabit));
        positiveButton.setShadowColor(AppUtils.getColorCompat(getContext(), R.color.fbutton_color_reformabit));
        positiveButton.setShadowEnabled(false);
        positiveButton.setCornerRadius(5);
        positiveButton.setText(positiveText);
        // Set even when null, in which case clicking does nothing.
        positiveButton.setOnClickListener(positiveListener);
    }
}
