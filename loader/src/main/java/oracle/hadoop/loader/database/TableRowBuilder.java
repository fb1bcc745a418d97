/*
 * Gathers per-column settings for an existing ITable and then produces TableRow objects configured
 * with them. The settings are the input field name, the error action with its replacement value,
 * and the overflow action. The constructor creates one empty settings entry per column, so every
 * setter can reject unknown column names at once. createTableRow walks the table's columns in
 * column-number order and builds a new DBColumn for each. It applies the stored settings and
 * assembles the parallel arrays and name-to-index map that TableRow relies on. Settings changed
 * after a row is created do not affect that row.
 */
package oracle.hadoop.loader.database;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import oracle.hadoop.loader.InputField;
import oracle.hadoop.loader.OraLoaderException;

public
class TableRowBuilder
{

private final DBContext dbContext;

private final ITable table;

/**
 * One entry per table column, keyed by column name; a null field in an entry means that setting
 * was never made.
 */
private final Map<String, ColumnAttributes> mapAttributes;

  public
  TableRowBuilder(DBContext dbContext, ITable table)
  {
    if (null == dbContext)
      throw new IllegalArgumentException("dbContext is null");

    if (null == table)
      throw new IllegalArgumentException("table is null");

    this.dbContext = dbContext;
    this.table     = table;

    mapAttributes = new HashMap<String, ColumnAttributes>(table.getColumnCnt());

    Collection<IColumn> columnCollection = table.getColumns();
    // Entries exist for all columns from the start, so getColumnAttributes can treat a missing key
    // as an unknown column.
    for(IColumn column : columnCollection)
    {
      String columnName = column.getName();
      mapAttributes.put(columnName, new ColumnAttributes(columnName));
    } /* for */

  } /* TableRowBuilder constructor */

  /**
   * Sets the name of an input field to be converted to
   * the column value.
   * @param columnName
   * @param fieldName
   */
  public
  void setFieldName(String columnName, String fieldName)
  {
    // The column name is checked before the field name, so an unknown column is reported even when
    // fieldName is also null.
    ColumnAttributes columnAttr = getColumnAttributes(columnName);

    if (null == fieldName)
      throw new IllegalArgumentException("fieldName is null");

    columnAttr.setFieldName(fieldName);

  } /* setFieldName */

  /**
   * Sets the date pattern for the column.
   * @param columnName
   * @param pattern
   */
  public
  void setDatePattern(String columnName, String pattern)
  {
    ColumnAttributes columnAttr = getColumnAttributes(columnName);

    if (null == pattern)
      throw new IllegalArgumentException("datePattern is null");

    columnAttr.setDatePattern(pattern);

  } /* setDatePattern */

  /**
   * Rejects records that have field values that can not
   * be converted to database values.
   * @param columnName
   */
  public
  void onErrorReject(String columnName)
  {
    ColumnAttributes columnAttr = getColumnAttributes(columnName);
    // Each error-action call replaces both the action and the replacement value, so the last call
    // for a column wins; REJECT and SET_NULL clear any earlier replacement.
    columnAttr.setErrorAction(DBColumn.ERROR_ACTION.REJECT, null);

  } /* onErrorReject */

  /**
   * Stores NULL value for this column when the column parser fails.
   * @param columnName
   */
  public
  void onErrorSetNull(String columnName)
  {
    ColumnAttributes columnAttr = getColumnAttributes(columnName);
    columnAttr.setErrorAction(DBColumn.ERROR_ACTION.SET_NULL, null);

  } /* onErrorSetNull */

  /**
   * Sets the user-supplied value for the column when the column parser fails.
   * @param columnName
   * @param value - a replacement value
   */
  public
  void onErrorReplace(String columnName, String value)
  {
    ColumnAttributes columnAttr = getColumnAttributes(columnName);
    // The value is stored as text and only wrapped in an InputField when a row is created; it is
    // not parsed here.
    columnAttr.setErrorAction(DBColumn.ERROR_ACTION.REPLACE, value);

  } /* onErrorReplace */

  /**
   * Prevents a column parser from truncating the data when they are too large.
   * @param columnName
   */
  public
  void onOverflowError(String columnName)
  {
    ColumnAttributes columnAttr = getColumnAttributes(columnName);
    // The overflow setters overwrite each other in the same way; if neither is called, the
    // DBColumn keeps its own default.
    columnAttr.setOverflowAction(DBColumn.OVERFLOW_ACTION.ERROR);
  }

  /**
   * Allows a column parser to truncate the data when they are too large.
   * @param columnName
   */
  public
  void onOverflowTruncate(String columnName)
  {
    ColumnAttributes columnAttr = getColumnAttributes(columnName);
    columnAttr.setOverflowAction(DBColumn.OVERFLOW_ACTION.TRUNCATE);
  }

