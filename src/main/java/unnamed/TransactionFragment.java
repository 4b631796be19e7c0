/*
 * Shows a transaction entry form for the customer given through setCustomerInfo: the shop name,
 * the customer's name and id, today's date and an amount field. The labels are translated using
 * the language stored in prefs. Confirm parses the amount as a BigDecimal and, if it parses, opens
 * a ConfirmTransactionFragment with the customer and amount; otherwise a warning toast appears.
 * onCreate loads prefs and onCreateView inflates rootView, and onActivityCreated relies on both.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.support.v4.content.ContextCompat;

import com.zenbetix.como.library.App;

import info.hoang8f.widget.FButton;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TransactionFragment extends ToolbarFragment {
	private String customerId;
	private EditText amountField;
	private String customerName;
	private View rootView;
	private SharedPreferences prefs;
	private String tag = getClass().getSimpleName();
	
	//Set the information required for the transaction
	public void setCustomerInfo(String customerId, String customerName){
		this.customerId = customerId;
		this.customerName = customerName;
	}
	
	// The activity is created and ready to be used
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The customer fields are not saved to state, so a recreated instance leaves with a back
        // press instead of building the form with null values.
        if (savedInstanceState != null) {
        	getActivity().onBackPressed();
        	return;
        }
        
        // Apply custom theme color to view components
        if (App.themeManager != null) {
			applyThemeStyle(rootView , App.themeManager, title);
        }
        
        TextView shopName = rootView.findViewById(R.id.shop_name);
        shopName.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs) , "@shop_name"));
        
        TextView shopNameField = rootView.findViewById(R.id.shop_name_field);
        // The English vendor name is used unless the language contains "zh" and not "en". For
        // example, "zh-TW" gives the ZH name, while "en", "fr" or a value containing both gives
        // the EN name.
        if(AppUtils.getLanguage(prefs).contains("en") || !AppUtils.getLanguage(prefs).contains("zh"))
        	shopNameField.setText(prefs.getString("vendorNameEN", "My Shop"));
        else 
        	shopNameField.setText(prefs.getString("vendorNameZH", "My Shop"));
        
        TextView customerNameTextView = rootView.findViewById(R.id.customer_name);
        customerNameTextView.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs) , "@shop_customer_name"));
        TextView customerNameField = rootView.findViewById(R.id.customer_name_field);
        customerNameField.setText(customerName);
        
        TextView customerIdTextView = rootView.findViewById(R.id.customer_id);
        customerIdTextView.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs) , "@shop_customer_id"));
        TextView customerIdField = rootView.findViewById(R.id.customer_id_field);
        customerIdField.setText(customerId);
        
        TextView transactionDate = rootView.findViewById(R.id.transaction_date);
        transactionDate.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs) , "@shop_transaction_date"));
        TextView transactionDateField = rootView.findViewById(R.id.transaction_date_field);
        // Locale.ENGLISH keeps the yyyy-MM-dd digits the same on any device locale. The date is
        // the device's current day when the view is built.
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        transactionDateField.setText(sdf.format(new Date()));
        
        TextView transactionAmount = rootView.findViewById(R.id.transcation_amount);
        transactionAmount.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs) , "@shop_transaction_amount"));
        amountField = rootView.findViewById(R.id.transcation_amount_field);
        
        TextView amountUnit = rootView.findViewById(R.id.transcation_amount_unit);
		// The currency unit comes from prefs, with "HKD" used when no "currency" value is stored.
		amountUnit.setText(prefs.getString("currency","HKD"));
        
        FButton confirmButton = rootView.findViewById(R.id.transaction_confirm_button);
        confirmButton.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs) , "@shop_confirm_button"));
	    confirmButton.setShadowEnabled(false);
	    confirmButton.setButtonColor(ContextCompat
	    		.getColor(getActivity(), R.color.shop_blue));
	    confirmButton.setCornerRadius(0);
	    confirmButton.setTextColor(ContextCompat
	    		.getColor(getActivity(), R.color.white));
	    
	    confirmButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View view) {
				// Confirm does nothing unless both customer fields were set. An empty amount still
				// passes this check and fails in the BigDecimal parse, which shows the toast.
				if(customerId != null && customerName != null && amountField.getText().toString() != null){
					try{
						// BigDecimal accepts text such as "12.50", "-3" or "1e2", and throws
						// NumberFormatException on "", "12,50" or "abc".
						BigDecimal amount = new BigDecimal(amountField.getText().toString());
						ConfirmTransactionFragment fragment = new ConfirmTransactionFragment();
						fragment.setTitle(App.stringResolver.translate(AppUtils.getLanguage(prefs) , "@shop_confirmation_title_name"));
						// The amount is passed on as the text of its double value. For example,
						// "12.50" becomes "12.5" and "1e2" becomes "100.0".
						fragment.setTransactionInfo(customerId, customerName, String.valueOf(amount.doubleValue()));
						FragmentCallback callback = (FragmentCallback) getActivity(); 
						// The confirmation page is opened only when the hosting activity is
						// present.
						if(callback != null)
							callback.onFragmentAction(true, fragment, 0);
					}
					catch(NumberFormatException ne){
						ne.printStackTrace();
						Toast.makeText(getActivity(), 
								App.stringResolver.translate(AppUtils.getLanguage(prefs) , "@shop_input_warn"), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
    }
    
    // First created.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This soft input mode is set on the activity's window, so it stays in effect for the
		// other fragments of that activity.
		getActivity().getWindow().setSoftInputMode(
        		WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);// Pan the window when the keyboard opens
		this.prefs = getActivity().getSharedPreferences(
                getActivity().getString(R.string.KEY), Context.MODE_PRIVATE);
	}
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        rootView = inflater.inflate(R.layout.hkshop_transaction, container, false);
        
		return rootView;
	}
    
}
