/*
 * Tests downloadOVPNFiles for region 7 against two loopback servers. One is a bootstrap server,
 * found through the Bootstrap dynamic IP; the other is a config server that answers each field
 * type with a fixed text. Each test resets the RegionDatabaseManager singleton and refills the
 * database on an IO thread, then asks for some fields and checks the returned code and what was
 * stored. The successful downloads parse remote lines into endpoint rows and split the auth text
 * into key-group blocks. The failing ones give their own codes for an unreachable host, a
 * file-server certificate other than the one the bootstrap names, and a bootstrap that is down.
 */
package app.ovpn.download

import androidx.preference.PreferenceManager
import app.dao.ConfigServer
import app.dao.DynamicIp
import app.dao.RegionDatabaseManager
import app.dao.RegionDetails
import com.selralor.eclipsevpn.downloads.OVPNInfo.Field
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.BootstrapServerStub
import stubs.ConfigServerStub
import stubs.StubRegion
import java.net.ServerSocket

/** Downloading a region's configuration from the loopback stand-ins into the database. */
@RunWith(RobolectricTestRunner::class)
class DownloadOvpnFilesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val region = StubRegion(7, "DE")
    private val bootstrap = BootstrapServerStub(listOf(region))
    private val configServer = ConfigServerStub(
        mapOf(
            "obfs" to "client\nremote 127.0.0.1 1111\nproto tcp\ncipher AES-256-GCM",
            "udp" to "client\nremote 127.0.0.2 1194\nproto udp",
            "tcp" to "client\nremote 127.0.0.3 443\nproto tcp",
            "auth" to "<ca>\nCA\n</ca>\n<cert>\nCERT\n</cert>\n<key>\nKEY\n</key>\n<tls-auth>\nTA\n</tls-auth>",
            "id" to "client-7"
        )
    )
    private lateinit var database: RegionDatabaseManager

    @Before
    fun setUp() {
        // Clearing the singleton makes getInstance build a fresh database for this test instead of
        // reusing the previous test's.
        RegionDatabaseManager.instance = null
        io { setUpDatabase() }
    }

    private fun setUpDatabase() {
        database = RegionDatabaseManager.getInstance(context)
        // Region -1 matches the region id of the Bootstrap dynamic IP below; region 7, active, is
        // the region every test downloads.
        database.regionDetailsDao.insert(RegionDetails(-1, "", 0, 0, "", false, ""))
        database.regionDetailsDao.insert(RegionDetails(7, "DE", 0, 0, "ua-7", true, null))
        database.dynamicIpDao.insert(DynamicIp("127.0.0.1:" + bootstrap.start(), Long.MAX_VALUE / 2, "Bootstrap", -1, null, -1))
        configServer.start()
    }

    @After
    fun tearDown() {
        bootstrap.close()
        configServer.close()
    }

    /**
     * Runs the block on an IO thread and waits for its result; every database access in this class
     * goes through it.
     */
    private fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /**
     * downloadOVPNFiles suspends and returns a response code, which is 200 when the download
     * succeeds.
     */
    private fun download(vararg fields: Field): Int = runBlocking { downloadOVPNFiles(context, 7, fields.toList()) }

    @Test
    fun allFieldsStoreEndpointsAndKeyGroup() {
        io { database.configServerDao.insert(ConfigServer(7, "127.0.0.1:" + configServer.port())) }

        assertEquals(200, download(Field.OBFS, Field.UDP, Field.TCP, Field.AUTH, Field.ID))

        io {
            val udp = database.endpointDetailsDao.getByRegionIdAndProtocol(7, "udp")
            assertEquals("127.0.0.2", udp.destination)
            assertEquals(1194, udp.port)
            // The remote and proto lines become destination, port and protocol, and only the
            // remaining lines stay in miscInformation; for obfs that leaves client and cipher,
            // each with its newline.
            assertEquals("client\n", udp.miscInformation)
            assertEquals("client\ncipher AES-256-GCM\n", database.endpointDetailsDao.getByRegionIdAndProtocol(7, "obfs").miscInformation)
            assertEquals(443, database.endpointDetailsDao.getByRegionIdAndProtocol(7, "tcp").port)
            val keys = database.keyGroupDao.getByClientId("client-7")
            // Each tagged block of the auth text, from opening to closing tag, is stored with a
            // trailing newline in its own key-group field.
            assertEquals("<ca>\nCA\n</ca>\n", keys.caCert)
            assertEquals("<cert>\nCERT\n</cert>\n", keys.publicCert)
            assertEquals("<key>\nKEY\n</key>\n", keys.privateKey)
            assertEquals("<tls-auth>\nTA\n</tls-auth>\n", keys.tlsKey)
        }
        // The text served for the id field is both the key group's client id and the
        // savedCertificate preference.
        assertEquals("client-7", PreferenceManager.getDefaultSharedPreferences(context).getString("savedCertificate", null))
    }

    @Test
    fun someFieldsAskOnlyForThose() {
        // the file-server IP of the region is tried first
        io { database.dynamicIpDao.insert(DynamicIp("127.0.0.1:" + configServer.port(), Long.MAX_VALUE / 2, "Ovpn_File_Server", 7, null, -1)) }

        assertEquals(200, download(Field.UDP, Field.AUTH, Field.ID))

        // The config server received only the requested types, in the order they were passed.
        assertEquals(listOf("udp", "auth", "id"), configServer.lastRequestTypes)
        io {
            assertEquals("127.0.0.2", database.endpointDetailsDao.getByRegionIdAndProtocol(7, "udp").destination)
            // Fields that were not requested leave no endpoint row.
            assertNull(database.endpointDetailsDao.getByRegionIdAndProtocol(7, "obfs"))
            assertNull(database.endpointDetailsDao.getByRegionIdAndProtocol(7, "tcp"))
        }
    }

    @Test
    fun unreachableHostAndUnpinnedCertificateGiveTheirCodes() {
        // The socket is closed as soon as its port is read, so connections to that port are
        // refused, and the download returns 408.
        val closedPort = ServerSocket(0).use { it.localPort }
        io { database.configServerDao.insert(ConfigServer(7, "127.0.0.1:$closedPort")) }
        assertEquals(408, download(Field.UDP))

        // The config server is now reachable, so the next failure comes from the certificate
        // check.
        io { database.configServerDao.insert(ConfigServer(7, "127.0.0.1:" + configServer.port())) }
        // the bootstrap server names another certificate for the region's file server
        region.fileServerCertPem = javaClass.classLoader!!.getResource("stubs/other.crt")!!.readText()
        assertEquals(406, download(Field.UDP))

        // no certificate to pin: nothing is sent
        bootstrap.close()
        assertEquals(495, download(Field.UDP))
        // The config server's list of requests is empty, so the download stopped before sending
        // anything.
        assertEquals(emptyList<String>(), configServer.lastRequestTypes)
        // None of the three failed downloads wrote an endpoint row.
        io { assertNull(database.endpointDetailsDao.getByRegionIdAndProtocol(7, "udp")) }
    }
}
