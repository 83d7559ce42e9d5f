/*
 * Builds the tap action for a push message that carries a longer text. The title and text are read
 * from the message data once, then placed as extras on an intent for ExtendedMessageActivity,
 * which is wrapped in a PendingIntent.
 */
package app.net;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.selralor.eclipsevpn.pushnotifications.ExtendedMessageActivity;

import java.util.Map;

import messages.MessageAction;

/** Opens the message's "extendedMessage" under its "extendedMessageTitle". */
public class ExtendedMessageAction implements MessageAction {

    private final String title;
    private final String message;

    public ExtendedMessageAction(Map<String, String> data) {
        // A missing key leaves the field, and therefore its extra, null.
        this.title = data.get("extendedMessageTitle");
        this.message = data.get("extendedMessage");
    }

    @Override
    public PendingIntent createPendingIntent(Context context, int requestCode) {
        Intent intent = new Intent(context, ExtendedMessageActivity.class);
        intent.putExtra(ExtendedMessageActivity.EXTRA_TITLE, title);
        intent.putExtra(ExtendedMessageActivity.EXTRA_MESSAGE, message);
        // The intent is sent through a PendingIntent from a notification, so the activity is given
        // a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT makes a matching pending intent with the same request code take
        // these new extras. FLAG_IMMUTABLE is only added from API 23.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }
}
