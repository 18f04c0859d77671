/*
 * Handles push messages from Firebase Cloud Messaging. Each message with a notification payload
 * has its title, body and the data field order_num passed on two ways. The first is a local
 * broadcast with the action "local.notify.intent" for receivers registered inside the app. The
 * second is a system notification whose tap opens MainActivity with the same three values as
 * extras under the keys title, content and order_num. Messages that carry only data are ignored,
 * and a refreshed registration token is only logged.
 */
package com.cyrobex.tdlink.o2.service;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyrobex.tdlink.o2.MainActivity;
import com.cyrobex.tdlink.o2.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        //推播的內容會放在這裡～
        if (remoteMessage.getNotification() != null) {
            Log.i("MyFirebaseService", "title "+remoteMessage.getNotification().getTitle()); //可用來判斷推播的內容
            Log.i("MyFirebaseService", "body "+remoteMessage.getNotification().getBody());
            Log.i("MyFirebaseService", "order_num "+remoteMessage.getData().get("order_num"));

            sendNotifyForFront(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(),
                    remoteMessage.getData().get("order_num"));
            //送到系統匣顯示
            sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(),
                    remoteMessage.getData().get("order_num"));

            //短暫取得喚醒鎖
            PowerManager mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // The partial wake lock is acquired with no timeout and released on the next line, so
            // it is held only for that moment.
            PowerManager.WakeLock mWakeLock = mPowerManager .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,"iFORA O2:MyWakelockTag");
            mWakeLock.acquire();
            mWakeLock.release();
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);

        Log.i("MyFirebaseService", "push_token "+token);
    }

    /**
     * Local broadcasts reach only receivers registered through LocalBroadcastManager in this
     * process, so the intent never leaves the app.
     */
    private void sendNotifyForFront(String title,String body,String order_num) {
        Intent intent = new Intent("local.notify.intent");
        intent.putExtra("title", title);
        intent.putExtra("content", body);
        intent.putExtra("order_num", order_num);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    @SuppressLint("UnspecifiedImmutableFlag")
    private void sendNotification(String title,String body,String order_num) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("content", body);
        intent.putExtra("order_num", order_num);
        // CLEAR_TOP closes any activities above an existing MainActivity in the task before the
        // intent is delivered.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification replaces the previous one (id 0), so its unsent intent is replaced too.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
        // The same channel id feeds both the builder and the channel created below, so on Android
        // 8.0 and later the notification is posted to that high-importance channel.
        String channelId = getResources().getString(R.string.default_notification_channel_id);
        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        //设置推送属性
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSound)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        //获取通知管理器
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists doesn't recreate it or change its
            // importance, so repeating this on every message leaves the existing channel as it is.
            NotificationChannel channel = new NotificationChannel(channelId, "Channel human readable title",NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
        }
        notificationManager.notify(0, notificationBuilder.build());
    }
}
