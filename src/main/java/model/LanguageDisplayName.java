package model;

/**
 * A region's name in one language, filled by column from region_display_name.
 */
public class LanguageDisplayName {
    public String language;
    public String displayName;
}
