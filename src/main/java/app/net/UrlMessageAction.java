/*
 * Builds a push message's tap action, which opens the message's "url" with an ACTION_VIEW intent
 * wrapped in a PendingIntent.
 */
package app.net;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.util.Map;

import messages.MessageAction;

/** Opens the message's "url" in a browser. */
public class UrlMessageAction implements MessageAction {

    private final String url;

    public UrlMessageAction(Map<String, String> data) {
        // The value is read once here. If the key is missing, url is null.
        this.url = data.get("url");
    }

    @Override
    public PendingIntent createPendingIntent(Context context, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT reuses a matching pending intent with the same request code.
        // FLAG_IMMUTABLE is only added from API 23.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }
}
