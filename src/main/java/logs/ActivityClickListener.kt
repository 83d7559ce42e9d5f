package logs

import android.content.DialogInterface
import com.selralor.eclipsevpn.logging.ReviewLogsActivity

/**
 * OK of the review screen's dialogs, type 0 ("no logs found") and type 1 (upload succeeded): both
 * leave the review screen, back to the form.
 */
class ActivityClickListener(private val activity: ReviewLogsActivity, type: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        activity.finish()
    }
}
