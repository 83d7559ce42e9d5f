/*
 * Observer that turns a list of RegionSummary rows into a CountryEntry and hands it to the
 * connection manager's onCountryChanged callback. Names come from the list first. If the list
 * gives none, they come from a backup in default shared preferences. As a last resort, the
 * manager's current region is reselected and its name is repeated under every available language.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.Observer;
import androidx.preference.PreferenceManager;

import app.dao.RegionSummary;
import app.locale.RegionMapParser;
import app.locale.TlsHelper;

import com.selralor.eclipsevpn.coreui.VpnConnectionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public final class CountryListObserver implements Observer {
    public final VpnConnectionManager viewModel;

    public CountryListObserver(VpnConnectionManager viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public final void onChanged(Object source) {
        VpnConnectionManager manager = this.viewModel;
        List list = (List)source;
        Objects.requireNonNull(manager);

        HashMap<String, String> regionNames = new HashMap<>();

        String str = manager.region.countryCode;

        // Each summary adds its language and name. The country code ends up as the flagKey of the
        // last summary, so an empty list keeps the region's own code.
        for (RegionSummary summary : (List<RegionSummary>)list) {

            regionNames.put(summary.language, summary.displayName);
            str = summary.flagKey;
        }

        // Fall back to the region saved in the preferences.
        if (regionNames.isEmpty() && manager.regionUid != manager.region.index) {

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(manager.context);

            // Reached only when the list was empty and the manager's regionUid differs from its
            // region's index. The saved initial defaults to the current region code.
            str = preferences.getString("selectedCountryInitial", manager.region.countryCode);

            // The backup string is parsed into a language-to-name map. A missing key hands null to
            // the parser.
            regionNames = RegionMapParser.parse(preferences.getString("selectedRegionDisplayBackup", null));
        }

        // The map is still empty either when the list was empty and the ids matched, or when the
        // backup gave nothing. In both cases the current region is reselected and its name is
        // used.
        if (regionNames.isEmpty()) {

            manager.selectRegion(manager.region.index);

            str = manager.region.countryCode;

            Context appCtx = manager.context;

            HashMap<String, String> names = new HashMap<>();

            for (String language : TlsHelper.getAvailableLanguages(appCtx)) {

                // Every language gets the same value: the name for the context's current language.
                // The map is filled but not translated.
                names.put(language, manager.region.getDisplayName(appCtx));
            }

            regionNames = names;
        }

        // The index passed is regionUid, not the region's own index.
        manager.callbacks.onCountryChanged(new CountryEntry(str, regionNames, manager.regionUid, manager.activity.getApplicationContext()));
    }
}
