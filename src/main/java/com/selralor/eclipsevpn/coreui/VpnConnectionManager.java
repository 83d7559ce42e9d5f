package com.selralor.eclipsevpn.coreui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import app.dao.RegionDatabaseManager;
import app.dao.RegionSummary;
import app.locale.RegionMapParser;
import app.ui.handlers.CountryEntry;
import app.ui.handlers.CountryListObserver;
import app.ui.handlers.NoOpClickListener;

import com.selralor.EclipseVPN.R;
import com.selralor.eclipsevpn.service.VirtualPrivateNetworkService;
import com.selralor.eclipsevpn.service.VirtualPrivateNetworkService.ConnectionState;

import java.util.List;

/**
 * The main screen's link to the VPN service: starts and stops it, keeps the selected region, and
 * follows the service's local broadcasts "StateChange" and "IssueCaught".
 */
public class VpnConnectionManager extends BroadcastReceiver {

    /** What the main screen is told: a dialog was cancelled, the shown region or the state changed. */
    public interface Callbacks {
        void onDialogCancelled();

        void onCountryChanged(CountryEntry entry);

        void onStateChanged(ConnectionState state);
    }

    public static final String ACTION_PREFIX = "com.example.android.VirtualPrivateNetworkService.";

    /** Request code of the system's VPN consent screen. */
    public static final int VPN_PERMISSION_REQUEST = 10;

    /** Last state the service reported; DISCONNECTED until it reports one. */
    public static ConnectionState currentState = ConnectionState.DISCONNECTED;

    public final MainActivity activity;

    public final Context context;

    public final Callbacks callbacks;

    /** The region shown on the region button. */
    public CountryEntry region;

    /** The region to connect to; -1 while none was ever chosen. */
    public int regionUid;

    /** Whether the service is started once the VPN consent screen returns OK. */
    public boolean connectAfterPermission;

    public LiveData<List<RegionSummary>> regionSummaries;

    public VpnConnectionManager(MainActivity activity, Callbacks callbacks) {
        this.activity = activity;
        this.context = activity;
        this.callbacks = callbacks;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        this.regionUid = preferences.getInt("selectedRegionUID", -1);
        this.region = new CountryEntry(preferences.getString("selectedCountryInitial", ""),
                RegionMapParser.parse(preferences.getString("selectedRegionDisplayBackup", null)),
                this.regionUid, activity.getApplicationContext());
    }

    /** Starts following the service's broadcasts and the selected region's names. */
    public void register() {
        IntentFilter filter = new IntentFilter("StateChange");
        filter.addAction("IssueCaught");
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        observeRegion();
    }

    public void unregister() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    /** Makes regionUid the selected region, saved where the service's always-on start reads it. */
    public void selectRegion(int uid) {
        boolean changed = uid != regionUid;
        regionUid = uid;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("selectedRegionUID", uid).apply();
        if (changed) {
            observeRegion();
        }
    }

    /** The region the picker returned: its code and names become the saved fallback, then it is selected. */
    public void selectRegion(CountryEntry entry) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit()
                .putString("selectedCountryInitial", entry.countryCode)
                .putString("selectedRegionDisplayBackup", preferences.getString("printName-" + entry.index, null))
                .apply();
        selectRegion(entry.index);
    }

    private void observeRegion() {
        if (regionSummaries != null) {
            regionSummaries.removeObservers(activity);
        }
        regionSummaries = RegionDatabaseManager.getInstance(context).regionDisplayNameDao.observeRegionSummaries(regionUid);
        regionSummaries.observe(activity, new CountryListObserver(this));
    }

    public void launchActivityForResult(Class<?> target, int requestCode) {
        activity.startActivityForResult(new Intent(activity, target), requestCode);
    }

    /** Connect button: connects when disconnected, otherwise stops the connection or the attempt. */
    public void toggleConnection() {
        if (currentState == ConnectionState.DISCONNECTED) {
            checkVpnPermission(true);
        } else {
            stopVpn();
        }
    }

    /**
     * Asks for the VPN consent when the app doesn't have it yet; with it, connect starts the
     * service at once, otherwise once the consent screen returns OK.
     */
    public void checkVpnPermission(boolean connect) {
        Intent consent = VpnService.prepare(context);
        if (consent != null) {
            connectAfterPermission = connect;
            activity.startActivityForResult(consent, VPN_PERMISSION_REQUEST);
        } else if (connect) {
            startVpn();
        }
    }

    public void onPermissionResult(int resultCode) {
        if (resultCode == Activity.RESULT_OK && connectAfterPermission) {
            startVpn();
        }
        connectAfterPermission = false;
    }

    public void startVpn() {
        Intent intent = new Intent(context, VirtualPrivateNetworkService.class);
        intent.setAction(ACTION_PREFIX + "CONNECT");
        intent.putExtra("REGION_UID", regionUid);
        ContextCompat.startForegroundService(context, intent);
        setState(ConnectionState.CONNECTING);
    }

    /** Sends STOP to the running service (it listens for it as a local broadcast). */
    public void stopVpn() {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_PREFIX + "STOP"));
        setState(ConnectionState.DISCONNECTED);
    }

    public void setState(ConnectionState state) {
        currentState = state;
        callbacks.onStateChanged(state);
    }

    /** Lets the links in a dialog's message (e.g. the update link) be tapped. */
    public void makeLinksClickable(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) {
            message.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public void onReceive(Context receiverContext, Intent intent) {
        if ("StateChange".equals(intent.getAction())) {
            String state = intent.getStringExtra("state");
            if ("Connected".equals(state)) {
                setState(ConnectionState.CONNECTED);
            } else if ("Connecting".equals(state)) {
                setState(ConnectionState.CONNECTING);
            } else if ("Disconnected".equals(state)) {
                setState(ConnectionState.DISCONNECTED);
            }
            return;
        }
        // IssueCaught: the service has given up (or, for APP_OUT_OF_DATE, connects on).
        String error = intent.getStringExtra("error");
        if ("APP_OUT_OF_DATE".equals(error) || "FATAL_ERROR_APP_VERSION_EXPIRED".equals(error)) {
            makeLinksClickable(new ErrorDialogFactory().show(context, false));
            if ("APP_OUT_OF_DATE".equals(error)) {
                return;
            }
        } else {
            int message;
            if ("FATAL_ERROR_PROXY_FAILED".equals(error)) {
                message = R.string.main_error_proxy_failed;
            } else if ("FATAL_ERROR_REGION_NOT_AVAILABLE".equals(error) || "FATAL_ERROR_INCORRECT_COUNTRY".equals(error)) {
                message = R.string.main_error_region_not_available;
            } else if ("PROFILE_NOT_FOUND".equals(error)) {
                message = R.string.main_error_profile_not_found;
            } else {
                message = R.string.main_error_default;
            }
            new AlertDialog.Builder(context)
                    .setTitle(R.string.main_error_title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, NoOpClickListener.ERROR_DIALOG)
                    .show();
        }
        setState(ConnectionState.DISCONNECTED);
    }
}
