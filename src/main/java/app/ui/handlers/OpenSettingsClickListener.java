/*
 * Click listener that opens SettingsActivity from MainActivity and then disables the button it was
 * built with.
 */
package app.ui.handlers;

import android.content.Intent;
import android.view.View;

import com.selralor.eclipsevpn.coreui.MainActivity;
import com.selralor.eclipsevpn.coreui.settings.SettingsActivity;

import java.util.Objects;

public final class OpenSettingsClickListener implements View.OnClickListener {
    public final MainActivity activity;

    /**
     * The view that gets disabled after launching. It is fixed at construction and need not be the
     * view passed to onClick.
     */
    public final View settingsButton;

    public OpenSettingsClickListener(MainActivity mainActivity, View view) {
        this.activity = mainActivity;
        this.settingsButton = view;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        View view1 = this.settingsButton;
        boolean finished = MainActivity.animationFinished;
        // Throws before any activity starts if the listener was built with a null activity.
        Objects.requireNonNull(mainActivity);
        mainActivity.startActivity(new Intent(mainActivity, SettingsActivity.class));
        // Disabling after startActivity stops a second tap from opening settings again until
        // something re-enables the button.
        view1.setEnabled(false);
    }
}
