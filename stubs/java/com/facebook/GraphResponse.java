// Stand-in for the Facebook Android SDK's com.facebook.GraphResponse (sign-in, not to be had
// here): the answer to a GraphRequest.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    /** Null when the request had no valid access token. */
    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
