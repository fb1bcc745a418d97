/*
 * Converts loader input into the 7- or 11-byte timestamp encoding described below, and turns that
 * encoding back into text. parse reads the input by its type and parses text with
 * Timestamp.valueOf. It then rounds the nanoseconds to the column scale with roundNanos, carries a
 * rounded-up full second into the milliseconds, and encodes the result through toBytes. toBytes
 * writes the date through DateColumn.toBytes and then appends the fraction bytes. getStringValue
 * reverses this with toCalendar and format. The LTZ and TZ columns also call these static helpers,
 * and the defCal field is mutated on every encode and decode.
 */
package oracle.hadoop.loader.database;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

import oracle.hadoop.loader.InputField;
import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.utils.MiscUtils;
import oracle.sql.TIMESTAMP;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TimestampColumn
 * Column Value is represented as 
 *                   ___________________________________________
 *                  |_____|_____|_____|_____|_____|_____|_______|
 *    (length=7)    00    01    02    03    04    05    06     
 *                  century year  mm    dd    hh    mi    ss
 *
 *                   ___________________________________________________
 *                  |_____|_____|_____|_____|_____|_____|_____|_________|
 *    (length=11)   00    01    02    03    04    05    06    07        10
 *                  century year  mm    dd    hh    mi    ss    fraction
 *
 * Century and year are stored as excess 100, hour, minute and second as excess 1.
 * fraction is a big endian integer that represents fractional seconds in nanoseconds
 */
public class TimestampColumn extends DBColumn {
  private static final Log LOG = LogFactory.getLog(TimestampColumn.class);

  /**
   * Bounds for the column scale; roundNanos returns its input unrounded when the scale is outside
   * 0..9.
   */
  public static final int MIN_PRECISION = 0;
  public static final int MAX_PRECISION = 9;
  public static final int DEFAULT_PRECISION = 6;

  /**
   * Length with the 4 fraction bytes; SIZE_TIMESTAMP_NOFRAC (7) is chosen when the nanoseconds are
   * zero, so such values carry no fraction bytes.
   */
  public static final int SIZE_TIMESTAMP = 11;
  public static final int SIZE_TIMESTAMP_NOFRAC = SIZE_TIMESTAMP - 4;

  static final int ONE_BILLION = 1000000000;

  public static final int MIN_NANOS = 0;
  /**
   * Largest valid nanosecond count; toBytes rejects anything outside MIN_NANOS..MAX_NANOS.
   */
  public static final int MAX_NANOS = ONE_BILLION - 1;

  /**
   * Number of fractional-second digits taken from the column; it drives both the rounding in parse
   * and the digits printed by format.
   */
  private final int scale;
  /**
   * Calendar reused for every encode and decode of this column; toCalendar clears and refills it
   * when getStringValue runs.
   */
  private final Calendar defCal;


  /**
    * create timestamp column
    * @param ctx         - database context
    * @param column     - table column
    */
  protected TimestampColumn(DBContext ctx, IColumn column) {
    super(ctx, column);
    scale = column.getScale();
    defCal = DBContext.getDefaultCalendar();
  }

