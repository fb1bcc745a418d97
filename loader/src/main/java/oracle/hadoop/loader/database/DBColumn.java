/*
 * Holds the converted bytes of one mapped table column together with the rules for input that does
 * not fit. newDBColumn picks a concrete subclass from the IColumn type number, and that subclass
 * implements parse, getStringValue and getDatumValue. parse is expected to store its result in
 * value. On failure it calls handleException or handleError, which either throw or put NULL or the
 * replacement bytes into value. setErrorAction prepares those replacement bytes by running the
 * column's own parse. An overflow action applies only to non-LOB character and binary columns.
 */
package oracle.hadoop.loader.database;

import oracle.hadoop.loader.InputField;
import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.sql.CharacterSet;
import oracle.sql.Datum;

/**
 * Abstract base class representing a single column.
 * <p>
 * Table columns that are mapped to external data are represented
 * by this class. Each concrete subclass of the DBColumn class (and this)
 * represents a specific type of Oracle Database column.
 */
public abstract class DBColumn
{
  /**
   * Actions for a character or binary column that overflows.
   */
  public enum OVERFLOW_ACTION
  {
    /**
     * Truncate value to fit the column's maximum length.
     */
    TRUNCATE,
    /**
     * Report an error if value overflows the column.
     */
    ERROR
  }

  /**
   * The default action for an overflow in a character or binary column.
   */
  public final OVERFLOW_ACTION DEFAULT_OVERFLOW_ACTION =
    OVERFLOW_ACTION.ERROR;


  /**
   * Actions for a column when a conversion error occurs.
   */
  public enum ERROR_ACTION
  {
    /**
     * Reject the record.
     */
    REJECT,
    /**
     * Set column to NULL value.
     */
    SET_NULL,
    /**
     * Set column to a specific value.
     */
    REPLACE
  }

  /**
   * The default action for a column conversion error.
   */
  public final ERROR_ACTION DEFAULT_ERROR_ACTION = ERROR_ACTION.REJECT;


  /**
   * Shared zero-length result of copyBytes for empty input or a limit below 1. isNull treats a
   * zero-length value as NULL except for LOB columns.
   */
  protected static final byte[] EMPTY_BYTES = new byte[0];

  protected final DBContext dbContext;
  protected final IColumn column;

  /**
   * Overflow and error actions start at ERROR and REJECT until setOverflowAction or setErrorAction
   * changes them.
   */
  protected OVERFLOW_ACTION overflowAction = DEFAULT_OVERFLOW_ACTION;
  protected ERROR_ACTION errorAction = DEFAULT_ERROR_ACTION;

  /**
   * The parsed column value (converted to the table column's type).
   */
  protected byte[] value;

  /**
   * The parsed error replacement value (converted to the table column's type).
   */
  protected byte[] replaceValue;

  /**
   * Character set for database UTF-8 (AL32UTF8)
   */
  protected final CharacterSet utf8Charset;


  /**
   * utf8Charset is built from ID 873, which the field's comment names as AL32UTF8.
   */
  protected DBColumn(DBContext dbContext, IColumn column)
  {
    this.dbContext = dbContext;
    this.column = column;
    this.utf8Charset = CharacterSet.make(873);
  }


