/*
 * On each call, asks ErrorDialogFactory for the app's update status and, unless that is NONE or
 * UP_TO_DATE, creates the update channel and posts update notification 12 through the service's
 * NotificationHelper. For the deadline state, the adoptionDeadline preference is parsed and stored
 * in the helper before the notice is built. The required state also terminates the tunnel. The
 * argument is ignored and the result is always null.
 */
package app.vpn.control;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.selralor.EclipseVPN.R;
import com.selralor.eclipsevpn.coreui.ErrorDialogFactory;
import com.selralor.eclipsevpn.service.VirtualPrivateNetworkService;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import androidx.core.app.NotificationManagerCompat;

import kotlin.jvm.functions.Function1;
import app.locale.TlsHelper;

public final class UpdateCheckAction implements Function1 {
  public final VirtualPrivateNetworkService service;

  @Override
  public final Object invoke(Object p) {
    ErrorDialogFactory dialogFactory = new ErrorDialogFactory();
    ErrorDialogFactory.DialogType dialogType =
        dialogFactory.getDialogType(service.getApplicationContext(), true);
    if (dialogType == ErrorDialogFactory.DialogType.NONE
        || dialogType == ErrorDialogFactory.DialogType.UP_TO_DATE) {
      return null;
    }

    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(service.getApplicationContext());
    NotificationHelper notifier = service.foregroundNotifier;
    NotificationChannel channel;
    // On API 26 and later the channel is built so it can be created before notifying; below that,
    // null is passed and the helper skips creation.
    if (Build.VERSION.SDK_INT >= 26) {
      channel =
          new NotificationChannel(
              "87913", notifier.getContextWrapper().getString(R.string.update_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
      channel.setShowBadge(false);
      channel.setDescription(notifier.getContextWrapper().getString(R.string.update_channel_description));
    } else {
      channel = null;
    }
    service.foregroundNotifier.createNotificationChannel(channel);
    int messageId;
    // Update states by ordinal: 1 without a deadline, 2 required, 3 with a deadline.
    switch (dialogType.ordinal()) {
      case 1:
        messageId = R.string.service_notification_update_no_expiration;
        notificationManager.notify(
            12,
            service.foregroundNotifier.buildUpdateNotification(messageId));
        break;
      case 3:
        // The stored deadline must be in MM/dd/yyyy form and is shown again in the short date
        // style of the wrapper's language. The parse-error text stays selected when the preference
        // is missing, empty or malformed.
        SimpleDateFormat parser =
            new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        messageId = R.string.service_notification_update_expiration_date_parse_error;

        try {
          Date date =
              parser.parse(service.preferences.getString("adoptionDeadline", ""));
          if (date != null) {
            DateFormat dateFormat =
                DateFormat.getDateInstance(
                    3,
                    Locale.forLanguageTag(
                        TlsHelper.getLanguageTag(
                            service.contextWrapper)));
            // Written before buildUpdateNotification runs, because that method formats this field
            // into the expiration text.
            notifier.updateDeadline = dateFormat.format(date);
            messageId = R.string.service_notification_update_expiration_date;
          }
        } catch (ParseException exception) {
          exception.getMessage();
        }

        notificationManager.notify(12, service.foregroundNotifier.buildUpdateNotification(messageId));
        break;
      case 2:
        // A required update stops the tunnel through tunnelController before the notice is posted.
        service.tunnelController.terminate();

        notificationManager.notify(12, service.foregroundNotifier.buildUpdateNotification(R.string.update_message));
    }

    return null;
  }

  public UpdateCheckAction(VirtualPrivateNetworkService service) {
    this.service = service;
  }
}
