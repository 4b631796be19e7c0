/*
 * Builds the settings screen. onCreateView reads the saved language, shows the package version,
 * and binds the notification switch to the "notification" preference, which defaults to true.
 * onActivityCreated applies theme colours and translated labels, then adds one button row per
 * language to mainLayout, drawing the current language as the primary button. Tapping a different
 * language saves it and then either finishes or re-creates the activity. position must come from
 * setPosition or saved state, or onActivityCreated stops after loading the theme.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.support.v4.content.ContextCompat;

import com.zenbetix.como.library.App;

import info.hoang8f.widget.FButton;

/**
 * Shows the app's version, the notification switch and a button for each language.
 */
public class SettingsFragment extends ManagedFragment{


	private String tag=SettingsFragment.class.getSimpleName();

	private SharedPreferences prefs;

	/**
	 * Read once in onCreateView and used only to highlight the current language's button.
	 */
	private String language;
	private View rootView;
	
	private ThemeColors theme;
	private StringResolver labels;

	private AppSettings languages;
	
	/**
	 * Serves as the loop counter; after the loop it equals labels.count(), which is why each
	 * listener captures its own copy.
	 */
	private int index;
	
	private LinearLayout mainLayout;
	private FButton rowButton;

	private int position=-1;

	private Switch notificationSwitch;
	private TextView languageLabel;
	private LinearLayout notificationRow;
	private TextView notificationLabel;
	private View divider;

