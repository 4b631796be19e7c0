/*
 * Handles incoming FCM messages by first sending a local broadcast with
 * NotificationReceiver.messageAction, then showing a system notification when the "notification"
 * preference is on. The notification opens FirstSplashActivity and uses the static notificationId
 * both as its id and as its displayed number. resetNotificationCounters zeroes that id, the
 * launcher badge and NotificationReceiver.badgeCount together, while cancelAllNotifications only
 * clears notifications already shown. subscribeToAdminTopic joins a per-app admin topic.
 */
package com.dralevan.utility.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.dralevan.FirstStage.FirstSplashActivity;

import unnamed.R;
import unnamed.AppUtils;
import me.leolin.shortcutbadger.ShortcutBadger;
import com.google.firebase.messaging.FirebaseMessaging;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.NotificationCompat;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService{

    /**
     * Id for the next notification; static, so it is shared across service instances in the
     * process and grows by one per shown notification until reset.
     */
    public static int notificationId = 0;

    private static String TAG = "MyFMService";

    /**
     * Clears shown notifications only; the counters keep their values unless
     * resetNotificationCounters is also called.
     */
    public static void cancelAllNotifications(Context context){
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    public static void resetNotificationCounters(Context context){
        ShortcutBadger.removeCount(context);
        notificationId = 0;
        NotificationReceiver.badgeCount = 0;
    }

    public static void subscribeToAdminTopic(String appId){
        // For appId "abc" the topic is "/topics/abc.admin".
        FirebaseMessaging.getInstance().subscribeToTopic("/topics/"+appId+".admin");
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppUtils.logEvent(TAG, "FCM Message Id: " + remoteMessage.getMessageId());
        AppUtils.logEvent(TAG, "FCM Notification Message: " + remoteMessage.getNotification());
        AppUtils.logEvent(TAG, "FCM Data Message: " + remoteMessage.getData());
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.KEY), MODE_PRIVATE);
        // The broadcast goes out before the preference check, so in-app listeners hear of every
        // message even with notifications turned off.
        Intent intent = new Intent(NotificationReceiver.messageAction);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // A missing preference counts as enabled.
        if (sharedPreferences.getBoolean("notification", true)) {
            AppUtils.logEvent("notification_on","true");
            showNotification(remoteMessage);
        } else {
            AppUtils.logEvent("notification_off","true");
        }
    }


    /**
     * Create and show a notification containing the received FCM message.
     *
     * @param remoteMessage FCM message body received.
     */
    private void showNotification(RemoteMessage remoteMessage) {
        // A data-only message has no notification payload to show.
        if (remoteMessage.getNotification() == null) {
            return;
        }

        // CLEAR_TOP removes any activities above an existing FirstSplashActivity in the task
        // instead of stacking a new copy on top.
        Intent intent = new Intent(this, FirstSplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setSmallIcon(getSmallIconResId());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // The large icon is only set from Lollipop onward; older versions show just the small
            // icon.
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.icon));
        }
        // The body is used both as content text and as sub text; the number shown is the id before
        // increment, so the first notification shows 0.
        notificationBuilder.setWhen(System.currentTimeMillis()).setContentTitle(remoteMessage.getNotification().getTitle())
                .setContentText(remoteMessage.getNotification().getBody())
                .setSubText(remoteMessage.getNotification().getBody())
                .setAutoCancel(true)
                .setSound(notificationSound)
                .setContentIntent(pendingIntent)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setNumber(notificationId);

        NotificationManager notificationManager =
                (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Distinct ids keep notifications side by side: the first uses id 0, the next id 1, rather
        // than replacing one another.
        notificationManager.notify(notificationId /* ID of notification */, notificationBuilder.build());
        notificationId++;   // for future notifications
    }

    private int getSmallIconResId(){
        // From Lollipop the system draws the small icon as a silhouette from its alpha channel, so
        // the transparent drawable is used there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            return R.drawable.icon_transparent;
        }else{
            return R.mipmap.icon_default_firebase;
        }
    }
}