  @Override
  void parse(InputField input) throws OraLoaderException {
    // Every exception is routed to handleException, including the IllegalArgumentException that
    // Timestamp.valueOf throws on text not in yyyy-[m]m-[d]d hh:mm:ss[.f...] form.
    try {
      switch (input.getType()) {
        case TIMESTAMP : {
          Timestamp ts = input.getTimestamp();
          // Rounding can yield exactly one billion: 999999600 ns at scale 6 becomes (999999 + 1) *
          // 1000. The second is then carried into millis and the fraction reset to zero, because
          // toBytes rejects values above MAX_NANOS.
          int nanos = roundNanos(ts.getNanos(), scale);
          long millis = ts.getTime();
          if (nanos == ONE_BILLION) {
            millis += 1000;
            nanos = 0;
          }
          value = toBytes(millis, nanos, null, defCal);
          break;
        }
        case DATE : {
          // A date carries no fraction, so nanos 0 selects the 7-byte encoding.
          value = toBytes(input.getDate().getTime(), 0, null, defCal);
          break;
        }
        case TEXT : {
          String str = input.getText().toString().trim();
          // Text that is blank after trimming loads as null instead of failing to parse.
          if (str.length() == 0)
            value = null; // handle empty string
          else {
            // Same rounding and one-second carry as the TIMESTAMP case, applied to the parsed
            // text.
            Timestamp ts = Timestamp.valueOf(str);
            int nanos = roundNanos(ts.getNanos(), scale);
            long millis = ts.getTime();
            if (nanos == ONE_BILLION) {
              millis += 1000;
              nanos = 0;
            }
            value = toBytes(millis, nanos, null, defCal);
          }
          break;
        }
        case STRING : {
          String str = input.getTrimmedString();
          // An empty trimmed string loads as null.
          if (str.length() == 0)
            value = null;
          else {
            Timestamp ts = Timestamp.valueOf(str);
            int nanos = roundNanos(ts.getNanos(), scale);
            long millis = ts.getTime();
            if (nanos == ONE_BILLION) {
              millis += 1000;
              nanos = 0;
            }
            value = toBytes(millis, nanos, null, defCal);
          }
          break;
        }
        case NULL:
          value = null;
          break;
        case ERROR:
          this.handleError(input);
          break;
        // Any other input type is reported as unsupported; the catch below hands this throw to
        // handleException like any parse failure.
        default:
          throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR_UNSUPPORTED_TYPE,
                                       OraLoaderMessage.MSG.PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_2,
                                       "TimestampColumn", input.getValue().getClass());
      }
    }
    catch (Exception ex) {
      this.handleException(input, ex);
    }
  }

  /**
   * Get timestamp value as a string
   * @return result
   */
  @Override
  String getStringValue() {
    // Null values print as the empty string.
    if (this.isNull()) {
      return "";
    }
    int[] nanos = new int[1];
    // Decodes the stored bytes into defCal; the one-element array receives the nanoseconds, which
    // are 0 for a 7-byte value.
    Calendar cal = toCalendar(value, (GregorianCalendar)this.defCal, nanos);
    return format(cal, nanos[0], scale, new StringBuilder(32)).toString();
  }

  /**
   * Get timestamp value as TIMESTAMP datum
   * @return result
   */
  @Override
  TIMESTAMP getDatumValue() {
    // Wraps the bytes returned by copyBytes(value) in a TIMESTAMP datum; a null value stays null.
    return this.isNull() ? null : new TIMESTAMP(copyBytes(value));
  }

  /**
   * Synthesize TIMESTAMP literal as a string in ojdbc format
   * @param cal         - input calendar
   * @param nanos       - input nanoseconds
   * @param scale       - output scale
   * @param strb        - output string buffer
   * @return result
   */
  static StringBuilder format(Calendar cal, int nanos, int scale, StringBuilder strb) {
    // format datetime part
    strb = DateColumn.format(cal, (null == strb) ? new StringBuilder(32) : strb);
    // After the date part from DateColumn.format, appends a space and hh:mm:ss, each field
    // left-padded to two digits, so hour 7 prints as 07.
    strb.append(' ');

    // pad ascii hh with leading zero's
    String h = Integer.toString(cal.get(Calendar.HOUR_OF_DAY));
    strb.append(DateColumn.TEN_ZEROS, 0, 2 - h.length());
    strb.append(h).append(':');

    // pad ascii mi with leading zero's
    String m = Integer.toString(cal.get(Calendar.MINUTE));
    strb.append(DateColumn.TEN_ZEROS, 0, 2 - m.length());
    strb.append(m).append(':');

    // pad ascii ss with leading zero's
    String s = Integer.toString(cal.get(Calendar.SECOND));
    strb.append(DateColumn.TEN_ZEROS, 0, 2 - s.length()).append(s);

    // pad ascii FF with leading zero's to nine digits, then cut it to the scale
    if (scale > 0 && nanos >= 0) {
      strb.append('.');
      String f = Integer.toString(nanos);
      f = MiscUtils.lpad(f, 9, '0');
      int npad = scale - f.length();
      if (npad < 0) {
        // strip least significant digits
        strb.append(f, 0, scale);
      }
      else {
        if (npad > 0)
          strb.append(DateColumn.TEN_ZEROS, 0, npad);
        strb.append(f);
      }
    }
    return strb;
  }

  /**
   * Synthesize TIMESTAMP literal as a string in ojdbc format
   * @param ts          - input Timestamp
   * @param scale       - output scale
   * @return result
   */
  static String format(Timestamp ts, int scale) {
    // Sets the Timestamp's instant on a default calendar, so the fields are read in that
    // calendar's zone; the fraction comes from the Timestamp's own nanoseconds.
    final Calendar cal = DBContext.getDefaultCalendar();
    cal.setTimeInMillis(ts.getTime());
    return format(cal, ts.getNanos(), scale, null).toString();
  }

  /**
   * Convert timestamp byte array into Calendar instance.
   * @param bytes  - input bytes
   * @param cal    - output calendar - can be null
   * @param nanos  - output nanosecond array - can be null
   * @return result
   */
  static GregorianCalendar toCalendar(byte[] bytes, GregorianCalendar cal, int[] nanos) {
      // When no calendar is given a default one is used; clear() drops fields left over from
      // earlier use, so only the decoded ones count.
      if (cal == null) {
        cal = DBContext.getDefaultCalendar();
      }
      cal.clear();
      // decode century + year
      int year = (((0xFF & bytes[0]) - 100) * 100) + ((0xFF & bytes[1]) - 100);
      if (year < 0) { // BC
        cal.set(Calendar.ERA, GregorianCalendar.BC);
        year = -year;
      }
      else {
        cal.set(Calendar.ERA, GregorianCalendar.AD); 
      }

      // decode mm-dd-hh-mi-ss
      int   mm = bytes[2] - 1;
      byte  dd = bytes[3];
      int   hh = bytes[4] - 1;
      int   mi = bytes[5] - 1;
      int   ss = bytes[6] - 1;

      // decode nanos
      if (null != nanos && nanos.length > 0) {
          // Only a value of 11 bytes or more has fraction bytes; a 7-byte value yields 0
          // nanoseconds.
          nanos[0] = (bytes.length >= SIZE_TIMESTAMP) ? getNanos(bytes, 7) : 0;
      }
      cal.set(year, mm, dd, hh, mi, ss);
      return cal;
  }

  /**
    * Convert byte array to nanoseconds
    * @param bytes  - input 4 bytes 
    * @param offs   - offset in the byte array  
    * @return result
    */
  static final int getNanos(byte[] bytes, int offs) {
    // Assembles the four bytes at offs as a big-endian int, masking each byte to stop sign
    // extension, so 07 5B CD E8 gives 123457000.
    return ((bytes[offs] & 0xFF) << 24 ) |
           ((bytes[offs+1] & 0xFF) << 16 ) | 
           ((bytes[offs+2] & 0xFF) << 8 ) | 
           (bytes[offs+3] & 0xFF & 0xFF); 
  }

  /**
    * Convert date and nanoseconds into a byte array.
    * @param millis  - input epoch milliseconds
    * @param nanos   - input nanoseconds
    * @param bytes   - output bytes - can be null
    * @param cal     - calendar instance
    * @return result byte array
    * @throws OraLoaderException
    */
  static byte[] toBytes(long millis, int nanos, byte[] bytes, Calendar cal)
           throws OraLoaderException
  {
    // allocate buffer
    int size = (0 == nanos) ? SIZE_TIMESTAMP_NOFRAC : SIZE_TIMESTAMP;
    // A zero fraction needs only 7 bytes. A caller buffer is reused when it is long enough, as
    // with the TZ column's 13-byte buffer; otherwise a new array of exactly that size is made.
    byte[] result = bytes;
    if (null == result || result.length < size) {
      result = new byte[size];
    }

    // encode date component
    result = DateColumn.toBytes(millis, result, false, cal);

    // encode nanos
    if (nanos < 0 || nanos > MAX_NANOS) {
      // Nanoseconds are checked only after the date is encoded; an out-of-range value still fails
      // the whole conversion.
      throw new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR,
                                   OraLoaderMessage.MSG.PARSE_ERROR_INVALID_NANOS, nanos);
    }
    // Fraction bytes are written big-endian only when the buffer has room beyond the date, so
    // 123457000 (0x075BCDE8) is stored as 07 5B CD E8; a longer buffer gets these bytes even when
    // nanos is 0.
    if (result.length > SIZE_TIMESTAMP_NOFRAC) {
      result[7] = (byte)(nanos >> 24);
      result[8] = (byte)((nanos >> 16) & 0xFF);
      result[9] = (byte)((nanos >> 8) & 0xFF);
      result[10] = (byte)(nanos & 0xFF);
    }

    return result;
  }

  // use this cache for rounding nanos
  private static final int[] POWER_OF_TEN =
    {1, 10, 100, 1000, 10000, 

    100000, 1000000,
    10000000, 100000000, ONE_BILLION};

  /**
    * Round nanoseconds to the specified scale.
    * @param val    - nanosecond value
    * @param scale  - scale of the value
    * @return rounded value
    */
  static int roundNanos(int val, int scale) {
    // Nanos or a scale out of range are returned unrounded; toBytes later rejects bad nanos.
    if (val < 0 || val > MAX_NANOS || scale < 0 || scale > MAX_PRECISION) {
      return val;
    }
    // factor is 10^(9 - scale), the worth of the last digit kept. For scale 6 it is 1000, so
    // 123456789 splits into 123456 and remainder 789, which is at least 500 and rounds up to
    // 123457000. Scale 0 uses one billion and can return exactly ONE_BILLION, which the callers
    // carry into the seconds.
    int factor = POWER_OF_TEN[MAX_PRECISION - scale];
    int result  = val / factor;
    int remain = val - result * factor;
    if (remain != 0 && remain >= factor / 2) {
      ++result;
    }
    return result * factor;
  }

}
