/*
 * Animation listener for the connect screen. When the animation starts, it triggers an update
 * retrieval with the application context. When it ends, it hides the presenter's view, sets the
 * static MainActivity.animationFinished flag, shows the error dialog through the activity's
 * connection manager, and then checks VPN permission.
 */
package app.ui.handlers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.ovpn.download.UpdateRetriever;
import app.view.ViewPresenter;

import com.selralor.eclipsevpn.coreui.ErrorDialogFactory;
import com.selralor.eclipsevpn.coreui.MainActivity;
import com.selralor.eclipsevpn.coreui.VpnConnectionManager;

import java.util.Objects;

public class ConnectAnimatorListener extends AnimatorListenerAdapter {
    public final MainActivity activity;

    public final ViewPresenter presenter;

    public ConnectAnimatorListener(MainActivity activity, ViewPresenter presenter) {
        this.activity = activity;
        this.presenter = presenter;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        this.presenter.view.hide();
        MainActivity.animationFinished = true;
        VpnConnectionManager manager = this.activity.connectionManager;

        // Throws NullPointerException if the activity has no connection manager yet, so no dialog
        // is shown and no permission check runs.
        Objects.requireNonNull(manager);

        // The dialog is built for the manager's context, and its result goes to makeLinksClickable
        // before the permission check. This is the same sequence ConnectionStateHandler runs.
        manager.makeLinksClickable(new ErrorDialogFactory().show(manager.context, false));

        this.activity.connectionManager.checkVpnPermission(false);
    }

    @Override
    public void onAnimationStart(Animator animation) {
        Objects.requireNonNull(this.activity);

        Context appCtx = this.activity.getApplicationContext();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appCtx);
        preferences.getAll();

        appCtx = this.activity.getApplicationContext();

        // Retrieval runs through the shared UpdateRetriever.instance, with the three trailing
        // arguments passed as null.
        UpdateRetriever.instance.retrieveUpdate(appCtx, null, null, null);
    }
}
