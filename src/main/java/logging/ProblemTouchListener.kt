package logging

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import com.selralor.eclipsevpn.logging.UploadErrorLogsActivity

/** Touching the description clears its error state; the touch goes on to the field. */
class ProblemTouchListener(private val activity: UploadErrorLogsActivity) : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        activity.setFieldErrorState(activity.problemDescriptionEditText, false)
        return false
    }
}
