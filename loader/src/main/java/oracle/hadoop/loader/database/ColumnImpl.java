/*
 * Describes one table column as an immutable set of type number, length, precision, scale and
 * character set attributes. Instances come only from the package-private static factories, because
 * the constructor is private. Each factory validates the name and column number with checkNameNum
 * and fixes the type number; for fixed-size types it also fixes the length. Character factories
 * ask the DBContext for the character set ID of the CHAR or NCHAR form of use. The is*Type
 * predicates classify a column only by its type number, and DBColumn.newDBColumn switches on the
 * same number to pick a converter, so the numbers used here and there must agree.
 */
package oracle.hadoop.loader.database;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of a database table column.
 * <p>
 * Each supported database column type is represented by
 * this class.
 */
public class ColumnImpl
    implements IColumn
{
  private static Log LOG =
    LogFactory.getLog(ColumnImpl.class);

  /**
   * One-based position of the column; checkNameNum rejects any value below 1 before a factory
   * builds an instance.
   */
  private final int columnNum;
  private final String name;

  /**
   * Database column type.
   */
  private final int typeNum;
  /**
   * Database column length.
   */
  private final int length;
  /**
   * NUMBER column precision. Year or day precision for INTERVAL column.
   * Fractional second precision for TIMESTAMP columns.
   */
  private final int precision;
  /**
   * NUMBER column scale. Second precision for INTERVAL column.
   * Fractional second precision for TIMESTAMP columns.
   */
  private final int scale;

  /**
   * CHARACTER SET ID for CHAR, VARCHAR2, CLOB types.
   */
  private final int charsetId;
  /**
   * CHARACTER SET FORM for CHAR, VARCHAR2, CLOB types.
   */
  private final int charsetForm;
  /**
   * CHAR length for CHAR and VARCHAR2 types.
   */
  private final int charLength;

  /**
   * Length for LOB locator.
   */
  private static final int LOB_LOCATOR_LENGTH = 0x56;


  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public int getColumnType()
  {
    return typeNum;
  }

  @Override
  public int getLength()
  {
    return length;
  }

  @Override
  public int getCharsetId()
  {
    return charsetId;
  }

  @Override
  public int getCharsetForm()
  {
    return charsetForm;
  }

  @Override
  public int getCharLength()
  {
    return charLength;
  }

  @Override
  public int getPrecision()
  {
    return precision;
  }

  @Override
  public int getScale()
  {
    return scale;
  }

  @Override
  public int getColumnNum()
  {
    return columnNum;
  }

  /**
   * Only the numeric type number decides the answer, so a column built by any factory can be asked
   * this without touching its other attributes.
   */
  @Override
  public boolean isNumberType()
  {
    // NUMBER, BINARY_FLOAT, BINARY_DOUBLE
    return (typeNum == 2 ||
            typeNum == 100 ||
            typeNum == 101);
  }

  /**
   * Type 112 is also reported by isLobType, so a CLOB is both a character type and a LOB; callers
   * that must exclude LOBs have to test isLobType first, as DBColumn.supportsOverflowAction does.
   */
  @Override
  public boolean isCharacterType()
  {
    // CHAR, VARCHAR2, CLOB
    return (typeNum == 96 ||
            typeNum == 1 ||
            typeNum == 112);
  }

  /**
   * Type 113 is also reported by isLobType, so a BLOB counts as both binary and LOB.
   */
  @Override
  public boolean isBinaryType()
  {
    // RAW, BLOB
    return (typeNum == 23 ||
            typeNum == 113);
  }

  /**
   * TIMESTAMP, TIMESTAMPTZ and TIMESTAMPLTZ columns built here carry the fractional second
   * precision in both precision and scale, while DATE carries 0 in both.
   */
  @Override
  public boolean isDateTimeType()
  {
    // DATE, TIMESTAMP, TIMESTAMPTZ, TIMESTAMPLTZ
    return (typeNum == 12 ||
            typeNum == 180 ||
            typeNum == 181 ||
            typeNum == 231);
  }

  @Override
  public boolean isIntervalType()
  {
    // INTERVAL YEAR TO MONTH, INTERVAL DAY TO SECOND
    return (typeNum == 182 ||
            typeNum == 183);
  }

  @Override
  public boolean isLobType()
  {
    // BLOB, CLOB
    return (typeNum == 113 ||
            typeNum == 112);
  }

  /**
   * Private so that every instance passes through a factory's checks; all fields are final, so the
   * column cannot change after the factory returns it.
   */
  private ColumnImpl(int columnNum, String name, int typeNum, int length,
                     int precision, int scale,
                     int charsetId, int charsetForm, int charLength)
  {
    this.columnNum = columnNum;
    this.name = name;
    this.typeNum = typeNum;
    this.length = length;
    this.precision = precision;
    this.scale = scale;
    this.charsetId = charsetId;
    this.charsetForm = charsetForm;
    this.charLength = charLength;
  }

  /**
   * Throws IllegalArgumentException for a null or zero-length name, or a column number below 1.
   * The name is not trimmed, so a name of only blanks is accepted.
   */
  private static void checkNameNum(String name, int columnNum)
  {
    if (name == null || name.isEmpty())
      throw new IllegalArgumentException("column name is null or empty");

    if (columnNum < 1)
      throw new IllegalArgumentException("column num is < 1");
  }

  private static void checkCharLength(DBContext dbContext, int typeNum,
                                      int length, int charLength,
                                      int charsetForm)
  {
  }

  /**
   * CHAR and NCHAR share type 96 and differ only in charsetForm, and therefore in the csid that
   * dbContext returns for that form. Precision and scale are always 0 for character columns, and
   * the caller supplies both the byte length and the character length.
   */
  static IColumn newCHAR(DBContext dbContext, int columnNum,
                         String name, int length, int charLength)
  {
    checkNameNum(name, columnNum);
    int typenum = 96;
    int csform = DBContext.CHAR_FORM_OF_USE;
    int csid = dbContext.getCharsetID(csform);
    checkCharLength(dbContext, typenum, length, charLength, csform);
    return new ColumnImpl(columnNum, name, typenum,
                          length, 0, 0, csid, csform, charLength);
  }

  /**
   * Same type number as newCHAR; NCHAR_FORM_OF_USE makes the column use the national character set
   * ID and, through DBContext.getPadBytes, its pad bytes.
   */
  static IColumn newNCHAR(DBContext dbContext, int columnNum,
                          String name, int length, int charLength)
  {
    checkNameNum(name, columnNum);
    int typenum = 96;
    int csform = DBContext.NCHAR_FORM_OF_USE;
    int csid = dbContext.getCharsetID(csform);
    checkCharLength(dbContext, typenum, length, charLength, csform);
    return new ColumnImpl(columnNum, name, typenum,
                          length, 0, 0, csid, csform, charLength);
  }

  /**
   * VARCHAR2 and NVARCHAR2 share type 1; the form of use alone tells them apart.
   */
  static IColumn newVARCHAR2(DBContext dbContext, int columnNum,
                             String name, int length, int charLength)
  {
    checkNameNum(name, columnNum);
    int typenum = 1;
    int csform = DBContext.CHAR_FORM_OF_USE;
    int csid = dbContext.getCharsetID(csform);
    checkCharLength(dbContext, typenum, length, charLength, csform);
    return new ColumnImpl(columnNum, name, typenum,
                          length, 0, 0, csid, csform, charLength);
  }

  /**
   * National counterpart of newVARCHAR2, selected by NCHAR_FORM_OF_USE.
   */
  static IColumn newNVARCHAR2(DBContext dbContext, int columnNum,
                              String name, int length, int charLength)
  {
    checkNameNum(name, columnNum);
    int typenum = 1;
    int csform = DBContext.NCHAR_FORM_OF_USE;
    int csid = dbContext.getCharsetID(csform);
    checkCharLength(dbContext, typenum, length, charLength, csform);
    return new ColumnImpl(columnNum, name, typenum,
                          length, 0, 0, csid, csform, charLength);
  }

  /**
   * With no precision given, precision 0 and scale -127 are passed to the full form.
   */
  static IColumn newNUMBER(DBContext dbContext, int columnNum, String name)
  {
    return newNUMBER(dbContext, columnNum, name, 0, NumberColumn.FLOAT_SCALE);
  }

  /**
   * Precision only implies scale 0; for example newNUMBER(ctx, 1, "ID", 10) yields precision 10
   * and scale 0.
   */
  static IColumn newNUMBER(DBContext dbContext, int columnNum, String name,
                           int precision)
  {
    return newNUMBER(dbContext, columnNum, name, precision, 0);
  }

  /**
   * Length is always 22 whatever the precision, and the character set fields are 0 because no
   * character data is involved.
   */
  static IColumn newNUMBER(DBContext dbContext, int columnNum, String name,
                           int precision, int scale)
  {
    checkNameNum(name, columnNum);
    return new ColumnImpl(columnNum, name, 2, 22,
                          precision, scale, 0, 0, 0);
  }

  /**
   * Fixed length 4 with no precision, scale or character set.
   */
  static IColumn newBINARY_FLOAT(DBContext dbContext, int columnNum,
                                 String name)
  {
    checkNameNum(name, columnNum);
    return new ColumnImpl(columnNum, name, 100, BinaryFloatColumn.SIZE_BINARY_FLOAT,
                          0, 0, 0, 0, 0);
  }

  /**
   * Fixed length 8 with no precision, scale or character set.
   */
  static IColumn newBINARY_DOUBLE(DBContext dbContext, int columnNum,
                                  String name)
  {
    checkNameNum(name, columnNum);
    return new ColumnImpl(columnNum, name, 101, BinaryDoubleColumn.SIZE_BINARY_DOUBLE,
                          0, 0, 0, 0, 0);
  }

  /**
   * Defaults the year precision to 2.
   */
  static IColumn newINTERVALYM(DBContext dbContext, int columnNum,
                               String name)
  {
    return newINTERVALYM(dbContext, columnNum, name, 2);
  }

  /**
   * The single precision argument is stored in both precision and scale; the length is fixed at 5.
   */
  static IColumn newINTERVALYM(DBContext dbContext, int columnNum,
                               String name, int precision)
  {
    checkNameNum(name, columnNum);
    return new ColumnImpl(columnNum, name, 182, IntervalYMColumn.SIZE_INTERVALYM,
                          precision, precision, 0, 0, 0);
  }

  /**
   * Defaults to day precision 2 and second precision 6.
   */
  static IColumn newINTERVALDS(DBContext dbContext, int columnNum,
                               String name)
  {
    return newINTERVALDS(dbContext, columnNum, name, 2, 6);
  }

  /**
   * Day precision goes to precision and second precision to scale; the length is fixed at 11.
   */
  static IColumn newINTERVALDS(DBContext dbContext, int columnNum,
                               String name, int precision, int scale)
  {
    checkNameNum(name, columnNum);
    return new ColumnImpl(columnNum, name, 183, IntervalDSColumn.SIZE_INTERVALDS,
                          precision, scale, 0, 0, 0);
  }

  /**
   * Fixed length 7; precision and scale stay 0.
   */
  static IColumn newDATE(DBContext dbContext, int columnNum,
                         String name)
  {
    checkNameNum(name, columnNum);
    return new ColumnImpl(columnNum, name, 12, DateColumn.SIZE_DATE,
                          0, 0, 0, 0, 0);
  }

  /**
   * Defaults the fractional second precision to 6.
   */
  static IColumn newTIMESTAMP(DBContext dbContext, int columnNum,
                              String name)
  {
    return newTIMESTAMP(dbContext, columnNum, name, TimestampColumn.DEFAULT_PRECISION);
  }

  /**
   * The fractional second precision is copied to both precision and scale; for example
   * newTIMESTAMP(ctx, 2, "TS", 3) gives precision 3, scale 3 and length 11.
   */
  static IColumn newTIMESTAMP(DBContext dbContext, int columnNum,
                              String name, int precision)
  {
    checkNameNum(name, columnNum);
    return new ColumnImpl(columnNum, name, 180, TimestampColumn.SIZE_TIMESTAMP,
                          precision, precision, 0, 0, 0);
  }

  static IColumn newTIMESTAMPTZ(DBContext dbContext, int columnNum,
                                String name)
  {
    return newTIMESTAMPTZ(dbContext, columnNum, name, TimestampColumn.DEFAULT_PRECISION);
  }

  /**
   * Same as newTIMESTAMP except for type 181 and a fixed length of 13.
   */
  static IColumn newTIMESTAMPTZ(DBContext dbContext, int columnNum,
                                String name, int precision)
  {
    checkNameNum(name, columnNum);
    return new ColumnImpl(columnNum, name, 181, TimestampTZColumn.SIZE_TIMESTAMPTZ,
                          precision, precision, 0, 0, 0);
  }

  static IColumn newTIMESTAMPLTZ(DBContext dbContext, int columnNum,
                                 String name)
  {
    return newTIMESTAMPLTZ(dbContext, columnNum, name, TimestampColumn.DEFAULT_PRECISION);
  }

  /**
   * Same shape as newTIMESTAMP, with type 231 and length 11.
   */
  static IColumn newTIMESTAMPLTZ(DBContext dbContext, int columnNum,
                                 String name, int precision)
  {
    checkNameNum(name, columnNum);
    return new ColumnImpl(columnNum, name, 231, TimestampColumn.SIZE_TIMESTAMP,
                          precision, precision, 0, 0, 0);
  }

  /**
   * The caller's length is stored as given; only the name and number are checked.
   */
  static IColumn newRAW(DBContext dbContext, int columnNum,
                        String name, int length)
  {
    checkNameNum(name, columnNum);
    return new ColumnImpl(columnNum, name, 23, length,
                          0, 0, 0, 0, 0);
  }

  /**
   * The length recorded is the LOB locator length, not any bound on the data size.
   */
  static IColumn newBLOB(DBContext dbContext, int columnNum,
                         String name)
  {
    checkNameNum(name, columnNum);
    return new ColumnImpl(columnNum, name, 113, LOB_LOCATOR_LENGTH,
                          0, 0, 0, 0, 0);
  }

  /**
   * Uses the two-argument getCharsetID. When isUnicodeDB is true and the database character set is
   * not fixed width, csid becomes the 2000 ID rather than the database character set. The
   * character length is 0 because CLOB is not length-limited here.
   */
  static IColumn newCLOB(DBContext dbContext, int columnNum,
                         String name, boolean isUnicodeDB)
  {
    checkNameNum(name, columnNum);
    int typenum = 112;
    final int length = LOB_LOCATOR_LENGTH;
    final int precision = 0;
    final int scale = 0;
    final int charLength = 0;

    int csform = DBContext.CHAR_FORM_OF_USE;
    int csid = dbContext.getCharsetID(csform, isUnicodeDB);
    return new ColumnImpl(columnNum, name, typenum, length,
                          precision, scale, csid, csform, charLength);
  }

  /**
   * Same type 112 as newCLOB; only the NCHAR form of use differs, which makes the csid come from
   * the national character set.
   */
  static IColumn newNCLOB(DBContext dbContext, int columnNum,
                          String name, boolean isUnicodeDB)
  {
    checkNameNum(name, columnNum);
    int typenum = 112;
    final int length = LOB_LOCATOR_LENGTH;
    final int precision = 0;
    final int scale = 0;
    final int charLength = 0;

    int csform = DBContext.NCHAR_FORM_OF_USE;
    int csid = dbContext.getCharsetID(csform, isUnicodeDB);
    return new ColumnImpl(columnNum, name, typenum, length,
                          precision, scale, csid, csform, charLength);
  }

}
