/*
 * Provides static helpers that parse multi-line configuration text into database rows, build and
 * show dialogs and snackbars with locale text direction, pick a layout string from the screen
 * size, check connectivity, and copy collections into arrays. Each parser passes every line of the
 * text to one handler object that shares mutable holders across lines, then inserts a row only
 * when no matching row exists. The dialog helpers chain: a builder is made from a
 * direction-specific theme, given content, then shown non-cancelable. The array helpers trust the
 * iterator over the reported size, so a collection whose size changes during copying still yields
 * an array of the real element count.
 */
package app.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.DisplayMetrics
import android.view.ContextThemeWrapper
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager

import app.dao.CacheEntry
import app.dao.KeyGroup
import app.dao.RegionDatabaseManager
import app.dao.RegionDisplayNameDao2
import app.ovpn.download.InlineBlockHandler
import app.ovpn.download.RemoteLineHandler
import prefs.PrefKeys
import kotlin.jvm.internal.Ref.IntRef as ProxyResult
import kotlin.jvm.internal.Ref.ObjectRef as RefBox

import com.selralor.EclipseVPN.R
import com.google.android.material.snackbar.Snackbar

import java.io.InputStream
import java.io.StringReader
import java.util.Arrays
import java.util.concurrent.atomic.AtomicBoolean

class DialogHelper() {

    // The flag is created here but never kept.
    constructor(host: Any) : this() {
        AtomicBoolean(false)
    }

    /**
     * Tries this class's loader first and falls back to the system loader when that loader is
     * absent or finds nothing; returns null if neither finds the path.
     */
    fun openResourceStream(path: String): InputStream? {
        return DialogHelper::class.java.classLoader?.getResourceAsStream(path)
            ?: ClassLoader.getSystemResourceAsStream(path)
    }

    companion object {
        @JvmField
        val INSTANCE = DialogHelper()

        /**
         * Returned by toArray for empty input; sharing it is harmless because a zero-length array
         * holds nothing to overwrite.
         */
        @JvmField
        val EMPTY_ARRAY = arrayOf<Any?>()

        @JvmField
        val ALTERNATE_INSTANCE = DialogHelper()

        /**
         * Does nothing for empty text. The handler gets the same two holders and key group for
         * every line, so state can carry from one line to the next. The identifier is saved to
         * preferences only when a new row is inserted, so an existing row leaves the preference
         * untouched.
         */
        @JvmStatic
        fun storeEntry(ctx: Context, db: RegionDatabaseManager, allowedRemote: String, identifier: String) {
            if (allowedRemote.isNotEmpty()) {
                val cache = KeyGroup(identifier)
                val lastGroup = RefBox<StringBuilder>()
                lastGroup.element = StringBuilder()
                val lastTag = RefBox<String>()
                lastTag.element = ""

                val handler = InlineBlockHandler(lastGroup, lastTag, cache)
                val reader = StringReader(allowedRemote)

                // Reads every line, then closes the reader.
                reader.forEachLine(handler)
                if (db.keyGroupDao.getByClientId(identifier) == null) {
                    db.keyGroupDao.insert(cache)
                    val sp = PreferenceManager.getDefaultSharedPreferences(ctx)
                    val editor = sp.edit()
                    PrefKeys.put(editor, PrefKeys.savedCertificate, identifier)
                    editor.apply()
                }
            }
        }

        @JvmStatic
        fun storeRecord(db: RegionDatabaseManager, profile: String, serverId: Int, allowedRemote: String) {
            if (allowedRemote.isNotEmpty()) {
                val remote = RefBox<String>()
                remote.element = ""
                val port = ProxyResult()
                val protocol = StringBuilder()

                val handler = RemoteLineHandler(remote, port, protocol)
                val reader = StringReader(allowedRemote)

                reader.forEachLine(handler)
                if (db.endpointDetailsDao.getByRegionIdAndProtocol(serverId, profile) == null) {
                    val entry = CacheEntry(
                        serverId,
                        profile,
                        remote.element,
                        port.element,
                        protocol.toString()
                    )
                    db.endpointDetailsDao.insert(entry)
                }
            }
        }

        @JvmStatic
        fun showDialog(builder: AlertDialog.Builder): AlertDialog {
            // Non-cancelable, so back presses and outside touches do not dismiss the dialog.
            builder.setCancelable(false)
            val dialog = builder.create()
            // Set before show; skipped when the dialog has no window yet.
            dialog.window?.decorView?.textDirection = View.TEXT_DIRECTION_LOCALE
            dialog.show()
            return dialog
        }


        @JvmStatic
        fun createDialogBuilder(context: Context): AlertDialog.Builder {
            // Picks the right-to-left theme only when the configuration's layout direction is RTL.
            val isRTL = context.resources.configuration.layoutDirection == android.util.LayoutDirection.RTL
            return AlertDialog.Builder(ContextThemeWrapper(context, if (isRTL) R.style.DialogTheme_Rtl else R.style.DialogTheme_Ltr))
        }

        @JvmStatic
        fun getLayoutTextRes(context: Context): Int {
            val metrics = DisplayMetrics()
            val windowManagerService = context.getSystemService("window") as WindowManager?
            windowManagerService?.defaultDisplay?.getMetrics(metrics)
            // A missing window service falls back to the full string. The && binds before ||, so
            // widths below 875 are always condensed, while widths from 875 to 1080 are condensed
            // only when double the width exceeds the height. For example, 1000x1800 gives 2000 >
            // 1800, so condensed, while 1080x2400 gives 2160 < 2400, so the full string.
            return when {
                windowManagerService == null -> R.string.show_again
                metrics.widthPixels < 875 || metrics.widthPixels <= 1080 && metrics.widthPixels * 2 > metrics.heightPixels -> R.string.show_again_condensed
                else -> R.string.show_again
            }
        }

        @JvmStatic
        fun showSnackbar(view: View, resId: Int, duration: Int) {
            val hiSnack = Snackbar.make(view, resId, duration)
            val textView = hiSnack.view.findViewById<TextView>(R.id.snackbar_text)
            // The lookup may find no text view, in which case the direction is left as is.
            textView?.textDirection = View.TEXT_DIRECTION_LOCALE
            hiSnack.show()
        }

        @JvmStatic
        fun isNetworkAvailable(context: Context): Boolean {
            val manager = context.getSystemService("connectivity") as ConnectivityManager
            // From API 23 on, the active network must report Wi-Fi, cellular, Ethernet or
            // Bluetooth transport, and any other transport counts as unavailable. Older versions
            // only ask whether the active network is connected.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val network = manager.activeNetwork ?: return false
                val capabilities = manager.getNetworkCapabilities(network) ?: return false
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
            } else {
                manager.activeNetworkInfo?.isConnected == true
            }
        }

