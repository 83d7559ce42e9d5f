/*
 * Parses a JSON configuration payload as soon as the object is built, and stores its bootstrap
 * addresses and per-region server addresses through RegionDatabaseManager. parseConfig first reads
 * every top-level key into local variables, and only after the whole object is read does it write
 * to the database, and only when version is "3". readAddress pulls ip and port out of the nested
 * udp and tcp objects. saveServer keeps one server entry per region and protocol, letting a later
 * expiration replace an earlier one.
 */
package app.config;

import android.content.Context;
import android.util.JsonReader;
import android.util.Pair;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.dao.DynamicIp;
import app.dao.RegionDetails;
import app.dao.RegionDatabaseManager;
import app.dao.ServerProtocols;

public class ConfigParser {
  public final Context context;

  /**
   * The context is assigned before parsing because parseConfig needs it for the database manager.
   * An IOException raised during parsing is swallowed here, and since all writes follow the read
   * loop, a payload that fails mid-read writes nothing.
   */
  public ConfigParser(String configPayload, Context context) {
    this.context = context;
    try (JsonReader reader = new JsonReader(new StringReader(configPayload))) {
      parseConfig(reader);
    } catch (IOException ignored) {
    }
  }

  /**
   * Replaces the stored entry for this uid and serverType only when none exists or the new
   * expiration is strictly later. For example, a stored exp of 100 with a new exp of 150 deletes
   * the old row and inserts the new one, while a new exp of 100 leaves the stored row untouched.
   */
  public final void saveServer(
      int serverType, String ip, int port, long exp, int uid, RegionDatabaseManager databaseManager) {

    DynamicIp ovpnServer = databaseManager.getDynamicIp(uid, serverType, context);
    if (ovpnServer == null || exp > ovpnServer.expirationDate) {

      if (ovpnServer != null) {
        databaseManager.dynamicIpDao.delete(ovpnServer);
      }
      // serverType comes from the callers below, which pass 1 for UDP and 2 for TCP.
      ovpnServer = new DynamicIp(ip, exp, "Ovpn_Server", uid, ServerProtocols.forType(serverType), port);
      databaseManager.dynamicIpDao.insert(ovpnServer);
    }
  }

