/*
 * Contract for per-language region names: delete or insert them, read one joined RegionSummary,
 * observe all summaries as LiveData, or list names.
 */
package app.dao;

import androidx.lifecycle.LiveData;

import java.util.List;

import model.LanguageDisplayName;

public interface RegionDisplayNameDao {

    void deleteByRegionId(int regionId);

    void insert(RegionDisplayName rdn);

    RegionSummary getRegionSummary(int regionId, String language);

    LiveData<List<RegionSummary>> observeRegionSummaries(int regionId);

    List<LanguageDisplayName> getDisplayNames(int regionId);

}
