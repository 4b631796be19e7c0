// Stand-in for the Facebook Android SDK's com.facebook.AccessTokenTracker (sign-in, not to be had
// here). A plain stand-in: while tracking, it is told of each change of the current access token.
package com.facebook;

public abstract class AccessTokenTracker {
    private boolean tracking;

    public AccessTokenTracker() {
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
        synchronized (AccessToken.class) {
            if (!tracking) {
                tracking = true;
                AccessToken.trackers.add(this);
            }
        }
    }

    public void stopTracking() {
        synchronized (AccessToken.class) {
            tracking = false;
            AccessToken.trackers.remove(this);
        }
    }

    public boolean isTracking() {
        synchronized (AccessToken.class) {
            return tracking;
        }
    }
}
