package com.selralor.eclipsevpn.splittunnel;

import java.util.Set;

import app.base.DialogAction;

/**
 * OK of the split-tunnel warning: saves the chosen apps (the used branch of SettingsCallbackRouter,
 * which stays out of the build with its library branches).
 */
public final class SaveWithWarningAction implements DialogAction {
    public final SplitTunnelActivity activity;
    public final Set<String> selectedApps;

    public SaveWithWarningAction(SplitTunnelActivity activity, Set<String> selectedApps) {
        this.activity = activity;
        this.selectedApps = selectedApps;
    }

    @Override
    public void perform() {
        activity.saveWithWarning(selectedApps);
    }
}
