package apps;

import android.graphics.drawable.Drawable;

import java.util.Objects;

/**
 * One installed app in the app lists (proxy exclusion, split tunnel). Two entries are equal when
 * package name and label are; the icon and the selected flag don't count.
 */
public final class AppEntry {
    public final String packageName;
    public final String label;
    public final Drawable icon;
    public boolean selected;

    public AppEntry(String packageName, String label, Drawable icon, boolean selected) {
        this.packageName = packageName;
        this.label = label;
        this.icon = icon;
        this.selected = selected;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AppEntry)) {
            return false;
        }
        AppEntry entry = (AppEntry) other;
        return packageName.equals(entry.packageName) && label.equals(entry.label);
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName, label);
    }
}
