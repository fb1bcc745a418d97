/*
 * Enumerations shared by the metadata handlers and the column converters: database column types
 * with their type numbers, and the table compression types that Storage reports.
 */
package oracle.hadoop.loader.metadata;

public class Enums
{
  /**
   * Database column types. The type number is the one ColumnImpl stores for the type.
   */
  public enum COL_TYPE
  {
    RAW(23);

    private final int databaseTypeNum;

    COL_TYPE(int databaseTypeNum)
    {
      this.databaseTypeNum = databaseTypeNum;
    }

    /**
     * Get the database type number of the column type.
     * @return database type number
     */
    public int getDatabaseTypeNum()
    {
      return databaseTypeNum;
    }
  }

  /**
   * Table compression types.
   */
  public enum COMPRESSION_TYPE
  {
    NONE,
    BASIC,
    OLTP,
    QUERY_LOW,
    QUERY_HIGH,
    ARCHIVE_HIGH
  }
}
