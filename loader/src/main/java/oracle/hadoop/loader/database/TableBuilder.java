/*
 * Collects column definitions for one table under a schema and table name, then turns them into an
 * ITable. Each add method builds one IColumn through ColumnImpl, gives it the next column number,
 * stores it by name, and returns the builder so calls can be chained. The column number, not the
 * map's order, fixes where each column sits in the finished table. The deprecated addColumn takes
 * a numeric type code and routes it to one of the typed add methods. createTable passes the
 * collected columns to TableImpl, which holds its own list of them.
 */
package oracle.hadoop.loader.database;

import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public
class TableBuilder
{

private static final Log LOG = LogFactory.getLog(TableBuilder.class);

private final DBContext dbContext;

/**
 * Set only when the builder is constructed, and passed to every CLOB and NCLOB column made by
 * addClob and addNClob; the four-argument constructor is the only way to make it true.
 */
private final boolean clobsUseFixedWidthCharset;

private String schema;

private String name;

/**
 * Keyed by exact, case-sensitive column name so duplicates can be rejected; "EMP" and "emp" are
 * both accepted. Hashtable also rejects a null name with a NullPointerException.
 */
private final Map<String, IColumn> mapColumns;
/**
 * Last column number handed out; each add method pre-increments it, so numbers start at 1 and
 * follow the order of the add calls.
 */
private int colIdx = 0;

  public
  TableBuilder(DBContext dbContext,
               String    schema,   // may not be null
               String    name)
  {
    // All three arguments are checked here, so a missing value fails at construction rather than
    // later when metadata is written.
    if (dbContext == null || schema == null || name == null)
      throw new NullPointerException();

    this.dbContext = dbContext;
    this.schema    = schema;
    this.name      = name;

    // The shorter constructor always leaves fixed-width CLOB handling off.
    clobsUseFixedWidthCharset = false;

    // The 30 is only an initial capacity; the table grows as more columns are added.
    mapColumns  = new Hashtable<String, IColumn>(30);

  } /* TableBuilder constructor */

  public
  TableBuilder(DBContext dbContext,
               String    schema,   // may not be null
               String    name,
               boolean   clobsUseFixedWidthCharset)
  {
    if (dbContext == null || schema == null || name == null)
      throw new NullPointerException();

    this.dbContext = dbContext;
    this.schema    = schema;
    this.name      = name;

    this.clobsUseFixedWidthCharset = clobsUseFixedWidthCharset;

    mapColumns  = new Hashtable<String, IColumn>(30);

  } /* TableBuilder constructor */

  private
  void addToMap(String  columnName,
                IColumn column)
  {
    // A repeated name throws and leaves the earlier column in place. The caller has already
    // advanced colIdx, so the number is given back.
    if (mapColumns.containsKey(columnName))
    {
      --colIdx;
      throw new IllegalArgumentException("Column " + columnName + " is already defined");
    }

    mapColumns.put(columnName, column);

  } /* addToMap */

