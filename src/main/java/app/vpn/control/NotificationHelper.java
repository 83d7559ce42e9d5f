/*
 * Builds and posts the service's notifications: an ongoing foreground notice naming the server,
 * with an open action and a disconnect action, and an update notice whose text can carry a
 * deadline. The server name comes from extraStrings, keyed by the wrapper's language tag, or else
 * from regionDetails. When neither gives a name, no foreground notice is built or shown.
 * UpdateCheckAction stores updateDeadline and creates channel 87913 before it builds an update
 * notice through this class.
 */
package app.vpn.control;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.selralor.EclipseVPN.R;
import com.selralor.eclipsevpn.coreui.MainActivity;
import com.selralor.eclipsevpn.service.VirtualPrivateNetworkService;

import java.util.HashMap;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.dao.RegionSummary;
import app.locale.TlsHelper;

public final class NotificationHelper {
  /**
   * Server names keyed by language tag; checked first when naming the server in the foreground
   * notice.
   */
  public HashMap<String, String> extraStrings;
  /**
   * Fallback source of the server name when extraStrings is null or lacks an entry for the current
   * language tag.
   */
  public RegionSummary regionDetails;
  /** The deadline date that the update notice's text names. */
  public String updateDeadline;
  public final VirtualPrivateNetworkService service;

  public NotificationHelper(VirtualPrivateNetworkService service) {
    this.service = service;
  }

  /**
   * Returns null when no server name can be found, so callers must check;
   * showForegroundNotification skips posting in that case. The title is the given string resource
   * and the text is the server name.
   */
  public final android.app.Notification buildForegroundNotification(int statusMessageResourceId) {
    Intent mainIntent = new Intent(this.service, MainActivity.class);
    mainIntent.addFlags(268435456);
    VirtualPrivateNetworkService context = this.service;
    // Request code 555 is shared with the update notification's intent. PendingIntent matching
    // ignores extras, so both can resolve to one PendingIntent.
    // The update intent's own action keeps them apart.
    final int requestCode = 555;
    PendingIntent mainPendingIntent;
    if (Build.VERSION.SDK_INT >= 23) {
      mainPendingIntent =
          PendingIntent.getActivity(
              context, requestCode, mainIntent, 67108864);
    } else {
      mainPendingIntent = PendingIntent.getActivity(
              context, requestCode, mainIntent, 0);
    }

    // Tapping the disconnect action sends this intent, with its action string, back to the service
    // itself.
    Intent disconnectIntent = new Intent(this.service, VirtualPrivateNetworkService.class);
    disconnectIntent.setAction(
        "com.example.android.VirtualPrivateNetworkService.ACTION_DISCONNECT_FOREGROUND_NOTIFICATION");
    VirtualPrivateNetworkService serviceContext = this.service;
    PendingIntent disconnectPendingIntent;
    if (Build.VERSION.SDK_INT >= 23) {
      disconnectPendingIntent = PendingIntent.getService(serviceContext, 0, disconnectIntent, 67108864);
    } else {
      disconnectPendingIntent = PendingIntent.getService(serviceContext, 0, disconnectIntent, 0);
    }

    // Looked up by the language tag of the service's context wrapper; a map holding only one tag's
    // entry yields null under any other tag, and the name then falls through to regionDetails.
    String serverName =
        extraStrings == null
            ? null
            : extraStrings.get(TlsHelper.getLanguageTag(getContextWrapper()));
    if (serverName == null) {
      RegionSummary summary = this.regionDetails;
      if (summary == null) {
        return null;
      }

      serverName = summary.displayName;
      if (serverName == null) {
        return null;
      }
    }

    String statusMessage = serverName;
    NotificationCompat.Builder newNotificationBuilder =
        new NotificationCompat.Builder(this.getAppContext(), "88821");
    // Ongoing, so the user cannot swipe the notice away while it is shown.
    newNotificationBuilder.setOngoing(true);
    newNotificationBuilder.setSmallIcon(R.drawable.rss_feed);
    newNotificationBuilder.setContentTitle(getContextWrapper().getString(statusMessageResourceId));
    newNotificationBuilder.setContentText(statusMessage);
    newNotificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
    newNotificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    newNotificationBuilder.setContentIntent(mainPendingIntent);
    newNotificationBuilder.addAction(
        new NotificationCompat.Action(
            R.drawable.power,
            getContextWrapper().getString(R.string.disconnect_button_foreground_notification),
            disconnectPendingIntent));
    if (Build.VERSION.SDK_INT >= 24) {
      newNotificationBuilder.setPriority(2);
    }

    return newNotificationBuilder.build();
  }

