/*
 * Shows the signed-in member's page: a profile picture from the current Facebook Profile, plus a
 * name and id read from SharedPreferences. It also offers rows that open the account screen, the
 * order list and a terms dialog, and a logout button. onCreate loads prefs, onCreateView inflates
 * the layout and caches the id text and logout button, and onActivityCreated fills and wires the
 * views, so it depends on both earlier callbacks having run. All navigation goes through the
 * hosting activity as a FragmentCallback. refreshProfile repeats the profile part, and this
 * fragment is handed to AccountInfoFragment as its listener.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.support.v4.content.ContextCompat;

import com.zenbetix.como.library.App;
import com.facebook.Profile;
import com.facebook.login.LoginManager;

import cn.pedant.SweetAlert.SweetAlertDialog;
import info.hoang8f.widget.FButton;

public class MemberInfoFragment extends ManagedFragment implements ChatLoadListener, AccountInfoListener {
	/**
	 * Set from getActivity() in onActivityCreated; each navigation call checks it for null first.
	 */
	private FragmentCallback host;
	/**
	 * -1 means "not set"; onCreate restores it from saved state only while it is still -1, so a
	 * value given through setPosition wins.
	 */
	private int position = -1;
	private ThemeColors theme;
	private TextView idText;
	private View rootView;
	private FButton logoutButton;
	/**
	 * Assigned in onCreate, which runs before onCreateView and onActivityCreated, so every read
	 * below sees it set.
	 */
	SharedPreferences prefs;
	private String tag = getClass().getSimpleName();
	private ScrollingBodyDialog termsDialog;



	@Override
	public void refreshProfile() {
		// Requires a current Profile, because profile is dereferenced here without a null check.
		Profile profile = Profile.getCurrentProfile();
		ImageView profileImage = rootView.findViewById(R.id.profile_image);
		// The requested picture is 40% of the stored screen width by 30% of its height; with the
		// defaults 720 and 1280 that is 288 by 384 pixels, cast down to int.
		if (profile.getProfilePictureUri( (int) (prefs.getInt("screenWidth", 720) * 0.4), (int) (prefs.getInt("screenHeight", 1280) * 0.3))!=null)
			App.imageRequestManager.load(profile.getProfilePictureUri( (int) (prefs.getInt("screenWidth", 720) * 0.4), (int) (prefs.getInt("screenHeight", 1280) * 0.3))).placeholder(R.drawable.loading).error(R.drawable.loading).centerCrop()
					.fit().into(profileImage);
		TextView name = rootView.findViewById(R.id.profile_name);
		name.setText(prefs.getString("Member_Name",""));
		// Shows "0" when no member id has been stored.
		idText.setText(prefs.getString("Member_id", "0"));
	}
	public void setPosition(int position) {
		this.position = position;
	}

	@Override
	public void onComplete(Object result) {
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Activities containing this fragment must implement its callbacks.
		this.host = (FragmentCallback) getActivity();
		theme = App.themeManager;
		// Both stored login flags must match; otherwise no row or button gets a listener and the
		// views keep their layout defaults.
		if(prefs.getString("FB_Login", App.noTokenKey).equals(App.haveProfileKey) && prefs.getBoolean("Fb_plus_Member_login", false)) {
			// Returning here also skips every listener below, not just the picture.
			if(Profile.getCurrentProfile()==null)
				return;
			Profile profile = Profile.getCurrentProfile();
			ImageView profileImage = rootView.findViewById(R.id.profile_image);
			if (profile.getProfilePictureUri( (int) (prefs.getInt("screenWidth", 720) * 0.4), (int) (prefs.getInt("screenHeight", 1280) * 0.3))!=null)
				App.imageRequestManager.load(profile.getProfilePictureUri( (int) (prefs.getInt("screenWidth", 720) * 0.4), (int) (prefs.getInt("screenHeight", 1280) * 0.3))).placeholder(R.drawable.loading).error(R.drawable.loading).centerCrop()
						.fit().into(profileImage);
			TextView name = rootView.findViewById(R.id.profile_name);
			name.setText(prefs.getString("Member_Name",""));
			idText.setText(prefs.getString("Member_id", "0"));
			LinearLayout accountData = rootView.findViewById(R.id.account_data);
			accountData.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
						// A new AccountInfoFragment is built on each tap with this fragment as its
						// listener, then pushed through host.onFragmentAction(true, fragment, 0).
						AccountInfoFragment accountFragment = new AccountInfoFragment();
						accountFragment.setTitle(MemberInfoFragment.this.getResources().getString(R.string.account_text));
						accountFragment.setListener(MemberInfoFragment.this);
						if (host != null)
							host.onFragmentAction(true, accountFragment, 0);
						}
			});
			LinearLayout purchaseRecord = rootView.findViewById(R.id.purchase_record);
			purchaseRecord.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {

					OrderListFragment orderFragment = new OrderListFragment();
					orderFragment.setTitle("購買記錄");
					if (host != null)
						host.onFragmentAction(true, orderFragment, 0);
				}
			});

			LinearLayout termsLayout = rootView.findViewById(R.id.terms_and_condition);
			termsLayout.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					// A fresh dialog is built on each tap and kept in termsDialog so its OK
					// listener can cancel that same instance.
					termsDialog = new ScrollingBodyDialog(getActivity(),
							android.R.style.Theme_Black);
					termsDialog.setCancelable(true);
					termsDialog.setTitle("服務條款!");

					termsDialog.setBody("服務條款服務條款服務條款服務條款服務條款服務條款服務條款服務條款" +
							"服務條款服務條款服務條款服務條款服務條款服務條款服務條款服務條款" +
							"服務條款服務條款服務條款服務條款服務條款服務條款服務條款服務條款" +
							"服務條款服務條款服務條款服務條款服務條款服務條款服務條款服務條款" +
							"服務條款服務條款服務條款服務條款服務條款服務條款服務條款服務條款");
					termsDialog.setPositiveText("確定");
					termsDialog.setPositiveListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							termsDialog.cancel();
						}
					});
					termsDialog.show();
				}
			});
			// Colours are resolved from resources against the activity, so this needs the fragment
			// to be attached.
			logoutButton.setButtonColor(ContextCompat.getColor(getActivity(), R.color.fbutton_color_reformabit));
			logoutButton.setShadowColor(ContextCompat.getColor(getActivity(), R.color.fbutton_shadowcolor_reformabit));
			logoutButton.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View view) {
					String appId = AppUtils.getAppId(MemberInfoFragment.this.getActivity());
					// Only the one listed app id takes the first branch; every other id falls to
					// the confirmation dialog.
					switch (appId) {
						case "com.example.sports.studio":
							// For this app id the first tap swaps the listener; it and later taps
							// call onItemSelected(8), and the logout dialog is never shown.
							logoutButton.setOnClickListener(new ThrottledClickListener() {
								@Override
								public void onThrottledClick(View v) {
									((IndexCallback) getActivity()).onItemSelected(8);
								}
							});
							((IndexCallback) getActivity()).onItemSelected(8);
							break;
						default:
							// The dialog's Cancel button only closes it; all logout work happens
							// in the confirm listener.
							final SweetAlertDialog logoutDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE);
							logoutDialog.setTitleText("Logout Account");
							logoutDialog.setConfirmText("Yes").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog dialog) {
									// On confirm, the code logs out of the Facebook SDK, records
									// the event, and clears the stored login prefs, in that order,
									// before restarting the activity.
									LoginManager.getInstance().logOut();
									AppUtils.logEvent("FbLogin", "YES");
									AppUtils.clearFbLoginPrefs(prefs.edit());
									dialog.cancel();
									AppUtils.restartActivity(getActivity());
								}

							}).showCancelButton(true).setCancelText("Cancel").show();
					}
				}
			});
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			if (position == -1)
				position = savedInstanceState.getInt("mPos");
		}
		// The prefs file name comes from the R.string.KEY resource and is opened private to the
		// app.
		prefs = getActivity().getSharedPreferences(getActivity().getString(R.string.KEY), Context.MODE_PRIVATE);

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.m_general_myinfo_view, container, false);
		logoutButton = rootView.findViewById(R.id.logout_button);
		// Cached here because onActivityCreated and refreshProfile both write to it later.
		idText = rootView.findViewById(R.id.profile_id);
		return rootView;
	}



	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Serialize the current position.
		super.onSaveInstanceState(savedInstanceState);
		// Written under "mPos", the key onCreate reads back.
		savedInstanceState.putInt("mPos", position);

	}

}
