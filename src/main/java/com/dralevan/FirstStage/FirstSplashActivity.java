/*
 * Runs the app's launch screen: it records the screen size, reports a first install to the server
 * on a background thread, seeds or refreshes stored settings, and then shows either a login form
 * or an animated splash screen, depending on the app id. onCreate leads to initialize, which ends
 * in showSplash or showLogin. showSplash starts a SplashLoader after a delay, and onDeviceAction
 * shows the bundled, remote or promotional splash images before calling the listener's onCancel.
 * For one app id, a camera permission check decides the path, looping through the permission
 * request, the settings screen and recreate() until the permission is granted. The shared
 * preferences and their editor, the loader, the login task and the handler are held in fields so
 * that the lifecycle methods can cancel pending work.
 */
package com.dralevan.FirstStage;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenbetix.como.library.App;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.dralevan.utility.firebase.MyFirebaseInstanceIdService;

import info.hoang8f.widget.FButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;

import unnamed.AppUtils;
import android.support.v4.content.ContextCompat;
import unnamed.DeviceActionListener;
import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;
import unnamed.JsonFetcher;
import cn.pedant.SweetAlert.SweetAlertDialog;
import unnamed.LoginTask;
import unnamed.NoNetworkDialog;
import android.support.v4.app.ActivityCompat;
import unnamed.R;
import unnamed.SplashLoader;
import unnamed.ThrottledClickListener;

public class FirstSplashActivity extends Activity implements DeviceActionListener
{
	/**
	 * Left empty, so this activity takes no action when a listener step reports that it has ended.
	 */
	@Override
	public void onCancel()
	{
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only returns from the app-details settings screen, opened from the camera warning
        // dialog, match this code; recreating reruns onCreate so the permission is checked again.
        if (requestCode == settingsRequestCode)
        {
            recreate();
        }
    }
	
	/**
	 * Used as the tag for AppUtils.logEvent calls, including the one made from the install-report
	 * thread.
	 */
	private String className = getClass().getSimpleName();
	private LoginTask loginTask;
	private SharedPreferences preferences;
	private SharedPreferences.Editor preferencesEditor;
	private ImageView splashImage;
    private FirebaseAnalytics firebaseAnalytics;
	private SplashLoader loadTask;
	/**
	 * Kept in a field so onDestroy can drop the delayed runnable that would otherwise start the
	 * SplashLoader after the activity is gone.
	 */
	private final Handler splashHandler = new Handler();
	private EditText loginField,passwordField;
	/**
	 * Request codes matched in onRequestPermissionsResult and onActivityResult; they only need to
	 * differ from each other.
	 */
	private final int cameraPermissionRequestCode = 999;
	private final int settingsRequestCode = 888;

