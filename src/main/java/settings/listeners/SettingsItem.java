/*
 * Lists what each settings entry exposes to these listeners: its switch and preference, its title
 * and summary resources, a target class, and a selection hook.
 */
package settings.listeners;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

public interface SettingsItem {
    void onSelected();
    SwitchPreference getSwitchPreference();
    int getTitleResId();
    int getSummaryResId();
    int getSummaryResIdFor(boolean value);
    int getCheckedResId(boolean value);
    Class<?> getTargetClass();
    Preference getPreference();
}
