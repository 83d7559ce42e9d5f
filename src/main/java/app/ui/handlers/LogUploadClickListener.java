/*
 * View click listener shared by three screens through a type code. Type 0 toggles the VPN
 * connection from MainActivity. Type 1 validates the error-log upload form in
 * UploadErrorLogsActivity and starts the review coroutine. Any other value forwards a clicked
 * radio button to ProxySettingsActivity. The target is cast on click, so the type must match the
 * activity passed in.
 */
package app.ui.handlers;

import android.text.Editable;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.lifecycle.LifecycleKt;

import base.BaseActivity;
import app.logging.ReviewLogsIntentCoroutine;
import app.util.DialogHelper;

import com.selralor.EclipseVPN.R;
import com.selralor.eclipsevpn.coreui.MainActivity;
import com.selralor.eclipsevpn.logging.UploadErrorLogsActivity;
import com.selralor.eclipsevpn.proxies.ui.ProxySettingsActivity;

import java.util.regex.Pattern;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

public final class LogUploadClickListener implements View.OnClickListener {
    public final int type;

    public final Object target;

    /**
     * Accepts any BaseActivity, and each case casts it to its own subclass.
     */
    public LogUploadClickListener(BaseActivity activity, int i) {
        this.type = i;
        this.target = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                ((MainActivity)this.target).connectionManager.toggleConnection();
                return;
            case 1: {
                UploadErrorLogsActivity logsActivity = (UploadErrorLogsActivity)this.target;
                int j = UploadErrorLogsActivity.DEFAULT_INT;
                Editable emailText = logsActivity.emailEditText.getText();
                // Checks run in order and stop at the first failure: text present, category
                // chosen, email given when required, email format, then problem description.
                boolean valid = true;
                // A null Editable fails without showing any message.
                if (emailText == null) {
                    valid = false;
                } else if (logsActivity.optionCategory.getSelectedItemPosition() == 0) {
                    logsActivity.setOptionErrorState(true);
                    View content = logsActivity.findViewById(android.R.id.content);
                    DialogHelper.showSnackbar(content, R.string.error_choose_category, 0);
                    valid = false;
                } else {
                    String email = logsActivity.emailEditText.getText().toString();
                    // An empty email is rejected only while the checkbox that requires it is
                    // ticked. When unticked, an empty email passes on to the description check.
                    if (logsActivity.emailCheckBox.isChecked() && email.length() == 0) {
                        logsActivity.setFieldErrorState(logsActivity.emailEditText, true);
                        View content = logsActivity.findViewById(android.R.id.content);
                        DialogHelper.showSnackbar(content, R.string.email_required_error, 0);
                        valid = false;
                    } else {
                        Pattern pattern = Patterns.EMAIL_ADDRESS;
                        // The format is checked only for non-empty input. For example, "a@b" fails
                        // EMAIL_ADDRESS because it has no dot after the @, so the field is marked
                        // in place with setError and focus instead of a snackbar.
                        if (email.length() > 0 && !pattern.matcher(logsActivity.emailEditText.getText()).matches()) {
                            EditText editText = logsActivity.emailEditText;
                            editText.setError(logsActivity.getString(R.string.email_incorrect_format_error));
                            logsActivity.emailEditText.requestFocus();
                            logsActivity.setFieldErrorState(logsActivity.emailEditText, true);
                            valid = false;
                        } else if (logsActivity.problemDescriptionEditText.getText().toString().length() == 0) {
                            logsActivity.setFieldErrorState(logsActivity.problemDescriptionEditText, true);
                            View content = logsActivity.findViewById(android.R.id.content);
                            DialogHelper.showSnackbar(content, R.string.describe_problem_error, 0);
                            valid = false;
                        }
                    }
                }
                // The coroutine runs on the main dispatcher inside the activity's lifecycle scope,
                // so it is cancelled when the activity is destroyed.
                if (valid) {
                    Lifecycle lifecycle = logsActivity.getLifecycle();
                    LifecycleCoroutineScope scope = LifecycleKt.getCoroutineScope(lifecycle);
                    BuildersKt.launch(scope, Dispatchers.getMain(), CoroutineStart.DEFAULT,
                            (coroutineScope, continuation) -> ReviewLogsIntentCoroutine.reviewLogsIntent(logsActivity, continuation));
                }
                return;
            }
            default: {
                ProxySettingsActivity proxySettingsActivity = (ProxySettingsActivity)this.target;
                int j = ProxySettingsActivity.DEFAULT_INT;
                // A null view skips the call; otherwise the view must be a RadioButton or the cast
                // throws.
                if (view != null) {
                    proxySettingsActivity.onDestinationTypeChanged((RadioButton)view);
                }
                return;
            }
        }
    }
}
