/*
 * Converts text of the form [+|-]years-months into the 5-byte INTERVAL YEAR TO MONTH encoding
 * described below and renders it back as [+|-]yy-mm, the years padded to the column's precision.
 * The years must fit into the column's year precision. Blank text and NULL give a null value, and
 * every failure goes to handleException. The static helpers for the offset-binary integers are
 * shared with IntervalDSColumn.
 */
package oracle.hadoop.loader.database;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.hadoop.loader.InputField;
import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.utils.MiscUtils;
import oracle.sql.INTERVALYM;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * IntervalYMColumn
 * Column Value is represented as 5 bytes:
 *  Bytes 0-3 - years + 0x80000000 as a big endian integer
 *  Byte  4   - months + 60
 * A negative interval has both fields negative, so -1-3 is 7F FF FF FF 39.
 */
public class IntervalYMColumn extends DBColumn
{
  private static final Log LOG = LogFactory.getLog(IntervalYMColumn.class);

  public static final int SIZE_INTERVALYM = 5;

  /**
   * Largest leading (year or day) precision of an interval column.
   */
  static final int MAX_PRECISION = 9;

  /**
   * Excess added to the one-byte fields.
   */
  static final int OFFSET_FIELD = 60;

  private static final Pattern PATTERN = Pattern.compile("([+-])?(\\d+)\\s*-\\s*(\\d{1,2})");

  private final int precision;

  protected IntervalYMColumn(DBContext context, IColumn column)
  {
    super(context, column);
    precision = column.getPrecision();
  }

  @Override
  void parse(InputField field) throws OraLoaderException
  {
    try
    {
      switch (field.getType())
      {
        case TEXT:
          value = parseString(field.getText().toString().trim());
          break;
        case STRING:
          value = parseString(field.getTrimmedString());
          break;
        case NULL:
          value = null;
          break;
        case ERROR:
          handleError(field);
          break;
        default:
          String msg = (IntervalYMColumn.class.getSimpleName()
                        + " unsupported input type "
                        + field.getValue().getClass());
          LOG.error(msg);
          throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR_UNSUPPORTED_TYPE,
                                       OraLoaderMessage.MSG.PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_2,
                                       IntervalYMColumn.class.getSimpleName(),
                                       field.getValue().getClass());
      }
    }
    catch (Exception ex)
    {
      handleException(field, ex);
    }
  }

  private byte[] parseString(String str) throws OraLoaderException
  {
    if (str.length() == 0)
      return null;

    Matcher m = PATTERN.matcher(str);
    if (!m.matches())
      throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                   OraLoaderMessage.MSG.PARSE_ERROR_INVALID_VALUE, str);

    int years = parseLeading(m.group(2), precision, "year precision");
    int months = Integer.parseInt(m.group(3));
    if (months > 11)
      throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                   OraLoaderMessage.MSG.PARSE_ERROR_INVALID_VALUE, str);

    int sign = "-".equals(m.group(1)) ? -1 : 1;
    byte[] result = new byte[SIZE_INTERVALYM];
    putOffsetInt(result, 0, sign * years);
    result[4] = (byte)(sign * months + OFFSET_FIELD);
    return result;
  }

  @Override
  String getStringValue()
  {
    if (isNull())
      return "";

    int years = getOffsetInt(value, 0);
    int months = value[4] - OFFSET_FIELD;
    StringBuilder strb = new StringBuilder(16);
    strb.append((years < 0 || months < 0) ? '-' : '+');
    strb.append(MiscUtils.lpad(Integer.toString(Math.abs(years)), precision, '0'));
    strb.append('-');
    strb.append(MiscUtils.lpad(Integer.toString(Math.abs(months)), 2, '0'));
    return strb.toString();
  }

  @Override
  INTERVALYM getDatumValue()
  {
    return isNull() ? null : new INTERVALYM(copyBytes(value));
  }

  /**
   * Parse the unsigned leading field of an interval literal, which may have at most precision
   * digits besides leading zeros.
   */
  static int parseLeading(String digits, int precision, String limitName)
    throws OraLoaderException
  {
    int start = 0;
    while (start < digits.length() - 1 && digits.charAt(start) == '0')
      start++;
    int count = (digits.length() - start == 1 && digits.charAt(start) == '0')
                ? 0 : digits.length() - start;
    int limit = Math.min(precision, MAX_PRECISION);
    if (count > limit)
      throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR_CONSTRAINT,
                                   OraLoaderMessage.MSG.PARSE_ERROR_EXCEEDS_LIMIT,
                                   limitName, limit, count);
    return Integer.parseInt(digits.substring(start));
  }

  /**
   * Store v + 0x80000000 as a big endian integer at offs.
   */
  static void putOffsetInt(byte[] bytes, int offs, int v)
  {
    int u = v ^ 0x80000000;
    bytes[offs]     = (byte)(u >>> 24);
    bytes[offs + 1] = (byte)(u >>> 16);
    bytes[offs + 2] = (byte)(u >>> 8);
    bytes[offs + 3] = (byte)u;
  }

  /**
   * Read the integer that putOffsetInt stored at offs.
   */
  static int getOffsetInt(byte[] bytes, int offs)
  {
    return TimestampColumn.getNanos(bytes, offs) ^ 0x80000000;
  }

}
