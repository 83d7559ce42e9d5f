package logging

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import com.selralor.eclipsevpn.logging.UploadErrorLogsActivity

/** Touching the email clears its error state and message; the touch goes on to the field. */
class EmailTouchListener(private val activity: UploadErrorLogsActivity) : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        activity.emailEditText.error = null
        activity.setFieldErrorState(activity.emailEditText, false)
        return false
    }
}
