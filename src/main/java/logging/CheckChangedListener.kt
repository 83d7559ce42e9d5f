package logging

import android.widget.CompoundButton
import com.selralor.eclipsevpn.logging.UploadErrorLogsActivity

/**
 * Checked-change listener of the form; type 2 is the "response requested" box: unchecked, the
 * email is optional again, so its error state is cleared.
 */
class CheckChangedListener(private val activity: UploadErrorLogsActivity, private val type: Int) :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (type == 2 && !isChecked) {
            activity.setFieldErrorState(activity.emailEditText, false)
        }
    }
}
