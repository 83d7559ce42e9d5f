/*
 * Spinner adapter over a string array whose first entry is drawn in the night background color and
 * reported as disabled, while every other row shows in white.
 */
package app.logging

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.selralor.EclipseVPN.R

class FirstItemDisabledAdapter(
    context: Context, resource: Int, items: Array<String>
) : ArrayAdapter<String>(context, resource, items) {
    init {
        setDropDownViewResource(resource)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getDropDownView(position, convertView, parent)
        // The cast needs the layout given as resource to have a TextView as its root; any other
        // view throws ClassCastException here.
        val textView = view as TextView
        if (position == 0) {
            textView.setTextColor(context.resources.getColor(R.color.nightBackground))
        } else {
            textView.setTextColor(Color.WHITE)
        }
        return view
    }

    override fun isEnabled(position: Int): Boolean {
        // False for position 0 keeps the first row from being picked in the drop-down.
        return position != 0
    }
}
