// Stand-in for the Facebook Android SDK's com.facebook.login.widget.LoginButton (sign-in, not to
// be had here). A plain button: pressed while no one is logged in, it signs the local user in
// through LoginManager and the callback registered with it gets the LoginResult. Pressed while
// logged in it asks whether to log out, as the real button does ("Log out" / "Cancel"); "Log out"
// calls LoginManager.logOut. A click listener the app sets runs after that, as an addition to the
// button's own work.
package com.facebook.login.widget;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LoginButton extends Button {
    private Fragment fragment;
    private List<String> readPermissions = Collections.emptyList();
    private CallbackManager callbackManager;
    private FacebookCallback<LoginResult> callback;
    private OnClickListener externalListener;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        showState();
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AccessToken.getCurrentAccessToken() == null) {
                    LoginManager loginManager = LoginManager.getInstance();
                    loginManager.registerCallback(callbackManager, callback);
                    loginManager.logInWithReadPermissions(fragment, readPermissions);
                } else {
                    askToLogOut();
                }
                showState();
                if (externalListener != null) {
                    externalListener.onClick(v);
                }
            }
        });
    }

    private void askToLogOut() {
        Profile profile = Profile.getCurrentProfile();
        new AlertDialog.Builder(getContext())
                .setMessage(profile == null ? "Logged in" : "Logged in as: " + profile.getName())
                .setCancelable(true)
                .setPositiveButton("Log out", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LoginManager.getInstance().logOut();
                        showState();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void showState() {
        setText(AccessToken.getCurrentAccessToken() == null ? "Log in with Facebook" : "Log out");
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setReadPermissions(List<String> permissions) {
        this.readPermissions = new ArrayList<>(permissions);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        this.callback = callback;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        externalListener = listener;
    }
}
