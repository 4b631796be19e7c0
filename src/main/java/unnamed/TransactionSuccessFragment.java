/*
 * Shows the result page after a transaction, filling a translated body template with the customer
 * name, id, currency and amount set through setTransactionDetails. One button pops every back
 * stack entry. The other also asks the hosting activity, through IndexCallback, to select item 3
 * before popping. As with the transaction form, a recreated instance with saved state goes back at
 * once, because its details are not saved.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.support.v4.content.ContextCompat;

import com.zenbetix.como.library.App;

import info.hoang8f.widget.FButton;

public class TransactionSuccessFragment extends ToolbarFragment {
	private View rootView;
	private SharedPreferences prefs;
	/**
	 * All three fields must be set before onActivityCreated, because String.replace throws
	 * NullPointerException on a null replacement.
	 */
	private String customerName, customerId, amount;
	
	//Set the information required for the transaction
	public void setTransactionDetails(String amount, String customerName, String customerId){
		this.amount = amount;
		this.customerName = customerName;
		this.customerId = customerId;
	}
	
	// The activity is created and ready to be used
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The transaction details are not saved to state, so a recreated page leaves instead of
        // filling the template with null values.
        if (savedInstanceState != null) {
        	getActivity().onBackPressed();
        	return;
        }
        
        // Apply custom theme color to view components
        if (App.themeManager != null) {
			applyThemeStyle(rootView , App.themeManager, title);
        }
        
        TextView successTextTitle = rootView.findViewById(R.id.title);
        successTextTitle.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs) , "@shop_success_title"));
        
        TextView successTextBody = rootView.findViewById(R.id.body);
        String successText = App.stringResolver.translate(AppUtils.getLanguage(prefs) , "@shop_success_body");
        // Each replace changes every occurrence of its placeholder. For example, a template "Paid
        // @CUSTOM_CURRENCY@ @CUSTOM_AMOUNT@" with currency HKD and amount "12.5" gives "Paid HKD
        // 12.5".
        successTextBody.setText(successText
        		.replace("@CUSTOM_NAME@",customerName)
        		.replace("@CUSTOM_ID@",customerId)
				.replace("@CUSTOM_CURRENCY@",prefs.getString("currency","HKD"))
        		.replace("@CUSTOM_AMOUNT@",amount));
        
        
        FButton buttonNewTransaction = rootView.findViewById(R.id.transaction_create_new_button);
        buttonNewTransaction.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs) , "@shop_success_new_transaction"));
        buttonNewTransaction.setShadowEnabled(false);
        buttonNewTransaction.setButtonColor(ContextCompat
        		.getColor(getActivity(), R.color.shop_red));
        buttonNewTransaction.setCornerRadius(0);
        buttonNewTransaction.setTextColor(ContextCompat
        		.getColor(getActivity(), R.color.white));
		    
	    buttonNewTransaction.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View view) {
				
				if(getFragmentManager() != null){
					// popBackStack is asynchronous, so the count does not drop during the loop.
					// Three entries queue three pops, which empties the stack.
					for (int i = 0; i < getFragmentManager().getBackStackEntryCount(); i++) {
						getFragmentManager().popBackStack();
					}
				}
			                 
			}
		});
	    
	    //Show the transaction history.
	    FButton buttonShowHistory = rootView.findViewById(R.id.transaction_show_history_button);
	    buttonShowHistory.setText(App.stringResolver.translate(AppUtils.getLanguage(prefs) , "@shop_success_record_button"));
	    buttonShowHistory.setShadowEnabled(false);
	    // Without a theme manager, the history button keeps FButton's own color.
	    if (App.themeManager != null)
	    	buttonShowHistory.setButtonColor(App.themeManager.getColor("Button_Sec"));
	    buttonShowHistory.setCornerRadius(0);
	    buttonShowHistory.setTextColor(ContextCompat
	    		.getColor(getActivity(), R.color.white));
	    
	    buttonShowHistory.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View view) {
				if(getActivity() != null){
					if(getFragmentManager() != null){
						((IndexCallback) getActivity()).onItemSelected(3);
				       for (int i = 0; i < getFragmentManager().getBackStackEntryCount(); i++) {
				            getFragmentManager().popBackStack();
				       }
					}
					
		        }
			                 
			}
		});

    }
    
    // First created.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The pan mode is set on the activity's window, as in TransactionFragment, and prefs feed
		// the language of every label here.
		getActivity().getWindow().setSoftInputMode(
        		WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);// Pan the window when the keyboard opens
		this.prefs = getActivity().getSharedPreferences(
                getActivity().getString(R.string.KEY), Context.MODE_PRIVATE);
		
	}
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        rootView = inflater.inflate(R.layout.hkshop_transaction_success, container, false);
        
		return rootView;
	}
}
