package app.lifecycle;

import android.content.SharedPreferences;

/**
 * Whether an update prompt is pending: UpdateRetriever sets "updateAvailable" when the server
 * names a newer version code than the one stored.
 */
public final class PromptState {
    private PromptState() {
    }

    public static boolean hasPendingPrompt(SharedPreferences preferences) {
        return preferences.getBoolean("updateAvailable", false);
    }
}
