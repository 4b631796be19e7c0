// Replacement for the CreditCardEntry library's
// com.devmarvel.creditcardentry.library.CreditCardForm (no registry here serves it): a row of three
// fields, card number, expiry (MM/YY) and security code (CVV). The card is valid when the number
// passes the Luhn check, the expiry month is not past and the security code has 3 or 4 digits.
package com.devmarvel.creditcardentry.library;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Calendar;

/**
 * Lays the three fields out at widths of 3:1:1 and checks them on the device. Spaces and dashes
 * are stripped from the card number, which must then be 12 to 19 digits long. The expiry reads YY
 * as 20YY, so 07/31 is July 2031 and stays good through that month.
 */
public class CreditCardForm extends LinearLayout {
    private final EditText cardNumber;
    private final EditText expDate;
    private final EditText securityCode;

    public CreditCardForm(Context context) {
        this(context, null);
    }

    public CreditCardForm(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        cardNumber = addField(context, "Card number", InputType.TYPE_CLASS_NUMBER, 3f);
        expDate = addField(context, "MM/YY", InputType.TYPE_CLASS_DATETIME, 1f);
        securityCode = addField(context, "CVV", InputType.TYPE_CLASS_NUMBER, 1f);
    }

    private EditText addField(Context context, String hint, int inputType, float weight) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setInputType(inputType);
        addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return field;
    }

    public void setCardNumber(String number, boolean nextField) {
        cardNumber.setText(number);
        if (nextField) {
            expDate.requestFocus();
        }
    }

    public void setExpDate(String expiry, boolean nextField) {
        expDate.setText(expiry);
        if (nextField) {
            securityCode.requestFocus();
        }
    }

    public void setSecurityCode(String code, boolean nextField) {
        securityCode.setText(code);
    }

    public boolean isCreditCardValid() {
        return luhnValid(cardNumber.getText().toString().replaceAll("[ -]", ""))
                && expiryValid(expDate.getText().toString().trim())
                && securityCode.getText().toString().trim().matches("\\d{3,4}");
    }

    private static boolean luhnValid(String number) {
        if (!number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        boolean doubled = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = number.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }

    /** MM/YY, good until the end of that month. */
    private static boolean expiryValid(String expiry) {
        if (!expiry.matches("\\d{2}/\\d{2}")) {
            return false;
        }
        int month = Integer.parseInt(expiry.substring(0, 2));
        int year = 2000 + Integer.parseInt(expiry.substring(3));
        if (month < 1 || month > 12) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        int thisMonth = now.get(Calendar.MONTH) + 1;
        return year > thisYear || (year == thisYear && month >= thisMonth);
    }
}
