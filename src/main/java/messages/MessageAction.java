package messages;

import android.app.PendingIntent;
import android.content.Context;

/** What a tap on a push notification opens. */
public interface MessageAction {

    /** The request code is the id the notification is posted under. */
    PendingIntent createPendingIntent(Context context, int requestCode);
}