        @JvmStatic
        fun showDialogWithMessage(builder: AlertDialog.Builder, title: Int, message: Int): AlertDialog {
            builder.setTitle(title)
            builder.setMessage(message)
            // Goes through showDialog, so this dialog is also non-cancelable.
            return showDialog(builder)
        }

        /**
         * Starts with the reported size but stops when the iterator stops. Size 4 yielding 2 gives
         * a copy trimmed to 2. Size 4 yielding 5 grows to (4*3+1) ushr 1 = 6 after the fourth
         * element, then is trimmed to 5.
         */
        @JvmStatic
        fun toArray(xc: Collection<*>): Array<Any?> {
            val capacity = xc.size
            if (capacity != 0) {
                val iterator = xc.iterator()
                if (iterator.hasNext()) {
                    var elementData = arrayOfNulls<Any>(capacity)
                    var i = 0
                    while (true) {
                        val next = i + 1
                        elementData[i] = iterator.next()
                        if (next >= elementData.size) {
                            if (!iterator.hasNext()) {
                                return elementData
                            }
                            // Grows by half when the collection yields more elements than its size reported.
                            var newSize = (next * 3 + 1) ushr 1
                            // If next*3+1 overflows, the shift leaves a value no larger than next.
                            // The size is then clamped to the fixed cap, or an error is thrown
                            // once next has reached it.
                            if (newSize <= next) {
                                if (next >= 2147483645) {
                                    throw OutOfMemoryError()
                                }
                                newSize = 2147483645
                            }
                            elementData = Arrays.copyOf(elementData, newSize)
                        } else if (!iterator.hasNext()) {
                            return Arrays.copyOf(elementData, next)
                        }
                        i = next
                    }
                }
            }
            // Reached for a reported size of zero or an iterator with no elements.
            return EMPTY_ARRAY
        }

        /**
         * Fills the caller's array when it is large enough, otherwise a new array of the same
         * component type. Empty input returns the caller's array with its first slot set to null
         * when it has one.
         */
        @JvmStatic
        fun toTypedArray(xc: Collection<*>, array: Array<Any?>): Array<Any?> {
            val capacity = xc.size
            if (capacity == 0) {
                if (array.isNotEmpty()) {
                    array[0] = null
                }
                return array
            }
            val iterator = xc.iterator()
            if (!iterator.hasNext()) {
                if (array.isNotEmpty()) {
                    array[0] = null
                }
                return array
            }
            var arrayCopy = if (capacity <= array.size) {
                array
            } else {
                java.lang.reflect.Array.newInstance(array.javaClass.componentType, capacity) as Array<Any?>
            }

            var i = 0
            while (true) {
                val next = i + 1
                arrayCopy[i] = iterator.next()
                // After growing, arrayCopy is no longer the caller's array, so the null-terminator
                // path below cannot touch it.
                if (next >= arrayCopy.size) {
                    if (!iterator.hasNext()) {
                        return arrayCopy
                    }
                    // Grows by half when the collection yields more elements than its size reported.
                    var newSize = (next * 3 + 1) ushr 1
                    if (newSize <= next) {
                        if (next >= 2147483645) {
                            throw OutOfMemoryError()
                        }
                        newSize = 2147483645
                    }
                    arrayCopy = Arrays.copyOf(arrayCopy, newSize)
                } else if (!iterator.hasNext()) {
                    // When the elements fit with room to spare, the slot after the last element is
                    // set to null. An array of 5 given 3 elements gets array[3] = null. A newly
                    // allocated array is instead trimmed to the element count.
                    if (arrayCopy === array) {
                        array[next] = null
                        return array
                    }
                    return Arrays.copyOf(arrayCopy, next)
                }
                i = next
            }
        }
    }

}
