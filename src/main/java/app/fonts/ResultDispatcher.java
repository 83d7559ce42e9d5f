package app.fonts;

import android.os.Handler;

import androidx.core.provider.FontsContractCompat.FontRequestCallback;
import app.fonts.FontLoader.FontResult;

public class ResultDispatcher {
    public final FontRequestCallback callback;
    public final Handler handler;

    public ResultDispatcher(FontRequestCallback callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    public void dispatch(FontResult fontResult) {
        boolean isSuccess = fontResult.statusCode == 0;
        if (isSuccess) {
            handler.post(new TypefaceResultRunnable(this, callback, fontResult.typeface));
        } else {
            int errorCode = fontResult.statusCode;
            handler.post(new FontErrorRunnable(this, callback, errorCode));
        }
    }
}
