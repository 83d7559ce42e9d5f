/*
 * Lets the user pick which installed apps belong to the split-tunnel set, and stores that set
 * under the "splitTunnelApps" preference. onCreate copies the saved set into selectedApps and
 * attaches an adapter to a hidden list. Each onResume disables the menu and starts an
 * AppListLoader on a new thread. onQueryTextChange filters the shared apps list by label, and the
 * query is kept across recreation through the saved instance state and onCreateOptionsMenu. Saving
 * may pass through warning dialogs, depending on API level, a stored show-again flag and the VPN
 * connection state, before saveAndFinish writes the set and returns RESULT_OK.
 */
package com.selralor.eclipsevpn.splittunnel;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selralor.EclipseVPN.R;
import com.selralor.eclipsevpn.service.VirtualPrivateNetworkService;


import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import androidx.core.internal.view.SupportMenu;
import androidx.core.view.MenuCompat;

import apps.AppEntry;
import apps.AppItemCallback;
import apps.AppListAdapter;

import base.ShowAgainListener;
import callbacks.ActivityCallback;
import app.ui.handlers.MultiDialogClickListener;
import app.ui.handlers.StopVpnClickListener;
import app.ui.handlers.NoOpClickListener;
import app.util.DialogHelper;
import settings.listeners.ActionDialogClickListener;
import loaders.AppListLoader;

public class SplitTunnelActivity extends base.BaseActivity implements SearchView.OnQueryTextListener {
    public static final int DEFAULT_INT = 0;
    /**
     * Package names currently chosen. This is a separate HashSet built from the stored one, so
     * edits stay local until saveAndFinish writes it back.
     */
    public Set<String> selectedApps;
    public SharedPreferences preferences;
    /**
     * Unfiltered entries that the search filter reads from. onCreate wraps it with
     * Collections.synchronizedList, and onQueryTextChange holds its lock for the whole loop, which
     * that wrapper requires for iteration.
     */
    public List<AppEntry> apps;
    public PackageManager packageManager;
    public RecyclerView recyclerView;
    public AppListAdapter adapter;
    public TextView emptyView;
    public ProgressBar loadingBar;
    public String packageName;
    /**
     * Passed to the loader on every resume. It is an empty string unless the
     * "proxy_switch_activated" preference is true.
     */
    public String excludedProxyPackage;
    public MenuItem searchMenuItem;
    public MenuItem helpMenuItem;
    public MenuItem saveMenuItem;
    /**
     * Query replayed into the SearchView when the menu is built. After a restore it is null if the
     * bundle lacked the key, which is why onCreateOptionsMenu checks for null.
     */
    public String searchQuery = "";

