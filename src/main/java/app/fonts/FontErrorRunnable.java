package app.fonts;

import androidx.core.provider.FontsContractCompat.FontRequestCallback;

public class FontErrorRunnable implements Runnable {
    public final FontRequestCallback callback;
    public final int errorCode;

    public FontErrorRunnable(ResultDispatcher callbacks, FontRequestCallback callback, int errorCode) {
        this.callback = callback;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        callback.onTypefaceRequestFailed(errorCode);
    }
}
