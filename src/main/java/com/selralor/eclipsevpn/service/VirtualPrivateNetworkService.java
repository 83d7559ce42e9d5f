package com.selralor.eclipsevpn.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.preference.PreferenceManager;

import app.ovpn.download.UpdateRetriever;
import app.vpn.control.ConnectionController;
import vpn.NotificationHelper;
import vpn.TunnelSession;
import app.vpn.control.UpdateCheckAction;

import java.util.concurrent.TimeUnit;

import z.i_2;

/**
 * VPN service backed by the ConnectionController singleton. Commands arrive as start intents,
 * local broadcasts and one binder transaction code.
 */
public class VirtualPrivateNetworkService extends VpnService implements Handler.Callback {

    public static final int FLAGS_NONE = 0;

    /**
     * Set in onCreate; before that, onBind returns null.
     */
    public boolean ready = false;
    public final IBinder binder = new LocalBinder();
    public SharedPreferences preferences;

    public Handler handler;

    public final ConnectionController tunnelController = ConnectionController.INSTANCE;

    public int regionUid;

    public c1.a_2 localBroadcastManager;

    public enum ConnectionState {
        DISCONNECTED, CONNECTED, CONNECTING, PAUSED
    }
    public ConnectionState connectionStatus = ConnectionState.DISCONNECTED;

    public i_2 networkMonitor;

    public NotificationHelper foregroundNotifier;

    /**
     * 3 h = 10,800,000 ms between update checks.
     */
    public static final long REPEAT_INTERVAL_MS = TimeUnit.HOURS.toMillis(3);


