/*
 * Converts input fields into database-ready bytes for the columns of one table, reusing the same
 * row object for many records. TableRowBuilder fills parallel arrays in column-number order:
 * DBColumn parsers, field descriptors, and a name-to-index map. Each set call parses an InputField
 * with the column's DBColumn and records the resulting bytes in columnStorage at the same index.
 * The name-based getters look the column up through mapByName and read from the DBColumn, so they
 * reflect the most recent parse for that column.
 */
package oracle.hadoop.loader.database;

import java.util.Map;

import oracle.hadoop.loader.AbstractInputRecord;
import oracle.hadoop.loader.InputField;
import oracle.hadoop.loader.OraLoaderException;
import oracle.sql.Datum;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public
class TableRow
{

private static final Log LOG = LogFactory.getLog(TableRow.class);

  /**
   * Field descriptor keeps internal information about the input field
   * for the column and provides access to it.
   */
  static
  class FieldDescriptor
  {
    private String name;
    private String datePattern;

    FieldDescriptor(String name)
    {
      this(name, null);
    }

    FieldDescriptor(String name, String datePattern)
    {
      this.name = name;
      this.datePattern = datePattern;
    }

    String getName()
    {
      return(name);
    }

    String getDatePattern()
    {
      return(datePattern);
    }

    void setName(String name)
    {
      this.name = name;
    }

    void setDatePattern(String dateFormat)
    {
      this.datePattern = dateFormat;
    }

  } /* FieldDescriptor*/

  @Deprecated
  static
  class ColumnArg
  {
    String accessor;

    final int colIdx;
    final DBColumn dbColumn;

    ColumnArg(DBColumn column, int index)
    {
      dbColumn = column;
      colIdx = index;
      accessor = dbColumn.getColumn().getName().toLowerCase();
    }

    int getColIdx()
    {
      return(colIdx);
    }

    DBColumn getParser()
    {
      return(dbColumn);
    }

    void setAccessor(String accessor)
    {
      this.accessor = accessor;
    }

    String getAccessor()
    {
      return(accessor);
    }

  } /* ColumnArg */

  private final ITable              table;
  /**
   * Index i in dbColumns, fieldDescriptors and columnStorage always refers to the same column, the
   * i-th in column-number order.
   */
  private final DBColumn[]             dbColumns;
  private final FieldDescriptor[]      fieldDescriptors;
  private final Map<String,Integer> mapByName;      // fast access to an record by name

  /**
   * One byte array per column, null until that column is first set; later set calls replace the
   * entry.
   */
  private final byte[][] columnStorage;

  TableRow(ITable              table,
           DBColumn[]             dbColumns,
           FieldDescriptor[]      fieldDescriptors,
           Map<String,Integer> mapByName)
  {
    this.table            = table;
    this.dbColumns        = dbColumns;
    this.fieldDescriptors = fieldDescriptors;
    this.mapByName        = mapByName;

    this.columnStorage = new byte[dbColumns.length][];
  }

  /**
   * Sets the value of the table row column.
   * @param name - the column name
   * @param inputField - the column value
   * @throws OraLoaderException
   */
  public
  void setColumnValue(String name, InputField inputField)
    throws OraLoaderException
  {
    // An unknown name throws IllegalArgumentException before any parsing, so columnStorage is left
    // unchanged.
    int index = getDBColumnIdx(name);             // throws if column is not known
    DBColumn dbColumn = dbColumns[index];
    dbColumn.parse(inputField);
    columnStorage[index] = dbColumn.getSharedBytes();
  } /* setColumnValue */

  /**
   * Sets values of the table row columns from the input record.
   * @param inputRec - an input record
   * @throws OraLoaderException
   */
  public
  void setColumnValues(AbstractInputRecord inputRec)
    throws OraLoaderException
  {
    // Purely positional: record field ii goes to column ii, so the record's fields must be in
    // column-number order. A record with fewer fields than columns makes inputRec.get fail, after
    // the earlier columns have already been updated.
    for(int ii = 0; ii < dbColumns.length; ii++)
    {
      InputField inputFld = inputRec.get(ii);
      DBColumn dbColumn = dbColumns[ii];
      dbColumn.parse(inputFld);
      columnStorage[ii] = dbColumn.getSharedBytes();
    }
  } /* setColumnValues */

  /**
   * Gets names of input fields.
   * @return An array of field names.
   */
  public
  String[] getFieldNames()
  {
    int cnt = dbColumns.length;
    String[] fieldNames = new String[cnt];

    // Returns a new array each call, in the same positional order setColumnValues expects for
    // record fields.
    for (int ii = 0; ii < cnt; ii++)
      fieldNames[ii] = fieldDescriptors[ii].name;

    return(fieldNames);

  } /* getFieldNames */

  /**
   * Gets the table from which this row was created.
   * @return - the table
   */
  public
  ITable getTable()
  {
    return(table);
  }

  /**
   * Gets the column value in a binary form accepted by the database.
   * @param columnName - the name of a column in the table row
   * @return - the column value as a byte array
   */
  public
  byte[] getBytes(String columnName)
  {
    DBColumn dbColumn = getDBColumn(columnName);
    // Reads from the DBColumn rather than columnStorage; the two agree after a set call because
    // both come from the same parse.
    return(dbColumn.getBytes());
  }

  /**
   * Gets the column values in the format accepted by the database.
   * @return An array of column values.
   * @see TableRow.getBytes
   * @deprecated Use the {@code getColumnStorage}
   */
  @Deprecated
  public
  byte[][] getOraColumns()
  {
    return(getColumnStorage());
  }

  /**
   * Gets the column values in the format accepted by the database.
   * @return An array of column values.
   * @see TableRow.getBytes
   */
  public
  byte[][] getColumnStorage()
  {
    // Returns the internal array itself, so later set calls change what an earlier caller holds.
    return(columnStorage);
  }

  /**
   * Tests if the column is null.
   * @param columnName - the name of a column in the table row
   * @return - {@code true} if the column value is null
   */
  public
  boolean isNull(String columnName)
  {
    DBColumn dbColumn = getDBColumn(columnName);
    return(dbColumn.isNull());
  }

  /**
   * Gets the value of the data object as a string.
   * @param columnName - the name of a column in the table row
   * @return - the data object as a string
   */
  public
  String getStringValue(String columnName)
  {
    DBColumn dbColumn = getDBColumn(columnName);
    return(dbColumn.getStringValue());
  }

  /**
   * Gets the value of the data object.
   * @param columnName - the name of a column in the table row
   * @return - ORACLE typed representation of the data object
   * @throws java.lang.UnsupportedOperationException
   */
  public
  Datum getDatumValue(String columnName)
    throws UnsupportedOperationException
  {
    DBColumn dbColumn = getDBColumn(columnName);
    return(dbColumn.getDatumValue());
  }

  private
  int getDBColumnIdx(String columnName)
  {
    // An unknown column name throws IllegalArgumentException instead of returning a sentinel
    // index.
    Integer index = mapByName.get(columnName);
    if (null == index)
    {
      throw new IllegalArgumentException("column " + columnName + " not found in table");
    }

    return(index);

  } /* getDBColumnIdx */

  private
  DBColumn getDBColumn(String columnName)
  {
    int index = getDBColumnIdx(columnName);
    return(dbColumns[index]);

  } /* getDBColumn */

} /* TableRow */
