/*
 * Runs a Facebook login and hands the resulting access token to an FbLoginTask. onCreate starts a
 * ProfileChangeTracker and opens the shared preferences. onCreateView inflates either the login
 * layout, with its button hidden, or a service_block_page layout when the Facebook SDK is not
 * initialized. onActivityCreated uses the "FB_Login" and "Fb_plus_Member_login" preferences to
 * decide between showing the login button and starting the task at once with the current token.
 * The order matters, because prefs must be set in onCreate before onActivityCreated and the login
 * callbacks read or write it.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zenbetix.como.library.App;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.Arrays;

/**
 * Fragment handling the Facebook login.
 *
 */
public class FacebookLoginFragment extends ManagedFragment {

	View rootView;
	LoginButton loginButton;
	CallbackManager callbackManager;
	SharedPreferences prefs;
	private ProfileChangeTracker tracker;
	private int position;
	private ThemeColors theme;
	private StringResolver labels;
	private String apiUrl;
	private String appId;
	private String loginKey;
	private String tag = this.getClass().getSimpleName();
	private FbLoginTask loginTask;	

	/**
	 * onActivityCreated later replaces theme, labels, apiUrl and appId with values from App, so of
	 * these arguments only position and loginKey keep what is passed here.
	 */
	public void configure(int position, ThemeColors theme, StringResolver labels, String apiUrl,
			String appId, String loginKey) {
		this.position = position;
		this.theme = theme;
		this.labels = labels;
		this.apiUrl = apiUrl;
		this.appId = appId;
		this.loginKey = loginKey;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	
		this.theme = App.themeManager;
		this.labels = App.stringResolver;
		this.apiUrl = App.apiBaseUrl;
		this.appId = App.appCode;

		// When the SDK is not initialized, none of this runs, which matches the service_block_page
		// layout inflated in onCreateView.
		if (FacebookSdk.isInitialized()) {
			// check token
			if (!prefs.getString("FB_Login", App.noTokenKey).equals(App.haveProfileKey)
					|| prefs.getBoolean("Fb_plus_Member_login", false)) {
				// not loged in before
				loginButton.setFragment(this);
				// The button path runs when the stored "FB_Login" value differs from
				// App.haveProfileKey or "Fb_plus_Member_login" is true; because of setFragment
				// above, the login activity's result is delivered to this fragment's
				// onActivityResult.
				loginButton.setReadPermissions(Arrays.asList(
						"public_profile", "email", "user_birthday"));
				// callbackManager is created only on this branch, and onActivityResult forwards
				// results to it; onDestroy clears it.
				callbackManager = CallbackManager.Factory.create();
				loginButton.registerCallback(callbackManager,
						new FacebookCallback<LoginResult>() {

							@Override
							public void onCancel() {
								// Both cancel and error store App.noTokenKey under "FB_Login";
								// commit writes synchronously.
								Toast.makeText(getActivity(), "Canceled",
										Toast.LENGTH_SHORT).show();
								
								SharedPreferences.Editor editor = prefs
										.edit();
								editor.putString("FB_Login",
										App.noTokenKey);
								editor.commit();
							}

							@Override
							public void onError(FacebookException error) {
								error.printStackTrace();
								Toast.makeText(getActivity(),
										"Please Retry.", Toast.LENGTH_SHORT)
										.show();

								SharedPreferences.Editor editor = prefs
										.edit();
								editor.putString("FB_Login",
										App.noTokenKey);
								editor.commit();
							}

							@Override
							public void onSuccess(
									LoginResult loginResult) {
								SharedPreferences.Editor editor = prefs
										.edit();
								// A successful login stores App.tokenKey, not App.haveProfileKey,
								// and then starts the task only when the device is online.
								editor.putString("FB_Login",
										App.tokenKey);
								editor.commit();
								
								if (AppUtils.isOnline(getActivity())) {
									loginTask = new FbLoginTask(getActivity(), loginResult.getAccessToken(),theme);									
									loginTask.execute();
								} else {
									AppUtils.showLoadingNoNetworkDialog(getActivity());
								}								
							}
						});
				// The button becomes visible only here; onCreateView hid it.
				loginButton.setVisibility(View.VISIBLE);
			} else {
				// The stored state says a profile is already known, so no login is shown and the
				// SDK's current token goes straight to the task.
				if (AppUtils.isOnline(getActivity())) {
					loginTask=new FbLoginTask(getActivity(), AccessToken.getCurrentAccessToken(), theme);
					loginTask.execute();
				} else {
					AppUtils.showLoadingNoNetworkDialog(getActivity());
				}
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the login activity's result to the Facebook SDK, which then calls one of the
		// three callbacks above.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The tracker exists only when the SDK is initialized, which is why onDestroy checks it
		// for null.
		if (FacebookSdk.isInitialized()) {
			tracker = new ProfileChangeTracker(this);
			tracker.startTracking();
		}
		prefs = getActivity().getSharedPreferences(
				getActivity().getString(R.string.KEY),
				Context.MODE_PRIVATE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		if (FacebookSdk.isInitialized()) {
			rootView = inflater.inflate(R.layout.fb_login, container,
					false);
			loginButton = rootView
					.findViewById(R.id.login_button);
			loginButton.setVisibility(View.GONE);
			// mPos is restored only on the SDK path; otherwise position keeps its current value.
			if (savedInstanceState != null) {
				position = savedInstanceState.getInt("mPos");
			}
		} else {
			rootView = inflater.inflate(R.layout.service_block_page,
					container, false);
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stopping the tracker ends token-change callbacks after destruction; the running task is
		// cancelled with interruption allowed.
		if (tracker != null) {
			tracker.stopTracking();
			tracker = null;
		}
		callbackManager = null;
		
		if (loginTask!=null) 
		{
			loginTask.cancel(true);
			loginTask = null;
		}
	}
	
	/**
	 * Reacts to token changes. A null current token, meaning logout, clears the Facebook login
	 * preferences through AppUtils and restarts the activity. It uses the outer fragment's prefs
	 * and getActivity.
	 */
	class ProfileChangeTracker extends AccessTokenTracker {
		FacebookLoginFragment owner;
		
		public ProfileChangeTracker(
				FacebookLoginFragment ownerFragment){
			this.owner=ownerFragment;
		}
		
		@Override
		protected void onCurrentAccessTokenChanged(
				AccessToken oldAccessToken, AccessToken currentAccessToken) {
			// clear preference if logout
				if(currentAccessToken==null){
					AppUtils.logEvent("FbLoginFragment", "onLogout catched");
					SharedPreferences.Editor editor=prefs.edit();
					AppUtils.clearFbLoginPrefs(editor);
					AppUtils.restartActivity(getActivity());
				}
		}

	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only position is saved; the other fields are filled again from App in onActivityCreated.
		outState.putInt("mPos", position);
	}

}
