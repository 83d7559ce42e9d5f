package app.net;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import messages.MessageAction;

/** The default tap action of a push notification: opens the app at its launcher screen. */
public class DefaultMessageAction implements MessageAction {

    @Override
    public PendingIntent createPendingIntent(Context context, int requestCode) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }
}
