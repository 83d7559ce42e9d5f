/*
 * Runs UpdateRetriever's update check against a loopback bootstrap server that serves region 3
 * (DE, active) and region 5 (US, inactive). update() starts a check and waits on a latch for the
 * listener, which runs on the job's thread. It then drives the main looper through
 * UpdateChecks.finish until the job ends, and returns the callbacks in the order they came. The
 * tests check database rows, preferences and callback codes after a good fetch, after a second
 * fetch with changed server state, and when the server is down.
 */
package app.ovpn.download

import androidx.preference.PreferenceManager
import app.dao.DynamicIp
import app.dao.RegionDatabaseManager
import app.dao.RegionDetails
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.BootstrapServerStub
import stubs.StubRegion
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The update check against the loopback bootstrap stand-in: what it stores, and its error path. */
@RunWith(RobolectricTestRunner::class)
class UpdateRetrieverTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    private val bootstrap = BootstrapServerStub(
        listOf(
            StubRegion(3, "DE").name("en", "Germany").address("10.0.0.3"),
            StubRegion(5, "US").name("en", "United States").address("10.0.0.5").also { it.active = false }
        )
    )
    private lateinit var database: RegionDatabaseManager

    @Before
    fun setUp() {
        // Clearing the singleton gives this test its own fresh database.
        RegionDatabaseManager.instance = null
        io {
            database = RegionDatabaseManager.getInstance(context)
            database.regionDetailsDao.insert(RegionDetails(-1, "", 0, 0, "", false, ""))
            // Region 9 (FR) is not in the server's list: a good fetch removes it, and a failed
            // fetch leaves it in place.
            database.regionDetailsDao.insert(RegionDetails(9, "FR", 0, 0, "", true, null))
            database.dynamicIpDao.insert(DynamicIp("127.0.0.1:" + bootstrap.start(), Long.MAX_VALUE / 2, "Bootstrap", -1, null, -1))
        }
    }

    @After
    fun tearDown() = bootstrap.close()

    private fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /** Runs one update; returns what the listener, onUpdated and onFinished saw, in order. */
    private fun update(): List<String> {
        val seen = mutableListOf<String>()
        val done = CountDownLatch(1)
        // The listener records its code and counts the latch down; onUpdated and onFinished only
        // record.
        UpdateRetriever.instance.retrieveUpdate(context, { code: Int -> seen.add("listener $code"); done.countDown() },
            { code: Int -> seen.add("onUpdated $code") }, { seen.add("onFinished") })
        // the listener runs on the job's thread: the main thread's callbacks only after it
        done.await(30, TimeUnit.SECONDS)
        // Idles the main looper until the job ends, so onUpdated and onFinished are delivered
        // before the list is returned.
        UpdateChecks.finish()
        return seen
    }

    @Test
    fun fetchStoresRegionsAndPreferences() {
        // this state has no topics (null): the update still goes through; the device is not on UTC
        val zone = TimeZone.getDefault()
        // At GMT+05:00, local time is five hours off UTC, so a timestamp written in local time
        // would fall outside the range checked below.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"))
        // The start time is cut down to whole seconds because the stored time has none; for
        // example, 1234567 ms becomes 1234000.
        val before = System.currentTimeMillis() / 1000 * 1000
        try {
            assertEquals(listOf("listener 200", "onUpdated 200", "onFinished"), update())
        } finally {
            TimeZone.setDefault(zone)
        }
        // the time of the update is written in UTC, as its 'Z' says
        val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val written = utc.parse(prefs.getString("lastUpdateTime", null)!!)!!.time
        // The stored time must lie between the second the update started and now.
        assertTrue("$before .. $written", written >= before && written <= System.currentTimeMillis())

        io {
            assertEquals("DE", database.getRegionDetails(3).flagKey)
            // Region 5 is stored even though it is inactive, while region 9, missing from the
            // server's list, is deleted.
            assertFalse(database.getRegionDetails(5).active)
            assertNull(database.getRegionDetails(9))
            assertEquals(listOf("10.0.0.3"), database.configServerDao.getByRegionId(3).map { it.address })
        }
        // Only active regions reach regionList and uidList, and only they get a printName entry.
        assertEquals("DE", prefs.getString("regionList", null))
        assertEquals("3", prefs.getString("uidList", null))
        assertEquals("en=Germany", prefs.getString("printName-3", null))
        assertNull(prefs.getString("printName-5", null))
        assertEquals("obfs,udp,tcp", prefs.getString("connectionOrder", null))
        assertNull(prefs.getString("SavedDynamicIpTopicName", null))

        // a later state with topics: one of them is kept for the push job
        bootstrap.topics = listOf("ips-a")
        // With US made active, the next fetch lists both flag keys in regionList, in server order.
        bootstrap.regions[1].active = true
        assertEquals(listOf("listener 200", "onUpdated 200", "onFinished"), update())
        assertEquals("DE,US", prefs.getString("regionList", null))
        assertEquals("ips-a", prefs.getString("SavedDynamicIpTopicName", null))
        // Each update asked the server for its state exactly once.
        assertEquals(2, bootstrap.stateRequests)
    }

    @Test
    fun fetchWithTheStandInDownReportsTheError() {
        // With the server closed, every callback gets 408, no preferences are written, and the old
        // FR row stays.
        bootstrap.close()
        assertEquals(listOf("listener 408", "onUpdated 408", "onFinished"), update())
        assertNull(prefs.getString("regionList", null))
        io { assertEquals("FR", database.getRegionDetails(9).flagKey) }
    }
}
