/*
 * Collects the buyer's name, phone, address and email for a payment. It shows only the sections
 * the product asks for, and shows the email section only to users without a stored Member_id.
 * submit validates each section that is in use and passes accepted values to the hosting
 * PaymentActivity. It then asks the activity either to show the preview and mark the step checked,
 * or to refresh the preview and show an error. The getters read the edit fields directly, and the
 * host must be a PaymentActivity because every activity call casts to it.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.support.v4.content.ContextCompat;

import com.dralevan.view.product.LockEditText;
import com.dralevan.view.product.PaymentActivity;

public class PersonalInfoFragment extends ManagedFragment  {
    /**
     * Outcome of the last submit, or whatever setValid stored; false until either runs.
     */
    private Boolean valid = false;
    private SharedPreferences prefs;
    /**
     * Product taken from the arguments. Its requiresName, requiresPhone and requiresAddress flags
     * decide which sections onCreateView builds and which ones submit checks.
     */
    private Gallery.GalleryImageSource product;

    private  View rootView;
    /**
     * Each edit field is looked up only when its section is shown, so it stays null otherwise.
     * email is never looked up for users who have a Member_id.
     */
    private LockEditText cardHolderSurname,cardHolderName,email;
    private StringResolver labels;
    private LockEditText phone;
    private LockEditText address1;
    private LockEditText address2;
    private LinearLayout personalLayout;

    /**
     * onCreateView reads product and LabelObject from these arguments, so the fragment must be
     * created through this factory or be given the same keys.
     */
    public static PersonalInfoFragment newInstance(Gallery.GalleryImageSource product, StringResolver labels) {
        PersonalInfoFragment fragment = new PersonalInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("product", product);
        bundle.putParcelable("LabelObject", labels);
        fragment.setArguments(bundle);
        return fragment;
    }
    /**
     * Reads the view directly. address1 is assigned only when the product requires an address, so
     * call this getter only in that case.
     */
    public String getAddress1(){
        return address1.getText().toString();
    }
    /**
     * Replaces the flag without running any checks; the next submit recomputes it.
     */
    public void setValid(boolean isValid){
        valid = isValid;
    }
    public String getAddress2(){
        return address2.getText().toString();
    }
    public String getFirstName(){
        return cardHolderName.getText().toString();
    }
    public String getPhone(){
        return phone.getText().toString();
    }
    /**
     * Returns the stored flag without re-running the checks.
     */
    public Boolean getValid(){
        return valid;
    }
    /**
     * valid starts true, and each section the product requires can keep it or clear it. No later
     * section sets it back to true after a failure.
     */
    public Boolean submit(){
        valid = true;

        // A name passes only if both parts are non-empty. The activity then receives them joined
        // by one space, so Ana and Lopez become Ana Lopez.
        if(product.requiresName()) {
            if (!TextUtils.isEmpty(cardHolderName.getText().toString()) && !TextUtils.isEmpty(cardHolderSurname.getText().toString())) {
                // The name is the first check, so valid is still true from the start of submit at
                // this point.
                valid = true;
                ((PaymentActivity) getActivity()).setPersonalName(cardHolderName.getText() + " " + cardHolderSurname.getText());
            } else {
                valid = false;
            }
        }
         if(product.requiresPhone()){
              if(!TextUtils.isEmpty(phone.getText().toString())){
                // AND-ing with true keeps the current value, so a filled phone does not undo a
                // failed name check. Example: with the name missing and the phone filled, valid
                // stays false.
                valid &=true;
                ((PaymentActivity) getActivity()).setPersonalNumber(phone.getText().toString());
            }else{
                valid = false;
            }
         }


         // Both address lines must be non-empty, and the activity receives them as two separate
         // values.
         if(product.requiresAddress()){

                 if(!TextUtils.isEmpty(getAddress1()) && !TextUtils.isEmpty(getAddress2()))
                 {
                     valid&=true;
                     ((PaymentActivity) getActivity()).setPersonalAddress(getAddress1(), getAddress2());
                 }
                 else{
                     valid=false;
                 }

         }

        // Email is checked only when no Member_id is stored. This matches onCreateView, which
        // builds the email field only in that case.
        if(prefs.getString("Member_id",null)== null) {

            if (!TextUtils.isEmpty(email.getText().toString())) {
                // A valid address is drawn in price_blue and passed to the activity. An invalid
                // one turns red, clears valid and shows a toast. An empty field clears valid
                // without any toast.
                if (AppUtils.isValidEmail(email.getText().toString())) {
                    email.setTextColor(ContextCompat.getColor(getActivity(), R.color.price_blue));
                    ((PaymentActivity) getActivity()).setPersonalEmail(email.getText().toString());
                } else {
                    email.setTextColor(Color.RED);
                    valid = false;
                    Toast.makeText(getActivity(), "Please check Email field",Toast.LENGTH_SHORT).show();
                }


            } else {
                valid = false;
            }
        }

        // The activity setters above have already run for each section that passed, even when a
        // later section failed. The activity can therefore hold some values while the error is
        // shown.
        if(valid){
            ((PaymentActivity)getActivity()).showPersonalPreview();
            ((PaymentActivity)getActivity()).markPersonalInfoChecked();
        }
        else{
            ((PaymentActivity)getActivity()).refreshPersonalPreview();
            ((PaymentActivity)getActivity()).showPersonalInfoError(getActivity());
        }

        return valid;
    }

    public String getEmail(){
        // Unlike the other getters, this one handles a null field, which is the case for members
        // because the email view is never looked up for them. It then returns an empty string, and
        // the two log events distinguish the empty and filled cases.
        if(email==null||email.getText().toString().equals("")){
            AppUtils.logEvent("getemail_edit","b");
            return "";
        }
        AppUtils.logEvent("getemail_edit","a");
        return email.getText().toString();
    }

    public String getLastName(){
        return cardHolderSurname.getText().toString();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
         // product and labels are assigned only here, so submit depends on onCreateView having run
         // first.
         product = getArguments().getParcelable("product");
        labels = getArguments().getParcelable("LabelObject");
        prefs = getActivity().getSharedPreferences(getActivity().getString(R.string.KEY), Context.MODE_PRIVATE);
        rootView = inflater.inflate(R.layout.personal_paymentinfo, container,false);
        personalLayout = rootView.findViewById(R.id.personal_linear);
        // When the layout itself takes focus, the soft keyboard is hidden using the window token
        // of the currently focused view.
        personalLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);

                }
            }
        });

        LinearLayout personalInfo = rootView.findViewById(R.id.personal_info);
        TextView personalInfoName = rootView.findViewById(R.id.personal_info_name);
        personalInfoName.setText(labels.translate(AppUtils.getLanguage(prefs), "@payment_info_personal"));
        LinearLayout personalNameField = rootView.findViewById(R.id.personal_name_field);

        // The name section is shown and wired only when the product asks for a name. Otherwise the
        // section is hidden and both name fields stay null.
        if(product.requiresName()){
            personalInfo.setVisibility(View.VISIBLE);
             cardHolderName = rootView.findViewById(R.id.card_holder_name_edit);
            cardHolderName.setHint(labels.translate(AppUtils.getLanguage(prefs), "@payment_info_firstName"));
            cardHolderName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            cardHolderSurname = rootView.findViewById(R.id.card_holder_surname_edit);
            cardHolderSurname.setHint(labels.translate(AppUtils.getLanguage(prefs), "@payment_info_lastName"));
            cardHolderSurname.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            if(prefs.getString("Member_id",null)!=null)
            {
                // Last word is the surname, the words before it the first name
                String fullName= prefs.getString("Member_Name","");
                // Example: Ana Maria Lopez gives the surname Lopez and the first name Ana Maria. A
                // one-word name fills both fields with that same word.
                String[] words= fullName.split(" ");
                String surName=words[words.length-1];
                String name=words[0];
                // With exactly two words the loop would add nothing, so only longer names enter
                // it.
                if(words.length>2){
                    for(int i=1;i<words.length-1;i++){
                        name+=" "+words[i];
                    }
                }
                cardHolderName.setText(name);
                cardHolderSurname.setText(surName);
            }
        }
        else{
            personalInfo.setVisibility(View.GONE);
        }

        LinearLayout phoneNumber = rootView.findViewById(R.id.card_phone_number);
        TextView phoneNumberName = rootView.findViewById(R.id.card_phone_number_name);
        phoneNumberName.setText(labels.translate(AppUtils.getLanguage(prefs), "@payment_info_phone"));
        LinearLayout personalPhoneField = rootView.findViewById(R.id.card_phone_field);
        // The phone field exists only when the product requires a phone; submit checks the same
        // flag before reading it.
        if(product.requiresPhone()){
            phoneNumber.setVisibility(View.VISIBLE);
            phone = rootView.findViewById(R.id.card_phone_number_edit);
            phone.setHint(labels.translate(AppUtils.getLanguage(prefs), "@payment_info_must"));
            phone.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

        }
        else{
            phoneNumber.setVisibility(View.GONE);
        }


        LinearLayout addressLayout = rootView.findViewById(R.id.address);
        TextView addressName = rootView.findViewById(R.id.address_name);
        addressName.setText(labels.translate(AppUtils.getLanguage(prefs), "@payment_info_address"));
        LinearLayout addressField = rootView.findViewById(R.id.address_field);
        // The address lines exist only when the product requires an address, which is the same
        // flag that guards the address getters' use in submit.
        if(product.requiresAddress()){
            addressLayout.setVisibility(View.VISIBLE);
            address1 = rootView.findViewById(R.id.address_1);
            address1.setHint(labels.translate(AppUtils.getLanguage(prefs), "@payment_info_addr1_must"));
            address1.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            address2 = rootView.findViewById(R.id.address_2);
            address2.setHint(labels.translate(AppUtils.getLanguage(prefs), "@payment_info_addr2_must"));
            address2.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });


        }
        else{
            addressLayout.setVisibility(View.GONE);
        }


        LinearLayout personalEmail = rootView.findViewById(R.id.email);
        // Users with a Member_id skip the email section entirely, so submit does not check email
        // for them either.
        if(prefs.getString("Member_id",null)!=null) {
            personalEmail.setVisibility(View.GONE);
        }
        else{
            personalEmail.setVisibility(View.VISIBLE);
            TextView emailName = rootView.findViewById(R.id.email_name);
            emailName.setText(labels.translate(AppUtils.getLanguage(prefs), "@payment_info_email"));
            email = rootView.findViewById(R.id.email_edit);
            email.setHint(labels.translate(AppUtils.getLanguage(prefs), "@payment_info_must"));
            email.setFragment(this);
            email.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // Regaining focus resets the text to price_blue, removing the red that submit applies
            // to an invalid address.
            email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(!hasFocus){
                        return;
                    }
                    email.setTextColor(ContextCompat.getColor(getActivity(), R.color.price_blue));
                }
            });
            email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Pressing Done hides the keyboard, drops focus and runs the same validation
                    // as an explicit submit. Returning false lets the default handling of the
                    // action run as well.
                    if (actionId==EditorInfo.IME_ACTION_DONE){
                        AppUtils.hideKeyboard(getActivity());
                        email.clearFocus();
                        submit();
                    }
                    return false;
                }
            });
        }
        // Applies the same keyboard hiding as the inner layout, triggered when the root view gains
        // focus.
        rootView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);

                }
            }
        });


        return  rootView;
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
