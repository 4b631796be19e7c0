// Stand-in for the Facebook Android SDK's com.facebook.CallbackManager (sign-in, not to be had
// here). The stand-in's login never leaves the app, so no activity result is ever pending for it:
// the login button hands its result straight to the callback registered with it.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