  /**
   * Expects the reader to be positioned at the start of an object. Keys other than ip and port are
   * skipped, a missing key leaves its value null, and the port stays a string so the caller can
   * decide how to handle bad numbers.
   */
  public final Pair<String, String> readAddress(JsonReader reader) throws IOException {
    String ip = null;
    String port = null;
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      if (name.equals("ip")) ip = reader.nextString();
      else if (name.equals("port")) port = reader.nextString();
      else reader.skipValue();
    }
    reader.endObject();
    return new Pair<>(ip, port);
  }

  public final void parseConfig(JsonReader reader) throws IOException {

    String version = null;
    ArrayList<String> bInfo = null;
    HashMap<Integer, HashMap<String, String>> rInfo = null;

    // -1 marks a date that is absent from the payload. An absent ovpnExDate stops every UDP and
    // TCP save, but exDate is stored as -1 on bootstrap and config-file entries.
    long exDate = -1;
    long ovpnExDate = -1;

    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      if (name.equals("version")) version = reader.nextString();

      else if (name.equals("bInfo")) {
        bInfo = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
          bInfo.add(reader.nextString());
        }
        reader.endArray();
      } else if (name.equals("rInfo")) {

        rInfo = new HashMap<>();
        reader.beginArray();

        while (reader.hasNext()) {

          // uid int
          // configIp String
          // udp obj
          // tcp obj

          reader.beginObject();

          Integer uid = null;
          String configIp = null;
          String udpIp = null;
          String udpPort = null;
          String tcpIp = null;
          String tcpPort = null;

          // Holds only the keys that actually appeared for this region, so the lookups later
          // return null for any missing ones.
          HashMap<String, String> rtmp = new HashMap<>();
          while (reader.hasNext()) {
            name = reader.nextName();
            if (name.equals("uid")) {
              uid = reader.nextInt();
            } else if (name.equals("configIp")) {
              configIp = reader.nextString();
              rtmp.put("configIp", configIp);
            } else if (name.equals("udp")) {
              Pair<String, String> addressPair = readAddress(reader);
              udpIp = addressPair.first;
              udpPort = addressPair.second;

              rtmp.put("udpIp", udpIp);
              rtmp.put("udpPort", udpPort);
            } else if (name.equals("tcp")) {
              Pair<String, String> addressPair = readAddress(reader);
              tcpIp = addressPair.first;
              tcpPort = addressPair.second;

              rtmp.put("tcpIp", tcpIp);
              rtmp.put("tcpPort", tcpPort);
            } else {
              reader.skipValue();
            }
          }

          // A region object without uid makes the unboxing throw, which is rethrown as IOException
          // so the constructor discards the whole payload. A repeated uid overwrites the earlier
          // region's map.
          try {
            rInfo.put(uid.intValue(), rtmp);
          } catch (NullPointerException e) {
            throw new IOException(e);
          }

          reader.endObject();
        }
        reader.endArray();
      } else if (name.equals("exDate")) {
        try {
          // android.util.JsonReader.nextString also returns numbers in string form, so the date
          // may be a JSON string or number. Non-numeric text aborts the parse as an IOException.
          exDate = Long.parseLong(reader.nextString());
        } catch (NumberFormatException e) {
          throw new IOException(e);
        }
      } else if (name.equals("ovpnExDate")) {
        try {
          ovpnExDate = Long.parseLong(reader.nextString());
        } catch (NumberFormatException e) {
          throw new IOException(e);
        }
      } else {
        reader.skipValue();
      }
    }

    // Any other version, or no version at all, is still fully read but nothing is written.
    if (version != null && "3".equals(version)) {

      RegionDatabaseManager databaseManager = RegionDatabaseManager.getInstance(context);

      // boot strap ips
      if (bInfo != null) {
        // Makes sure a region row with id -1 exists before inserting bootstrap entries, which all
        // use uid -1.
        if (databaseManager.getRegionDetails(-1) == null) {
          RegionDetails regionDetails = new RegionDetails(-1, "", 0, 0, "", false, "");
          databaseManager.regionDetailsDao.insert(regionDetails);
        }
        // insert into database
        for (String ip : bInfo) {
          DynamicIp dynamicIpObject =
              new DynamicIp(ip, exDate, "Bootstrap", -1, null, -1);
          databaseManager.dynamicIpDao.insert(dynamicIpObject);
        }
      }

      // region info
      if (rInfo != null) {
        for (Map.Entry<Integer, HashMap<String, String>> entry : rInfo.entrySet()) {

          int uid = entry.getKey();
          String configIp = null;
          String udpIp = null;
          String udpPort = null;
          String tcpIp = null;
          String tcpPort = null;

          try {
            configIp = entry.getValue().get("configIp");
            udpIp = entry.getValue().get("udpIp");
            tcpIp = entry.getValue().get("tcpIp");
            udpPort = entry.getValue().get("udpPort");
            tcpPort = entry.getValue().get("tcpPort");
          } catch (NullPointerException ignored) {
          }

          // Regions that are not already in the database are skipped entirely.
          if (databaseManager.getRegionDetails(uid) != null) {

            // region
            if (configIp != null) {

              // ovpn file server
              DynamicIp ovpnFileServer =
                  new DynamicIp(configIp, exDate, "Ovpn_File_Server", uid, null, -1);
              databaseManager.dynamicIpDao.insert(ovpnFileServer);
            }

            // udp
            if (udpPort != null) {

              try {

                // A port that is not an integer silently skips only that protocol, and the other
                // protocol for the same region is still saved.
                int port = Integer.parseInt(udpPort);

                if (udpIp != null && ovpnExDate != -1) {
                  saveServer(1, udpIp, port, ovpnExDate, uid, databaseManager);
                }

              } catch (NumberFormatException ignored) {
              }
            }

            // tcp
            if (tcpPort != null) {

              try {

                int port = Integer.parseInt(tcpPort);

                if (tcpIp != null && ovpnExDate != -1) {
                  saveServer(2, tcpIp, port, ovpnExDate, uid, databaseManager);
                }

              } catch (NumberFormatException ignored) {
              }
            }
          }
        }
      }
    }
  }
}
