// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (push service, not to be had
// here). A plain stand-in: the token is made on the device and kept in its storage. When Firebase
// starts in a process and the device has no token yet, it makes one and, as the SDK does, starts
// the app's service for the action com.google.firebase.INSTANCE_ID_EVENT (the app's
// FirebaseInstanceIdService, whose onTokenRefresh then runs).
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    /** The action of the intent that tells the app's instance id service of a new token. */
    public static final String TOKEN_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

    private static FirebaseInstanceId instance;

    private final FirebaseApp app;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseInstanceId getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static synchronized FirebaseInstanceId getInstance(FirebaseApp app) {
        if (instance == null || instance.app != app) {
            instance = new FirebaseInstanceId(app);
            instance.makeToken();
        }
        return instance;
    }

    private SharedPreferences storage() {
        return app.getApplicationContext().getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
    }

    private void makeToken() {
        if (storage().getString("token", null) != null) return;
        storage().edit().putString("token", "local-" + UUID.randomUUID().toString().replace("-", "")).commit();
        Context context = app.getApplicationContext();
        Intent event = new Intent(TOKEN_EVENT).setPackage(context.getPackageName());
        for (ResolveInfo service : context.getPackageManager().queryIntentServices(event, 0)) {
            context.startService(new Intent(event).setClassName(service.serviceInfo.packageName, service.serviceInfo.name));
        }
    }

    public String getToken() {
        return storage().getString("token", null);
    }
}
