// Stand-in for the Facebook Android SDK's com.facebook.GraphRequest (sign-in, not to be had here).
// A plain stand-in: only the "me" request, answered on the device from the local user that the
// stand-in login signed in (see com.facebook.login.LoginManager), never from the network.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Answers on the main thread, as the callback of the real request runs there. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = answerMe();
                if (callback != null) {
                    callback.onCompleted(me, new GraphResponse(me));
                }
            }
        });
    }

    /**
     * Answers at once on the calling thread (as the real request does off the main thread): the
     * callback runs before this returns.
     */
    public GraphResponse executeAndWait() {
        JSONObject me = answerMe();
        GraphResponse response = new GraphResponse(me);
        if (callback != null) {
            callback.onCompleted(me, response);
        }
        return response;
    }

    /** The local user's fields named in the "fields" parameter (all of them when none is named). */
    private JSONObject answerMe() {
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (accessToken == null || current == null || !accessToken.getToken().equals(current.getToken())
                || accessToken.isExpired()) {
            return null;
        }
        String fields = parameters.getString("fields", "id,name,email");
        JSONObject me = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                switch (field.trim()) {
                    case "id":
                        me.put("id", accessToken.getUserId());
                        break;
                    case "name":
                        me.put("name", LoginManager.LOCAL_USER_NAME);
                        break;
                    case "email":
                        me.put("email", LoginManager.LOCAL_USER_EMAIL);
                        break;
                    default:
                        break;
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return me;
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
