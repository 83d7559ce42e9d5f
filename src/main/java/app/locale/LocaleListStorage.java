package app.locale;

import java.util.Locale;

/** What LocaleListCompat keeps its locales in: LocaleListImpl, or LocaleListWrapper on API 24+. */
public interface LocaleListStorage {
    Locale get(int index);

    int size();

    boolean isEmpty();

    String getLanguageTags();

    Object getPlatformList();
}
