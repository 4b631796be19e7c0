/*
 * Builds a slide-out navigation drawer inside a fragment from the shared navigation model, app
 * theme and icon data, and forwards item clicks to the hosting activity. onCreateView must run
 * first: it loads preferences and creates the four parallel lists that onActivityCreated fills
 * while it adds drawer items. Each drawer item's identifier is its navigation index, and the lists
 * keep the same index, so a click can ask the pager adapter to create the matching fragment. The
 * built drawer's slider view is placed into the fragment's own layout rather than attached to the
 * activity window.
 */
package unnamed;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenbetix.como.library.App;
import com.dralevan.SecondStage.MainActivity;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerFragment extends Fragment {
	
	/**
	 * Built at the end of onActivityCreated from the parallel lists; clicks call its
	 * createFragment with the clicked item's navigation index.
	 */
	public TabPagerAdapter adapter;

	private View contentView;
	
	/**
	 * Replaced with the hosting activity on every drawer click, so a value passed to setListener
	 * is overwritten as soon as an item is clicked.
	 */
	private FragmentCallback listener;
	
	private Drawer drawer;
	
	private static String titleKey = "title";
	
	/**
	 * Parallel lists indexed by navigation position, so entry i in each describes navigation item
	 * i; created in onCreateView and filled in onActivityCreated.
	 */
	List<String> actionTypes;
	List<String> viewTypes;
	List<String> contents;		
	List<String> names;
	
	/**
	 * Loaded in onCreateView; onActivityCreated reads login flags and the language from it.
	 */
	private SharedPreferences preferences;
 
	  /**
	   * Stores the title in the arguments bundle under titleKey.
	   */
	  public static NavigationDrawerFragment newInstance(String title) {
	    NavigationDrawerFragment fragment = new NavigationDrawerFragment();
	    Bundle extras = new Bundle();
	    extras.putString(titleKey, title);
	    fragment.setArguments(extras);
	    return fragment;
	  }
	  
	  public void setListener(FragmentCallback listener) {
		  this.listener = listener;
	  }
	  
		/**
		 * Chooses logged-in or logged-out navigation items, adds a drawer item per entry from
		 * index 4 onward, builds the adapter and click handling, then inserts the drawer slider
		 * into the fragment layout.
		 */
		@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		DrawerBuilder builder = new DrawerBuilder()
                                .withActivity(getActivity())
                                .withTranslucentStatusBar(false)
								.withSliderBackgroundColor(App.themeManager.getColor("Navi_Bg"));
		
		String listTextColor = App.themeManager.getColorHex("Header_Font"); 
		// Inserting "80" after the leading '#' turns a colour like "#336699" into "#80336699", the
		// same colour at alpha 0x80 (about half opacity).
		int listSelectedColor = Color.parseColor(new StringBuilder(listTextColor).insert(1, "80").toString());

		AppUtils.logEvent("LEFT_DRAWER_MODE", "body");
				
		// For the one excluded app id no items are added, and the adapter below is still built
		// from empty lists.
		if (!AppUtils.getAppId(getActivity()).equals("com.zenbetix.sports.reformabit")) {
			if (App.navigation.enabled) {
				switch (AppUtils.getAppId(getActivity())) {
			    default:
			    {
					// Because && binds tighter than ||, this reads as (Facebook profile and
					// Facebook-plus login) or shop member login; the shop flag alone is enough.
					if (preferences.getString("FB_Login", App.noTokenKey).equals(App.haveProfileKey) && preferences.getBoolean("Fb_plus_Member_login", false) || preferences.getBoolean("HKShop_Member_login", false)) {
			    		AppUtils.logEvent("MainActivity", "AfterLogin");
			    		 App.navigation.setMode(CategoryIndex.LOGGED_IN);
			    		 App.navigation.setItems(App.navigation.getLoggedInItems());
			    	} else {
			    		AppUtils.logEvent("MainActivity", "BeforeLogin");
			    		 App.navigation.setMode(CategoryIndex.LOGGED_OUT);
			    		 App.navigation.setItems(App.navigation.getLoggedOutItems());
			    	}
					
					// Four empty placeholders keep list indices aligned with navigation indices,
					// since drawer items start at navigation index 4.
					for (int i = 0; i < 4; i++) {
						actionTypes.add("");
						viewTypes.add("");
						contents.add("");		
						names.add("");
					}
					
					 for (int i = 4; i < App.navigation.getLength(); i++) {
						 String iconId = App.navigation.getIconId(i); 
						 String label = App.navigation.getLabel(i);
				    	// The icon is stored as Base64 text, decoded to bytes here and then to a
				    	// bitmap for the item.
				    	byte[] decoded = Base64.decode(App.iconStore.getIconData(iconId), Base64.DEFAULT);
				    	
						// The identifier is the navigation index i, which the click handler casts
						// back to int to look up the list entries and create the fragment.
						builder.addDrawerItems(new PrimaryDrawerItem()
							  			.withName(App.stringResolver.translate(AppUtils.getLanguage(preferences), label))
							  			.withTypeface(App.appTypeface)
						  	  			.withTextColor(App.themeManager.getColor("Font_Navi_List"))
						  	  			.withSelectedTextColor(App.themeManager.getColor("Font_Navi_List"))
						  	  			.withIcon(new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(decoded, 0, decoded.length)))
						  	  			.withIconColor(App.themeManager.getColor("Font_Navi_List"))
						  	  			.withSelectedIconColor(App.themeManager.getColor("Font_Navi_List"))
						  	  			.withIconTintingEnabled(true)
						  	  			.withSelectedColor(App.themeManager.getColor("Navi_Bg"))
						  	  			.withIdentifier((long) i));
						String navAction = App.navigation.getNavAction(i);
						
					 	// The item's nav action is mapped to the action and view types, and the
					 	// item id becomes its content, all stored at index i.
					 	actionTypes.add(App.navConfig.getActionType(navAction));
					 	viewTypes.add(App.navConfig.getViewType(navAction));
					 	contents.add(App.navigation.getItemId(i));		
					 	names.add(App.navigation.getLabel(i));
			    	}
					break;
			    }
				// This app id uses bundled drawable resources from MainActivity instead of Base64
				// icon data, with separate arrays for logged-in and logged-out modes.
				case "com.zenbetix.retailcompany.hkshopcom":
				{
					int tabIcons[];
					if (preferences.getString("FB_Login", App.noTokenKey).equals(App.haveProfileKey) && preferences.getBoolean("Fb_plus_Member_login", false) || preferences.getBoolean("HKShop_Member_login", false)) {
						AppUtils.logEvent("MainActivity", "AfterLogin");
						 App.navigation.setMode(CategoryIndex.LOGGED_IN);
						 App.navigation.setItems(App.navigation.getLoggedInItems());
						 tabIcons = MainActivity.loggedInTabIcons;
					} else {
						AppUtils.logEvent("MainActivity", "BeforeLogin");
						 App.navigation.setMode(CategoryIndex.LOGGED_OUT);
						 App.navigation.setItems(App.navigation.getLoggedOutItems());
						 tabIcons = MainActivity.loggedOutTabIcons;
					}
					
					for (int i = 0; i < 4; i++) {
						actionTypes.add("");
						viewTypes.add("");
						contents.add("");		
						names.add("");
					}
					for (int i = 4; i < App.navigation.getLength(); i++) {
						 String iconId = App.navigation.getIconId(i); 
						 String label = App.navigation.getLabel(i);
						// Icon arrays are offset by one from navigation indices: item 4 uses
						// tabIcons[5], so each array must be longer than the navigation length.
						builder.addDrawerItems(new PrimaryDrawerItem()
	  			  			.withName(App.stringResolver.translate(AppUtils.getLanguage(preferences), label))
	  			  			.withTypeface(App.appTypeface)
	  			  			.withTextColor(App.themeManager.getColor("Font_Navi_List"))
	  			  			.withSelectedTextColor(App.themeManager.getColor("Font_Navi_List"))
	  			  			.withIcon(new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), tabIcons[i+1])))
	  			  			.withIconColor(App.themeManager.getColor("Font_Navi_List"))
	  			  			.withSelectedIconColor(App.themeManager.getColor("Font_Navi_List"))
	  			  			.withIconTintingEnabled(true)
	  			  			.withSelectedColor(App.themeManager.getColor("Navi_Bg"))
	  			  			.withIdentifier((long) i));
						
						String navAction = App.navigation.getNavAction(i);
						
						actionTypes.add(App.navConfig.getActionType(navAction));
						viewTypes.add(App.navConfig.getViewType(navAction));
						contents.add(App.navigation.getItemId(i));		
						names.add(App.navigation.getLabel(i));
					}
					break;
				}
			 }
			} else {		
				for (int i = 0; i < 4; i++) {
					actionTypes.add("");
					viewTypes.add("");
					contents.add("");		
					names.add("");
				}
				
				switch (AppUtils.getAppId(getActivity())) {
			    default:
			    {
			    	for (int i = 4; i < App.navigation.getLength(); i++) {
						 String iconId = App.navigation.getIconId(i); 
						 String label = App.navigation.getLabel(i);
				    	byte[] decoded = Base64.decode(App.iconStore.getIconData(iconId), Base64.DEFAULT);
						builder.addDrawerItems(new PrimaryDrawerItem()
	  			  			.withName(App.stringResolver.translate(AppUtils.getLanguage(preferences), label))
	  			  			.withTypeface(App.appTypeface)
	  			  			.withTextColor(App.themeManager.getColor("Font_Navi_List"))
	  			  			.withSelectedTextColor(App.themeManager.getColor("Font_Navi_List"))
	  			  			.withIcon(new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(decoded, 0, decoded.length)))
	  			  			.withIconColor(App.themeManager.getColor("Font_Navi_List"))
	  			  			.withSelectedIconColor(App.themeManager.getColor("Font_Navi_List"))
	  			  			.withIconTintingEnabled(true)
	  			  			.withSelectedColor(App.themeManager.getColor("Navi_Bg"))
	  			  			.withIdentifier((long) i));
						String navAction = App.navigation.getNavAction(i);
						
						 actionTypes.add(App.navConfig.getActionType(navAction));
						 viewTypes.add(App.navConfig.getViewType(navAction));
						 contents.add(App.navigation.getItemId(i));		
						 names.add(App.navigation.getLabel(i));
			    	}
			    	break;
			    }
			    // This branch always uses the logged-in icon array, whatever the login state.
			    case "com.zenbetix.retailcompany.hkshopcom":
			    {
			    	for (int i = 4; i < App.navigation.getLength(); i++) {
						 String iconId = App.navigation.getIconId(i); 
						 String label = App.navigation.getLabel(i);
						builder.addDrawerItems(new PrimaryDrawerItem()
	  			  			.withName(App.stringResolver.translate(AppUtils.getLanguage(preferences), label))
	  			  			.withTypeface(App.appTypeface)
	  			  			.withTextColor(App.themeManager.getColor("Font_Navi_List"))
	  			  			.withSelectedTextColor(App.themeManager.getColor("Font_Navi_List"))
	  			  			.withIcon(new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), MainActivity.loggedInTabIcons[i+1])))
	  			  			.withIconColor(App.themeManager.getColor("Font_Navi_List"))
	  			  			.withSelectedIconColor(App.themeManager.getColor("Font_Navi_List"))
	  			  			.withIconTintingEnabled(true)
	  			  			.withSelectedColor(App.themeManager.getColor("Navi_Bg"))
	  			  			.withIdentifier((long) i));
						
						String navAction = App.navigation.getNavAction(i);
						
						actionTypes.add(App.navConfig.getActionType(navAction));
						viewTypes.add(App.navConfig.getViewType(navAction));
						contents.add(App.navigation.getItemId(i));		
						names.add(App.navigation.getLabel(i));
					}
					break;
			    }
				}
			}
		}
		
		// The adapter receives the filled lists and shared app services; it must exist before any
		// click, since the handler calls createFragment on it.
		adapter = new TabPagerAdapter (getActivity(), preferences, AppUtils.getAppId(getActivity()), getFragmentManager(), actionTypes, viewTypes, contents, names, App.themeManager, App.stringResolver, App.contactRepository, App.navigation, App.appSettings, App.navConfig, App.loaderMode, App.apiBaseUrl, App.appCode);
		
		AppUtils.logEvent("LEFT_DRAWER_MODE", "onClick");
		
		builder.withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {

			@Override
	        public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
	        	// The cast throws if the hosting activity does not implement FragmentCallback.
	        	listener = (FragmentCallback) getActivity();
	        	
	        	if (drawerItem != null) {
	        		// Identifier 999 is reserved for a web page item and is sent to the listener
	        		// with the flag true and index 0 instead of going through the adapter.
	        		if (drawerItem.getIdentifier() == 999L) { // item 999 opens the web page
		        		WebViewFragment webViewFragment = WebViewFragment.newInstance("https://www.vendor.example/hk/", App.themeManager.getColor("Header_Font"), App.themeManager.getColor("Header"));
		        		if (listener != null) {
		        			listener.onFragmentAction(true, webViewFragment, 0);
		        			return false;
		        		}
		        	} else {
		        		
		                // Before switching sections the back stack is cleared, unless its bottom
		                // entry's name is contained in RegisterFragment's simple name, in which
		                // case the click is ignored.
		                if (getFragmentManager().getBackStackEntryCount() > 0) {  
		                     String bottomEntryName = getFragmentManager().getBackStackEntryAt(0).getName();  
		                     AppUtils.logEvent("bottomEntryName", bottomEntryName);
		                     if (RegisterFragment.class.getSimpleName().contains(bottomEntryName)) {
		                    	 return false;
		                     } else {
		                         // Requests one pop per entry counted here, so all entries present
		                         // at click time are removed.
		                         for(int j=0; j<getFragmentManager().getBackStackEntryCount(); j++) {  
		                             getFragmentManager().popBackStack();    
		                         }  
		                     }
		                }  
		                
		            	// The flag false marks an adapter-created section; the index passed along
		            	// is the clicked navigation index.
		            	if (listener != null) {
		            		listener.onFragmentAction(false, adapter.createFragment((int) drawerItem.getIdentifier()), (int) drawerItem.getIdentifier());
		            	}
		        	} 
	        	}
	        	// Every path returns false, including a 999 click with no listener, which does
	        	// nothing.
	        	return false;
	        }

		});
		
		// Restores drawer state such as the selection from a saved bundle, if one was given.
		builder.withSavedInstance(savedInstanceState);
		
		// buildView creates the drawer without attaching it to the activity, which is why its
		// slider is added to rootView below.
		drawer = builder.buildView();
		// Clears any initial selection so no item shows as selected on start.
		drawer.deselect();
		
		((ViewGroup) contentView.findViewById(R.id.rootView)).addView(drawer.getSlider());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);}

	/**
	 * Runs before onActivityCreated, so preferences and the lists exist when the drawer is built.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	      Bundle savedInstanceState) {
		preferences = getActivity().getSharedPreferences(getString(R.string.KEY), Context.MODE_PRIVATE);
			    
	    contentView = inflater.inflate(R.layout.fragment_simple_sample, container, false);
   
     	// Recreated on each view creation, so items from an earlier view are not kept.
     	actionTypes = new ArrayList<String>();
		viewTypes = new ArrayList<String>();
		contents = new ArrayList<String>();		
		names = new ArrayList<String>();
		return contentView;
	}
	
	/**
	 * Depends on onActivityCreated having built the drawer; the drawer writes its state into
	 * outState before the superclass saves it.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(drawer.saveInstanceState(outState));
	}
}
