/*
 * Presents a locale list behind one type, using storage backed by the platform LocaleList from API
 * 24 and an array-backed LocaleListImpl below that. The instance methods delegate to that storage.
 * The static helpers build lists from locales or comma-separated tags, parse single locale
 * strings, and compare two locales allowing a broader locale to cover narrower ones. A shared
 * EMPTY instance stands for no locales.
 */
package app.locale;

import android.os.Build;
import android.os.LocaleList;

import app.i18n.LocaleScripts;
import app.text.Strings;

import java.util.Locale;

public final class LocaleListCompat {
    public final LocaleListStorage impl;
    public static final LocaleListCompat EMPTY;

    public LocaleListCompat(LocaleListStorage impl) {
        this.impl = impl;
    }

    static {
        // Built once at class load through the same API check that forLocales uses, and returned
        // for every null or empty tag string.
        EMPTY = forLocales();
    }

    public static LocaleListCompat forLocales(Locale... list) {
        // The platform LocaleList class exists from API 24, so older devices use the array-backed
        // copy.
        if (Build.VERSION.SDK_INT >= 24) {
            return wrap(LocaleListApi.create(list));
        }
        return new LocaleListCompat(new LocaleListImpl(list));
    }

    public static class LocaleHelper {
        /**
         * Matched only by Locale.equals in isPseudoLocale, so these locales are compared exactly.
         */
        public static final Locale[] PSEUDO_LOCALES =
                new Locale[] { new Locale("en", "XA"), new Locale("ar", "XB") };

        public static boolean isPseudoLocale(Locale locale) {
            for (Locale pseudoLocale : PSEUDO_LOCALES) {
                if (pseudoLocale.equals(locale)) {
                    return true;
                }
            }
            return false;
        }

        /** Checks whether the first locale is the same as or less specific than
         * the second locale.
         * Note that a less specific locale (e.g. fr) implies more specific sub-locales (e.g. fr-CA,
         * fr-FR, etc.) */
        public static boolean isSameLocale(Locale first, Locale second) {
            if (first.equals(second)) {
                return true;
            }
            // Different languages never match.
            if (!first.getLanguage().equals(second.getLanguage())) {
                return false;
            }
            // Once the languages agree, a pseudo locale on either side still fails here, because
            // pseudo locales match only through the equality check above.
            if(isPseudoLocale(first) || isPseudoLocale(second)) {
                return false;
            }
            String firstScrip = LocaleScripts.getScript(first);
            // When getScript returns empty for the first locale, only countries are compared. fr
            // covers fr-CA because its country is empty, while fr-FR against fr-CA fails.
            if (firstScrip.isEmpty()) {
                String firstCountry = first.getCountry();
                return firstCountry.isEmpty() || firstCountry.equals(second.getCountry());
            }
            // When the first locale has a script, the scripts decide the result and countries are
            // not compared.
            return firstScrip.equals(LocaleScripts.getScript(second));
        }

        public static Locale forLanguageTag(String str) {
            return Locale.forLanguageTag(str);
        }

    }

    public static LocaleListCompat wrap(LocaleList locales) {
        return new LocaleListCompat(new LocaleListWrapper(locales));
    }

    public static class LocaleListApi {
        public static LocaleList getAdjustedDefault() {
            return LocaleList.getAdjustedDefault();
        }

        public static LocaleList getDefault() {
            return LocaleList.getDefault();
        }

        public static LocaleList create(Locale... localeArr) {
            return new LocaleList(localeArr);
        }
    }

    public Locale getLocale(int i) {
        // What happens out of range depends on the storage; LocaleListImpl returns null.
        return this.impl.get(i);
    }

    public boolean isEmpty() {
        return this.impl.isEmpty();
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only to another LocaleListCompat whose storage objects are equal.
        return (obj instanceof LocaleListCompat) && this.impl.equals((Object) ((LocaleListCompat) obj).impl);
    }

    public int size() {
        return this.impl.size();
    }

    @Override
    public int hashCode() {
        return this.impl.hashCode();
    }

    public String getLanguageTags() {
        return this.impl.getLanguageTags();
    }

    @Override
    public String toString() {
        return this.impl.toString();
    }

    public static Locale parseLocale(String str) {
        // A dash takes priority over an underscore. Up to three parts become language, country and
        // variant, and any parts beyond three are dropped. A null string throws
        // NullPointerException at contains.
        if (str.contains("-")) {
            // A limit of -1 keeps trailing empty parts, so "en-" splits into "en" and an empty
            // country.
            String[] split = str.split("-", -1);
            if (split.length > 2) {
                return new Locale(split[0], split[1], split[2]);
            }
            if (split.length > 1) {
                return new Locale(split[0], split[1]);
            }
            if (split.length == 1) {
                return new Locale(split[0]);
            }
        } else {
            if (!str.contains("_")) {
                // A string with neither separator becomes a language-only Locale.
                return new Locale(str);
            }
            String[] split2 = str.split("_", -1);
            if (split2.length > 2) {
                return new Locale(split2[0], split2[1], split2[2]);
            }
            if (split2.length > 1) {
                return new Locale(split2[0], split2[1]);
            }
            if (split2.length == 1) {
                return new Locale(split2[0]);
            }
        }
        throw new IllegalArgumentException(Strings.concat("Can not parse language tag: [", str, "]"));
    }


    public static LocaleListCompat forLanguageTags(String str) {
        if (str == null || str.isEmpty()) {
            return EMPTY;
        }
        // Entries go through Locale.forLanguageTag, not parseLocale, so they are read as BCP 47
        // tags such as en-US. With the -1 limit, "en," gives two entries, the second one empty.
        String[] split = str.split(",", -1);
        Locale[] localeArr = new Locale[split.length];
        for (int i = 0; i < localeArr.length; i++) {
            localeArr[i] = LocaleHelper.forLanguageTag(split[i]);
        }
        return forLocales(localeArr);
    }
}
