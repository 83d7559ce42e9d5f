package app.dao;

import java.util.List;

/** DAO for the "server_name_indicators" table */
public interface RegionDisplayNameDao2 {
    void insert(String serverNameIndicator);

    List<String> getAll();

    void deleteAll();
}
