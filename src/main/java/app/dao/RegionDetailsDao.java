/*
 * Data-access contract for RegionDetails rows addressed by int uid.
 */
package app.dao;

import java.util.List;

public interface RegionDetailsDao {

    void insert(RegionDetails... rd);

    List<Integer> getUidsNotIn(List<Integer> keepers);

    void deleteByUids(List<Integer> killers);

    RegionDetails getByUid(int uid);

    String getUserAgent(int uid);

    void update(RegionDetails... rd);

}