    /**
     * Redraws the foreground notification in the new language, but not while networkMonitor.a is
     * set.
     */
    public final BroadcastReceiver localeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!networkMonitor.a) {
                updateForegroundNotification();
            }
        }
    };

    // Handles the stop, resume, pause and repair command broadcasts.
    public final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // REPAIR is ignored while disconnected.
            if ("com.example.android.VirtualPrivateNetworkService.STOP".equals(intent.getAction())) {
                tunnelController.terminate();
            } else if ("com.example.android.VirtualPrivateNetworkService.RESUME".equals(intent.getAction())) {
                tunnelController.resumeTunnel();
            } else if ("com.example.android.VirtualPrivateNetworkService.PAUSE".equals(intent.getAction())) {
                tunnelController.pauseTunnel();
            } else if ("com.example.android.VirtualPrivateNetworkService.REPAIR".equals(intent.getAction())
                    && connectionStatus != ConnectionState.DISCONNECTED) {
                tunnelController.triggerNetworkCheck();
            }
        }
    };

    /**
     * First fires one interval from now, then every three hours. RTC does not wake the device.
     */
    public void scheduleUpdateAlarm() {
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null) {
            long currentTime = System.currentTimeMillis();
            alarmManager.setRepeating(AlarmManager.RTC, currentTime + REPEAT_INTERVAL_MS, REPEAT_INTERVAL_MS, createUpdatePendingIntent());
        }
    }

    /**
     * Cancelling matches because an equal PendingIntent is rebuilt (same component, action and
     * request code 0).
     */
    public void cancelUpdateAlarm() {
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null) {
            alarmManager.cancel(createUpdatePendingIntent());
        }
    }

    public final PendingIntent createUpdatePendingIntent() {
        Intent intent = new Intent(this, VirtualPrivateNetworkService.class);
        intent.setAction("com.example.android.VirtualPrivateNetworkService.UPDATE");

        Context context = getApplicationContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_CANCEL_CURRENT replaces any previous PendingIntent for this intent.
            return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
    }

    public void updateForegroundNotification() {
        foregroundNotifier.showForegroundNotification(connectionStatus);
    }

    @Override
    public IBinder onBind(Intent intent) {

        if (!ready) {
            return null;
        }

        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes later binds call onRebind.
        return true;
    }

    @Override
    public void onCreate() {
        ready = true;

        // Command actions go through localBroadcastManager, while the locale receiver is
        // registered on the context because ACTION_LOCALE_CHANGED is a system broadcast.
        localBroadcastManager = c1.a_2.a(getApplicationContext());
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.android.VirtualPrivateNetworkService.STOP");
        filter.addAction("com.example.android.VirtualPrivateNetworkService.RESUME");
        filter.addAction("com.example.android.VirtualPrivateNetworkService.PAUSE");
        filter.addAction("com.example.android.VirtualPrivateNetworkService.REPAIR");
        localBroadcastManager.b(actionReceiver, filter);

        IntentFilter localeChangeFilter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(localeChangeReceiver, localeChangeFilter);

        if (handler == null) {
            handler = new Handler(this);
        }

        networkMonitor = new i_2(getApplicationContext());
        foregroundNotifier = new NotificationHelper(this);

        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }

        // Done last, so the handler, notifier and preferences exist before the controller gets
        // this service.
        tunnelController.bindService(this);
    }

    @Override
    public void onDestroy() {
        // Ensure the foreground notification is dismissed.
        foregroundNotifier.dismissNotification();

        ConnectionController tunnelController = this.tunnelController;
        if (tunnelController.tunnel != null) {
            // The update alarm is cancelled only when a tunnel exists.
            tunnelController.getService().cancelUpdateAlarm();

            TunnelSession tunnel = tunnelController.tunnel;
            if (tunnel != null) {
                tunnel.shutdown();
            }
        }

        // Mirrors the two registrations in onCreate; each receiver must be unregistered exactly
        // once.
        localBroadcastManager.d(actionReceiver);
        unregisterReceiver(localeChangeReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent; nothing is done and the service is not
        // restarted again.
        if (intent == null)
            return START_NOT_STICKY;

        /* Checks whether an update request was issued asynchronously through
         * an alarm manager.
         */
        if ("com.example.android.VirtualPrivateNetworkService.UPDATE".equals(intent.getAction())) {

            UpdateRetriever updateRetriever = UpdateRetriever.instance;
            Context applicationContext = getApplicationContext();
            Intent nestedIntent = null;
            UpdateCheckAction nestedCallback = new UpdateCheckAction(this);
            Handler nestedHandler = null;

            updateRetriever.retrieveUpdate(
                    applicationContext, null, nestedCallback, null);

            // Update checks are driven by the alarm, not by service restarts.
            return START_NOT_STICKY;
        }

        if ("com.example.android.VirtualPrivateNetworkService.CONNECT".equals(intent.getAction())) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Bundle.getInt returns 0 when REGION_UID is absent.
                regionUid = bundle.getInt("REGION_UID");
                connectionStatus = ConnectionState.CONNECTING;
                scheduleUpdateAlarm();
                tunnelController.connectTunnel(regionUid);
            }

            // Without extras nothing connects, but the service is still sticky.
            return START_STICKY;
        }

        if ("com.example.android.VirtualPrivateNetworkService.ACTION_DISCONNECT_FOREGROUND_NOTIFICATION".equals(intent.getAction())) {
            ConnectionController tunnelController = this.tunnelController;
            tunnelController.terminate();

            return START_STICKY;
        }

        // Started through the VpnService interface action: reconnect to the last selected region
        // while no connection is active.
        if (VpnService.class.getName().equals(intent.getAction())) {
            if (connectionStatus == ConnectionState.DISCONNECTED) {

                    // -1 means no region was ever selected, and nothing connects.
                    int regionId = preferences.getInt("selectedRegionUID", -1);

                    if (regionId != -1) {
                        regionUid = regionId;

                        ConnectionController controller = this.tunnelController;

                        connectionStatus = ConnectionState.CONNECTING;
                        scheduleUpdateAlarm();
                        controller.connectTunnel(regionUid);
                    }
            }

            return START_STICKY;
        }

        if ("com.example.android.VirtualPrivateNetworkService.CHANGE_IP".equals(intent.getAction())) {
            this.tunnelController.connect();
            return START_STICKY;
        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean handleMessage(Message message) {
        return false;
    }

    public class LocalBinder extends Binder {
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // LAST_CALL_TRANSACTION serves as the stop code; all other codes get the default
            // Binder handling.
            if (code == IBinder.LAST_CALL_TRANSACTION) {
                tunnelController.terminate();
                stopSelf();
                return true;
            } else {
                return super.onTransact(code, data, reply, flags);
            }
        }

    }
}
