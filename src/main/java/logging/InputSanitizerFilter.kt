package logging

import android.text.InputFilter
import android.text.Spanned

/** Drops control characters other than line breaks and tabs from what is typed or pasted. */
object InputSanitizerFilter : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val input = source.subSequence(start, end)
        val kept = input.filter { !Character.isISOControl(it) || it == '\n' || it == '\t' }
        return if (kept.length == input.length) null else kept
    }
}
