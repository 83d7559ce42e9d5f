package scheduling

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.selralor.eclipsevpn.service.VirtualPrivateNetworkService
import kotlin.random.Random

/**
 * Schedules the IP refresh: one alarm at a random moment of the given window (seconds since the
 * epoch) sends CHANGE_IP to the VPN service, which then swaps its tunnel for a new endpoint.
 * The random moment spreads the clients' refreshes over the window.
 */
object IpRefreshScheduler {

    @JvmStatic
    fun schedule(context: Context, fromSeconds: Long, toSeconds: Long) {
        val at = if (toSeconds > fromSeconds) Random.nextLong(fromSeconds, toSeconds + 1) else fromSeconds
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.set(AlarmManager.RTC_WAKEUP, at * 1000, pendingIntent(context))
    }

    @JvmStatic
    fun cancel(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent(context))
    }

    private fun pendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, VirtualPrivateNetworkService::class.java)
            .setAction("com.example.android.VirtualPrivateNetworkService.CHANGE_IP")
        return PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
