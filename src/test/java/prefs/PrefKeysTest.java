/*
 * Checks the PrefKeys typed keys against the literal string keys that other classes read. It also
 * checks the defaults of unset keys and that a null value removes a key. put stages a value in an
 * editor, set writes a value directly to the preferences, and get and getValue read a value back
 * with the key's default. All the tests use the test application's default shared preferences.
 */
package prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefKeysTest {
    /**
     * Default preferences of the test application.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** Values written through the keys are read back by the app's literal reads. */
    @Test
    public void writesReachLiteralReaders() {
        SharedPreferences.Editor editor = prefs.edit();
        // The field name can differ from the stored key: countryCodeList is stored under
        // "regionList", as the literal read below checks.
        PrefKeys.put(editor, PrefKeys.countryCodeList, "US,DE");
        PrefKeys.put(editor, PrefKeys.uidList, "7,9");
        // The per-server display-name key is the base name plus "-" plus the uid, so uid 7 gives
        // "printName-7".
        editor.putString(PrefKeys.serverDisplayNames.name + "-" + 7, "en=United States");
        // Stored as an int under "selectedRegionUID", then read again below through get as a
        // Number.
        PrefKeys.put(editor, PrefKeys.selectedServerUid, 7);
        PrefKeys.put(editor, PrefKeys.selectedCountryCode, "US");
        PrefKeys.put(editor, PrefKeys.selectedDisplayNames, "en=United States");
        PrefKeys.put(editor, PrefKeys.updateUrl, "http://127.0.0.1/update");
        PrefKeys.put(editor, PrefKeys.adoptionDeadline, "01/31/2030");
        PrefKeys.put(editor, PrefKeys.minutesScatterBeforeExpiration, 30);
        PrefKeys.put(editor, PrefKeys.minutesScatterOnPushNotification, 45);
        PrefKeys.put(editor, PrefKeys.enableJalteNoPadding, Boolean.TRUE);
        PrefKeys.put(editor, PrefKeys.lastTopicRefresh, 5L);
        // One apply commits every staged value before the literal reads.
        editor.apply();

        // ServerPicker.loadServerList
        assertEquals("US,DE", prefs.getString("regionList", ""));
        assertEquals("7,9", prefs.getString("uidList", ""));
        assertEquals("en=United States", prefs.getString("printName-7", null));
        // VirtualPrivateNetworkService, CountryListObserver, StopVpnClickListener, UpdateCheckAction
        assertEquals(7, prefs.getInt("selectedRegionUID", -1));
        assertEquals("US", prefs.getString("selectedCountryInitial", null));
        assertEquals("en=United States", prefs.getString("selectedRegionDisplayBackup", null));
        assertEquals("http://127.0.0.1/update", prefs.getString("url", "invalid"));
        assertEquals("01/31/2030", prefs.getString("adoptionDeadline", ""));
        // RegionDatabaseManager, ConnectionController, PushNotifications, JalteNoSession
        assertEquals(30, prefs.getInt("minutesScatterBeforeExpiration", 120));
        assertEquals(45, prefs.getInt("minutesScatterOnPushNotification", 120));
        assertEquals(true, prefs.getBoolean("enableJalteNoPadding", false));
        // UpdateRetriever reads these back as Numbers
        assertEquals(7, ((Number) PrefKeys.get(prefs, PrefKeys.selectedServerUid)).intValue());
        // get returns a Number, so callers convert it with intValue or longValue whatever boxed
        // type it holds.
        assertEquals(5L, ((Number) PrefKeys.get(prefs, PrefKeys.lastTopicRefresh)).longValue());

        // the settings switches are written by the preference screens as literals
        prefs.edit().putBoolean("proxy_switch_activated", true).apply();
        // A literal write to "proxy_switch_activated" is what getValue reads for PROXY.
        assertEquals(Boolean.TRUE, PrefKeys.getValue(prefs, PrefKeys.PROXY));

        // one key group id, written by DialogHelper, cleared by UpdateRetriever with set(default)
        PrefKeys.set(prefs, PrefKeys.savedCertificate, "group-1");
        // set writes through without a separate editor, and get reads the value straight back.
        assertEquals("group-1", PrefKeys.get(prefs, PrefKeys.savedCertificate));
        // Writing the key's default value, the empty string, clears the group id.
        PrefKeys.set(prefs, PrefKeys.savedCertificate, PrefKeys.savedCertificate.defaultValue);
        assertEquals("", PrefKeys.get(prefs, PrefKeys.savedCertificate));
    }

    /** Unset keys read as the types their readers cast to. */
    @Test
    public void defaultsOfUnsetKeys() {
        // Each of the three unset switches reads as Boolean false, so a cast to Boolean is valid.
        assertFalse((Boolean) PrefKeys.getValue(prefs, PrefKeys.KILL_SWITCH));
        assertFalse((Boolean) PrefKeys.getValue(prefs, PrefKeys.PROXY));
        assertFalse((Boolean) PrefKeys.getValue(prefs, PrefKeys.SPLIT_TUNNEL));
        assertEquals("", PrefKeys.get(prefs, PrefKeys.ROUTE_OVERRIDE));
        // An unset connection order reads as "obfs,udp,tcp".
        assertEquals("obfs,udp,tcp", PrefKeys.get(prefs, PrefKeys.connectionOrder));
        assertEquals(-1, ((Number) PrefKeys.get(prefs, PrefKeys.selectedServerUid)).intValue());
        assertEquals(0L, ((Number) PrefKeys.get(prefs, PrefKeys.lastSendDebugLogs)).longValue());
        // This key has a null default, so an unset read yields null.
        assertNull(PrefKeys.get(prefs, PrefKeys.lastConfigServerIpChanged));
    }

    /** A null value removes the key, so it reads as its default again. */
    @Test
    public void nullRemoves() {
        PrefKeys.set(prefs, PrefKeys.connectionOrder, "tcp");
        // After a null write, get returns the default rather than "tcp".
        PrefKeys.set(prefs, PrefKeys.connectionOrder, null);
        assertEquals("obfs,udp,tcp", PrefKeys.get(prefs, PrefKeys.connectionOrder));
    }
}
