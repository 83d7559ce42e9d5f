/*
 * Delivers a retrieved typeface: when run, for example after ResultDispatcher posts it, it passes
 * the typeface to the holder's FontCallback if one is set.
 */
package app.fonts;

import android.graphics.Typeface;

import callbacks.FontCallbackHolder;
import resources.FontResources.FontCallback;
import typefaces.TypefaceFactory.FontRequestCallbackHolder;

public class TypefaceResultRunnable implements Runnable {
    public final FontCallbackHolder callback;
    public final Typeface typeface;

    public TypefaceResultRunnable(ResultDispatcher callbacks, FontCallbackHolder callback, Typeface typeface) {
        this.callback = callback;
        this.typeface = typeface;
    }

    @Override
    public void run() {
        // As in FontErrorRunnable, the holder must be a FontRequestCallbackHolder or the cast
        // throws. A null fontCallback drops the result.
        FontCallback fontCallback = ((FontRequestCallbackHolder) callback).fontCallback;
        if (fontCallback != null) {
            fontCallback.callTypefaceRetrieved(typeface);
        }
    }
}
