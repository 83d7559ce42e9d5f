/*
 * After each edit the description's counter is recomputed from the field's length limit, and the
 * error state is reset unless the field is now empty.
 */
package logging

import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import com.selralor.eclipsevpn.logging.UploadErrorLogsActivity

/** Shows how many characters the description has left, and clears its error once it has text. */
class ProblemTextWatcher(private val activity: UploadErrorLogsActivity) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable) {
        val field = activity.problemDescriptionEditText
        // The field must carry a LengthFilter, or first() throws; with max 500 and 20 characters
        // typed, the counter shows 480.
        val max = field.filters.filterIsInstance<InputFilter.LengthFilter>().first().max
        activity.problemCharCountTextView.text = (max - s.length).toString()
        if (s.isNotEmpty()) {
            activity.setFieldErrorState(field, false)
        }
    }
}