  /**
   * Factory method for creating DBColumn objects.
   */
  static DBColumn newDBColumn(DBContext dbContext, IColumn column)
  throws UnsupportedOperationException
  {
    // Uses the same type numbers as ColumnImpl. CHAR and NCHAR both arrive as 96 and map to
    // CharacterColumn; any other number throws UnsupportedOperationException.
    switch (column.getColumnType())
    {
    case 2:     // NUMBER
      return new NumberColumn(dbContext, column);

    case 100:   // BINARY_FLOAT
      return new BinaryFloatColumn(dbContext, column);

    case 101:   // BINARY_DOUBLE
      return new BinaryDoubleColumn(dbContext, column);

    case 96:    // CHAR
    case 1:     // VARCHAR2
    case 112:   // CLOB
      return new CharacterColumn(dbContext, column);

    case 12:    // DATE
      return new DateColumn(dbContext, column);

    case 180:   // TIMESTAMP
      return new TimestampColumn(dbContext, column);

    case 181:   // TIMESTAMP WITH TIME ZONE
      return new TimestampTZColumn(dbContext, column);

    case 231:   // TIMESTAMP WITH LOCAL TIME ZONE
      return new TimestampLTZColumn(dbContext, column);

    case 182:   // INTERVAL YEAR TO MONTH
      return new IntervalYMColumn(dbContext, column);

    case 183:   // INTERVAL DAY TO SECOND
      return new IntervalDSColumn(dbContext, column);

    case 23:    // RAW
    case 113:   // BLOB
      return new BinaryColumn(dbContext, column);

    default:
      throw new UnsupportedOperationException("Column \"" +
        column.getName() + " is an unsupported type: " +
        column.getColumnType());
    }
  }


  IColumn getColumn()
  {
    return column;
  }


  /**
   * Returns a copy, so the caller may change it without affecting the column; NULL stays null.
   */
  byte[] getBytes()
  {
    return copyBytes(value);
  }


  /**
   * Returns the internal array with no copy, so callers must not modify it; it reflects whatever
   * the last parse or error handler stored.
   */
  byte[] getSharedBytes()
  {
    return value;
  }


  /**
   * A NULL value gives 0, the same as an empty one.
   */
  int getLength()
  {
    return (value == null) ? 0 : value.length;
  }


  /**
   * Parse a database input field to update the column's value.
   *
   * @param field database input field
   *
   * @throws OraLoaderException
   */
  abstract void parse(InputField field)
  throws OraLoaderException;


  OVERFLOW_ACTION getOverflowAction()
  {
    return overflowAction;
  }


  ERROR_ACTION getErrorAction()
  {
    return errorAction;
  }

  /**
   * The LOB test must come first because CLOB and BLOB also answer true to isCharacterType and
   * isBinaryType; only CHAR, VARCHAR2 and RAW column types get true.
   */
  boolean supportsOverflowAction()
  {
    if (column.isLobType())
      return false;

    return column.isCharacterType() || column.isBinaryType();
  }


  /**
   * The support check runs before the null check, so an unsupported column throws
   * UnsupportedOperationException even when the argument is null.
   */
  void setOverflowAction(OVERFLOW_ACTION overflowAction)
  {
    // Error when not CHAR or RAW type
    if (!supportsOverflowAction())
      throw new UnsupportedOperationException(
        "column does not support overflow action");

    // Error when action arg is null
    if (null == overflowAction)
      throw new IllegalArgumentException("action is null");

    this.overflowAction = overflowAction;
  }


  /**
   * Set error action and replacement value.
   *
   * @param errorAction ERROR_ACTION
   * @param field replacement value InputField
   * @throws IllegalArgumentException
   * @throws OraLoaderException
   */
  void setErrorAction(ERROR_ACTION errorAction, InputField field)
  throws IllegalArgumentException,
         OraLoaderException
  {
    // Error when action arg is null
    if (null == errorAction)
      throw new IllegalArgumentException("action is null");

    // A replacement value is converted with this column's own parse, so it is stored in the same
    // byte form as any parsed value.
    if (ERROR_ACTION.REPLACE == errorAction)
    {
      if (null == field)
        throw new IllegalArgumentException("replaceValue is null");

      OVERFLOW_ACTION savedOverflowAction = DEFAULT_OVERFLOW_ACTION;
      // While the replacement is parsed, overflow is forced to ERROR so that a too-long
      // replacement fails instead of being silently truncated; the caller's setting is saved and
      // restored afterwards.
      boolean saveRestoreOfOverflowAction = supportsOverflowAction();
      if (saveRestoreOfOverflowAction)
      {
        // Save current overflow action
        savedOverflowAction = getOverflowAction();
        // Use a temporary overflow action of ERROR so truncation will
        // be an error and can be detected
        setOverflowAction(OVERFLOW_ACTION.ERROR);
      }

      // Use a temporary error action of REJECT and parse replacement value
      ERROR_ACTION savedErrorAction = this.errorAction;
      this.errorAction = ERROR_ACTION.REJECT;
      try
      {
        // With REJECT in force, a replacement that cannot be converted throws out of this method,
        // so errorAction is never set to REPLACE.
        parse(field);

        // Copied because value is overwritten by every later parse.
        replaceValue = copyBytes(value);
      }
      finally
      {
        // Restore the user-specified overflow and error actions, even when the parse failed
        this.errorAction = savedErrorAction;
        if (saveRestoreOfOverflowAction)
          setOverflowAction(savedOverflowAction);
      }
    }

    // For SET_NULL or REJECT the replacement bytes from any earlier REPLACE call are left in place
    // but are no longer used.
    this.errorAction = errorAction;
  }