  /**
   * The text is the given resource formatted with updateDeadline as its argument, so it shows
   * whatever value was last stored there, possibly null. Tapping the notice opens MainActivity
   * with showUpdateDialog set.
   */
  public final android.app.Notification buildUpdateNotification(int statusMessageResourceId) {
    Intent activityIntent = new Intent(this.service, MainActivity.class);
    activityIntent.addFlags(268435456);
    activityIntent.putExtra("showUpdateDialog", true);
    // Its own action keeps its PendingIntent apart from the foreground notification's.
    activityIntent.setAction("com.selralor.eclipsevpn.SHOW_UPDATE_DIALOG");

    VirtualPrivateNetworkService serviceContext = this.service;
    PendingIntent activityPendingIntent = null;
    if (Build.VERSION.SDK_INT >= 23) {
      activityPendingIntent = PendingIntent.getActivity(
          serviceContext, 555, activityIntent, 201326592);
    } else {
      activityPendingIntent = PendingIntent.getActivity(
          serviceContext, 555, activityIntent, 134217728);
    }

    NotificationCompat.Builder updateNotificationBuilder =
        new NotificationCompat.Builder(this.getAppContext(), "87913");
    updateNotificationBuilder.setSmallIcon(R.drawable.update);
    updateNotificationBuilder.setContentTitle(getContextWrapper().getString(R.string.service_notification_update_available));
    updateNotificationBuilder.setContentText(getContextWrapper().getString(statusMessageResourceId, updateDeadline));
    updateNotificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
    updateNotificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    updateNotificationBuilder.setContentIntent(activityPendingIntent);
    if (Build.VERSION.SDK_INT >= 24) {
      updateNotificationBuilder.setPriority(3);
    }

    Notification finalUpdateNotification = updateNotificationBuilder.build();
    return finalUpdateNotification;
  }

  /** Redraws the foreground notification (id 1642) for the state; while disconnected there is none. */
  public final void showForegroundNotification(VirtualPrivateNetworkService.ConnectionState state) {
    // Returns without posting for DISCONNECTED; any state other than DISCONNECTED and CONNECTED
    // gets the connecting title.
    if (state == VirtualPrivateNetworkService.ConnectionState.DISCONNECTED) return;
    Notification notification = buildForegroundNotification(
        state == VirtualPrivateNetworkService.ConnectionState.CONNECTED
            ? R.string.service_notification_connected_title
            : R.string.service_notification_connecting_title);
    // Id 1642 is reused on each call, so a new state replaces the posted notice instead of adding
    // another; a null build posts nothing.
    if (notification != null) NotificationManagerCompat.from(service).notify(1642, notification);
  }

  /** Takes the service out of the foreground and removes its notification. */
  public final void dismissNotification() {
    service.stopForeground(true);
  }

  /**
   * No-op below API 26, where notification channels do not exist, or when given null, which is
   * what UpdateCheckAction passes on those platforms.
   */
  public final void createNotificationChannel(NotificationChannel notificationChannel) {
    if (Build.VERSION.SDK_INT >= 26 && notificationChannel != null) {
      NotificationManager notificationManager =
          this.service.getSystemService(NotificationManager.class);
      if (notificationManager != null) {
        notificationManager.createNotificationChannel(notificationChannel);
      }
    }
  }

  public final android.content.Context getAppContext() {
    Context appContext = service.getApplicationContext();
    return appContext;
  }

  /**
   * The service's language-aware context; every user-visible string here is read through it, so
   * the text follows the wrapper's language.
   */
  public final LanguageContextWrapper getContextWrapper() {
    LanguageContextWrapper serviceContextWrapper =
        this.service.contextWrapper;
    return serviceContextWrapper;
  }
}
