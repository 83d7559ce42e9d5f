/*
 * Only afterTextChanged acts: every edit, deletions included, resets the email field's error
 * state; the other two callbacks are empty.
 */
package logging

import android.text.Editable
import android.text.TextWatcher
import com.selralor.eclipsevpn.logging.UploadErrorLogsActivity

/** Editing the email clears its error state. */
class EmailTextWatcher(private val activity: UploadErrorLogsActivity) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable) {
        activity.setFieldErrorState(activity.emailEditText, false)
    }
}