  /**
   * Handle an exception that occurs during conversion.
   */
  protected void handleException(InputField field, Exception ex)
  throws OraLoaderException
  {
    // SET_NULL and REPLACE absorb the failure and return normally. REPLACE hands out a fresh copy
    // each time, so replaceValue itself never leaves the object. REJECT rethrows an
    // OraLoaderException unchanged and wraps anything else as PARSE_ERROR.
    switch (errorAction)
    {
    case SET_NULL:
      value = null;
      break;

    case REPLACE:
      value = copyBytes(replaceValue);
      break;

    case REJECT:
    default:
      if (ex instanceof OraLoaderException)
        throw (OraLoaderException)ex;
      else
        throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR, ex,
                                     OraLoaderMessage.MSG.PARSE_ERROR_INPUT_DATA,
                                     ex.getMessage());
    }
  }


  /**
   * Handle an error that occurs based on error action.
   */
  protected void handleError(InputField field)
  throws OraLoaderException
  {
    // Works like handleException, but has no cause to wrap. Under REJECT it reports the field's
    // value via toString, or "null". The field must be non-null on that path.
    switch (errorAction)
    {
    case SET_NULL:
      value = null;
      break;

    case REPLACE:
      value = copyBytes(replaceValue);
      break;

    case REJECT:
    default:
      Object o = field.getValue();
      throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                   OraLoaderMessage.MSG.PARSE_ERROR_INVALID_VALUE,
                                   (null != o) ? o.toString() : "null");
    }
  }


  /**
   * Get the column value as a String.
   * Column must have a non-null value.
   *
   * @return column value
   */
  abstract String getStringValue();


  /**
   * Get the column value as an Oracle Datum object.
   * Column must have a non-null value.
   *
   * @return column value
   */
  abstract Datum getDatumValue();


  /**
   * Test whether this column is NULL.
   *
   * @return true if the column is NULL
   */
  boolean isNull()
  {
    // For example, an empty CHAR value counts as NULL, but an empty CLOB value is a non-NULL empty
    // LOB.
    return (value == null ||
            (value.length == 0 && !column.isLobType()));
  }


  /**
   * Make a copy of a source byte array.
   */
  protected static byte[] copyBytes(byte[] src)
  {
    // A null source stays null rather than becoming an empty array.
    if (null == src)
      return null;

    return copyBytes(src, src.length);
  }


  /**
   * Make a truncated copy of a source byte array.
   */
  protected static byte[] copyBytes(byte[] src, int limit)
  {
    if (null == src)
      return null;

    // An empty source or a limit below 1 returns the shared EMPTY_BYTES instead of a new array.
    if (0 == src.length || limit < 1)
      return EMPTY_BYTES;

    // Copies min(limit, length); for example a limit of 3 on a 5-byte source yields the first 3
    // bytes, and a limit of 10 yields all 5.
    int copyLen = (limit < src.length) ? limit : src.length;

    byte[] dst = new byte[copyLen];
    System.arraycopy(src, 0, dst, 0, copyLen);

    return dst;
  }


}
