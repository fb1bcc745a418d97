/*
 * Checks that TimestampColumn.format pads the nanosecond argument to nine digits and then
 * truncates it to the requested scale.
 */
package oracle.hadoop.loader.database;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class TimestampFormatTest
{
  @Test
  public void fractionIsPaddedToNineDigitsBeforeItIsCutToTheScale()
  {
    Calendar cal = DBContext.getUTCCalendar();
    cal.clear();
    cal.set(2014, Calendar.MARCH, 7, 8, 9, 10);
    // For example, 5000000 is padded to 005000000 and cut to six digits, giving 005000. Further
    // down, 123456789 at scale 2 gives 12, which shows the fraction is truncated, not rounded, and
    // scale 0 drops the point entirely.
    assertEquals("2014-03-07 08:09:10.005000",
                 TimestampColumn.format(cal, 5000000, 6, null).toString());
    assertEquals("2014-03-07 08:09:10.000000005",
                 TimestampColumn.format(cal, 5, 9, null).toString());
    assertEquals("2014-03-07 08:09:10.12",
                 TimestampColumn.format(cal, 123456789, 2, null).toString());
    assertEquals("2014-03-07 08:09:10", TimestampColumn.format(cal, 5, 0, null).toString());
  }
}
