package app.dao;

/**
 * One region_display_name row: the region's name in one language.
 */
public class RegionDisplayName {
    public final int regionId;
    public final String languageKey;
    public final String name;

    public RegionDisplayName(int regionId, String languageKey, String name) {
        this.regionId = regionId;
        this.languageKey = languageKey;
        this.name = name;
    }
}
