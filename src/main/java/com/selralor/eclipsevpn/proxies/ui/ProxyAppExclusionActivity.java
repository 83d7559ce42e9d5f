/*
 * Shows the installed apps so the user can pick one for proxy exclusion, with search filtering and
 * a save action behind an optional warning dialog. Each onResume reloads the shared installedApps
 * list on a background thread. It adds system apps, then third-party apps looked up with this
 * app's package name. Back on the main thread it hands the list to the adapter, reveals the list
 * and enables the menu. onQueryTextChange filters that list by label under its lock and feeds the
 * matches to the adapter. The search text survives recreation: onSaveInstanceState stores it,
 * onRestoreInstanceState buffers it in searchQuery, and onCreateOptionsMenu replays it into the
 * search field.
 */
package com.selralor.eclipsevpn.proxies.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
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

import apps.AppEntry;
import apps.AppItemCallback;
import base.BaseActivity;
import base.ShowAgainListener;
import callbacks.ActivityCallback;
import app.util.DialogHelper;
import app.proxy.settings.MenuItemEnabler;
import app.proxy.settings.ProxyAppAdapter;
import app.ui.handlers.MultiDialogClickListener;
import settings.listeners.ActionDialogClickListener;
import settings.listeners.SaveMenuEnabler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.core.internal.view.SupportMenu;
import androidx.core.view.MenuCompat;

