/*
 * Runs ServerPicker against a BootstrapServerStub on loopback that serves two regions. setUp()
 * clears the database singleton, seeds a placeholder region and a Bootstrap dynamic IP holding the
 * server's port, and gives the active network a Wi-Fi transport; tearDown() closes the server.
 * startPicker() builds the activity, waits for the fetch through UpdateChecks.finish(), and lays
 * out the list so its rows exist as child views to read and click.
 */
package com.selralor.eclipsevpn.coreui

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.dao.DynamicIp
import app.dao.RegionDatabaseManager
import app.dao.RegionDetails
import app.ovpn.download.UpdateChecks
import app.ui.handlers.CountryEntry
import com.selralor.EclipseVPN.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.BootstrapServerStub
import stubs.StubRegion

/** ServerPicker: its first fetch from the bootstrap stand-in, the error path, and picking a row. */
@RunWith(RobolectricTestRunner::class)
class ServerPickerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Regions 3 (DE) and 4 (NL) with English names; the last test's uids 3 and 4 match these.
     */
    private val bootstrap = BootstrapServerStub(
        listOf(StubRegion(3, "DE").name("en", "Germany"), StubRegion(4, "NL").name("en", "Netherlands"))
    )

    @Before
    fun setUp() {
        RegionDatabaseManager.instance = null
        val port = bootstrap.start()
        // runBlocking on Dispatchers.IO runs the inserts off the test thread and returns only when
        // both are done.
        runBlocking(Dispatchers.IO) {
            val database = RegionDatabaseManager.getInstance(context)
            database.regionDetailsDao.insert(RegionDetails(-1, "", 0, 0, "", false, ""))
            database.dynamicIpDao.insert(DynamicIp("127.0.0.1:$port", Long.MAX_VALUE / 2, "Bootstrap", -1, null, -1))
        }
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Attaches the Wi-Fi capabilities to the network Robolectric reports as active.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
    }

    @After
    fun tearDown() = bootstrap.close()

    /** Starts the picker and lets its first fetch, if any, finish and report on the main thread. */
    private fun startPicker(): ServerPicker {
        val picker = Robolectric.buildActivity(ServerPicker::class.java).setup().get()
        // the fetch reports on the main thread: run its queue until the fetch is over
        UpdateChecks.finish()
        // A RecyclerView creates row views only when laid out, so measuring and laying it out at
        // 1080×1920 makes the rows available as children.
        picker.serverList.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        picker.serverList.layout(0, 0, 1080, 1920)
        return picker
    }

    /**
     * Reads the name of each row laid out as a child and sorts them, so the check does not depend
     * on row order.
     */
    private fun names(list: RecyclerView) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.server_row_name)!!.text.toString() }.sorted()

    @Test
    fun firstFetchListsTheStandInsRegions() {
        val picker = startPicker()

        assertEquals(listOf("Germany", "Netherlands"), names(picker.serverList))
        // After the fetch the loading bar is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, picker.loadingBar.visibility)
    }

    @Test
    fun standInDownShowsTheEmptyListDialog() {
        // With the server closed before start, the first fetch fails; the list must stay empty and
        // the server_list_empty_message dialog must appear.
        bootstrap.close()
        val picker = startPicker()

        // A missing adapter counts as zero items.
        assertEquals(0, picker.serverList.adapter?.itemCount ?: 0)
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!
        assertEquals(picker.getString(R.string.server_list_empty_message), message.text.toString())
    }

    @Test
    fun pickingARowReturnsItsCountryEntry() {
        // Stored region and uid lists, DE,NL paired with 3,4, plus their names, are enough for the
        // picker to fill its list.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("regionList", "DE,NL").putString("uidList", "3,4")
            .putString("printName-3", "en=Germany").putString("printName-4", "en=Netherlands").commit()
        val picker = startPicker()
        val row = (0 until picker.serverList.childCount).map { picker.serverList.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.server_row_name)!!.text == "Netherlands" }

        // The click sets RESULT_OK with the row's CountryEntry under EXTRA_COUNTRY and finishes;
        // NL's uid 4 from uidList comes back as the entry's index.
        row.performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        val entry = shadowOf(picker).resultIntent.getParcelableExtra<CountryEntry>(ServerAdapter.EXTRA_COUNTRY)!!
        assertEquals(4, entry.index)
        assertEquals("NL", entry.countryCode)
        assertTrue(picker.isFinishing)
        // The server counted no state requests, so this list came from the stored preferences
        // alone.
        assertEquals(0, bootstrap.stateRequests)
    }
}
