/*
 * Turns a FontResult into a callback on the Handler's thread. Status 0 posts a
 * TypefaceResultRunnable with the typeface, and any other status posts a FontErrorRunnable
 * carrying that status as the error code.
 */
package app.fonts;

import android.os.Handler;

import callbacks.FontCallbackHolder;
import app.fonts.FontLoader.FontResult;

public class ResultDispatcher {
    public final FontCallbackHolder callback;
    public final Handler handler;

    public ResultDispatcher(FontCallbackHolder callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    public void dispatch(FontResult fontResult) {
        // fontResult must not be null. NullResultAcceptor ensures this when it sits in front.
        boolean isSuccess = fontResult.statusCode == 0;
        if (isSuccess) {
            handler.post(new TypefaceResultRunnable(this, callback, fontResult.typeface));
        } else {
            int errorCode = fontResult.statusCode;
            handler.post(new FontErrorRunnable(this, callback, errorCode));
        }
    }
}