  // dataType is the Oracle internal data type code
  @Deprecated
  public
  TableBuilder addColumn(String columnName,
                         int dataType,
                         int length,
                         int charsetId,
                         int charsetForm,
                         int charLength,
                         int precision,
                         int scale)
  {
    // Only the parameters the chosen typed method needs are forwarded; the rest are ignored. For
    // example, code 2 with precision 10 and scale 2 becomes addNumber(name, 10, 2), and length and
    // the charset values are dropped.
    switch(dataType)
    {
      case 113:  // BLOB
        return addBlob(columnName);

      case 112:  // CLOB
      {
        // charsetForm 1 gives a CLOB and 2 an NCLOB. Any other value throws before a column number
        // is used.
        if (DBContext.CHAR_FORM_OF_USE == charsetForm)
          return addClob(columnName);
        if (DBContext.NCHAR_FORM_OF_USE == charsetForm)
          return addNClob(columnName);
        throw new IllegalArgumentException("the charsetForm value is invalid: " + charsetForm);
      }

      case 23:   // RAW
        return addRaw(columnName, length);

      case 100:  // BINARY_FLOAT
        return addBinaryFloat(columnName);

      case 101:  // BINARY_DOUBLE
        return addBinaryDouble(columnName);

      case 180:  // TIMESTAMP
        return addTimestamp(columnName, scale);

      case 181:  // TIMESTAMP WITH TIME ZONE
        return addTimestampTimezone(columnName, scale);

      case 231:  // TIMESTAMP WITH LOCAL TIME ZONE
        return addTimestampLocalTimezone(columnName, scale);

      case 182:  // INTERVAL YEAR TO MONTH
        return addIntervalYM(columnName, precision);

      case 183:  // INTERVAL DAY TO SECOND
        return addIntervalDS(columnName, precision, scale);

      case 12:   // DATE
        return addDate(columnName);

      case 2:    // NUMBER
        return addNumber(columnName, precision, scale);

      case 96:   // CHAR
      {
        // length becomes the column width and charLength the character-form length; charsetForm
        // picks CHAR or NCHAR in the same way as for CLOB.
        if (DBContext.CHAR_FORM_OF_USE == charsetForm)
          return addChar(columnName, length, charLength);
        if (DBContext.NCHAR_FORM_OF_USE == charsetForm)
          return addNChar(columnName, length, charLength);
        throw new IllegalArgumentException("the charsetForm value is invalid " + charsetForm);
      }

      case 1:    // VARCHAR2
      {
        if (DBContext.CHAR_FORM_OF_USE == charsetForm)
          return addVarchar2(columnName, length, charLength);
        if (DBContext.NCHAR_FORM_OF_USE == charsetForm)
          return addNVarchar2(columnName, length, charLength);
        throw new IllegalArgumentException("the charsetForm value is invalid " + charsetForm);
      }

      // Codes with no case, including valid types that no typed method covers, are rejected with
      // the code in the message.
      default:
        throw new IllegalArgumentException("the column type is not supported: " + dataType);
    }
  } /* addColumn */

  public
  TableBuilder addChar(String columnName, int columnWidth, int charFormLength)
  {
    // ++colIdx runs before addToMap checks the name, which gives the number back when it rejects
    // a duplicate. After A=1 and B=2, a failed second A leaves colIdx at 2, and the next column
    // gets 3.
    addToMap(columnName, ColumnImpl.newCHAR(dbContext, ++colIdx, columnName, columnWidth, charFormLength));

    return this;
  }

  public
  TableBuilder addNChar(String columnName, int columnWidth, int charFormLength)
  {
    addToMap(columnName, ColumnImpl.newNCHAR(dbContext, ++colIdx, columnName, columnWidth, charFormLength));

    return this;
  }

  public
  TableBuilder addVarchar2(String columnName, int columnWidth, int charFormLength)
  {
    addToMap(columnName, ColumnImpl.newVARCHAR2(dbContext, ++colIdx, columnName, columnWidth, charFormLength));
    return this;
  }

  public
  TableBuilder addNVarchar2(String columnName, int columnWidth, int charFormLength)
  {
    addToMap(columnName, ColumnImpl.newNVARCHAR2(dbContext, ++colIdx, columnName, columnWidth, charFormLength));
    return this;
  }

  public
  TableBuilder addRaw(String columnName, int columnWidth)
  {
    addToMap(columnName, ColumnImpl.newRAW(dbContext, ++colIdx, columnName, columnWidth));
    return this;
  }

  public
  TableBuilder addNumber(String columnName)
  {
    // Without precision or scale, any defaults for the NUMBER column are decided by ColumnImpl.
    addToMap(columnName, ColumnImpl.newNUMBER(dbContext, ++colIdx, columnName));
    return this;
  }

  public
  TableBuilder addNumber(String columnName, int precision)
  {
    addToMap(columnName, ColumnImpl.newNUMBER(dbContext, ++colIdx, columnName, precision));
    return this;
  }

  public
  TableBuilder addNumber(String columnName, int precision, int scale)
  {
    addToMap(columnName, ColumnImpl.newNUMBER(dbContext, ++colIdx, columnName, precision, scale));
    return this;
  }

