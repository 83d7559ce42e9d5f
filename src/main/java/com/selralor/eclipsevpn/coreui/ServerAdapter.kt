package com.selralor.eclipsevpn.coreui

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.handlers.CountryEntry
import com.selralor.EclipseVPN.R

/**
 * The rows of ServerPicker: one region each, its flag and its name in the app's language. A tap
 * returns the row's CountryEntry to the caller (extra [EXTRA_COUNTRY], RESULT_OK) and closes the
 * picker.
 */
class ServerAdapter(private val picker: ServerPicker, private val regions: ArrayList<CountryEntry>) :
    RecyclerView.Adapter<ServerAdapter.RegionHolder>() {

    companion object {
        const val EXTRA_COUNTRY = "countryEntry"
    }

    class RegionHolder(view: View) : RecyclerView.ViewHolder(view) {
        val flag: ImageView = view.findViewById(R.id.server_row_flag)!!
        val name: TextView = view.findViewById(R.id.server_row_name)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RegionHolder =
        RegionHolder(LayoutInflater.from(parent.context).inflate(R.layout.server_row, parent, false))

    override fun onBindViewHolder(holder: RegionHolder, position: Int) {
        val region = regions[position]
        holder.flag.setImageResource(region.flagResId)
        holder.name.text = region.getDisplayName(picker)
        holder.itemView.setOnClickListener {
            picker.setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_COUNTRY, region))
            picker.finish()
        }
    }

    override fun getItemCount(): Int = regions.size
}
