/*
 * NLS settings of the metadata: the session time zone calendar. With no session time zone given,
 * the session zone is the local one of this process, as DBContext takes it.
 */
package oracle.hadoop.loader.metadata;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class NLSContext
{
  /**
   * Get the session's timezone calendar object.
   * @return calendar with the session timezone
   */
  public static Calendar getSessionCalendar()
  {
    return new GregorianCalendar(TimeZone.getDefault(), Locale.US);
  }
}
