package logging

import android.view.View
import android.widget.AdapterView
import com.selralor.eclipsevpn.logging.UploadErrorLogsActivity

/** Picking a category (any row but the prompt) clears the category's error state. */
class OptionItemSelectedListener(private val activity: UploadErrorLogsActivity) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (position != 0 && activity.optionError) {
            activity.setOptionErrorState(false)
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
