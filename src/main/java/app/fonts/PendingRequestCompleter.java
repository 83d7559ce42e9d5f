/*
 * Completes a request key by handing the same FontResult to every callback queued under that key
 * in FontLoader.pendingRequests.
 */
package app.fonts;

import java.util.ArrayList;

import collection.SimpleArrayMap;
import app.fonts.FontLoader.FontResult;
import util.ResultCallback;

public class PendingRequestCompleter implements ResultCallback<FontResult> {
    public final String requestKey;

    public PendingRequestCompleter(String requestKey) {
        this.requestKey = requestKey;
    }

    @Override
    public void accept(FontResult extendedResult) {
        ArrayList<ResultCallback<FontResult>> callbackList;
        synchronized (FontLoader.requestLock) {
            SimpleArrayMap<String, ArrayList<ResultCallback<FontResult>>> requests = FontLoader.pendingRequests;
            // Taking and removing the list in one locked step means only one completion per key
            // finds it. A second call for the same key returns without notifying anyone.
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
