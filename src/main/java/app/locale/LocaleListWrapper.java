package app.locale;

import android.os.LocaleList;

import java.util.Locale;

/** Keeps the locales in a platform LocaleList. */
public final class LocaleListWrapper implements LocaleListStorage {
    public final LocaleList list;

    public LocaleListWrapper(LocaleList list) {
        this.list = list;
    }

    @Override
    public Locale get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public String getLanguageTags() {
        return list.toLanguageTags();
    }

    @Override
    public Object getPlatformList() {
        return list;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LocaleListWrapper && list.equals(((LocaleListWrapper) other).list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
