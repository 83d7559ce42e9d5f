/*
 * Stores a locale list in a fixed array for devices without the platform LocaleList. The
 * constructor drops duplicates, stores copies and builds the comma-separated tag string once.
 * Every query afterwards reads those two final fields. Equality and hashing follow the order of
 * locales, so the same locales in another order form a different list.
 */
package app.locale;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

public final class LocaleListImpl implements LocaleListStorage {
    /**
     * Shared by every empty instance, so an empty list allocates no new array.
     */
    public static final Locale[] EMPTY_LOCALES = new Locale[0];
    public final Locale[] locales;
    public final String tags;

    public LocaleListImpl(Locale... localeArr) {
        if (localeArr.length == 0) {
            this.locales = EMPTY_LOCALES;
            this.tags = "";
        } else {
            ArrayList arrayList = new ArrayList();
            HashSet hashSet = new HashSet();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < localeArr.length; i++) {
                Locale locale = localeArr[i];
                if (locale == null) {
                    // A null element aborts construction, and the message names its index.
                    throw new NullPointerException("list[" + i + "] is null");
                } else if (!hashSet.contains(locale)) {
                    Locale locale2 = (Locale) locale.clone();
                    arrayList.add(locale2);
                    // Tags hold only language and country, so a locale with a script or variant
                    // contributes only those two parts, for example en-US.
                    sb.append(locale2.getLanguage());
                    String country = locale2.getCountry();
                    if (!(country == null || country.isEmpty())) {
                        sb.append('-');
                        sb.append(locale2.getCountry());
                    }
                    if (i < localeArr.length - 1) {
                        sb.append(',');
                    }
                    hashSet.add(locale2);
                }
            }
            this.locales = (Locale[]) arrayList.toArray(new Locale[0]);
            this.tags = sb.toString();
        }
    }

    @Override
    public String getLanguageTags() {
        return this.tags;
    }

    @Override
    public Object getPlatformList() {
        // This storage has no platform list behind it, so null is returned.
        return null;
    }

    @Override
    public boolean isEmpty() {
        return this.locales.length == 0;
    }

    @Override
    public int size() {
        return this.locales.length;
    }

    @Override
    public Locale get(int i) {
        Locale[] localeArr = this.locales;
        if (i < 0 || i >= localeArr.length) {
            // An index outside 0 to size minus 1 returns null instead of throwing.
            return null;
        }
        return localeArr[i];
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LocaleListImpl)) {
            return false;
        }
        Locale[] localeArr = ((LocaleListImpl) obj).locales;
        // Lists of different lengths are unequal before any element is compared. After that,
        // elements are compared position by position.
        if (this.locales.length != localeArr.length) {
            return false;
        }
        int i = 0;
        while (true) {
            Locale[] localeArr2 = this.locales;
            if (i >= localeArr2.length) {
                return true;
            }
            if (!localeArr2[i].equals(localeArr[i])) {
                return false;
            }
            i++;
        }
    }

    @Override
    public int hashCode() {
        int i = 1;
        for (Locale locale : this.locales) {
            // Folds element hashes in the same way as List.hashCode: one locale with hash h gives
            // 31 + h.
            i = (i * 31) + locale.hashCode();
        }
        return i;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        int i = 0;
        while (true) {
            Locale[] localeArr = this.locales;
            if (i >= localeArr.length) {
                return sb.append("]").toString();
            }
            // Uses Locale.toString, so en-US appears here as en_US, unlike in the tag string.
            sb.append(localeArr[i]);
            if (i < this.locales.length - 1) {
                sb.append(',');
            }
            i++;
        }
    }

    static {
        new Locale("en", "XA");
        new Locale("ar", "XB");
        LocaleListCompat.parseLocale("en-Latn");
    }
}
