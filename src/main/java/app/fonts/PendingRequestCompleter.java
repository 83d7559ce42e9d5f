package app.fonts;

import java.util.ArrayList;

import androidx.collection.SimpleArrayMap;
import app.fonts.FontLoader.FontResult;
import androidx.core.util.Consumer;

public class PendingRequestCompleter implements Consumer<FontResult> {
    public final String requestKey;

    public PendingRequestCompleter(String requestKey) {
        this.requestKey = requestKey;
    }

    @Override
    public void accept(FontResult extendedResult) {
        ArrayList<Consumer<FontResult>> callbackList;
        synchronized (FontLoader.requestLock) {
            SimpleArrayMap<String, ArrayList<Consumer<FontResult>>> requests = FontLoader.pendingRequests;
            callbackList = requests.get(requestKey);
            if (callbackList == null) {
                return;
            }
            requests.remove(requestKey);
        }
        // Callbacks are notified outside the lock
        for (int i = 0; i < callbackList.size(); i++) {
            callbackList.get(i).accept(extendedResult);
        }
    }
}
