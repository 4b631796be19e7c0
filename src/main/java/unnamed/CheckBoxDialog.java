/*
 * Shows a title, body text, a check box and two buttons in a dialog window without a title bar.
 * The setters only store text and click listeners in fields, and onCreate copies them into the
 * views. They must therefore be called before the dialog is first shown, and later calls do not
 * update views already on screen. The public view fields stay null until onCreate has run.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;
import android.support.v4.content.ContextCompat;

import info.hoang8f.widget.FButton;

public class CheckBoxDialog extends Dialog {

    public TextView titleView;
    public FButton positiveButton;
    public FButton negativeButton;
    /**
     * Public so a button listener can read isChecked(); null until onCreate.
     */
    public CheckBox checkBox;

    private String title, body, checkText, negativeText, positiveText;
    public TextView bodyView;
    private View.OnClickListener positiveListener, negativeListener;

    public void setNegativeListener(View.OnClickListener negativeListener) {
        this.negativeListener = negativeListener;
    }

    /**
     * Overloads Dialog.setTitle(CharSequence) rather than overriding it, so a String argument only
     * stores the text for onCreate and never touches the window title.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setPositiveListener(View.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setCheckText(String checkText) {
        this.checkText = checkText;
    }

    public void setNegativeText(String negativeText) {
        this.negativeText = negativeText;
    }

    public void setPositiveText(String positiveText) {
        this.positiveText = positiveText;
    }

    public CheckBoxDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; requesting a window feature after content is added
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.transparent_bg)));
        setContentView(R.layout.reformabit_checkbox_dialog);

        titleView = findViewById(R.id.dialog_title);
        titleView.setText(title);

        bodyView = findViewById(R.id.dialog_body);
        bodyView.setText(body);

        checkBox = findViewById(R.id.dialog_check_box);
        checkBox.setText(checkText);

        negativeButton = findViewById(R.id.negativeButton);
        // Both buttons get the same color resource for face and shadow, with the shadow turned off
        // and a corner radius of 5.
        negativeButton.setButtonColor(AppUtils.getColorCompat(getContext(), R.color.fbutton_color_reformabit));
        negativeButton.setShadowColor(AppUtils.getColorCompat(getContext(), R.color.fbutton_color_reformabit));
        negativeButton.setShadowEnabled(false);
        negativeButton.setCornerRadius(5);
        negativeButton.setText(negativeText);
        // When no listener was set, null is passed through. The dialog does not dismiss itself on
        // click, so the listener must do that.
        negativeButton.setOnClickListener(negativeListener);

        positiveButton = findViewById(R.id.positiveButton);
        positiveButton.setButtonColor(AppUtils.getColorCompat(getContext(), R.color.fbutton_color_reformabit));
        positiveButton.setShadowColor(AppUtils.getColorCompat(getContext(), R.color.fbutton_color_reformabit));
        positiveButton.setShadowEnabled(false);
        positiveButton.setCornerRadius(5);
        positiveButton.setText(positiveText);
        positiveButton.setOnClickListener(positiveListener);
    }
}
