/*
 * Shows a title, a fixed body text and one button in a dialog window without a title bar, using
 * its own layout. The setters store the values and onCreate copies them into the views, so calls
 * made after the first show have no visible effect. The button is sized from the screen width
 * saved in preferences.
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

public class SimpleBodyDialog extends Dialog {

    public TextView titleView;
    public FButton positiveButton;

    private String title, positiveText, body;
    private View.OnClickListener positiveListener;
    private TextView bodyView;

    public void setPositiveListener(View.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    /**
     * Overloads Dialog.setTitle(CharSequence); a String argument is only kept for onCreate.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setPositiveText(String positiveText) {
        this.positiveText = positiveText;
    }

    public SimpleBodyDialog(Context context, int themeResId) {
        super(context, themeResId);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = getContext().getSharedPreferences(getContext().getString(R.string.KEY), Context.MODE_PRIVATE);
        // Requested before setContentView, which Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.transparent_bg)));
        setContentView(R.layout.reformabit_simple_body_dialog);

        titleView = findViewById(R.id.dialog_title);
        titleView.setText(title);

        bodyView = findViewById(R.id.dialog_body);
        // A body never set stays null, which TextView shows as empty text.
        bodyView.setText(body);

        positiveButton = findViewById(R.id.positiveButton);
        // The width is 95% of the stored screenWidth, truncated: 1440 gives 1368, and with no
        // stored value 720 gives 684.
        positiveButton.setWidth((int) (preferences.getInt("screenWidth", 720) * 0.95));
        positiveButton.setButtonColor(AppUtils.getColorCompat(getContext(), R.color.fbutton_color_reformabit));
        positiveButton.setShadowColor(AppUtils.getColorCompat(getContext(), R.color.fbutton_color_reformabit));
        positiveButton.setShadowEnabled(false);
        positiveButton.setCornerRadius(5);
        positiveButton.setText(positiveText);
        // A click does not close the dialog, so the listener must dismiss it itself if that is
        // wanted.
        positiveButton.setOnClickListener(positiveListener);
    }
}
