/*
 * onCreate finds the views and gives each button its listener. It then draws the saved region and
 * the last known state, and registers VpnConnectionManager, which reports later changes through
 * the Callbacks methods below. The static animationFinished flag chooses between the fade
 * animation and an immediate update check. onActivityResult hands both the VPN consent result and
 * the picked region to the manager, and onDestroy unregisters it.
 */
package com.selralor.eclipsevpn.coreui;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import app.ovpn.download.UpdateRetriever;
import app.ui.handlers.ConnectAnimatorListener;
import app.ui.handlers.ConnectionStateHandler;
import app.ui.handlers.CountryEntry;
import app.ui.handlers.LogUploadClickListener;
import app.ui.handlers.MultiActionClickListener;
import app.ui.handlers.OpenSettingsClickListener;
import app.view.ViewPresenter;

import base.BaseActivity;

import com.selralor.EclipseVPN.R;
import com.selralor.eclipsevpn.service.VirtualPrivateNetworkService.ConnectionState;

/**
 * The launcher: the connect button, the region button (opens ServerPicker) and the settings
 * button. The first start in a process runs the start animation (ConnectAnimatorListener); later
 * starts check the app version when the update fetch returns (ConnectionStateHandler).
 */
public class MainActivity extends BaseActivity implements VpnConnectionManager.Callbacks {

    /** Request code of ServerPicker, which returns the chosen CountryEntry. */
    public static final int REGION_REQUEST = 20;

    /** Set once the start animation has ended; stays set for the process's life. */
    public static boolean animationFinished;

    public VpnConnectionManager connectionManager;

    public Button connectButton;

    public Button regionButton;

    public Button settingsButton;

    public TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        connectButton = findViewById(R.id.connect_button);
        regionButton = findViewById(R.id.region_button);
        settingsButton = findViewById(R.id.settings_button);
        statusText = findViewById(R.id.connection_status);

        // The constructor reads the saved region uid and names from preferences, so region is
        // ready for onCountryChanged below.
        connectionManager = new VpnConnectionManager(this, this);
        connectButton.setOnClickListener(new LogUploadClickListener(this, 0));
        regionButton.setOnClickListener(new MultiActionClickListener(this, 0));
        settingsButton.setOnClickListener(new OpenSettingsClickListener(this, settingsButton));
        onCountryChanged(connectionManager.region);
        // Shows the process's last known state before any broadcast arrives; in a new process that
        // is DISCONNECTED.
        onStateChanged(VpnConnectionManager.currentState);
        // This runs after the first draw, so StateChange broadcasts and region observer updates
        // replace these initial values.
        connectionManager.register();

        ContentLoadingProgressBar startProgress = findViewById(R.id.start_progress);
        if (!animationFinished) {
            // On the first start in this process, the progress bar fades from opaque to clear over
            // 1500 ms, and the listener, given a ViewPresenter of the bar, acts when the fade
            // ends.
            ObjectAnimator animator = ObjectAnimator.ofFloat(startProgress, View.ALPHA, 1f, 0f);
            animator.setDuration(1500);
            animator.addListener(new ConnectAnimatorListener(this, new ViewPresenter(startProgress)));
            animator.start();
        } else {
            startProgress.setVisibility(View.GONE);
            // Later starts hide the bar at once and fetch update details, and
            // ConnectionStateHandler handles the answer for this activity.
            UpdateRetriever.instance.retrieveUpdate(getApplicationContext(), null, new ConnectionStateHandler(this), null);
        }
        showUpdateDialog(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest intent instead of the one that first started the
        // activity.
        setIntent(intent);
        showUpdateDialog(intent);
    }

    /** The update notification opens this screen with showUpdateDialog set. */
    private void showUpdateDialog(Intent intent) {
        if (intent != null && intent.getBooleanExtra("showUpdateDialog", false)) {
            // show returns null when the version state is NONE, and makeLinksClickable ignores
            // null. Passing true means an up-to-date app still gets a dialog.
            connectionManager.makeLinksClickable(new ErrorDialogFactory().show(this, true));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // OpenSettingsClickListener disables it against repeated taps.
        settingsButton.setEnabled(true);
    }

    @Override
    protected void onDestroy() {
        // Stops broadcast delivery to the manager; BaseActivity's onDestroy then releases its own
        // receiver.
        connectionManager.unregister();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VpnConnectionManager.VPN_PERMISSION_REQUEST) {
            // The manager starts the VPN only on RESULT_OK, and only if a connect was waiting for
            // consent.
            connectionManager.onPermissionResult(resultCode);
        } else if (requestCode == REGION_REQUEST) {
            // MultiActionClickListener disabled it while the picker was open.
            regionButton.setEnabled(true);
            // A picker closed without a tap returns no data, which leaves the region as it was.
            if (resultCode == RESULT_OK && data != null) {
                CountryEntry entry = data.getParcelableExtra(ServerAdapter.EXTRA_COUNTRY);
                if (entry != null) {
                    // Saves the entry's code and names as the fallback, and re-observes only when
                    // its index differs from the current uid.
                    connectionManager.selectRegion(entry);
                }
            }
        }
    }

    @Override
    public void onDialogCancelled() {
        regionButton.setEnabled(true);
    }

    @Override
    public void onCountryChanged(CountryEntry entry) {
        connectionManager.region = entry;
        String name = entry.getDisplayName(this);
        // An empty display name falls back to the choose-region prompt.
        regionButton.setText(name.isEmpty() ? getString(R.string.main_choose_region) : name);
        regionButton.setCompoundDrawablesWithIntrinsicBounds(entry.flagResId, 0, 0, 0);
    }

    @Override
    public void onStateChanged(ConnectionState state) {
        int text;
        int button;
        int background;
        // Any state other than CONNECTED or DISCONNECTED shows the connecting look with a Stop
        // button. This matches toggleConnection, which stops in every state except DISCONNECTED.
        if (state == ConnectionState.CONNECTED) {
            text = R.string.main_state_connected;
            button = R.string.disconnect;
            background = R.drawable.connect_button_connected;
        } else if (state == ConnectionState.DISCONNECTED) {
            text = R.string.main_state_disconnected;
            button = R.string.main_connect;
            background = R.drawable.connect_button_disconnected;
        } else {
            text = R.string.main_state_connecting;
            button = R.string.main_stop;
            background = R.drawable.connect_button_connecting;
        }
        statusText.setText(text);
        connectButton.setText(button);
        connectButton.setBackgroundResource(background);
    }
}
