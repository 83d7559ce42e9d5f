package logs

import android.view.View
import com.selralor.eclipsevpn.logging.ReviewLogsActivity

/** The send button: starts the upload, with the error logs when [sendLogs] is set. */
class UploadClickListener(private val activity: ReviewLogsActivity, private val sendLogs: Boolean) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.uploadLogs(sendLogs)
    }
}
