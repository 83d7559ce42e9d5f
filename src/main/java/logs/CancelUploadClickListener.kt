package logs

import android.view.View
import com.selralor.eclipsevpn.logging.ReviewLogsActivity
import kotlinx.coroutines.Job

/** The send button during an upload: cancels the upload job and gives the send button back. */
class CancelUploadClickListener(
    private val activity: ReviewLogsActivity,
    private val uploadJob: Job,
    private val sendLogs: Boolean
) : View.OnClickListener {
    override fun onClick(v: View?) {
        uploadJob.cancel()
        activity.uploadStarted = false
        activity.restoreSendButton(sendLogs)
    }
}
