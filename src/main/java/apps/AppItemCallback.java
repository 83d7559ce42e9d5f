package apps;

import java.util.Comparator;

/**
 * Order of the app lists: by label, ignoring case, then by package name.
 */
public final class AppItemCallback implements Comparator<AppEntry> {
    @Override
    public int compare(AppEntry first, AppEntry second) {
        int byLabel = first.label.compareToIgnoreCase(second.label);
        return byLabel != 0 ? byLabel : first.packageName.compareTo(second.packageName);
    }
}
