// Stand-in for the Facebook Android SDK's com.facebook.FacebookCallback (sign-in, not to be had
// here): the outcome of a login.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