  /**
   * Sets the field name for the specified column name.
   * @param columnName a valid column name
   * @param fieldName
   * @deprecated Use the {@code setFieldName} method
   */
  @Deprecated
  public
  void setColumnAccessor(String columnName, String fieldName)
  {
    setFieldName(columnName, fieldName);
  }

  /**
   * Creates a new TableRow object to convert input records into objects
   * that implement the {@code Datum} interface,
   * which will be used to populate table row columns.
   * @return the TableRow object
   * @deprecated Use the {@code createTableRow} method.
   */
  @Deprecated
  public
  TableRow create()
  {
    try
    {
      return(createTableRow());
    }
    catch (OraLoaderException e)
    {
      // The checked OraLoaderException is wrapped so that this older method keeps a signature
      // without throws.
      throw new RuntimeException(e);
    }
  } /* create */

  /**
   * Creates a new TableRow object to convert input records into objects
   * that implement the {@code Datum} interface,
   * which will be used to populate table row columns.
   * The {@code TableRow.getFieldNames} method returns the names
   * of input fields that will be converted to column values.
   * @return the TableRow object
   */
  public
  TableRow createTableRow()
    throws OraLoaderException
  {
    // Sized from getColumnCnt, which matches the number of columns getColumns returns when column
    // numbers are distinct.
    DBColumn[]             dbColumns        = new DBColumn[table.getColumnCnt()];
    TableRow.FieldDescriptor[] fieldDescriptors = new TableRow.FieldDescriptor[dbColumns.length];
    Map<String,Integer> mapByName        = new HashMap<String,Integer>(dbColumns.length);

    int ii = 0;
    Collection<IColumn> columnCollection = table.getColumns();
    for(IColumn column : columnCollection)
    {
      String name = column.getName();

      // The index stored here is the column's position in the sorted order, which is what TableRow
      // uses for all its arrays.
      mapByName.put(name, ii);

      // Each call builds new DBColumn parsers, so rows from separate createTableRow calls never
      // share parse state.
      DBColumn dbColumn = DBColumn.newDBColumn(dbContext, column);

      TableRow.FieldDescriptor fieldDescriptor = new TableRow.FieldDescriptor(name);

      ColumnAttributes columnAttr = mapAttributes.get(name);
      if (null != columnAttr)   // null-safe
      {
        // Falls back to the column name when no field name was set. For example, with columns ID
        // and NAME and setFieldName("NAME", "fullName"), the field names become ID and fullName,
        // and the map is ID→0, NAME→1.
        fieldDescriptor.setName(null == columnAttr.fieldName ? name : columnAttr.fieldName);
        fieldDescriptor.setDatePattern(columnAttr.datePattern);

        if (null != columnAttr.overflowAction)
          dbColumn.setOverflowAction(columnAttr.overflowAction);

        if (null != columnAttr.errorAction)
        {
          // An InputField is built even when the replacement value is null, as it is for REJECT
          // and SET_NULL.
          InputField inputField = new InputField(columnAttr.replaceValue);
          dbColumn.setErrorAction(columnAttr.errorAction, inputField);
        }
      }

      dbColumns[ii] = dbColumn;
      fieldDescriptors[ii] = fieldDescriptor;
      ++ii;

    }

    return(new TableRow(table, dbColumns, fieldDescriptors, mapByName));

  } /* createTableRow */

  private
  ColumnAttributes getColumnAttributes(String columnName)
  {
    // All public setters go through this lookup, so an unknown column fails before any setting is
    // stored.
    ColumnAttributes columnAttr = mapAttributes.get(columnName);
    if (null == columnAttr)
    {
      throw new IllegalArgumentException("column \"" + columnName + "\" not found in table");
    }

    return(columnAttr);

  } /* getColumnAttributes */

  private static
  class ColumnAttributes
  {
    private final String columnName;
    private String fieldName;
    private String datePattern;
    private DBColumn.OVERFLOW_ACTION overflowAction;
    private DBColumn.ERROR_ACTION errorAction;
    private String replaceValue;

    ColumnAttributes(String columnName)
    {
      this.columnName = columnName;
    }

    void setFieldName(String fieldName)
    {
      this.fieldName = fieldName;
    }

    void setDatePattern(String datePattern)
    {
      this.datePattern = datePattern;
    }

    void setOverflowAction(DBColumn.OVERFLOW_ACTION action)
    {
      this.overflowAction = action;
    }

    void setErrorAction(DBColumn.ERROR_ACTION action, String replaceValue)
    {
      this.errorAction = action;
      this.replaceValue = replaceValue;
    }

  } /* ColumnAttributes */

} /* TableRowBuilder */
