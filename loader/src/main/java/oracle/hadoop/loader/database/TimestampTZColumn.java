/*
 * Encodes loader input as the 13-byte timestamp-with-time-zone value described below and renders
 * it back as text. parse follows TimestampColumn.parse but encodes through the private toBytes,
 * which takes the input's wall-clock time as session time. toBytes stores that instant's UTC date,
 * time and nanoseconds in bytes 0-10 through TimestampColumn.toBytes, and the session zone as a
 * region ID or an hour and minute offset in bytes 11-12. getStringValue decodes the UTC fields,
 * shifts them by an offset and appends the zone through formatTimezone. The utcCal, defCal and
 * sessCal fields are mutated on every encode.
 */
package oracle.hadoop.loader.database;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

import oracle.hadoop.loader.InputField;
import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.loader.metadata.NLSContext;
import oracle.hadoop.utils.MiscUtils;
import oracle.sql.TIMESTAMPTZ;
import oracle.sql.ZONEIDMAP;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TimestampTZColumn
 * Column Value is represented as 13 bytes:
 *  Bytes 0-6   - date and time as in TimestampColumn
 *  Bytes 7-10  - nanoseconds as a big endian integer
 *  Bytes 11-12 - time zone
 *
 *  If the high order bit (0x80) of byte 11 is set, a region ID is stored:
 *    bits 0-6 of byte 11 hold the high 7 bits of the region ID and
 *    bits 2-7 of byte 12 hold the low 6 bits of the region ID.
 *  Otherwise byte 11 holds the hour offset + 20 and byte 12 the minute offset + 60.
 */
public class TimestampTZColumn extends DBColumn
{
  private static final Log LOG = LogFactory.getLog(TimestampTZColumn.class);

  public static final int SIZE_TIMESTAMPTZ = 13;

  /**
   * Millisecond units used to split a zone offset into hours and minutes; TimestampLTZColumn uses
   * them too.
   */
  static final int HOUR_MILLISECOND   = 60 * 60 * 1000;
  static final int MINUTE_MILLISECOND = 60 * 1000;
  /**
   * Hour and minute offsets are stored with these added so the bytes stay non-negative, so -2:30
   * becomes bytes 18 and 30.
   */
  private static final int OFFSET_HOUR = 20;     // Offsets for hour and minutes
  private static final int OFFSET_MINUTE = 60;
  // Accepted timezone offset range is -12:59 to +14:59
  private static final int MIN_TZ_OFFSET = -46740000;
  /**
   * Bounds in milliseconds: 53940000 is 14 * 3600000 + 59 * 60000, and MIN_TZ_OFFSET is the same
   * sum for 12:59, negated. toBytes checks raw offsets against them.
   */
  private static final int MAX_TZ_OFFSET = 53940000;

  private final int scale;
  private final Calendar utcCal;    // always in UTC
  private final Calendar defCal;    // always in reference time zone
  private final Calendar sessCal;   // always in session time zone

  /**
    * create timestamp with time zone column
    * @param ctx         - database context
    * @param column      - column instance
    */
  protected TimestampTZColumn(DBContext ctx, IColumn column)
  {
    super(ctx, column);
    this.scale = column.getScale();

    utcCal = DBContext.getUTCCalendar();
    defCal = DBContext.getDefaultCalendar();
    sessCal = ctx.getSessionCalendar();
  }