  public
  TableBuilder addBinaryFloat(String columnName)
  {
    addToMap(columnName, ColumnImpl.newBINARY_FLOAT(dbContext, ++colIdx, columnName));
    return this;
  }

  public
  TableBuilder addBinaryDouble(String columnName)
  {
    addToMap(columnName, ColumnImpl.newBINARY_DOUBLE(dbContext, ++colIdx, columnName));
    return this;
  }

  public
  TableBuilder addIntervalYM(String columnName)
  {
    addToMap(columnName, ColumnImpl.newINTERVALYM(dbContext, ++colIdx, columnName));
    return this;
  }

  public
  TableBuilder addIntervalYM(String columnName, int precision)
  {
    addToMap(columnName, ColumnImpl.newINTERVALYM(dbContext, ++colIdx, columnName, precision));
    return this;
  }

  public
  TableBuilder addIntervalDS(String columnName)
  {
    addToMap(columnName, ColumnImpl.newINTERVALDS(dbContext, ++colIdx, columnName));
    return this;
  }

  public
  TableBuilder addIntervalDS(String columnName, int precision, int scale)
  {
    addToMap(columnName, ColumnImpl.newINTERVALDS(dbContext, ++colIdx, columnName, precision, scale));
    return this;
  }

  public
  TableBuilder addDate(String columnName)
  {
    addToMap(columnName, ColumnImpl.newDATE(dbContext, ++colIdx, columnName));
    return this;
  }

  public
  TableBuilder addTimestamp(String columnName)
  {
    addToMap(columnName, ColumnImpl.newTIMESTAMP(dbContext, ++colIdx, columnName));
    return this;
  }

  public
  TableBuilder addTimestamp(String columnName, int scale)
  {
    addToMap(columnName, ColumnImpl.newTIMESTAMP(dbContext, ++colIdx, columnName, scale));
    return this;
  }

  public
  TableBuilder addTimestampTimezone(String columnName)
  {
    addToMap(columnName, ColumnImpl.newTIMESTAMPTZ(dbContext, ++colIdx, columnName));
    return this;
  }

  public
  TableBuilder addTimestampTimezone(String columnName, int scale)
  {
    addToMap(columnName, ColumnImpl.newTIMESTAMPTZ(dbContext, ++colIdx, columnName, scale));
    return this;
  }

  public
  TableBuilder addTimestampLocalTimezone(String columnName)
  {
    addToMap(columnName, ColumnImpl.newTIMESTAMPLTZ(dbContext, ++colIdx, columnName));
    return this;
  }

  public
  TableBuilder addTimestampLocalTimezone(String columnName, int scale)
  {
    addToMap(columnName, ColumnImpl.newTIMESTAMPLTZ(dbContext, ++colIdx, columnName, scale));
    return this;
  }

  public
  TableBuilder addBlob(String columnName)
  {
    addToMap(columnName, ColumnImpl.newBLOB(dbContext, ++colIdx, columnName));
    return this;
  }

  public
  TableBuilder addClob(String columnName)
  {
    // The fixed-width flag from construction goes with each CLOB column; the NCLOB method below
    // passes the same flag.
    addToMap(columnName, ColumnImpl.newCLOB(dbContext, ++colIdx, columnName, clobsUseFixedWidthCharset));
    return this;
  }

  public
  TableBuilder addNClob(String columnName)
  {
    addToMap(columnName, ColumnImpl.newNCLOB(dbContext, ++colIdx, columnName, clobsUseFixedWidthCharset));

    return this;
  }

  @Deprecated
  public
  ITable create()
  {
    // Same result as createTable; kept for older callers.
    return(createTable());
  } /* create */

  public
  ITable createTable()
  {
    // TableImpl copies the map's values into its own list, so columns added to this builder
    // afterwards do not appear in a table that was already created.
    return(new TableImpl(dbContext, schema, name, mapColumns.values()));
  } /* createTable */

} /* TableBuilder */