	/**
	 * commit writes synchronously, so the new language is saved before the activity is finished or
	 * re-created. These three app ids finish the activity; any other id re-creates it.
	 */
	private void saveLanguage(String value) {
		SharedPreferences sharedPref = getActivity().
				getApplication().getSharedPreferences(getString(R.string.KEY), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("language", value);
		editor.commit();

		if (getActivity().getString(R.string.APPID).equals("com.example.demo.appbuilder")||
				getActivity().getString(R.string.APPID).equals("com.example.appbuilder.manager")||
				getActivity().getString(R.string.APPID).equals("com.example.mobilebuilder.manager"))
			getActivity().finish();
		else getActivity().recreate();
	}

	public void setPosition(int position){
		this.position=position;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (savedInstanceState!=null)
		{
			// A position set through setPosition takes precedence; the saved one is used only
			// while position is still -1.
			if (position==-1)
			{
				position= savedInstanceState.getInt("mPos");
			}
		}

		AppUtils.logEvent(tag, "onActivityCreated");
		theme=App.themeManager;
		labels=App.stringResolver;
		languages=App.appSettings;

		// Returning here leaves every label and language button unstyled and unadded.
		if (position==-1) return;
		
		// This app id hides the notification row and its divider.
		if (App.appCode.equals("com.example.retailcompany.store"))
		{
			notificationRow.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		}
		
		// Translations use the language stored in prefs at this moment.
		notificationLabel.setText(labels.translate(AppUtils.getLanguage(prefs), "@notificationSwitchLabel"));
		notificationLabel.setTextColor(theme.getColor("Font_main"));
		notificationLabel.setTypeface(App.appTypeface);

		
		divider.setBackgroundColor(theme.getColor("Navi_Line"));
		
		languageLabel.setText(labels.translate(AppUtils.getLanguage(prefs), "@settingLangSelect"));
		languageLabel.setTextColor(theme.getColor("Font_main"));
		languageLabel.setTypeface(App.appTypeface);
		
		// One button per entry. The bound comes from labels.count(), but each button's label and
		// value come from languages, so languages must hold at least that many entries.
		for(index=0;index<labels.count();index++)
		{
			
			// The row is inflated with rootView as parent for its layout parameters but not
			// attached; mainLayout.addView at the end of the loop adds it.
			final View row=getActivity().getLayoutInflater().inflate(R.layout.setting_row,(ViewGroup)rootView,false);
			rowButton=row.findViewById(R.id.moreButton);
			rowButton.setGravity(Gravity.CENTER);
			rowButton.setText(languages.getLabel(index));
			// Text size is in scaled pixels and the width of 270 is in pixels.
			rowButton.setTextSize(20);
			rowButton.setWidth(270);
			rowButton.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			
		    // The store branch colours the selected language with R.color.shop_blue and draws
		    // flat, square buttons; the default branch uses the theme's Button_Pri colour, a
		    // shadow of height 0 and a corner radius of 14.
		    switch (AppUtils.getAppId(getActivity())) {
			case "com.example.retailcompany.store":
			{
				if (languages.getValue(index).equals(this.language))
				{
					rowButton.setTextColor(theme.getColor("Button_Pri_Font"));
					rowButton.setButtonColor(ContextCompat.getColor(getActivity(), R.color.shop_blue));
				}
				else
				{
					rowButton.setTextColor(theme.getColor("Button_Sec_Font"));
					rowButton.setButtonColor(theme.getColor("Button_Sec"));
				}
				
				rowButton.setTypeface(App.appTypeface);
				
				
				rowButton.setShadowEnabled(false);
				rowButton.setCornerRadius(0);
				break;
			}
			default:
			{
				if (languages.getValue(index).equals(this.language))
				{
					rowButton.setTextColor(theme.getColor("Button_Pri_Font"));
					rowButton.setButtonColor(theme.getColor("Button_Pri"));
				}
				else
				{
					rowButton.setTextColor(theme.getColor("Button_Sec_Font"));
					rowButton.setButtonColor(theme.getColor("Button_Sec"));
				}
				
				rowButton.setTypeface(App.appTypeface);
				
				
				rowButton.setShadowColor(theme.getColor("Button_Sdw"));
				rowButton.setShadowEnabled(true);
				rowButton.setShadowHeight(0);
				
				rowButton.setCornerRadius(14);
				break;
			}
		    }
					
			// Button ids are the row indexes 0, 1, 2 and so on.
			rowButton.setId(index);
			
			// A final copy is needed for the listener, because the index field has moved on to
			// labels.count() by the time any click happens.
			final int rowIndex=index;
			
			 rowButton.setOnClickListener(new ThrottledClickListener() {
		        	
				@Override
		        public void onThrottledClick(View v) {		        	
		        	 // The language is read again from prefs at click time, so tapping the
		        	 // language already in use does nothing.
		        	 SharedPreferences prefs = getActivity().getApplication().getSharedPreferences(getActivity().getString(R.string.KEY), Context.MODE_PRIVATE);
		        	 String currentLanguage = AppUtils.getLanguage(prefs);
		        	 if (!currentLanguage.equals(languages.getValue(rowIndex)))
		        	 {
		        		 saveLanguage(languages.getValue(rowIndex));
		        	 }
		        }

		     });
			 
			 mainLayout.addView(row);

		}
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		prefs = getActivity().getApplication().getSharedPreferences(getString(R.string.KEY), Context.MODE_PRIVATE);

		language = AppUtils.getLanguage(prefs);
		
		rootView = inflater.inflate(R.layout.setting,container, false);
		
		// Shown when the package lookup fails; otherwise it becomes "v" plus the versionName.
		String versionNumber="v2.0.0 T";
		try {
			versionNumber="v"+getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView)rootView.findViewById(R.id.version_code)).setText(versionNumber);

		mainLayout=rootView.findViewById(R.id.LinearLayoutMain);
		notificationRow=rootView.findViewById(R.id.LinearLayout1);
		
		divider=mainLayout.findViewById(R.id.line);
		languageLabel=mainLayout.findViewById(R.id.Language);
		notificationLabel=mainLayout.findViewById(R.id.row_title);
		notificationSwitch=mainLayout.findViewById(R.id.switch1);
		
		// With no stored value the switch starts on.
		if (prefs.getBoolean("notification", true)==true)
			notificationSwitch.setChecked(true);
		else 
			notificationSwitch.setChecked(false);
		notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each toggle commits the new state at once.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("notification", isChecked);
				editor.commit();
			}
		});
		
		return rootView;
	}
	
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mPos", position);
	}

}
