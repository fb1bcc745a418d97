/*
 * Converts typed input values into column bytes and checks the result. Each test builds a
 * DBContext from properties, declares columns with TableBuilder, gets a TableRow from
 * TableRowBuilder, then sets values and compares the stored bytes as hex or the text read back.
 * The helpers share that setup: context fills the properties, record wraps values as a named input
 * record, set feeds one value to one column, and assertRejected expects a given error code. Error
 * and overflow actions go on the builder before createTableRow, which is where bad replacements
 * and unsupported actions are refused.
 */
package oracle.hadoop.loader.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import oracle.hadoop.loader.AbstractInputRecord;
import oracle.hadoop.loader.InputField;
import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.utils.MiscUtils;

import org.apache.hadoop.io.Text;
import org.junit.Test;

/**
 * Conversions of input values into column bytes through TableBuilder, TableRowBuilder and TableRow.
 */
public class ColumnConversionTest
{
  /**
   * Takes a database zone and an optional session zone; the character set ids are the same for
   * every test.
   */
  private static DBContext context(String dbZone, String sessionZone) throws Exception
  {
    Properties p = new Properties();
    p.setProperty("CharSetID", "873");
    p.setProperty("NCharSetID", "2000");
    p.setProperty("DBTimezone", dbZone);
    // Skipped for null because Properties, a Hashtable, rejects null values; the context then
    // chooses the session zone itself.
    if (sessionZone != null)
      p.setProperty("SessionTimezone", sessionZone);
    return DBContext.newContext(p);
  }

  /**
   * Upper-case hex, so expected byte strings in the assertions must be written in upper case.
   */
  private static String hex(byte[] b)
  {
    return MiscUtils.toUpperHexString(b);
  }

  /** A record holding the given values under the names F0, F1, ... */
  private static AbstractInputRecord record(Object... values) throws OraLoaderException
  {
    // Values are stored under F0, F1, ... by position, and the names array gives the record its
    // field order.
    final Map<String, InputField> fields = new HashMap<String, InputField>();
    String[] names = new String[values.length];
    for (int i = 0; i < values.length; i++)
    {
      names[i] = "F" + i;
      fields.put(names[i], new InputField(values[i]));
    }
    return new AbstractInputRecord(names)
    {
      @Override
      public InputField get(String name)
      {
        // An unknown name yields null, as HashMap.get does for an absent key.
        return fields.get(name);
      }
    };
  }

  /**
   * Conversion happens inside setColumnValue, so a bad value throws OraLoaderException from here.
   */
  private static void set(TableRow row, String col, Object v) throws OraLoaderException
  {
    row.setColumnValue(col, new InputField(v));
  }

