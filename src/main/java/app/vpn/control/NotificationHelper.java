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

import app.dao.RegionSummary;
import app.locale.TlsHelper;
import z.i_2;
import z.l_2;
import z.o_2;

public final class NotificationHelper {
  public HashMap<String, String> extraStrings;
  public RegionSummary statusInfo;
  public final VirtualPrivateNetworkService service;

  public NotificationHelper(VirtualPrivateNetworkService service) {
    this.service = service;
  }

  public final android.app.Notification buildForegroundNotification(int statusMessageResourceId) {
    Intent mainIntent = new Intent(this.service, MainActivity.class);
    mainIntent.addFlags(268435456);
    VirtualPrivateNetworkService context = this.service;
    // Request code 555 is shared with the update notification's intent. PendingIntent matching
    // ignores extras, so both can resolve to one PendingIntent.
    final int requestCode = 555;
    PendingIntent mainPendingIntent;
    // Below API 23 no flags are passed.
    if (Build.VERSION.SDK_INT >= 23) {
      mainPendingIntent =
          PendingIntent.getActivity(
              context, requestCode, mainIntent, 67108864);
    } else {
      mainPendingIntent = PendingIntent.getActivity(
              context, requestCode, mainIntent, 0);
    }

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

    // The name is looked up in extraStrings by the current language tag. If there is no entry, it
    // falls back to the region's displayName.
    String serverName =
        extraStrings == null
            ? null
            : extraStrings.get(TlsHelper.getLanguageTag((Context) getContextWrapper().b));
    if (serverName == null) {
      RegionSummary summary = this.statusInfo;
      if (summary == null) {
        // Returns null when no server name is available, so callers must handle a missing
        // notification.
        return null;
      }

      serverName = summary.displayName;
      if (serverName == null) {
        return null;
      }
    }

    // The server name becomes the content text. The status resource becomes the title.
    String statusMessage = serverName;
    o_2 newNotificationBuilder =
        new o_2(this.getAppContext(), "88821");
    newNotificationBuilder.e(2, true);
    newNotificationBuilder.t.icon = R.drawable.rss_feed;
    newNotificationBuilder.d(((Context) getContextWrapper().b).getString(statusMessageResourceId));
    newNotificationBuilder.c(statusMessage);
    newNotificationBuilder.n = "service";
    newNotificationBuilder.q = 1;
    newNotificationBuilder.g = mainPendingIntent;
    // The disconnect action sends the ACTION_DISCONNECT intent back to the service with request
    // code 0.
    newNotificationBuilder.b.add(
        new l_2(
            R.drawable.power,
            getContextWrapper().a(R.string.disconnect_button_foreground_notification),
            disconnectPendingIntent));
    if (Build.VERSION.SDK_INT >= 24) {
      newNotificationBuilder.j = 2;
    }

    return newNotificationBuilder.a();
  }

  public final android.app.Notification buildUpdateNotification(int statusMessageResourceId) {
    Intent activityIntent = new Intent(this.service, MainActivity.class);
    activityIntent.addFlags(268435456);
    // Marks this launch with showUpdateDialog set to true.
    activityIntent.putExtra("showUpdateDialog", true);

    VirtualPrivateNetworkService serviceContext = this.service;
    PendingIntent activityPendingIntent = null;
    if (Build.VERSION.SDK_INT >= 23) {
      activityPendingIntent = PendingIntent.getActivity(
          serviceContext, 555, activityIntent, 201326592);
    } else {
      activityPendingIntent = PendingIntent.getActivity(
          serviceContext, 555, activityIntent, 134217728);
    }

    o_2 updateNotificationBuilder =
        new o_2(this.getAppContext(), "87913");
    updateNotificationBuilder.t.icon = R.drawable.update;
    updateNotificationBuilder.d(getContextWrapper().a(R.string.service_notification_update_available));
    updateNotificationBuilder.c(((Context) getContextWrapper().b).getString(statusMessageResourceId));
    updateNotificationBuilder.n = "service";
    updateNotificationBuilder.q = 1;
    updateNotificationBuilder.g = activityPendingIntent;
    if (Build.VERSION.SDK_INT >= 24) {
      updateNotificationBuilder.j = 3;
    }

    Notification finalUpdateNotification = updateNotificationBuilder.a();
    return finalUpdateNotification;
  }

  public final void createNotificationChannel(NotificationChannel notificationChannel) {
    // Channels exist only on API 26 and later. Below that, or with a null channel, nothing
    // happens. Re-creating an existing channel id does not add a second channel.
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

  public final i_2 getContextWrapper() {
    i_2 serviceContextWrapper =
        this.service.contextWrapper;
    return serviceContextWrapper;
  }
}
