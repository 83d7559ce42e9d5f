/*
 * Mutable row holder that the region join queries fill by column position.
 */
package app.dao;

public class RegionSummary{

    public String flagKey;
    public String displayName;
    public String language;

    public boolean active;
}