  @Test
  public void convertsEveryColumnTypeFromItsInputTypes() throws Exception
  {
    DBContext ctx = context("+00:00", null);
    ITable table = new TableBuilder(ctx, "S", "T")
      .addNumber("N").addNumber("N52", 5, 2).addDate("D")
      .addIntervalYM("YM").addIntervalDS("DS")
      .addTimestamp("TS", 3).addBinaryFloat("BF").addBinaryDouble("BD")
      .addChar("C", 4, 4).addVarchar2("V", 10, 10).addRaw("R", 4)
      .createTable();
    TableRow row = new TableRowBuilder(ctx, table).createTableRow();

    // The eleven values line up with the eleven columns in declaration order, e.g. Integer 1 goes
    // to N, the text 123.456 to N52 and Boolean.TRUE to V.
    row.setColumnValues(record(Integer.valueOf(1), "123.456", "2024-02-29 12:30:45",
                               "-1-3", "3 04:05:06.7",
                               Timestamp.valueOf("2024-02-29 12:30:45.1235"),
                               Integer.valueOf(2), new BigDecimal("0.5"),
                               "ab", Boolean.TRUE, new byte[] { 1, (byte)0xAB }));

    assertEquals("C102", hex(row.getBytes("N")));
    assertEquals("1", row.getStringValue("N"));
    // Scale 2 rounds the third decimal: 123.456 becomes 123.46.
    assertEquals("123.46", row.getStringValue("N52"));
    assertEquals("787C021D0D1F2E", hex(row.getBytes("D")));
    assertEquals("2024-02-29 12:30:45", row.getStringValue("D"));
    assertEquals("7FFFFFFF39", hex(row.getBytes("YM")));
    assertEquals("-01-03", row.getStringValue("YM"));
    assertEquals("80000003404142A9B92700", hex(row.getBytes("DS")));
    assertEquals("+03 04:05:06.700000", row.getStringValue("DS"));
    // Precision 3 rounds the fraction half up: .1235 becomes .124.
    assertEquals("2024-02-29 12:30:45.124", row.getStringValue("TS"));
    assertEquals("2.0", row.getStringValue("BF"));
    assertEquals("0.5", row.getStringValue("BD"));
    // CHAR(4) pads "ab" with two spaces to its full length.
    assertEquals("ab  ", row.getStringValue("C"));
    assertEquals("TRUE", row.getStringValue("V"));
    // A RAW column reads back as upper-case hex of its bytes, here 1 and 0xAB.
    assertEquals("01AB", row.getStringValue("R"));
    // The storage handed to the writer is what each column parsed, and the datum wraps it.
    assertArrayEquals(row.getBytes("D"), row.getColumnStorage()[2]);
    assertArrayEquals(row.getBytes("N52"), row.getDatumValue("N52").shareBytes());
    assertArrayEquals(row.getBytes("DS"), row.getDatumValue("DS").shareBytes());

    // NUMBER from the other input types.
    Object[][] numbers = {
      { Long.valueOf(-1), "3E6466" },
      { Short.valueOf((short)0), "80" },
      { Double.valueOf(0.1), "C00B" },            // through the decimal text, not the binary value
      { Float.valueOf(-123.5f), "3D644E3366" },
      { new Text(" 100 "), "C202" },
      { Boolean.TRUE, "C102" },
      { new BigDecimal("12345678901234567890123456789012345678901"),
        "D502182E445A02182E445A02182E445A02182E445A" }, // rounded to 20 digits
    };
    // Each pass overwrites N in the same row, and the input's toString labels a failing assertion.
    for (Object[] n : numbers)
    {
      set(row, "N", n[0]);
      assertEquals(n[0].toString(), n[1], hex(row.getBytes("N")));
    }
    // The 41-digit input keeps 40 significant digits when read back; its final 1 becomes 0.
    assertEquals("12345678901234567890123456789012345678900", row.getStringValue("N"));

    // DATE from a date (time of day dropped), a timestamp (fraction dropped) and date-only text.
    set(row, "D", new Date(Timestamp.valueOf("2024-02-29 12:30:45").getTime()));
    assertEquals("2024-02-29 00:00:00", row.getStringValue("D"));
    set(row, "D", Timestamp.valueOf("1999-12-31 23:59:59.999"));
    // The .999 fraction is cut, not rounded; rounding would have carried into 2000-01-01.
    assertEquals("1999-12-31 23:59:59", row.getStringValue("D"));
    set(row, "D", new Text("0099-01-02"));
    // A two-digit year stays year 99; it is not widened to 1999.
    assertEquals("0099-01-02 00:00:00", row.getStringValue("D"));

    // Interval text with a sign and leading zeros; a fraction rounding up carries into the day.
    set(row, "YM", "+002-06");
    assertEquals("8000000242", hex(row.getBytes("YM")));
    set(row, "DS", new Text("-0 23:59:59.9999999"));
    assertEquals("-01 00:00:00.000000", row.getStringValue("DS"));

    // Blank text and null input give NULL.
    for (String col : new String[] { "N", "D", "YM", "DS" })
    {
      set(row, col, " ");
      assertTrue(col, row.isNull(col));
      set(row, col, null);
      assertNull(col, row.getDatumValue(col));
    }
  }

  @Test
  public void numberHonoursPrecisionAndScale() throws Exception
  {
    DBContext ctx = context("+00:00", null);
    ITable table = new TableBuilder(ctx, "S", "T")
      .addNumber("N52", 5, 2).addNumber("N3M2", 3, -2).addNumber("F", 10, -127)
      .createTable();
    TableRow row = new TableRowBuilder(ctx, table).createTableRow();

    set(row, "N52", Double.valueOf(1.005));
    // As a double, 1.005 lies just below 1.005 in binary, yet it rounds to 1.01 because its
    // decimal text is used.
    assertEquals("1.01", row.getStringValue("N52"));
    set(row, "N52", "-999.994");
    assertEquals("-999.99", row.getStringValue("N52"));
    set(row, "N3M2", Integer.valueOf(12351));
    // Scale -2 rounds to hundreds: 12351 becomes 12400.
    assertEquals("12400", row.getStringValue("N3M2"));
    // FLOAT(10) keeps ceil(10 * log10(2)) = 4 significant digits.
    set(row, "F", "3.14159");
    assertEquals("3.142", row.getStringValue("F"));

    // Past the precision, or past the range of NUMBER, a value is rejected.
    assertRejected(row, "N52", "999.995", OraLoaderException.CODE.PARSE_ERROR_CONSTRAINT);
    // 99951 rounds to 100000, four digits above the hundreds, which is over precision 3.
    assertRejected(row, "N3M2", Long.valueOf(99951), OraLoaderException.CODE.PARSE_ERROR_CONSTRAINT);
    // Past the NUMBER range the code is PARSE_ERROR, not the constraint code.
    assertRejected(row, "F", "1e126", OraLoaderException.CODE.PARSE_ERROR);
  }

