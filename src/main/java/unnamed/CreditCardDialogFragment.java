/*
 * Shows a bottom-aligned dialog where the user enters a card in a CreditCardForm plus expiry
 * month, expiry year and CVV. Text watchers on the three EditTexts call submitIfFilled, which
 * hands the values to the hosting PaymentActivity once every field has text and the card form
 * reports a valid card. On each pause the fragment stores in valid whether the input was complete
 * and valid, and tells the activity to mark the card step checked or unchecked. Every callback
 * casts getActivity() to PaymentActivity, so the dialog must be hosted by that activity.
 */
package unnamed;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenbetix.como.library.App;
import com.devmarvel.creditcardentry.library.CreditCardForm;
import com.dralevan.view.product.PaymentActivity;

public class CreditCardDialogFragment extends DialogFragment{

    private CreditCardForm cardForm;
    private EditText expMonth,expYear,cvv;
    /**
     * Result of the last onPause check: true only if all three fields held text and the card form
     * was valid at that moment. It is false until the first pause.
     */
    private Boolean valid = false;
    private SharedPreferences prefs;

    /**
     * Forwards the entered values only when all three fields hold text and cardForm.isCreditCardValid() returns
     * true.
     */
    private void submitIfFilled(){
        // The month watcher calls this on every edit, the year watcher only at exactly two
        // characters and the CVV watcher only at exactly three. A partly filled form can therefore
        // reach the toast branch, for example when the month is edited before the year is typed.
        if(!TextUtils.isEmpty(expMonth.getText().toString()) && !TextUtils.isEmpty(expYear.getText().toString()) && !TextUtils.isEmpty(cvv.getText().toString())){

            // When all fields are filled but the card is invalid, nothing is forwarded and no
            // message is shown.
            if(cardForm.isCreditCardValid()){
                ((PaymentActivity) getActivity()).padExpiryMonth(cardForm, expMonth.getText().toString(), expYear.getText().toString(), cvv.getText().toString());
            }
        }else{
            Toast.makeText(getActivity(),"Please fill all blanks",Toast.LENGTH_SHORT).show();
        }
    }

    public Boolean isValid(){
        return valid;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Preferences are opened under the app's KEY name. onStart reads the stored screen width
        // from them, and that only works because the fragment's view is created before it starts.
        prefs = getActivity().getSharedPreferences(getActivity().getString(R.string.KEY), Context.MODE_PRIVATE);

        // onStart sets this back to true, so outside touches are refused only until the dialog
        // starts.
        getDialog().setCanceledOnTouchOutside(false);

        // Android only accepts a window feature request before the dialog's content is set, so it
        // is made here while the view is being built.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View rootView = inflater.inflate(R.layout.creditcard_paymentinfo, container,false);

        TextView cardInput = rootView.findViewById(R.id.credit_card_input);

        cardForm = rootView.findViewById(R.id.credit_card_form);

          expMonth = rootView.findViewById(R.id.card_exp_month);
        expMonth.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                        submitIfFilled();
            }
        });

           expYear  = rootView.findViewById(R.id.card_exp_year);
        expYear.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: typing 2 and then 5 fires the watcher twice, and only the second edit,
                // at length 2, submits. Deleting back to one character does not submit.
                if(expYear.getText().length()==2){
                    submitIfFilled();
                }
            }
        });

             cvv = rootView.findViewById(R.id.card_cvv_field);
        cvv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(cvv.getText().length()==3){
                    submitIfFilled();
                }
            }
        });
        return rootView;
    }


    @Override
    public void onDestroy(){
        super.onDestroy();
        // Hands the destroyed fragment to the reference watcher that App provides for this
        // activity.
        App.getRefWatcher(getActivity()).watch(this);
    }

    @Override
    public void onPause(){
                // An empty field or an invalid card clears the flag and unmarks the card step;
                // otherwise the step is marked checked. The activity's mark therefore reflects the
                // fields as they stood at the last pause.
                if(TextUtils.isEmpty(expMonth.getText().toString()) || TextUtils.isEmpty(expYear.getText().toString()) || TextUtils.isEmpty(cvv.getText().toString()) || !cardForm.isCreditCardValid() ||  !cardForm.isCreditCardValid()) {
                    ((PaymentActivity)getActivity()).markCreditCardUnchecked();
                    valid = false;
                }   else {
                    ((PaymentActivity)getActivity()).markCreditCardChecked();
                    valid = true;

                }
        super.onPause();
    }
    @Override
    public void onStart() {
        super.onStart();
       // The width is 99 percent of the stored screenWidth, truncated to an int. With the 720
       // default this gives (int) 712.8 = 712, and the height wraps the content.
       getDialog().getWindow().setLayout((int)(prefs.getInt("screenWidth",720) * 0.99), ViewGroup.LayoutParams.WRAP_CONTENT);

        // Keep the dialog at the bottom of the screen
        getDialog().getWindow().setGravity(Gravity.BOTTOM);

        // Set it to animate like a sheet
        getDialog().getWindow().setWindowAnimations(R.style.DialogAnimation);

        // Allow touching outside the dialog to dismiss it
        getDialog().setCanceledOnTouchOutside(true);
    }
}
