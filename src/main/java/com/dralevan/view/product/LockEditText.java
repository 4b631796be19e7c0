/*
 * An EditText that hides the keyboard, drops focus and calls submit on the attached
 * PersonalInfoFragment when the back key is released while the input method is showing; until
 * setFragment is called, back keys get no extra handling.
 */
package com.dralevan.view.product;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import unnamed.AppUtils;
import unnamed.PersonalInfoFragment;

public class LockEditText extends EditText {

    private PersonalInfoFragment fragment;
    public LockEditText(Context context) {
        super(context);
    }

    public LockEditText(Context context, AttributeSet attrs, int defStyleAttr ) {
        super(context, attrs, defStyleAttr);
    }

    public LockEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFragment(PersonalInfoFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && fragment != null) {
                AppUtils.hideKeyboard(fragment.getActivity());
                clearFocus();
                fragment.submit();
            }
        }

        // Every key, back included, is then handed to dispatchKeyEvent, whose result is returned.
        return super.dispatchKeyEvent(event);
    }
}
