/*
 * Stand-in for the database vendor's JDBC class of the same name. Numbers the JVM's time-zone
 * region IDs: the sorted list of TimeZone.getAvailableIDs(), index + 1, so every number fits
 * the 13 bits a TIMESTAMP WITH TIME ZONE value stores. 0 is no valid number.
 */
package oracle.sql;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class ZONEIDMAP
{
  private static final String[] REGIONS = TimeZone.getAvailableIDs();
  private static final Map<String, Integer> IDS = new HashMap<String, Integer>();

  static
  {
    Arrays.sort(REGIONS);
    if (REGIONS.length >= 0x2000)
      throw new IllegalStateException("Too many time-zone regions: " + REGIONS.length);
    for (int i = 0; i < REGIONS.length; i++)
      IDS.put(REGIONS[i], i + 1);
  }

  /**
   * Number of the region zoneId, or 0 when the JVM does not know it as a region.
   */
  public static int getID(String zoneId)
  {
    Integer id = IDS.get(zoneId);
    return (id == null) ? 0 : id;
  }

  public static boolean isValidID(int id)
  {
    return id > 0 && id <= REGIONS.length;
  }

  /**
   * Region ID for a number, or null when the number is not valid.
   */
  public static String getRegion(int id)
  {
    return isValidID(id) ? REGIONS[id - 1] : null;
  }
}
