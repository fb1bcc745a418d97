/*
 * Read-only description of a database table: owner, name and columns, and the stream metadata
 * that describes them. TableImpl is the implementation that TableBuilder creates.
 */
package oracle.hadoop.loader.database;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

/**
 * Database table.
 */
public interface ITable
{
  String getSchema();

  String getName();

  int getColumnCnt();

  /**
   * Gets all columns of the table ordered by column number.
   */
  Collection<IColumn> getColumns();

  /**
   * Writes the table metadata into the stream.
   */
  void getMetadata(OutputStream out)
    throws IOException;
}
