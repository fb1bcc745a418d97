/*
 * Loads values into the local-time-zone timestamp encoding. Input is read as wall-clock time in
 * the session zone, turned into an instant, and stored as TimestampColumn bytes in the database
 * zone. parse mirrors TimestampColumn.parse but encodes through the private toBytes, which mutates
 * the defCal, sessCal and dbCal calendars on every call. getStringValue decodes in the database
 * zone, shows the time in the session zone and appends a zone label: a region name, computed once
 * and cached in zoneID, or else the session zone's offset at the value's instant.
 */
package oracle.hadoop.loader.database;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

import oracle.hadoop.loader.InputField;
import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.hadoop.utils.MiscUtils;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.ZONEIDMAP;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TimestampLTZColumn extends DBColumn
{
  private static final Log LOG = LogFactory.getLog(TimestampLTZColumn.class);

  private final int scale;
  private final TimeZone sessionZone;
  /**
   * Session zone label, filled on the first getStringValue call and reused for every later value
   * of this column.
   */
  private String zoneID = null;
  private final Calendar defCal;  // JVM default time zone
  private final Calendar sessCal; // session time zone
  private final Calendar dbCal;   // database time zone

  /**
    * create timestamp column
    * @param ctx         - database context
    * @param column      - column instance
    */
  protected TimestampLTZColumn(DBContext ctx, IColumn column)
  {
    super(ctx, column);
    this.scale = column.getScale();

    defCal = DBContext.getDefaultCalendar();
    sessCal = ctx.getSessionCalendar();
    sessionZone = sessCal.getTimeZone();
    dbCal = ctx.getDBCalendar();
  }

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
          // Rounding may reach a full second, which is carried into millis as in TimestampColumn.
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
                                       "TimestampLTZColumn", input.getValue().getClass());
      }
    }
    catch (Exception ex)
    {
      this.handleException(input, ex);
    }
  }

  /**
   * Get TIMESTAMPLTZ value as a string
   * @return result
   */
  @Override
  String getStringValue()
  {
    if (this.isNull())
    {
      return "";
    }
    int[] nanos = new int[1];
    // get value in database timezone
    Calendar calDB = TimestampColumn.toCalendar(value, dbContext.getDBCalendar(), nanos);
    // convert to correct time for output
    Calendar calSession = dbContext.getSessionCalendar();
    // The stored fields describe the instant in the database zone; setting that instant on the
    // session calendar re-expresses it as session wall-clock time for format.
    calSession.setTimeInMillis(calDB.getTimeInMillis());
    StringBuilder strb = TimestampColumn.format(calSession, nanos[0], scale, new StringBuilder(32));

    // get timezone in text form, caching a region name
    if (this.zoneID == null)
    {
      // A session zone with a known region ID is labelled by its region name. Otherwise it is
      // labelled by its offset at this value's instant, with any daylight saving then in effect,
      // so -19800000 ms gives hours 5 and minutes 30, and the label -05:30.
      int sessZoneID = ZONEIDMAP.getID(this.sessionZone.getID());
      if (ZONEIDMAP.isValidID(sessZoneID))
      {
        this.zoneID = ZONEIDMAP.getRegion(sessZoneID);
      }
      else
      {
        StringBuffer buf = new StringBuffer();
        int tzo = this.sessionZone.getOffset(calDB.getTimeInMillis());

        if (tzo < 0)
        {
          buf.append('-');
          tzo = - tzo;
        }
        else
        {
          buf.append('+');
        }
        int hours   = tzo / TimestampTZColumn.HOUR_MILLISECOND;
        int minutes = (tzo % TimestampTZColumn.HOUR_MILLISECOND)
                         / TimestampTZColumn.MINUTE_MILLISECOND;
        buf.append(MiscUtils.lpad(Integer.toString(hours),2,'0'));
        buf.append(':');
        buf.append(MiscUtils.lpad(Integer.toString(minutes),2,'0'));
        // The offset label depends on this value's instant, so it is not cached.
        return strb.append(' ').append(buf).toString();
      }
    }
    strb.append(' ').append(this.zoneID);
    return strb.toString();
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
    // Reads the wall-clock fields of millis in defCal's zone and sets the same fields in the
    // session zone, so a parsed 10:00 means 10:00 session time. clear() keeps stale fields from
    // affecting the result, and MILLISECOND is copied because clear() zeroes it.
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
    // The resulting instant is loaded into dbCal so that TimestampColumn.toBytes writes its date
    // fields as seen in the database zone.
    dbCal.setTimeInMillis(sessCal.getTimeInMillis());

    return TimestampColumn.toBytes(dbCal.getTimeInMillis(), nanos, null, dbCal);
  }

  /**
   * Get timestampltz value as TIMESTAMPLTZ datum
   * @return result
   */
  @Override
  TIMESTAMPLTZ getDatumValue()
  {
    return this.isNull() ? null : new TIMESTAMPLTZ(copyBytes(value));
  }
}
