/*
 * Handles Firebase Cloud Messaging messages in two ways. A data-only message is accepted only if
 * it comes from the saved topic, when one is saved. Its "topicData" payload goes to ConfigParser,
 * and if the "refreshIp" preference is set, an IP refresh is scheduled within a window ending a
 * configured number of minutes from now. A message with a notification payload is shown as a
 * system notification. It gets a rotating ID, a tap action chosen from its data keys, and a
 * channel created on Android O and later.
 */
package com.selralor.eclipsevpn.pushnotifications;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import app.config.ConfigParser;
import app.net.DefaultMessageAction;
import app.net.ExtendedMessageAction;
import messages.MessageAction;
import app.net.UrlMessageAction;

import com.selralor.EclipseVPN.R;
import com.google.firebase.messaging.FirebaseMessagingService;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import scheduling.IpRefreshScheduler;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * The class does not override the token-refresh callback; the annotation silences the lint check
 * for that.
 */
@SuppressLint("MissingFirebaseInstanceTokenRefresh")
public class PushNotifications extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        RemoteMessage.Notification notification = remoteMessage.getNotification();

        // No notification payload means a data-only message.
        if (notification == null) {   // Data Messages
            Context context = getApplicationContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            String savedTopicName = prefs.getString("SavedDynamicIpTopicName", null);

            boolean continueProcessing = true;

            // Example: a message from "/topics/abc" is stripped to "abc" and processed only if the
            // saved name is "abc"; a null sender skips the check.
            if (savedTopicName != null) {   // If no topic name was saved, the message is processed further.
                String messageTopicName = remoteMessage.getFrom();
                if (messageTopicName != null) {
                    messageTopicName = messageTopicName.replace("/topics/", "");
                    continueProcessing = messageTopicName.equals(savedTopicName);
                }
            }

            if (!continueProcessing) {
                return;
            }

            Map<String, String> data = remoteMessage.getData();
            String topicData = data.get("topicData");

            if (topicData != null) {
                // The parser is created only for what it does with the payload; the preferences
                // below are read after it has run.
                new ConfigParser(topicData, context);
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
                if (prefs.getBoolean("refreshIp", false)) {
                    final long nowSeconds = System.currentTimeMillis() / 1000;
                    // The default of 120 minutes gives 7200 seconds, so the refresh window runs
                    // from now to now + 7200; the 60L keeps the multiply in long arithmetic.
                    final long checkIpIntervalSeconds = prefs.getInt("minutesScatterOnPushNotification", 120) * 60L;
                    final long checkupTimeSeconds = nowSeconds + checkIpIntervalSeconds;
                    IpRefreshScheduler.schedule(context, nowSeconds, checkupTimeSeconds);
                }
            } else {
                data.toString();
            }

            return;
        }


        final Context context = this;
        // Use the stored push notification ID and advance it within its fixed range.
        int notificationId = 0;
        final String channelId = "88823";
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // IDs cycle through 6750–6754: after 6754, the next value 6755 hits the limit and wraps to
        // 6750. So at most five notifications stay distinct and the sixth replaces the oldest.
        notificationId = pref.getInt("pushNotificationId", 6750);

        int nextNotificationId = notificationId + 1;
        if (nextNotificationId >= 6755) {
            nextNotificationId = 6750;
        }
        pref.edit().putInt("pushNotificationId", nextNotificationId).apply();


        final Map<String, String> remoteMessageData = remoteMessage.getData();

        PendingIntent pendingIntent;

        // Determine the type of message action and build the intent.
        final MessageAction messageAction;
        // An extended action needs both "extendedMessage" and "extendedMessageTitle"; otherwise a
        // "url" key wins; any other message gets the default action.
        if (remoteMessageData.get("extendedMessage") != null
                && remoteMessageData.get("extendedMessageTitle") != null) {
            messageAction = new ExtendedMessageAction(remoteMessageData);
        } else if (remoteMessageData.get("url") != null) {
            messageAction = new UrlMessageAction(remoteMessageData);
        } else {
            messageAction = new DefaultMessageAction();
        }

        // The rotated notification ID is also passed when building the tap intent.
        pendingIntent = messageAction.createPendingIntent(context, notificationId);

        // Create channel, which is necessary on Android versions >= Oreo.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // Creating a channel that already exists with this ID does not duplicate it, so this runs
        // on every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = context.getString(R.string.channel_name_push_notification);
            String channelDescription = context.getString(R.string.channel_description_push_notification);

            NotificationChannel channel = new NotificationChannel(channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);

            channel.setShowBadge(false);
            channel.setDescription(channelDescription);

            NotificationManager systemNotificationManager;
            systemNotificationManager = context.getSystemService(NotificationManager.class);
            if (systemNotificationManager != null) {
                systemNotificationManager.createNotificationChannel(channel);
            }
        }

        RemoteMessage.Notification notification1 = remoteMessage.getNotification();
        // Non-null on this path, since data-only messages returned earlier.
        if (notification1 != null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
            builder.setSmallIcon(R.drawable.notification_icon);
            builder.setContentTitle(notification1.getTitle());
            builder.setContentText(notification1.getBody());
            // Tapping fires the pending intent and removes the notification.
            builder.setAutoCancel(true);
            builder.setContentIntent(pendingIntent);

            notificationManager.notify(notificationId, builder.build());
        }
    }
}
