/*
 * A broadcast receiver that, when the "notification" preference is on or unset, relays a local
 * broadcast with messageAction and raises the launcher badge by one. The badge total lives in the
 * static badgeCount, which MyFirebaseMessagingService.resetNotificationCounters sets back to zero.
 */
package com.dralevan.utility.firebase;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import unnamed.R;
import unnamed.AppUtils;
import me.leolin.shortcutbadger.ShortcutBadger;
import android.support.v4.content.LocalBroadcastManager;
import android.content.BroadcastReceiver;

public class NotificationReceiver extends BroadcastReceiver{

    private static String TAG = "NotificationReceiver";
    public static String messageAction = "MyFMService";
    /**
     * Running badge total for this process, e.g. three received broadcasts give a badge of 3 until
     * reset.
     */
    public static int badgeCount = 0;
    private boolean receiverRegistered = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtils.logEvent("NotificationReceiver","receiving");
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.KEY), Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("notification", true)) {
            AppUtils.logEvent("notification_on","true");
            // The "data" extra is only logged; the relayed intent carries none of it.
            Bundle data = intent.getBundleExtra("data");
            if(data != null){
                Log.d(messageAction, data.toString());
            }
            Intent dataIntent = new Intent(messageAction);
            LocalBroadcastManager.getInstance(context).sendBroadcast(dataIntent);
            badgeCount += 1;
            // The badge is cleared and then set to the running total, so it shows badgeCount
            // rather than adding to the old value.
            ShortcutBadger.removeCount(context);
            ShortcutBadger.applyCount(context, badgeCount);
        } else {
            AppUtils.logEvent("notification_off","true");
        }
    }
}