    @Override
    public boolean onQueryTextSubmit(final String query) {
        // Returning false leaves submit to the SearchView's default handling, since filtering
        // already runs on every text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(final String newText) {
        synchronized (apps) {
            final List<AppEntry> appsCopy = apps;
            // Both the query and each label are lowercased, so "mAp" matches "Maps". An empty
            // query matches every label and brings back the full list.
            final String searchQuery = newText.toLowerCase();
            final List<AppEntry> filteredApps = new ArrayList<>();
            for (AppEntry appEntry : appsCopy) {
                if (appEntry.label.toLowerCase().contains(searchQuery)) {
                    filteredApps.add(appEntry);
                }
            }
            // With no matches, the empty view takes the list's place.
            if (filteredApps.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
            adapter.updateItems(filteredApps, null);
            // Jumps back to the top so that the first match is visible after the contents change.
            recyclerView.scrollToPosition(0);
            return true;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_split_tunnel);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(R.string.split_tunnel_activity_title);
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final Set<String> predefinedSet = new HashSet<>();
        // The empty predefinedSet is the default when nothing is stored yet. Copying into a new
        // HashSet gives a mutable set apart from the one the preferences return.
        selectedApps = new HashSet<>(preferences.getStringSet("splitTunnelApps", predefinedSet));
        apps = Collections.synchronizedList(new ArrayList<AppEntry>());
        packageManager = getApplicationContext().getPackageManager();
        packageName = getPackageName();
        recyclerView = findViewById(R.id.split_tunnel_recycler_view);
        emptyView = findViewById(R.id.emptyView);
        loadingBar = findViewById(R.id.loading_animation_split_tunnel);
        // Content changes do not change the RecyclerView's own size, so it need not be re-measured
        // when items update.
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The ternary means the stored excluded package only counts while the proxy switch is on.
        excludedProxyPackage = preferences.getBoolean("proxy_switch_activated", false) ? preferences.getString("excludedProxyPackage", "") : "";
        adapter = new AppListAdapter(new AppItemCallback(),
                new ActivityCallback(this));
        recyclerView.setAdapter(adapter);
        // hide recylerview until items loaded
        recyclerView.setVisibility(View.INVISIBLE);
    }

    @Override
    @SuppressLint("RestrictedApi")
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.generic_save_menu, menu);
        // AppCompat menus get dividers through SupportMenu. Other menus use MenuCompat, and only
        // on API 28 (P) and above.
        if (menu instanceof SupportMenu) {
            ((SupportMenu) menu)
                    .setGroupDividerEnabled(true);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            MenuCompat.setGroupDividerEnabled(menu, true);
        }
        if (menu instanceof MenuBuilder) {
            final MenuBuilder optionsMenu = (MenuBuilder) menu;
            // Shows the icons of items placed in the overflow menu.
            optionsMenu.setOptionalIconsVisible(true);
        }
        searchMenuItem = menu.findItem(R.id.search_menu_button);
        helpMenuItem = menu.findItem(R.id.help_menu_button);
        saveMenuItem = menu.findItem(R.id.save_menu_button);
        final SearchView searchView = (SearchView) searchMenuItem.getActionView();
        // A restored non-empty query expands the search item and is typed back in. The listener is
        // attached only at the end of this method, so the replay does not call onQueryTextChange
        // here.
        if (searchQuery != null && !searchQuery.isEmpty()) {
            menu.performIdentifierAction(R.id.search_menu_button, 0);
            searchView.setQuery(searchQuery, true);
        }
        // While the list loads, items start disabled, just as onResume leaves them, until
        // setMenuItemsEnabled(true) is called.
        // A menu made after the load (the loading bar is gone by then) starts enabled.
        setMenuItemsEnabled(loadingBar.getVisibility() != View.VISIBLE);
        searchView.setOnQueryTextListener(this);
        return true;
    }

    /**
     * Each item is null-checked because onResume calls this before any menu may have been created.
     */
    public final void setMenuItemsEnabled(boolean enabled) {
        if (saveMenuItem != null) { saveMenuItem.setEnabled(enabled); }
        if (helpMenuItem != null) { helpMenuItem.setEnabled(enabled); }
        if (searchMenuItem != null) { searchMenuItem.setEnabled(enabled); }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up navigation closes the screen without saving, so unsaved selections are dropped.
            finish();
        } else if (item.getItemId() == R.id.save_menu_button) {
            // Check if no apps have been selected
            final Set<String> selectedApps = this.selectedApps;
            // An empty selection only shows a snackbar, so this button never stores an empty set.
            if (selectedApps.isEmpty()) {
                DialogHelper.showSnackbar(findViewById(android.R.id.content),
                        R.string.split_tunnel_nothing_to_save, 0);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final SaveWithWarningAction settingsCallbackRouter = new SaveWithWarningAction(this, selectedApps);
                final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                final boolean showAgainSplitTunnel = sharedPrefs.getBoolean("show_again_split_tunnel", true);

                if (showAgainSplitTunnel) {
                    final AlertDialog.Builder actionDialog = DialogHelper.createDialogBuilder(this);
                    final int dialogLayout = DialogHelper.getLayoutTextRes(this);

                    // OK and the neutral button both receive settingsCallbackRouter. The neutral
                    // listener also gets the preferences and the show-again key.
                    actionDialog.setPositiveButton(R.string.ok, new ActionDialogClickListener(settingsCallbackRouter, 1));

                    final ShowAgainListener showAgainListener =
                            new ShowAgainListener(sharedPrefs,
                                    "show_again_split_tunnel", settingsCallbackRouter);
                    actionDialog.setNeutralButton(dialogLayout, showAgainListener);
                    actionDialog.setNegativeButton(R.string.cancel, new MultiDialogClickListener(null, 3));

                    DialogHelper.showDialogWithMessage(actionDialog, R.string.warning, R.string.split_tunnel_warning_android_7_above);

                } else {
                    settingsCallbackRouter.perform();
                }
            } else {
                saveWithWarning(selectedApps);
            }
        } else if (item.getItemId() == R.id.help_menu_button) {
            showHelpDialog(item);
        }
        // Called for every item, including after finish() on up navigation.
        return super.onOptionsItemSelected(item);
    }

    private void showHelpDialog(final MenuItem helpButton) {
        // Dialog theme follows the layout direction, so RTL locales get DialogTheme_Rtl.
        final int dialogStyle = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                ? R.style.DialogTheme_Rtl : R.style.DialogTheme_Ltr;
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, dialogStyle));
        builder.setNegativeButton(R.string.ok, new MultiDialogClickListener(helpButton, 5));
        // The help item is disabled while the dialog is up, so a second tap cannot open another
        // one. The OK listener receives the item.
        helpButton.setEnabled(false);
        builder.setTitle(R.string.split_tunnel_activity_title);
        builder.setMessage(R.string.split_tunnel_help_description);
        // Not cancelable, so OK, the only button, is the one way to close it.
        builder.setCancelable(false);
        final Dialog helpDialog = builder.create();
        final Window helpWindow = helpDialog.getWindow();
        if (helpWindow != null) {
            // Text direction follows the locale rather than the first strong character of the
            // message.
            helpWindow.getDecorView().setTextDirection(View.TEXT_DIRECTION_LOCALE);
        }
        helpDialog.show();
    }

    public final String getQuery() {
        // Returns "" before the menu exists. The result is lowercased, so "Chrome" is saved and
        // restored as "chrome"; filtering ignores case, so matches stay the same.
        return searchMenuItem != null ? ((SearchView) searchMenuItem.getActionView()).getQuery().toString().toLowerCase() : "";
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        searchQuery = savedInstanceState.getString("PERSISTENT_SEARCH_QUERY");
    }

    @Override
    public void onResume() {
        super.onResume();
        final String excludedProxyPackage = this.excludedProxyPackage;
        // Items stay disabled during loading; onCreateOptionsMenu applies the same rule by
        // checking whether the loading bar is visible.
        setMenuItemsEnabled(false);
        // Every resume starts a fresh loader thread with the current excluded package.
        new Thread(new AppListLoader(this, excludedProxyPackage, 5)).start();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Store the current search query to avoid losing it during lifecycle change
        outState.putString("PERSISTENT_SEARCH_QUERY", getQuery());
    }

    public final void saveWithWarning(final Set<String> selectedApps) {
        // Show a warning first unless the VPN is disconnected
        if (getConnectionState() != VirtualPrivateNetworkService.ConnectionState.DISCONNECTED) {
            final int directionFlag = getResources().getConfiguration().getLayoutDirection();
            final int dialogStyle = directionFlag == View.LAYOUT_DIRECTION_RTL ? R.style.DialogTheme_Rtl : R.style.DialogTheme_Ltr;
            final Context contextThemeWrapper = new ContextThemeWrapper(this, dialogStyle);
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(contextThemeWrapper);
            // Only shown while the VPN is not DISCONNECTED. OK hands the selection to
            // StopVpnClickListener, and Cancel does nothing here.
            alertDialog.setPositiveButton(R.string.ok, new StopVpnClickListener(this, selectedApps, 1));
            alertDialog.setNegativeButton(R.string.cancel, NoOpClickListener.SPLIT_TUNNEL);
            alertDialog.setTitle(R.string.warning);
            alertDialog.setMessage(R.string.split_tunnel_switch_message);
            // Not cancelable, so the user must pick OK or Cancel.
            alertDialog.setCancelable(false);
            final Dialog showAlert = alertDialog.create();
            final Window theWin = showAlert.getWindow();
            if (theWin != null) {
                theWin.getDecorView().setTextDirection(View.TEXT_DIRECTION_LOCALE);
            }
            showAlert.show();
            return;
        }
        // When disconnected, no dialog is needed and the set is saved at once.
        saveAndFinish(selectedApps);
    }

    /**
     * Update the preferences with the current Set and finish the activity
     */
    public final void saveAndFinish(final Set<String> selectedApps) {
        final SharedPreferences.Editor edit = preferences.edit();
        edit.putStringSet("splitTunnelApps", selectedApps);
        // apply() writes to disk asynchronously, so finish() right after does not wait for the
        // write.
        edit.apply();

        final Intent data = new Intent();
        // The extra tells the receiving screen which activity produced the result.
        data.putExtra("result", "SplitTunnelActivity");
        setResult(RESULT_OK, data);
        finish();
    }
}
