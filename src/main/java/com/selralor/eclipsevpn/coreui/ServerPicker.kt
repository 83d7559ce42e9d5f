/*
 * Shows VPN server regions cached in the default shared preferences, or fetches them first when
 * none are cached. onCreate sets up the RecyclerView, then either calls loadServerList or, with no
 * cached ids and an active network, passes the fetch to UpdateRetriever with a ServerErrorHandler.
 * loadServerList matches the comma-separated "regionList" and "uidList" values by position, builds
 * a CountryEntry for each region, and hands them in random order to ServerAdapter. serverList must
 * be assigned in onCreate before loadServerList runs.
 */
package com.selralor.eclipsevpn.coreui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ovpn.download.UpdateRetriever
import app.ui.handlers.CountryEntry
import app.ui.handlers.MultiDialogClickListener
import app.ui.handlers.ServerErrorHandler
import com.selralor.EclipseVPN.R
import app.locale.RegionMapParser

class ServerPicker : AppCompatActivity() {

    companion object {
        /**
         * Compared with the size of a parsed region map, so a region whose map is empty gets no
         * list row.
         */
        const val NONE = 0
    }

    /**
     * Both lateinit views are assigned in onCreate; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var loadingBar: ProgressBar
    lateinit var serverList: RecyclerView

    fun showMessageDialog(title: Int, content: Int) {
        // The dialog theme follows the current layout direction, so right-to-left locales get the
        // Rtl style.
        val dialogThemeResId = if (resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            R.style.DialogTheme_Rtl
        } else {
            R.style.DialogTheme_Ltr
        }

        val builder = AlertDialog.Builder(ContextThemeWrapper(this, dialogThemeResId))
        builder.setPositiveButton(R.string.ok, MultiDialogClickListener(this, 1))
        builder.setTitle(title)
        builder.setMessage(content)
        // Back presses and outside touches do not dismiss the dialog, so the user must use the OK
        // button.
        builder.setCancelable(false)

        val dialog = builder.create()
        val window = dialog.window

        if (window != null) {
            val decorView = window.decorView
            // Text direction is taken from the locale and not from the first strong character of
            // the message.
            decorView.textDirection = View.TEXT_DIRECTION_LOCALE
        }

        dialog.show()
    }

    fun loadServerList() {
        val regionList = ArrayList<CountryEntry>()
        val sp = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // dropLastWhile removes trailing blanks left by a final comma, so "de,fr," gives
        // ["de","fr"], and a missing key ("") gives an empty list.
        val Countries = sp.getString("regionList", "")!!.split(",").dropLastWhile { it.isEmpty() }
        val propID = sp.getString("uidList", "")!!.split(",").dropLastWhile { it.isEmpty() }

        // Region names and ids are paired by index, so entry i of "regionList" belongs to entry i
        // of "uidList".
        for (i in Countries.indices) {
            // Blanks inside the list, such as the middle one in "de,,fr", are skipped.
            if (Countries[i] != "") {
                val options = sp.getString("printName-" + propID[i], null)
                val cmap = RegionMapParser.parse(options)
                // An id that is not an integer skips the region through continue, even though its
                // preference was already read and parsed.
                val ID: Int = try {
                    propID[i].toInt()
                } catch (e: NumberFormatException) {
                    continue
                }

                if (cmap.size != NONE) {
                    val regionEntry = CountryEntry(Countries[i], cmap, ID, applicationContext)
                    regionList.add(regionEntry)
                }
            }
        }

        // With no usable region, a dialog is shown and no adapter is set, so the list stays blank.
        if (regionList.isEmpty()) {
            showMessageDialog(R.string.server_list_empty_title, R.string.server_list_empty_message)
        } else {
            // Shuffling gives a different row order on each load.
            regionList.shuffle()
            val serverAdapter = ServerAdapter(this, regionList)
            serverList.adapter = serverAdapter

            val dividerItemDecoration = DividerItemDecoration(serverList.context, DividerItemDecoration.VERTICAL)
            serverList.addItemDecoration(dividerItemDecoration)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set before setContentView, so the inflated layout uses it.
        setTheme(R.style.AppTheme_SomeBar)
        setContentView(R.layout.server_activity)

        val appBar = supportActionBar
        appBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setTitle(this@ServerPicker.getString(R.string.server_picker_title))
        }

        // Orientation 1 is LinearLayoutManager.VERTICAL, and the list is not reversed.
        val layoutManager = LinearLayoutManager(this, 1, false)
        serverList = findViewById(R.id.my_recycler_view)
        serverList.layoutManager = layoutManager

        val sp = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val ids = sp.getString("uidList", "")
        loadingBar = findViewById(R.id.loading_animation_server_picker)

        // A missing "uidList" key also yields "" through the default, so a first run takes the
        // fetch path.
        if (ids == "") {
            loadingBar.visibility = View.VISIBLE

            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            var ok = false

            // On API 23 and later, the network counts as usable only if it uses Wi-Fi, cellular,
            // Ethernet or Bluetooth transport. Older versions use only the connected flag of
            // NetworkInfo.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val activeNetwork = connectivityManager.activeNetwork
                if (activeNetwork != null) {
                    val areCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                    if (areCapabilities != null) {
                        ok =
                            (areCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                    || areCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                    || areCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                                    || areCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH))
                    }
                }
            } else {
                val activeNetworkInfo = connectivityManager.activeNetworkInfo
                ok = activeNetworkInfo != null && activeNetworkInfo.isConnected
            }

            if (!ok) {
                showMessageDialog(R.string.internet_issue_error_title, R.string.internet_issue_error_message)
                // Without a network, the bar is hidden and onCreate returns with no list and no
                // fetch.
                loadingBar.visibility = View.INVISIBLE
                return
            }

            // No cached server list yet: fetch it first
            val ur = UpdateRetriever.instance
            val errorHandler = ServerErrorHandler(this, sp)
            ur.retrieveUpdate(this, null, errorHandler, null)
        } else {
            // When ids are cached, the list is built straight away with no connectivity check.
            loadServerList()
        }
    }
}
