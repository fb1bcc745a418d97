/*
 * Converts loader input into the 7-byte DATE encoding (the first 7 bytes of the TimestampColumn
 * layout) and renders it back as text. parse reads the input by its type; text is parsed with
 * Timestamp.valueOf, or with Date.valueOf when it holds no time of day. The static toBytes, format
 * and TEN_ZEROS are shared with the timestamp and character columns.
 */
package oracle.hadoop.loader.database;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

import oracle.hadoop.loader.InputField;
import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.utils.MiscUtils;
import oracle.sql.DATE;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DateColumn
 * Column Value is represented as
 *                   ___________________________________________
 *                  |_____|_____|_____|_____|_____|_____|_______|
 *    (length=7)    00    01    02    03    04    05    06
 *                  century year  mm    dd    hh    mi    ss
 *
 * Century and year are stored as excess 100, hour, minute and second as excess 1.
 * A BC year is stored negated, so 1 BC is century 100, year 99.
 */
public class DateColumn extends DBColumn
{
  private static final Log LOG = LogFactory.getLog(DateColumn.class);

  public static final int SIZE_DATE = 7;

  /**
   * Range of years a DATE can hold.
   */
  public static final int MIN_YEAR = -4712;
  public static final int MAX_YEAR = 9999;

  /**
   * Source of leading zeros for TimestampColumn.format.
   */
  static final String TEN_ZEROS = "0000000000";

  /**
   * Calendar in the default time zone, reused for every encode and decode of this column.
   */
  private final GregorianCalendar defCal;

  protected DateColumn(DBContext ctx, IColumn column)
  {
    super(ctx, column);
    defCal = DBContext.getDefaultCalendar();
  }

  @Override
  void parse(InputField input) throws OraLoaderException
  {
    try
    {
      switch (input.getType())
      {
        case DATE:
          // A java.sql.Date has no time of day, so midnight is stored.
          value = toBytes(input.getDate().getTime(), null, true, defCal);
          break;
        case TIMESTAMP:
          // A DATE has no fraction: the nanoseconds are dropped.
          value = toBytes(input.getTimestamp().getTime(), null, false, defCal);
          break;
        case TEXT:
          value = parseString(input.getText().toString().trim());
          break;
        case STRING:
          value = parseString(input.getTrimmedString());
          break;
        case NULL:
          value = null;
          break;
        case ERROR:
          handleError(input);
          break;
        default:
          String msg = (DateColumn.class.getSimpleName()
                        + " unsupported input type "
                        + input.getValue().getClass());
          LOG.error(msg);
          throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR_UNSUPPORTED_TYPE,
                                       OraLoaderMessage.MSG.PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_2,
                                       DateColumn.class.getSimpleName(),
                                       input.getValue().getClass());
      }
    }
    catch (Exception ex)
    {
      handleException(input, ex);
    }
  }

  /**
   * Blank text gives null; text with a time of day is read as yyyy-[m]m-[d]d hh:mm:ss[.f...],
   * other text as yyyy-[m]m-[d]d. Bad date text throws PARSE_ERROR_INVALID_VALUE, bad
   * timestamp text IllegalArgumentException.
   */
  private byte[] parseString(String str) throws OraLoaderException
  {
    if (str.length() == 0)
      return null;

    if (str.indexOf(':') < 0)
    {
      Date date;
      try
      {
        date = Date.valueOf(str);
      }
      catch (IllegalArgumentException ex)
      {
        // Date.valueOf's exception has no message, so the value is named here.
        throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                     OraLoaderMessage.MSG.PARSE_ERROR_INVALID_VALUE, str);
      }
      return toBytes(date.getTime(), null, true, defCal);
    }

    return toBytes(Timestamp.valueOf(str).getTime(), null, false, defCal);
  }

  @Override
  String getStringValue()
  {
    if (isNull())
      return "";

    Calendar cal = TimestampColumn.toCalendar(value, defCal, null);
    return TimestampColumn.format(cal, 0, 0, new StringBuilder(32)).toString();
  }

  @Override
  DATE getDatumValue()
  {
    return isNull() ? null : new DATE(copyBytes(value));
  }

  /**
   * Convert epoch milliseconds into the 7 date bytes, using the fields of the instant in the
   * calendar's time zone.
   * @param millis    - input epoch milliseconds
   * @param bytes     - output bytes - can be null; kept when it has at least 7 bytes
   * @param dateOnly  - store midnight instead of the time of day
   * @param cal       - calendar instance
   * @return result byte array
   * @throws OraLoaderException when the year is outside MIN_YEAR..MAX_YEAR
   */
  static byte[] toBytes(long millis, byte[] bytes, boolean dateOnly, Calendar cal)
    throws OraLoaderException
  {
    byte[] result = bytes;
    if (null == result || result.length < SIZE_DATE)
      result = new byte[SIZE_DATE];

    cal.setTimeInMillis(millis);
    int year = cal.get(Calendar.YEAR);
    if (cal.get(Calendar.ERA) == GregorianCalendar.BC)
      year = -year;

    if (year < MIN_YEAR || year > MAX_YEAR)
      throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                   OraLoaderMessage.MSG.PARSE_ERROR_OUT_OF_RANGE,
                                   "year " + year, "DATE");

    // Java's / and % truncate toward zero, so -4712 gives century -47 and year -12.
    result[0] = (byte)(year / 100 + 100);
    result[1] = (byte)(year % 100 + 100);
    result[2] = (byte)(cal.get(Calendar.MONTH) + 1);
    result[3] = (byte)cal.get(Calendar.DAY_OF_MONTH);
    if (dateOnly)
    {
      result[4] = 1;
      result[5] = 1;
      result[6] = 1;
    }
    else
    {
      result[4] = (byte)(cal.get(Calendar.HOUR_OF_DAY) + 1);
      result[5] = (byte)(cal.get(Calendar.MINUTE) + 1);
      result[6] = (byte)(cal.get(Calendar.SECOND) + 1);
    }
    return result;
  }

  /**
   * Append the date part of a calendar as [-]yyyy-mm-dd, with the year padded to four digits and
   * a minus sign for BC.
   * @param cal   - input calendar
   * @param strb  - output buffer
   * @return the buffer
   */
  static StringBuilder format(Calendar cal, StringBuilder strb)
  {
    if (cal.get(Calendar.ERA) == GregorianCalendar.BC)
      strb.append('-');

    strb.append(MiscUtils.lpad(Integer.toString(cal.get(Calendar.YEAR)), 4, '0')).append('-');
    strb.append(MiscUtils.lpad(Integer.toString(cal.get(Calendar.MONTH) + 1), 2, '0'));
    strb.append('-');
    strb.append(MiscUtils.lpad(Integer.toString(cal.get(Calendar.DAY_OF_MONTH)), 2, '0'));
    return strb;
  }

  /**
   * Format a date as yyyy-mm-dd in the default time zone.
   * @param date  - input date
   * @return result
   */
  static String format(Date date)
  {
    final Calendar cal = DBContext.getDefaultCalendar();
    cal.setTimeInMillis(date.getTime());
    return format(cal, new StringBuilder(16)).toString();
  }

}