  /**
   * Returns the caught exception so callers can check its message. The final return null only
   * satisfies the compiler, since the AssertionError from fail is not caught here.
   */
  private static OraLoaderException assertRejected(TableRow row, String col, Object v,
                                                   OraLoaderException.CODE code)
  {
    try
    {
      set(row, col, v);
      fail(col + " accepted " + v + " as " + row.getStringValue(col));
    }
    catch (OraLoaderException e)
    {
      assertEquals(col + " " + v + ": " + e.getMessage(), code, e.getCode());
      return e;
    }
    return null;
  }

  @Test
  public void rejectsValuesThatDoNotConvert() throws Exception
  {
    DBContext ctx = context("+00:00", null);
    ITable table = new TableBuilder(ctx, "S", "T")
      .addNumber("N").addDate("D").addIntervalYM("YM", 2).addIntervalDS("DS", 2, 6)
      .createTable();
    TableRow row = new TableRowBuilder(ctx, table).createTableRow();

    // Malformed text gives parse, a Java type the column does not take gives type, and a value
    // that parses but breaks a declared limit gives limit.
    OraLoaderException.CODE parse = OraLoaderException.CODE.PARSE_ERROR;
    OraLoaderException.CODE type = OraLoaderException.CODE.PARSE_ERROR_UNSUPPORTED_TYPE;
    OraLoaderException.CODE limit = OraLoaderException.CODE.PARSE_ERROR_CONSTRAINT;
    assertRejected(row, "N", "12a", parse);
    assertRejected(row, "N", Double.valueOf(Double.NaN), parse);
    assertRejected(row, "N", new byte[] { 1 }, type);
    assertRejected(row, "D", "2024-13-01 00:00:00", parse);
    // The message is the bundle pattern for an invalid value, filled with the input text.
    assertEquals("invalid value \"29.02.2024\"",
                 assertRejected(row, "D", "29.02.2024", parse).getMessage());
    assertRejected(row, "D", new Timestamp(253402300800000L + 2 * 86400000L), parse); // year 10000
    assertRejected(row, "D", Long.valueOf(0), type);
    // Month 12 is out of range for a year-month interval.
    assertRejected(row, "YM", "1-12", parse);
    // 100 years needs three digits, over year precision 2.
    assertRejected(row, "YM", "100-0", limit);
    assertRejected(row, "YM", Integer.valueOf(1), type);
    // Hour 24 is invalid, and text without a day part does not parse.
    assertRejected(row, "DS", "1 24:00:00", parse);
    assertRejected(row, "DS", "1:00:00", parse);
    // 99 days fits day precision 2, but rounding the fraction to 6 digits carries into day 100.
    assertRejected(row, "DS", "99 23:59:59.9999999", limit);
  }