	@Override
	public void onBackPressed()
	{
		// The running SplashLoader is cancelled before the activity finishes, so it does not keep
		// working for a closed screen.
		cancelLoading();
		super.onBackPressed();
		System.gc();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // When this activity is not the root of its task, it finishes at once and none of the
        // setup below runs.
        if (!isTaskRoot()) {
            finish();
            return;
        }
		
		// Shows a short toast whenever the configured API URL contains the character 9.
		if (AppUtils.apiUrl.contains("9")) {
            Toast.makeText(this, "API9 Testing", Toast.LENGTH_SHORT).show();
        }

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		preferences = getSharedPreferences(getString(R.string.KEY), MODE_PRIVATE);
		switch (AppUtils.getAppId(this)) {
			case "com.zenbetix.retailcompany.hkshopcom":
                // On the shop app's first launch, the camera permission is requested and the flag
                // is cleared before the answer arrives; initialize then runs from
                // onRequestPermissionsResult instead of here. If the permission is already
                // granted, the flag stays true and this check repeats on the next launch.
                if (preferences.getBoolean("HKfirstTimeOperation",true)) {
                    if (ContextCompat.checkSelfPermission(FirstSplashActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(FirstSplashActivity.this,
                                new String[]{Manifest.permission.CAMERA}, cameraPermissionRequestCode);
                        preferencesEditor = preferences.edit();
                        preferencesEditor.putBoolean("HKfirstTimeOperation", false);
                        preferencesEditor.commit();
                    } else {
                        initialize();
                    }
                } else {
                    initialize();
                }
				break;
			default:
                initialize();
				break;
		}
    }
	
	private void initialize() {
		// Screen size is stored here because showLogin sizes its image and button from these
		// preference values.
		preferencesEditor = preferences.edit();
		Point p = new Point();
		getWindowManager().getDefaultDisplay().getSize(p);
		preferencesEditor.putInt("screenWidth", p.x);
		preferencesEditor.putInt("screenHeight", p.y);
		preferencesEditor.commit();

		switch (AppUtils.getAppId(this)) {
			case "com.zenbetix.demo.appbuilder":
			case "com.zenbetix.appbuilder.manager":
			case "com.appone.mobilebuilder.manager":
                break;
			default:
                // The flag becomes true only when the server answers exactly "1". Any other body
                // or an IOException stores false, so the report is sent again on every later
                // launch until it succeeds. The three builder and manager ids never send it.
                if (!preferences.getBoolean("androidInstall",false)) {
                    // report the install to the server until it is confirmed
                    new Thread(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.logEvent(className, "androidInstall");
                                String baseUrl;
                                // Uses the same three-way base URL choice as the first-run setup
                                // below: partner URL, shop URL, or the default apiUrl.
                                switch (AppUtils.getAppId(FirstSplashActivity.this)) {
                                    case "com.zenbetix.sports.reformabit":
                                        baseUrl = AppUtils.partnerApiUrl;
                                        break;
                                    case "com.zenbetix.retailcompany.hkshopcom":
                                        baseUrl = AppUtils.shopApiUrl;
                                        break;
                                    default:
                                        baseUrl = AppUtils.apiUrl;
                                }
                                String urlTemplate = baseUrl +
										"?action=androidInstall&appId=:app_id&uuid=:device_uuid";

  								// Fills the two placeholders in the template with the Android id
  								// and the app id to build the request URL.
  								String url = urlTemplate.replace(":device_uuid", AppUtils.getAndroidId(FirstSplashActivity.this))
										.replace(":app_id",AppUtils.getAppId(FirstSplashActivity.this));

                                AppUtils.logEvent("androidInstall", url);

 								try {
									InputStream is = new URL(url).openStream();
									BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
									String jsonText = JsonFetcher.readText(rd);
									rd.close();

									AppUtils.logEvent("jsonText", "jsonText");
									// Anything but the exact text "1", including "1" followed by a
									// newline, counts as not done.
									if ("1".equals(jsonText)) {
										AppUtils.logEvent(className,"androidInstall_done");
										preferencesEditor.putBoolean("androidInstall",true);
										preferencesEditor.commit();
									}
									else {
                                        AppUtils.logEvent(className,"androidInstall_NOT done");
                                        preferencesEditor.putBoolean("androidInstall",false);
										preferencesEditor.commit();
									}
								} catch (IOException e) {
                                    e.printStackTrace();
                                    preferencesEditor.putBoolean("androidInstall",false);
                                    preferencesEditor.commit();

                                    // A failed request is also recorded in Firebase Analytics as a
                                    // SELECT_CONTENT event carrying the URL and a false status.
                                    Bundle bundle = new Bundle();
                                    bundle.putString("Action","androidInstall");
                                    bundle.putString("Content",url);
                                    bundle.putBoolean("Status",false);
									firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,bundle);
                                }
                            }
                        }).start();
                }
				break;
		}

		PackageInfo pInfo = null;
		// Stays 0 when the package lookup fails. The version check below treats 0 as a reason to
		// reset the cached version.
		int versionCode  = 0;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = pInfo.versionCode;

		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		String apiUrlCurrent;
		// On the first run, defaults are seeded and both apiUrl and apiUrlInUse are set to the
		// same base URL for this app id. On later runs, the URL is read back from apiUrlInUse.
		if (preferences.getBoolean("firstTimeOperation",true)) {
			AppUtils.logEvent(className, "firstTimeOperation");
			preferencesEditor.putBoolean("firstTimeOperation", false);
			preferencesEditor.putBoolean("notification", true); //turn on notification
			preferencesEditor.putString("language", "first");
			preferencesEditor.putString("version", "0");

			switch (AppUtils.getAppId(FirstSplashActivity.this)) {
				case "com.zenbetix.sports.reformabit":
					preferencesEditor.putString("apiUrl", AppUtils.partnerApiUrl);
					preferencesEditor.putString("apiUrlInUse", AppUtils.partnerApiUrl);
					apiUrlCurrent = AppUtils.partnerApiUrl;
					break;
				case "com.zenbetix.retailcompany.hkshopcom":
					preferencesEditor.putString("apiUrl", AppUtils.shopApiUrl);
					preferencesEditor.putString("apiUrlInUse", AppUtils.shopApiUrl);
					apiUrlCurrent = AppUtils.shopApiUrl;
					break;
				default:
					preferencesEditor.putString("apiUrl", AppUtils.apiUrl);
					preferencesEditor.putString("apiUrlInUse", AppUtils.apiUrl);
					apiUrlCurrent = AppUtils.apiUrl;
			}

			preferencesEditor.putInt("versionCode", versionCode);
			preferencesEditor.putString("FB_Login", App.noTokenKey);
			preferencesEditor.putBoolean("Fb_plus_Member_login", false);
			preferencesEditor.putBoolean("APP_Have_Talk", false);
			preferencesEditor.commit();
		} else {
			AppUtils.logEvent(className, "AfterFirstTimeOperation");
            // Resets the cached "version" string after an app update. For example, a stored code
            // of 12 with an installed code of 13 gives version "0" and stores 13. Equal codes
            // leave both values untouched unless the lookup failed and versionCode is 0.
            if ((preferences.getInt("versionCode", 0) < versionCode) || (versionCode == 0)) {
                preferencesEditor.putString("version", "0");
                preferencesEditor.putInt("versionCode", versionCode);
                preferencesEditor.commit();
            }

			// Until FM_register is set, each launch registers a token with the server. It uses the
			// stored registration_id when one exists, and otherwise the current Firebase instance
			// token.
			if (!preferences.getBoolean("FM_register",false)) {
				String token = preferences.getString("registration_id", null);
				if (token != null) {
					MyFirebaseInstanceIdService.registerTokenWithServer(getApplication(), token);
				} else {
					MyFirebaseInstanceIdService.registerTokenWithServer(getApplication(), FirebaseInstanceId.getInstance().getToken());
				}
			}

			switch (AppUtils.getAppId(FirstSplashActivity.this)) {
				case "com.zenbetix.sports.reformabit":
					apiUrlCurrent = preferences.getString("apiUrlInUse",AppUtils.partnerApiUrl);
					break;
				case "com.zenbetix.retailcompany.hkshopcom":
					apiUrlCurrent = preferences.getString("apiUrlInUse",AppUtils.shopApiUrl);
					break;
				default:
					apiUrlCurrent = preferences.getString("apiUrlInUse",AppUtils.apiUrl);
			}
		}

		// Chooses the first screen. The builder and manager ids always get the login form on the
		// default apiUrl, the shop id needs the camera permission before its splash, and every
		// other id goes straight to the splash.
		switch (AppUtils.getAppId(FirstSplashActivity.this)) {
			case "com.zenbetix.demo.appbuilder":
			case "com.zenbetix.appbuilder.manager":
			case "com.appone.mobilebuilder.manager":
                showLogin(AppUtils.apiUrl);
				break;
			case "com.zenbetix.retailcompany.hkshopcom":
                if (ContextCompat.checkSelfPermission(FirstSplashActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    showSplash(apiUrlCurrent);
                    // This break sits inside the if, so it leaves the switch and skips the
                    // permission handling below once the camera permission is granted.
                    break;
                }

                // When the system will not show a rationale after a refusal, asking again would
                // not show a prompt. So the dialog sends the user to the app's settings page
                // instead. Otherwise the permission is simply requested again.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(FirstSplashActivity.this,
                        Manifest.permission.CAMERA)) {
                    AppUtils.logEvent("no permission","true");
                    AppUtils.logEvent("no permission","show explanation");
                    new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Warning")
                            .setContentText("Please switch on Camera Permission to use QR Code Scanner")
                            .setCancelText("No")
                            .setConfirmText("Yes")
                            .showCancelButton(true)
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog dialog) {
                                    dialog.cancel();

                                    Intent i = new Intent();
                                    i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    i.setData(Uri.fromParts("package",getPackageName(),null));
                                    startActivityForResult(i,settingsRequestCode);
                                }
                            })
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog dialog) {
                                    dialog.cancel();
                                    // Declining restarts the activity, which lands back on this
                                    // permission check, so the shop app cannot get past the splash
                                    // without the camera permission.
                                    recreate();
                                }
                            })
                            .show();
                } else {
                    ActivityCompat.requestPermissions(FirstSplashActivity.this,
                            new String[]{Manifest.permission.CAMERA}, cameraPermissionRequestCode);
                }
				break;
			default:
				showSplash(apiUrlCurrent);
				break;
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// Removing all callbacks with a null token stops the delayed SplashLoader start posted by
		// showSplash.
		splashHandler.removeCallbacksAndMessages(null);
		cancelLoading();
		if (loginTask != null) {
			loginTask.cancel(true);
			loginTask = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case cameraPermissionRequestCode:
                // An empty result array, which can happen when the request is interrupted, is
                // treated as a denial. Granting the permission continues setup, and denying it
                // shows a toast and restarts the activity.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initialize();
                } else {
					Toast.makeText(this, "Please switch on Camera Permission to use QR Code Scanner", Toast.LENGTH_SHORT).show();
                    recreate();
                }
				break;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// cancelLoading sets loadTask to null after cancelling it, so this only fires for a task
		// that was cancelled some other way; the activity is then rebuilt to start loading again.
		if ((loadTask!= null) && loadTask.isCancelled()) {
			recreate();
		}
	}

	private void showSplash(final String apiUrl) {
		// A white placeholder fades in over 500 ms. One second later the SplashLoader starts in
		// MODE_APP and passes this activity as its listener.
		setContentView(R.layout.splashscreen);

		splashImage = findViewById(R.id.splashscreen);
		splashImage.setImageResource(R.drawable.white_splash);

		ObjectAnimator fadeIn = ObjectAnimator.ofFloat(splashImage,View.ALPHA,0,1);
		fadeIn.setDuration(500);
		fadeIn.start();

        splashHandler.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    loadTask = new SplashLoader(FirstSplashActivity.this, apiUrl, AppUtils.getAppId(FirstSplashActivity.this), FirstSplashActivity.this, SplashLoader.MODE_APP);
                    loadTask.execute((Void) null, (Void) null);
                }
            }, 1000);
	}
	
	private void cancelLoading() {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	@Override
	public void onDeviceAction(final DeviceActionListener listener, final String splash, final String promoteSplashUrl) {
		if (promoteSplashUrl == null || splash == null) {
			if(splash == null) {
				// getIdentifier returns 0 when the package has no drawable named "splash", so the
				// splash step ends at once with nothing shown.
				if (getResources().getIdentifier("splash", "drawable", getPackageName()) == 0) {
					if (listener != null) {
						listener.onCancel();
					}
					return;
				}

				splashImage.setImageResource(R.drawable.splash);
				ObjectAnimator fadeIn = ObjectAnimator.ofFloat(splashImage, View.ALPHA, 0, 1);
				fadeIn.setDuration(500);
				fadeIn.start();

				new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (listener != null) {
								listener.onCancel();
							}
						}
					}, 1000);
				return;
			} else {
				switch (splash) {
					case "APP_SPLASH":
						splashImage.setImageResource(R.drawable.splash);
						ObjectAnimator fadeIn = ObjectAnimator.ofFloat(splashImage, View.ALPHA, 0, 1);
						fadeIn.setDuration(500);
						fadeIn.start();

						new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									if (listener != null) {
										listener.onCancel();
									}
								}
							}, 1000);
						break;
					default:
						final Target callback = new Target()
						{
							// Called for both success and failure, so a broken image URL still
							// ends the splash after the same 1500 ms wait.
							private void notifyDone() {
								AppUtils.logEvent("notifyDone()","load");

								new Handler().postDelayed(new Runnable() {
										@Override
										public void run()
										{
											if (listener!=null) {
												listener.onCancel();
											}
										}
									}, 1500);
							}

							@Override
							public void onPrepareLoad(Drawable placeholder)
							{
							}

							@Override
							public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom)
							{
								AppUtils.logEvent("loading image","animation");

								ObjectAnimator fadeOut = ObjectAnimator.ofFloat(splashImage,View.ALPHA,1,0);
								fadeOut.setDuration(800);
								fadeOut.start();
								splashImage.setImageBitmap(bitmap);

								ObjectAnimator fadeIn = ObjectAnimator.ofFloat(splashImage,View.ALPHA,0,1);
								fadeIn.setDuration(800);
								fadeIn.start();

								notifyDone();
							}

							@Override
							public void onBitmapFailed(Drawable errorDrawable) {
								notifyDone();
							}
						};

						// The image loader takes a Picasso Target, which Picasso holds only
						// weakly. Storing the target in the view's tag keeps a strong reference so
						// the callback is not garbage collected before the load finishes.
						splashImage.setTag(callback);
						// The image is resized to the screen size and center-cropped, and
						// onlyScaleDown keeps smaller images from being enlarged.
						App.imageRequestManager.load(splash)
							.noFade()
							.resize((int)AppUtils.getScreenWidth(FirstSplashActivity.this),(int)AppUtils.getScreenHeight(FirstSplashActivity.this))
							.centerCrop()
							.onlyScaleDown()
							.into(callback);
				}
			}
		} else {
			// show the promote splash image first, then the splash image
			Target promoteSplashCallback = new Target() {
				// The splash load only starts 1500 ms after the promotional image has loaded or
				// failed, so the promotional image stays on screen for at least that long.
				private void notifyDone() {
					AppUtils.logEvent("notifyDone()","load");
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run()
						{
							Target splashCallback = new Target() {
								private void notifyDone() {
									AppUtils.logEvent("notifyDone()","load");
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run()
										{
											if (listener!=null) {
												listener.onCancel();
											}
										}
									}, 1500);
								}

								@Override
								public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
									AppUtils.logEvent("loading image","animation");
									ObjectAnimator fadeOut = ObjectAnimator.ofFloat(splashImage,View.ALPHA,1,0);
									fadeOut.setDuration(800);
									fadeOut.start();

									splashImage.setImageBitmap(bitmap);

									ObjectAnimator fadeIn = ObjectAnimator.ofFloat(splashImage,View.ALPHA,0,1);
									fadeIn.setDuration(800);
									fadeIn.start();

									notifyDone();
								}

								@Override
								public void onBitmapFailed(Drawable errorDrawable)
								{
									notifyDone();
								}

								@Override
								public void onPrepareLoad(Drawable placeholder)
								{
								}
							};

							// Replaces the promotional target in the tag, so the splash target is
							// now the strongly held one while the promotional target has already
							// finished.
							splashImage.setTag(splashCallback);
							App.imageRequestManager.load(splash).noFade().resize((int)AppUtils.getScreenWidth(FirstSplashActivity.this),(int)AppUtils.getScreenHeight(FirstSplashActivity.this)).centerCrop().onlyScaleDown().into(splashCallback);
						}
					}, 1500);
				}

				@Override
				public void onPrepareLoad(Drawable placeholder)
				{
				}

				@Override
				public void onBitmapFailed(Drawable errorDrawable)
				{
					notifyDone();
				}

				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
					AppUtils.logEvent("loading image","animation");

					splashImage.setImageBitmap(bitmap);

					ObjectAnimator fadeIn = ObjectAnimator.ofFloat(splashImage,View.ALPHA,0,1);
					fadeIn.setDuration(800);
					fadeIn.start();

					notifyDone();
				}
			};

			splashImage.setTag(promoteSplashCallback);
			App.imageRequestManager.load(promoteSplashUrl).noFade().resize((int)AppUtils.getScreenWidth(FirstSplashActivity.this),(int)AppUtils.getScreenHeight(FirstSplashActivity.this)).centerCrop().onlyScaleDown().into(promoteSplashCallback);
		}
	}
	
	private void showLogin(final String apiUrl) {		
		// The keyboard starts hidden even though the form has text fields; tapping the background
		// layout hides it again.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.loginsplashscreen);
		
		RelativeLayout loginLayout = findViewById(R.id.RelativeLayout1);
		loginLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					InputMethodManager inputManager = (InputMethodManager)
						getSystemService(Context.INPUT_METHOD_SERVICE);

					inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					
					// Returning false lets the touch continue to the other views after the
					// keyboard is hidden.
					return false;
				}
		});
        //set imageView size on different phone
		ImageView imageV = findViewById(R.id.splashscreen);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) imageV.getLayoutParams();
        // Sizes are fractions of the screen size stored by initialize, with 1280 x 720 used if
        // none is stored. At 1280 x 720, the top margin is 1280 * 0.18 = 230.4, cast to 230, and
        // the height is 720 * 0.3 = 216.
        layoutParams.topMargin = (int)(preferences.getInt("screenHeight",1280)*0.18);
		layoutParams.height = (int)(preferences.getInt("screenWidth",720)*0.3);
		imageV.requestLayout();
		// Only the one manager id changes the image, caption, hint and button colour; every other
		// id keeps the defaults set here.
		int imageId = R.drawable.login;
		switch(AppUtils.getAppId(this)) {
			case "com.appone.mobilebuilder.manager":
				imageId = R.mipmap.icon;
				break;
		}
		imageV.setImageResource(imageId);

		TextView textV = findViewById(R.id.textViewsplash);
		String text = "";
		switch(AppUtils.getAppId(this)) {
			case "com.appone.mobilebuilder.manager":
				text = "Studio Console";
				break;
		}
		textV.setText(text);
		

		loginField  = findViewById(R.id.loginEdit);
		String loginHint = "e.g. login@studio.example";
		switch(AppUtils.getAppId(this)) {
			case "com.appone.mobilebuilder.manager":
				loginHint = "e.g. login@console.example";
				break;
		}
		loginField.setHint(loginHint);
		passwordField  = findViewById(R.id.passwordEdit);
        // The fields are prefilled from values saved earlier under "loginEdit" and "passwordEdit",
        // when those keys exist.
        if (preferences.getString("loginEdit",null)!=null) {
            loginField.setText(preferences.getString("loginEdit",null));
        }
        if (preferences.getString("passwordEdit",null)!=null) {
            passwordField.setText(preferences.getString("passwordEdit",null));
        }
		
		FButton button = findViewById(R.id.splashSubmitButton);
        // At 1280 x 720, the button is 44 px tall (1280 * 0.035 = 44.8), 115 px wide (720 * 0.16 =
        // 115.2) and sits 128 px above the bottom.
        button.setHeight((int)(preferences.getInt("screenHeight",1280)*0.035));
		button.setWidth((int)(preferences.getInt("screenWidth",720)*0.16));
		button.setTextColor(Color.WHITE);
		String buttonColor = "#fde017";
		switch (AppUtils.getAppId(this)) {
			case "com.appone.mobilebuilder.manager":
				buttonColor = "#457E9E";
				break;
		}
		button.setButtonColor(Color.parseColor(buttonColor));
		button.setShadowEnabled(true);
		button.setShadowHeight(2);
		button.setCornerRadius(12);
		
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
		lp.bottomMargin = (int)(preferences.getInt("screenHeight",1280)*0.1);
		button.requestLayout();
		
		// The throttled listener guards against repeated taps, so a burst of taps does not start
		// several LoginTasks on the shared loginTask field.
		button.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(final View view) {

					if (AppUtils.isOnline(FirstSplashActivity.this)){
						// Matching "" is the same as an empty check, so a field holding only
						// spaces passes and is sent.
						if (!loginField.getText().toString().matches("") && !passwordField.getText().toString().matches("")) 
						{
							loginTask = new LoginTask(FirstSplashActivity.this, loginField.getText().toString(), passwordField.getText().toString(),apiUrl);
							loginTask.execute((Void) null, (Void) null);
						} else {
							Toast.makeText(FirstSplashActivity.this, "Please fill in account name and pw", Toast.LENGTH_SHORT).show();
						}
					} else {
						NoNetworkDialog.showNoNetworkDialog(FirstSplashActivity.this);
					}
				}
		});
	}
}
