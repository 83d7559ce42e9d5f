package app.vpn.control;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import androidx.preference.PreferenceManager;

import java.util.Locale;

/**
 * The service's context in the language chosen in the settings ("override_locale"); without a
 * choice it is the application context itself, which follows the system's language.
 */
public final class LanguageContextWrapper extends ContextWrapper {

    /** Set while the chosen language overrides the system's, so a system locale change alters nothing. */
    public final boolean localeOverridden;

    public LanguageContextWrapper(Context context) {
        this(context, PreferenceManager.getDefaultSharedPreferences(context).getString("override_locale", null));
    }

    private LanguageContextWrapper(Context context, String tag) {
        super(tag == null || tag.isEmpty() ? context : localized(context, Locale.forLanguageTag(tag)));
        localeOverridden = tag != null && !tag.isEmpty();
    }

    private static Context localized(Context context, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
