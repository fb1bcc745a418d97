/*
 * Converts text of the form [+|-]days hh:mi:ss[.fraction] into the 11-byte INTERVAL DAY TO SECOND
 * encoding described below and renders it back in the same form, the days padded to the column's
 * day precision and the fraction to its second precision. parse rounds the fraction to the
 * column's scale, carries a rounded-up full second into the other fields, and checks the days
 * against the day precision. Blank text and NULL give a null value, and every failure goes to
 * handleException.
 */
package oracle.hadoop.loader.database;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.hadoop.loader.InputField;
import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.utils.MiscUtils;
import oracle.sql.INTERVALDS;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * IntervalDSColumn
 * Column Value is represented as 11 bytes:
 *  Bytes 0-3  - days + 0x80000000 as a big endian integer
 *  Byte  4    - hours + 60
 *  Byte  5    - minutes + 60
 *  Byte  6    - seconds + 60
 *  Bytes 7-10 - nanoseconds + 0x80000000 as a big endian integer
 * A negative interval has every field negative.
 */
public class IntervalDSColumn extends DBColumn
{
  private static final Log LOG = LogFactory.getLog(IntervalDSColumn.class);

  public static final int SIZE_INTERVALDS = 11;

  private static final int SECONDS_PER_DAY = 24 * 60 * 60;

  private static final Pattern PATTERN = Pattern.compile(
    "([+-])?(\\d+)\\s+(\\d{1,2}):(\\d{1,2}):(\\d{1,2})(?:\\.(\\d{1,9}))?");

  private final int precision;    // day precision
  private final int scale;        // fractional second precision

  protected IntervalDSColumn(DBContext context, IColumn column)
  {
    super(context, column);
    precision = column.getPrecision();
    scale = column.getScale();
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
          String msg = (IntervalDSColumn.class.getSimpleName()
                        + " unsupported input type "
                        + field.getValue().getClass());
          LOG.error(msg);
          throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR_UNSUPPORTED_TYPE,
                                       OraLoaderMessage.MSG.PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_2,
                                       IntervalDSColumn.class.getSimpleName(),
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

    // Checked against the largest precision here, and against the column's after the carry.
    long days = IntervalYMColumn.parseLeading(m.group(2), IntervalYMColumn.MAX_PRECISION,
                                              "day precision");
    int hours = Integer.parseInt(m.group(3));
    int minutes = Integer.parseInt(m.group(4));
    int seconds = Integer.parseInt(m.group(5));
    if (hours > 23 || minutes > 59 || seconds > 59)
      throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                   OraLoaderMessage.MSG.PARSE_ERROR_INVALID_VALUE, str);

    // The fraction's digits are the leading digits of the nanoseconds: .5 is 500000000.
    int nanos = 0;
    if (null != m.group(6))
      nanos = Integer.parseInt((m.group(6) + "00000000").substring(0, 9));
    nanos = TimestampColumn.roundNanos(nanos, scale);

    // A fraction rounded up to a full second, as .9999999 at scale 6, moves into the seconds and
    // on up through the minutes, hours and days.
    long total = days * SECONDS_PER_DAY + hours * 3600 + minutes * 60 + seconds;
    if (nanos == TimestampColumn.ONE_BILLION)
    {
      total++;
      nanos = 0;
    }
    days = total / SECONDS_PER_DAY;

    String dayDigits = Long.toString(days);
    if (days != 0 && dayDigits.length() > precision)
      throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR_CONSTRAINT,
                                   OraLoaderMessage.MSG.PARSE_ERROR_EXCEEDS_LIMIT,
                                   "day precision", precision, dayDigits.length());

    int sign = "-".equals(m.group(1)) ? -1 : 1;
    byte[] result = new byte[SIZE_INTERVALDS];
    IntervalYMColumn.putOffsetInt(result, 0, sign * (int)days);
    result[4] = (byte)(sign * (total / 3600 % 24) + IntervalYMColumn.OFFSET_FIELD);
    result[5] = (byte)(sign * (total / 60 % 60) + IntervalYMColumn.OFFSET_FIELD);
    result[6] = (byte)(sign * (total % 60) + IntervalYMColumn.OFFSET_FIELD);
    IntervalYMColumn.putOffsetInt(result, 7, sign * nanos);
    return result;
  }

  @Override
  String getStringValue()
  {
    if (isNull())
      return "";

    int days = IntervalYMColumn.getOffsetInt(value, 0);
    int hours = value[4] - IntervalYMColumn.OFFSET_FIELD;
    int minutes = value[5] - IntervalYMColumn.OFFSET_FIELD;
    int seconds = value[6] - IntervalYMColumn.OFFSET_FIELD;
    int nanos = IntervalYMColumn.getOffsetInt(value, 7);

    StringBuilder strb = new StringBuilder(32);
    boolean negative = days < 0 || hours < 0 || minutes < 0 || seconds < 0 || nanos < 0;
    strb.append(negative ? '-' : '+');
    strb.append(MiscUtils.lpad(Integer.toString(Math.abs(days)), precision, '0')).append(' ');
    strb.append(MiscUtils.lpad(Integer.toString(Math.abs(hours)), 2, '0')).append(':');
    strb.append(MiscUtils.lpad(Integer.toString(Math.abs(minutes)), 2, '0')).append(':');
    strb.append(MiscUtils.lpad(Integer.toString(Math.abs(seconds)), 2, '0'));
    if (scale > 0)
    {
      String f = MiscUtils.lpad(Integer.toString(Math.abs(nanos)), 9, '0');
      strb.append('.').append(f, 0, Math.min(scale, 9));
    }
    return strb.toString();
  }

  @Override
  INTERVALDS getDatumValue()
  {
    return isNull() ? null : new INTERVALDS(copyBytes(value));
  }

}
