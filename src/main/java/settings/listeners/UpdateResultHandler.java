/*
 * Handles the response code from the update check. Below 400, it opens a dialog from
 * ErrorDialogFactory and makes links in its message clickable. At 400 or above, it shows a
 * snackbar explaining the failure. In both cases it then ends the pending state and restores the
 * update preference. If the fragment's bindingsReady is false, nothing happens, and awaitingResult
 * stays true.
 */
package settings.listeners;

import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.preference.Preference;

import com.selralor.EclipseVPN.R;
import com.selralor.eclipsevpn.coreui.settings.SettingsFragment;
import com.selralor.eclipsevpn.coreui.ErrorDialogFactory;

import app.util.DialogHelper;

import androidx.appcompat.app.AlertDialog;
import kotlin.jvm.functions.Function1;

public final class UpdateResultHandler implements Function1 {
    public final SettingsFragment fragment;

    public UpdateResultHandler(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object value) {
        Integer responseCode = (Integer) value;
        Preference preference = fragment.findPreference("update_preference");

        ErrorDialogFactory errorDialogFactory = new ErrorDialogFactory();

        if (fragment.bindingsReady) {
            // A code below 400, such as 200 or 304, counts as success and shows the dialog.
            if (responseCode < 400) {
                AlertDialog dialogObject = errorDialogFactory
                        .show(fragment.getContext(),
                        true);

                // show may return null, and in that case no link handling is set up.
                if (null != dialogObject) {
                    final TextView messageView = (TextView) dialogObject
                            .findViewById(android.R.id.message);
                    // Make links clickable
                    if (messageView != null) {
                        messageView.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }
            } else {
                // Checks run in order: no network wins over any code, then 999 gets its own proxy
                // message, and every other failing code gets the general message. For example, a
                // 503 with the network up shows unable_to_connect_error_message.
                int titleResId = !DialogHelper.isNetworkAvailable(fragment.requireActivity())
                        ? R.string.internet_issue_error_message
                        : responseCode == 999
                            ? R.string.proxy_unable_to_connect_error_title
                            : R.string.unable_to_connect_error_message;
                DialogHelper.showSnackbar(fragment.getView(), titleResId, 0);
            }

            // If the preference is missing, awaitingResult is left true, even though the result
            // was shown.
            if (null != preference) {
                fragment.awaitingResult = false;
                preference.setEnabled(true);
                preference.setTitle(R.string.update_check_title);
            }
        }
        return null;
    }
}