  @Test
  public void errorAndOverflowActions() throws Exception
  {
    DBContext ctx = context("+00:00", null);
    ITable table = new TableBuilder(ctx, "S", "T")
      .addNumber("N").addDate("D").addIntervalDS("DS")
      .addChar("C", 3, 3).addVarchar2("V", 3, 3).addRaw("R", 2).addRaw("R2", 2)
      .createTable();
    // Actions are set per column; columns without one keep the default of raising the error.
    TableRowBuilder builder = new TableRowBuilder(ctx, table);
    builder.onErrorReplace("N", "-1");
    builder.onErrorSetNull("D");
    builder.onErrorReplace("DS", "0 00:00:01");
    builder.onErrorSetNull("C");               // overflow stays ERROR
    builder.onOverflowTruncate("V");
    builder.onOverflowTruncate("R");
    builder.onOverflowError("R2");
    TableRow row = builder.createTableRow();

    set(row, "N", "x");
    // The replacement text -1 gives the same bytes that Long -1 gave above.
    assertEquals("3E6466", hex(row.getBytes("N")));
    set(row, "D", "x");
    assertTrue(row.isNull("D"));
    set(row, "DS", Long.valueOf(5));
    // A Long is not an input type for the day-second column, and that error is replaced as well.
    assertEquals("+00 00:00:01.000000", row.getStringValue("DS"));
    // An input field flagged as an error takes the same action.
    row.setColumnValue("N", new InputField("bad", InputField.TYPE.ERROR));
    assertEquals("-1", row.getStringValue("N"));
    set(row, "C", "abcd");
    // Overflow on C stays an error, and that error then takes the column's set-to-NULL action.
    assertTrue(row.isNull("C"));
    set(row, "V", "abcd");
    // Truncation keeps the first three characters of VARCHAR2(3).
    assertEquals("abc", row.getStringValue("V"));
    set(row, "R", new byte[] { 1, 2, 3 });
    assertEquals("0102", row.getStringValue("R"));
    // R2 has no error action, so both the overflow and the flagged field below raise.
    assertRejected(row, "R2", new byte[] { 1, 2, 3 }, OraLoaderException.CODE.PARSE_ERROR_CONSTRAINT);
    try
    {
      row.setColumnValue("R2", new InputField("oops", InputField.TYPE.ERROR));
      fail("error field accepted");
    }
    catch (OraLoaderException e)
    {
      // The thrown message carries the text of the flagged field.
      assertTrue(e.getMessage(), e.getMessage().contains("oops"));
    }

    // A replacement must itself convert, and overflow actions are for CHAR and RAW columns only.
    TableRowBuilder bad = new TableRowBuilder(ctx, table);
    // A replacement is checked only when createTableRow runs, not when it is registered.
    bad.onErrorReplace("D", "never");
    try
    {
      bad.createTableRow();
      fail("bad replacement accepted");
    }
    catch (OraLoaderException expected)
    {
    }
    bad = new TableRowBuilder(ctx, table);
    bad.onOverflowTruncate("N");
    try
    {
      bad.createTableRow();
      // An overflow action on a NUMBER column raises UnsupportedOperationException, not
      // OraLoaderException.
      fail("overflow action on NUMBER accepted");
    }
    catch (UnsupportedOperationException expected)
    {
    }
  }

  @Test
  public void timestampsWithZonesRoundTripBetweenSessionAndDatabase() throws Exception
  {
    DBContext ctx = context("+02:00", "America/New_York");
    ITable table = new TableBuilder(ctx, "S", "T")
      .addTimestampLocalTimezone("LTZ", 3).createTable();
    TableRow row = new TableRowBuilder(ctx, table).createTableRow();

    // Session wall time 10:00 EST is 15:00 UTC, stored as 17:00 in the database zone.
    set(row, "LTZ", "2024-03-01 10:00:00.25");
    assertEquals("787C03011201010EE6B280", hex(row.getBytes("LTZ")));
    assertEquals("2024-03-01 10:00:00.250 America/New_York", row.getStringValue("LTZ"));

    // With a session offset, TZ keeps the UTC time plus the offset (hour + 20, minute + 60).
    ctx = context("+02:00", "+05:30");
    table = new TableBuilder(ctx, "S", "T").addTimestampTimezone("TZ", 0).createTable();
    row = new TableRowBuilder(ctx, table).createTableRow();
    set(row, "TZ", Timestamp.valueOf("2024-03-01 10:00:00"));
    assertEquals("787C0301051F0100000000195A", hex(row.getBytes("TZ")));
    assertEquals("2024-03-01 10:00:00 +05:30", row.getStringValue("TZ"));

    // A session offset the encoding can not hold is rejected, a zone nobody knows refused.
    ctx = context("+02:00", "-13:00");
    table = new TableBuilder(ctx, "S", "T").addTimestampTimezone("TZ", 0).createTable();
    row = new TableRowBuilder(ctx, table).createTableRow();
    assertRejected(row, "TZ", "2024-03-01 10:00:00", OraLoaderException.CODE.PARSE_ERROR);
    // Each pair is a database zone and a session zone; an unknown region and a +25:00 offset both
    // fail while the context is being built.
    for (String[] zones : new String[][] { { "Mars/Olympus", null }, { "+02:00", "+25:00" } })
    {
      try
      {
        context(zones[0], zones[1]);
        fail("zone accepted: " + zones[0] + " " + zones[1]);
      }
      catch (IllegalArgumentException expected)
      {
      }
    }
  }
}
