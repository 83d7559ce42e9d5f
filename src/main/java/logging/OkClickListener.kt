package logging

import android.content.DialogInterface

/** OK of the "no logs found" dialog: the form stays open, without the error logs. */
object OkClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