public class ProxyAppExclusionActivity extends BaseActivity
		implements SearchView.OnQueryTextListener {

	/**
	 * Full, unfiltered app list written by the loader thread and read on the main thread;
	 * filtering builds new lists and never changes this one.
	 */
	public List<AppEntry> installedApps;

	/**
	 * Holds the rows on screen and the selectedItem that the save action checks.
	 */
	public ProxyAppAdapter adapter;
	public PackageManager packageManager;
	public RecyclerView recyclerView;
	public ProgressBar progressBar;
	public String ownPackageName;
	/**
	 * Empty string when the intent has no "packageName" extra or names a package that is not
	 * installed; otherwise that package name, passed to the adapter.
	 */
	public String targetPackageName;

	/**
	 * Query restored from saved state; it is only read when the options menu is built.
	 */
	public String searchQuery;

	public TextView emptyView;

	public MenuItem searchMenuItem, saveMenuItem, helpMenuItem;

	/**
	 * Flags argument for performIdentifierAction.
	 */
	public static final int NO_FLAGS = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.proxy_app_exclusion_activity);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setTitle(R.string.proxy_exclusion_app_menu_title);
		}

		// The list is synchronized because it is filled by a background thread
		// and read on the main thread.
		installedApps = Collections.synchronizedList(new ArrayList<>());
		packageManager = getPackageManager();
		ownPackageName = getPackageName();

		recyclerView = this.findViewById(R.id.split_tunnel_recycler_view);
		progressBar = this.findViewById(R.id.loading_animation_split_tunnel);

		Intent intent = getIntent();
		String intentExtra = intent.getStringExtra("packageName");
		// Example: an extra naming a package that is not installed throws NameNotFoundException
		// below, so targetPackageName falls back to "".
		if (intentExtra == null || intentExtra.equals("")) {
			targetPackageName = "";
		} else {
			try {
				// The returned info is discarded; the call only serves as an existence check.
				getPackageManager().getPackageInfo(intentExtra, 0);
				targetPackageName = intentExtra;
			} catch (PackageManager.NameNotFoundException e) {
				targetPackageName = "";
			}

		}

		recyclerView.setHasFixedSize(true);
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayout.VERTICAL, false);
		recyclerView.setLayoutManager(mLayoutManager);

		emptyView = findViewById(R.id.emptyView);

		// The adapter starts with no items; they arrive when the onResume loader finishes.
		adapter = new ProxyAppAdapter(new AppItemCallback(), targetPackageName);
		recyclerView.setAdapter(adapter);
		// Kept hidden until the first load completes and the loader callback makes it visible.
		recyclerView.setVisibility(View.INVISIBLE);
	}

	@SuppressLint("RestrictedApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.generic_save_menu, menu);

		// Enable group dividers.
		if (menu instanceof SupportMenu) {
			((SupportMenu) menu).setGroupDividerEnabled(true);
		} else {
			if (Build.VERSION.SDK_INT >= 28) {
				MenuCompat.setGroupDividerEnabled(menu, true);
			}
		}

		// Enable icons.
		if (menu instanceof MenuBuilder) {
			((MenuBuilder) menu).setOptionalIconsVisible(true);
		}

		searchMenuItem = menu.findItem(R.id.search_menu_button);
		saveMenuItem = menu.findItem(R.id.save_menu_button);
		helpMenuItem = menu.findItem(R.id.help_menu_button);

		SearchView searchView = (SearchView) searchMenuItem.getActionView();

		// If a search query was previously buffered, refill the search field.
		if (searchQuery != null && !searchQuery.isEmpty()) {
			// The searchbar is hidden behind an icon. Gotta click the icon to reveal it.
			menu.performIdentifierAction(R.id.search_menu_button, NO_FLAGS);

			// Fill the searchbar and submit the query.
			searchView.setQuery(searchQuery, true);
		}

		// Items start disabled until the load callback in onResume enables them; a menu made
		// after the load (the progress bar is gone by then) starts enabled.
		setMenuItemsEnabled(progressBar.getVisibility() != View.VISIBLE);
		searchView.setOnQueryTextListener(this);

		return true;
	}

	/**
	 * Each item is null until onCreateOptionsMenu has run, so calls from onResume before the menu
	 * exists skip the missing items.
	 */
	public final void setMenuItemsEnabled(boolean value) {
		if (saveMenuItem != null) {
			saveMenuItem.setEnabled(value);
		}

		if (helpMenuItem != null) {
			helpMenuItem.setEnabled(value);
		}

		if (searchMenuItem != null) {
			searchMenuItem.setEnabled(value);
		}
	}

	/**
	 * Returns the search field text lowercased, or "" before the menu exists; onSaveInstanceState
	 * stores this value.
	 */
	public final String getSearchQuery() {
		if (searchMenuItem != null) {
			return ((SearchView) searchMenuItem.getActionView()).getQuery().toString().toLowerCase();
		} else {
			return "";
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == R.id.save_menu_button) {
			// Saving needs a selected app; with none, only a snackbar is shown and the save item
			// stays enabled.
			if (adapter.selectedItem == null) {
				DialogHelper.showSnackbar(findViewById(android.R.id.content),
						R.string.proxy_local_apps_none_selected, -1);
			} else {
				// Disabled so save can't be pressed again while the warning or callback is
				// pending.
				item.setEnabled(false);

				ActivityCallback activityCallback = new ActivityCallback(this);

				// Used by the cancel button of the warning.
				SaveMenuEnabler saveMenuEnabler = new SaveMenuEnabler(this);

				SharedPreferences preferences;
				preferences = PreferenceManager.getDefaultSharedPreferences(this);

				// The key defaults to true, so the warning shows until the preference is set to
				// false; after that the callback runs at once.
				if (preferences.getBoolean(
						"show_again_proxy_exclusion", true)) {
					final int contentId = DialogHelper.getLayoutTextRes(this);

					AlertDialog.Builder warningDialogBuilder =
							DialogHelper.createDialogBuilder(this);

					warningDialogBuilder.setPositiveButton(R.string.ok, new ActionDialogClickListener(activityCallback, 1));

					ShowAgainListener showAgainCheckboxListener =
							new ShowAgainListener(preferences, "show_again_proxy_exclusion", activityCallback);

					// Button that keeps the warning from being shown again.
					warningDialogBuilder.setNeutralButton(contentId, showAgainCheckboxListener);
					warningDialogBuilder.setNegativeButton(R.string.cancel, new MultiDialogClickListener(saveMenuEnabler, 3));

					DialogHelper.showDialogWithMessage(warningDialogBuilder, R.string.warning,
							R.string.proxy_exclusion_warning);

				} else {
					// Warning suppressed: perform the save callback directly.
					activityCallback.perform();
				}
			}
		} else if (item.getItemId() == R.id.help_menu_button) {
			int theme;
			// Picks the dialog theme matching the current layout direction.
			if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
				theme = R.style.DialogTheme_Rtl;
			} else {
				theme = R.style.DialogTheme_Ltr;
			}

			final AlertDialog.Builder builder = new AlertDialog.Builder(
					new ContextThemeWrapper(this, theme));

			// The OK button is given the help item, which is disabled just below while the dialog
			// is open.
			builder.setNegativeButton(R.string.ok, new MenuItemEnabler(item, 0));

			item.setEnabled(false);

			// Title, message and the non-cancelable flag go straight into the dialog parameters.
			builder.setTitle(R.string.proxy_app_exclusion_help_title);
			builder.setMessage(R.string.proxy_app_exclusion_explanation);
			// Not cancelable, so back and outside taps do not dismiss it; OK is the only way out.
			builder.setCancelable(false);

			Dialog alertDialog = builder.create();

			Window window = alertDialog.getWindow();
			if (window != null) {
				// Lays text out by the locale's direction rather than guessing it from the
				// content.
				window.getDecorView().setTextDirection(View.TEXT_DIRECTION_LOCALE);
			}

			alertDialog.show();
		}

		// Reached for every item, including those handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit to SearchView's default handling; filtering already
		// happens on each text change.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {

		// Iterating a Collections.synchronizedList requires holding its lock, or the loader thread
		// could change it mid-loop.
		synchronized (installedApps) {
			List<AppEntry> filteredApps = installedApps;

			// Match is case-insensitive substring: query "MAPS" becomes "maps" and matches the
			// label "City Maps"; an empty query matches every label.
			String query = newText.toLowerCase();

			List<AppEntry> newFilteredList = new ArrayList<>();

			for (AppEntry appEntry : filteredApps) {
				final String appName = appEntry.label.toLowerCase();
				if (appName.contains(query)) {
					newFilteredList.add(appEntry);
				}
			}
			filteredApps = newFilteredList;

			// With no matches the empty view replaces the list.
			if (filteredApps.size() == 0) {
				emptyView.setVisibility(View.VISIBLE);
				recyclerView.setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.GONE);
				recyclerView.setVisibility(View.VISIBLE);
			}

			// Passes false here, while the loader callback passes true.
			adapter.updateItems(filteredApps, false);

			// Jumps back to the first row so new results aren't shown from an old scroll offset.
			recyclerView.scrollToPosition(0);
		}

		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stores the lowercased text of the search field.
		savedInstanceState.putString("PERSISTENT_SEARCH_QUERY", this.getSearchQuery());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		searchQuery = savedInstanceState.getString("PERSISTENT_SEARCH_QUERY");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Menu stays disabled while the list reloads; clearing first keeps a repeated resume from
		// duplicating entries.
		setMenuItemsEnabled(false);
		if (installedApps.size() != 0) {
			installedApps.clear();
		}

		// Each addAll on the synchronized list runs under its lock, so a filter pass sees the list
		// before or after each batch, never mid-batch.
		Thread processApplicationsThread = new Thread(() -> {
			installedApps.addAll(ProxyExclusionPageHelper.getSystemApps(packageManager).getList());
			installedApps.addAll(ProxyExclusionPageHelper.getThirdPartyApps(ownPackageName));

			// View and adapter changes must run on the main thread.
			runOnUiThread(() -> {
				// Hands over the shared list itself, not a copy.
				adapter.updateItems(installedApps, true);
				progressBar.setVisibility(View.GONE);
				recyclerView.setVisibility(View.VISIBLE);
				setMenuItemsEnabled(true);
			});
		});
		processApplicationsThread.start();
	}
}
