/*
 * Parcelable value describing one country: its code, a map from language tag to display name, an
 * index, and a drawable id for its flag. The public constructor looks the flag up by name. The
 * Parcel constructor reads the fields in the same order writeToParcel writes them (code, names,
 * flag id, index), so entries survive being passed through a Parcel.
 */
package app.ui.handlers;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.locale.TlsHelper;

import com.selralor.EclipseVPN.R;

import java.util.HashMap;

public class CountryEntry implements Parcelable {
    public final String countryCode;

    /**
     * Keys are language tags, which getDisplayName matches against the current_language_tag string
     * resource.
     */
    public final HashMap<String, String> displayNames;

    public final int index;

    /**
     * Not final, because the constructor may replace a failed lookup with the unknown-flag
     * drawable.
     */
    public int flagResId;

    public static final Creator<CountryEntry> CREATOR = new Creator<CountryEntry>() {
        @Override
        public CountryEntry createFromParcel(Parcel parcel) {
            CountryEntry entry = new CountryEntry(parcel);
            return entry;
        }

        @Override
        public CountryEntry[] newArray(int i) {
            return new CountryEntry[i];
        }
    };

    public CountryEntry(String str, HashMap<String, String> hashMap, int i, Context context) {
        this.displayNames = hashMap;
        this.countryCode = str;
        this.index = i;
        // getIdentifier returns 0 when no drawable matches. For example, code "DE" looks up
        // flag_de, and if that is absent the unknown flag is used.
        this.flagResId = context.getResources()
                .getIdentifier("flag_" + str.toLowerCase(), "drawable", context.getPackageName());
        if (this.flagResId <= 0)
            this.flagResId = R.drawable.flag__unknown;
    }

    private CountryEntry(Parcel parcel) {
        this.countryCode = parcel.readString();
        // Reads in the order writeToParcel wrote. Reordering either side would shift every later
        // field.
        this.displayNames = parcel.readHashMap(null);
        this.flagResId = parcel.readInt();
        this.index = parcel.readInt();
    }

    /**
     * Picks the name for the language tag of the current resource configuration. With no map at
     * all, the result is an empty string.
     */
    public String getDisplayName(Context context) {
        HashMap<String, String> hashMap = this.displayNames;
        if (hashMap == null)
            return "";
        int i = TlsHelper.DEFAULT_INT;
        // A missing language key gives an empty string too.
        String name = hashMap.get(context.getString(R.string.current_language_tag));
        return name == null ? "" : name;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.countryCode);
        parcel.writeMap(this.displayNames);
        parcel.writeInt(this.flagResId);
        parcel.writeInt(this.index);
    }
}
