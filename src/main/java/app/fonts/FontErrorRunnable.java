/*
 * Reports a failed font request: when run, it passes the stored error code to the holder's
 * FontCallback, if one is set.
 */
package app.fonts;

import callbacks.FontCallbackHolder;
import resources.FontResources.FontCallback;
import typefaces.TypefaceFactory.FontRequestCallbackHolder;

public class FontErrorRunnable implements Runnable {
    public final FontCallbackHolder callback;
    public final int errorCode;

    public FontErrorRunnable(ResultDispatcher callbacks, FontCallbackHolder callback, int errorCode) {
        this.callback = callback;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        // The holder must be a FontRequestCallbackHolder, or this cast throws ClassCastException.
        // A null fontCallback means the failure is dropped.
        FontCallback fontCallback = ((FontRequestCallbackHolder) callback).fontCallback;
        if (fontCallback != null) {
            fontCallback.callTypefaceRequestFailed(errorCode);
        }
    }
}