  /**
    * Parse TIMESTAMPTZ column
    * @param input - input value
    */
  @Override
  void parse(InputField input)
      throws OraLoaderException
  {
    try
    {
      switch (input.getType())
      {
        case TIMESTAMP :
        {
          Timestamp ts = input.getTimestamp();
          // Rounding may reach a full second, which is carried into millis.
          int nanos = TimestampColumn.roundNanos(ts.getNanos(), scale);
          long millis = ts.getTime();
          if (nanos == TimestampColumn.ONE_BILLION)
          {
            millis += 1000;
            nanos = 0;
          }
          value = toBytes(millis, nanos);
          break;
        }
        case DATE :
        {
          value = toBytes(input.getDate().getTime(), 0);
          break;
        }
        case TEXT :
        {
          String str = input.getText().toString().trim();
          // Blank text loads as null.
          if (str.length() == 0)
          {
            value = null; // handle empty string
          }
          else
          {
            Timestamp ts = Timestamp.valueOf(str);
            int nanos = TimestampColumn.roundNanos(ts.getNanos(), scale);
            long millis = ts.getTime();
            if (nanos == TimestampColumn.ONE_BILLION)
            {
              millis += 1000;
              nanos = 0;
            }
            value = toBytes(millis, nanos);
          }
          break;
        }
        case STRING :
          {
            String str = input.getTrimmedString();
            if (str.length() == 0)
            {
              value = null;
            }
            else
            {
              Timestamp ts = Timestamp.valueOf(str);
              int nanos = TimestampColumn.roundNanos(ts.getNanos(), scale);
              long millis = ts.getTime();
              if (nanos == TimestampColumn.ONE_BILLION)
              {
                millis += 1000;
                nanos = 0;
              }
              value = toBytes(millis, nanos);
            }
            break;
          }
        case NULL:
          value = null;
          break;
        case ERROR:
          this.handleError(input);
          break;
        // Unsupported input types are thrown here and handed to handleException by the catch
        // below.
        default:
          throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR_UNSUPPORTED_TYPE,
                                       OraLoaderMessage.MSG.PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_2,
                                       "TimestampTZColumn", input.getValue().getClass());
      }
    }
    catch (Exception ex)
    {
      this.handleException(input, ex);
    }
  }

  /**
    * Get timestamptz value as a string
    * @return result
    */
  @Override
  String getStringValue()
  {
    if (this.isNull())
    {
      return "";
    }
    byte[] value = this.value;
    int[] nanos = new int[1];
    // decode the stored timestamp
    Calendar calendar = TimestampColumn.toCalendar(value, null, nanos);
    // The date bytes hold UTC fields. For a region ID, the offset of NLSContext's session zone at
    // that instant is added, not an offset from the stored region. For an offset encoding, the
    // stored hours and minutes minus their excess are added, so bytes 25 and 90 add 5 hours and 30
    // minutes.
    if ((value[11] & REGIONIDBIT) != 0)
    {
      // has region id; shift by the session time zone offset
      calendar.add(Calendar.MILLISECOND,
      NLSContext.getSessionCalendar().getTimeZone().
      getOffset(calendar.getTimeInMillis()));
    }
    else
    {
      // set time in proper zone
      calendar.add(Calendar.HOUR, value[11] - OFFSET_HOUR);
      calendar.add(Calendar.MINUTE, value[12] - OFFSET_MINUTE);
    }
    StringBuilder strb = TimestampColumn.format(calendar, nanos[0], scale, new StringBuilder(64));
    try
    {
      // An invalid region ID makes formatTimezone throw after it has appended its leading space;
      // the text is then returned without a zone.
      strb = formatTimezone(value[11], value[12], strb);
    }
    catch (OraLoaderException e)
    {
      // If there is a problem with time zone just output the timestamp part without time zone identifier
    }
    return strb.toString();
  }

  /**
    * Get timestamptz value as TIMESTAMPTZ datum
    * @return result
    */
  @Override
  TIMESTAMPTZ getDatumValue()
  {
    return this.isNull() ? null : new TIMESTAMPTZ(copyBytes(value));
  }

  /**
    * Convert date and timezone into a byte array.
    * @param millis  - Input epoch milliseconds
    * @param nanos   - Input nanoseconds
    * @return result byte array
    *
    * @throws OraLoaderException
    */
  private byte[] toBytes(long millis, int nanos)
      throws OraLoaderException
  {
    // Bytes 11-12 are filled in before the date so the same 13-byte buffer can go to
    // TimestampColumn.toBytes, which keeps any buffer of at least SIZE_TIMESTAMP bytes.
    byte[] result = new byte[SIZE_TIMESTAMPTZ];
    // Copies the wall-clock fields of millis in defCal's zone into the session calendar, so the
    // input's local time is taken as session time. clear() drops stale fields, and MILLISECOND is
    // set again after it.
    defCal.setTimeInMillis(millis);
    sessCal.clear();
    sessCal.set(Calendar.ERA, defCal.get(Calendar.ERA));
    sessCal.set(Calendar.YEAR, defCal.get(Calendar.YEAR));
    sessCal.set(Calendar.MONTH, defCal.get(Calendar.MONTH));
    sessCal.set(Calendar.DAY_OF_MONTH, defCal.get(Calendar.DAY_OF_MONTH));
    sessCal.set(Calendar.HOUR_OF_DAY, defCal.get(Calendar.HOUR_OF_DAY));
    sessCal.set(Calendar.MINUTE, defCal.get(Calendar.MINUTE));
    sessCal.set(Calendar.SECOND, defCal.get(Calendar.SECOND));
    sessCal.set(Calendar.MILLISECOND, defCal.get(Calendar.MILLISECOND));

    TimeZone tz = sessCal.getTimeZone();
    // Zones that ZONEIDMAP knows are stored as a region ID; all others are stored as a fixed
    // offset.
    int id = ZONEIDMAP.getID(tz.getID());
    if (!ZONEIDMAP.isValidID(id))
    {
      // raw UTC offset in milliseconds, without DST
      int offset = sessCal.getTimeZone().getRawOffset();

      // getRawOffset leaves out daylight saving. Integer division truncates toward zero, so
      // +19800000 ms gives bytes 25 and 90, and -9000000 ms gives hour -2 and minute -30, stored
      // as 18 and 30.
      result[11] = (byte)((offset / HOUR_MILLISECOND) + OFFSET_HOUR);
      result[12] = (byte)(((offset % HOUR_MILLISECOND) / MINUTE_MILLISECOND) + OFFSET_MINUTE);

      // The range check runs after the bytes are set, so the error message can show the offset
      // formatted from them.
      if (offset < MIN_TZ_OFFSET || offset > MAX_TZ_OFFSET)
      {
        StringBuilder buf = formatTimezone(result[11], result[12], null);
        throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                     OraLoaderMessage.MSG.PARSE_ERROR_INVALID_TZ_OFFSET,
                                     buf);
      }
    }
    else
    {
      // Region ID split: id 300 gives byte 11 = (300 >> 6) | 0x80 = 0x84 and byte 12 = (300 &
      // 0x3F) << 2 = 0xB0.
      result[11] = (byte)(setHighOrderbits(id));
      result[11] |= REGIONIDBIT;
      result[12] = (byte)(setLowOrderbits(id));
    }

    // The date is encoded with utcCal, so bytes 0-6 hold the instant's UTC fields. Bytes 7-10
    // always get the nanoseconds, zero included, since the buffer is longer than 7 bytes.
    return TimestampColumn.toBytes(sessCal.getTimeInMillis(), nanos, result, utcCal);
  }

  /**
   * Flag in byte 11 that marks a region ID instead of an hour offset.
   */
  private static byte REGIONIDBIT = (byte)0x80;
  /**
   * The masks limit region IDs to 13 bits: the 7 high bits go to byte 11 and the 6 low bits to
   * byte 12.
   */
  private static int setHighOrderbits(int id)
  {
      // high 7 bits of region id for byte 11
      return (id & 0x1FC0) >> 6;
  }
  private static int setLowOrderbits(int id)
  {
      // low 6 bits of region id shifted by 2 for byte 12
      return (id & 0x3F) << 2;
  }
  /**
   * Reverses setHighOrderbits. Masking with 0x7F also drops the sign bits a byte gains when
   * widened to int, so 0x84 (-124) still yields 4 << 6 = 256.
   */
  private static int getHighOrderbits(int id)
  {
      // high 7 bits of region id from byte 11
      return (id & 0x7F) << 6;
  }
  /**
   * Reverses setLowOrderbits: 0xB0 gives 44, which added to 256 restores 300.
   */
  private static int getLowOrderbits(int id)
  {
      // low 6 bits of region id from byte 12
      return (id & 0xFC) >> 2;
  }

  /**
    * Synthesize string containing offset time zone
    * @param tzoff1 - time zone offset byte 11
    * @param tzoff2 - time zone offset byte 12
    * @param strb   - output buffer
    * @return string buffer
    *
    * @throws OraLoaderException
    */
  private static StringBuilder formatTimezone(int tzoff1, int tzoff2, StringBuilder strb)
      throws OraLoaderException
  {
    if (strb == null)
    {
      strb = new StringBuilder();
    }
    strb.append(' ');

    // The bytes arrive sign-extended to int; a set flag bit survives that, so the test works on
    // raw byte values.
    if ((tzoff1 & REGIONIDBIT) != 0)
    {
      int regionid = getHighOrderbits(tzoff1) + getLowOrderbits(tzoff2);
      if (ZONEIDMAP.isValidID(regionid))
        strb.append(ZONEIDMAP.getRegion(regionid));
      else
        throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                     OraLoaderMessage.MSG.PARSE_ERROR_INVALID_TZ_REGION,
                                     Integer.valueOf(regionid));
    }
    else
    {
      // An offset prints as a sign, two-digit hours and two-digit minutes, so bytes 18 and 30
      // become -02:30.
      int tzhour = tzoff1 - OFFSET_HOUR;
      int tzmin = tzoff2 - OFFSET_MINUTE;
      strb.append(tzhour < 0 ? '-' : '+');
      // pad ascii hh with leading zero's
      strb.append(MiscUtils.lpad(Integer.toString(Math.abs(tzhour)), 2, '0'));
      strb.append(':');

      // pad ascii mi with leading zero's
      strb.append(MiscUtils.lpad(Integer.toString(Math.abs(tzmin)), 2, '0'));
    }
    return strb;
  }
}
