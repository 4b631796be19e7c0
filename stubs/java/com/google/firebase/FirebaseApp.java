// Stand-in for Firebase's com.google.firebase.FirebaseApp (push service, not to be had here). The
// app's process starts Firebase through FirebaseInitProvider; starting it starts the instance id
// (FirebaseInstanceId), which makes the device's token the first time.
package com.google.firebase;

import android.app.ActivityThread;
import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseApp {
    private static FirebaseApp instance;

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /** Starts Firebase in this process, once (a new Application is a new process). */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new FirebaseApp(application);
            FirebaseInstanceId.getInstance(instance);
        }
        return instance;
    }

    /**
     * Firebase of this process. Robolectric doesn't create the manifest's content providers when
     * the process starts, so where FirebaseInitProvider hasn't run, the first use starts it.
     */
    public static synchronized FirebaseApp getInstance() {
        return initializeApp(ActivityThread.currentApplication());
    }

    public Context getApplicationContext() {
        return context;
    }
}
