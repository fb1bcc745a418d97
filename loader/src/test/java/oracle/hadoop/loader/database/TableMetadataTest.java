/*
 * Checks that a table built with TableBuilder from a DBContext writes its metadata as a two-byte
 * big-endian character set id followed by UTF-8 ROWSET XML, with one COL_LIST_ITEM per column in
 * the order the columns were added. newContext supplies the shared context from Properties, and
 * text reads element values from the parsed XML. The other tests check the exact messages that
 * DBContext.newContext raises for a bad timezone, an unsupported set id or a missing property.
 * They also check how the builder handles duplicate names, charset forms, unsupported type codes
 * and Unicode CLOBs.
 */
package oracle.hadoop.loader.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TableMetadataTest
{
  /**
   * Builds a context with fixed set ids and the given timezone. Any test that expects success
   * depends on DBContext.newContext accepting exactly these three keys.
   */
  static DBContext newContext(String dbTimezone) throws Exception
  {
    Properties props = new Properties();
    props.setProperty("CharSetID", "873");     // AL32UTF8
    props.setProperty("NCharSetID", "2000");   // AL16UTF16
    props.setProperty("DBTimezone", dbTimezone);
    // An unknown key goes in every context these tests build, so newContext must skip keys it does
    // not know instead of failing.
    props.setProperty("NoSuchProperty", "ignored");
    return DBContext.newContext(props);
  }

  /**
   * getElementsByTagName searches every depth below e, so item(0) is the first match in document
   * order. A missing tag gives a null item and fails the test with an exception instead of an
   * assertion.
   */
  private static String text(Element e, String tag)
  {
    return e.getElementsByTagName(tag).item(0).getTextContent().trim();
  }

  @Test
  public void writesCharsetIdThenRowsetXmlWithOneItemPerColumnInOrder() throws Exception
  {
    // The owner and table names contain &, a double quote and angle brackets, so the XML is well
    // formed only if the writer escapes them. Parsing the XML and comparing the text proves it.
    ITable table = new TableBuilder(newContext("-08:00"), "S&CO", "T\"<1>")
      .addChar("C", 10, 10).addNChar("NC", 20, 10)
      .addVarchar2("VC", 30, 30).addNVarchar2("NVC", 40, 20)
      .addRaw("R", 16).addNumber("N", 10, 2)
      .addBinaryFloat("BF").addBinaryDouble("BD")
      .addIntervalYM("IYM", 4).addIntervalDS("IDS", 3, 5)
      .addDate("D").addTimestamp("TS", 3)
      .addTimestampTimezone("TSTZ").addTimestampLocalTimezone("TSLTZ")
      .addBlob("B").addClob("CL").addNClob("NCL")
      .createTable();

    // name, type, length, precision, scale, charset id, charset form, char length
    Object[][] expected = {
      { "C",     96,  10,  0, 0, 873,  1, 10 },
      { "NC",    96,  20,  0, 0, 2000, 2, 10 },
      { "VC",    1,   30,  0, 0, 873,  1, 30 },
      { "NVC",   1,   40,  0, 0, 2000, 2, 20 },
      { "R",     23,  16,  0, 0, 0,    0, 0 },
      { "N",     2,   22, 10, 2, 0,    0, 0 },
      { "BF",    100, 4,   0, 0, 0,    0, 0 },
      { "BD",    101, 8,   0, 0, 0,    0, 0 },
      { "IYM",   182, 5,   4, 4, 0,    0, 0 },
      { "IDS",   183, 11,  3, 5, 0,    0, 0 },
      { "D",     12,  7,   0, 0, 0,    0, 0 },
      { "TS",    180, 11,  3, 3, 0,    0, 0 },
      { "TSTZ",  181, 13,  6, 6, 0,    0, 0 },
      { "TSLTZ", 231, 11,  6, 6, 0,    0, 0 },
      { "B",     113, 86,  0, 0, 0,    0, 0 },
      { "CL",    112, 86,  0, 0, 873,  1, 0 },
      { "NCL",   112, 86,  0, 0, 2000, 2, 0 },
    };
    // The expected table has one row per add call above, seventeen in all, so the column count
    // must match it.
    assertEquals(expected.length, table.getColumnCnt());

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    table.getMetadata(out);
    byte[] bytes = out.toByteArray();
    // Bytes are signed, so each is masked with 0xff before it is shifted. For example 873 is
    // 0x0369: (0x03 << 8) | 0x69 = 768 + 105 = 873.
    assertEquals(873, ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff));
    // The bytes after the two-byte id must decode to exactly getMetadataXml, so getMetadata writes
    // no other framing.
    String xml = new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_8);
    assertEquals(((TableImpl)table).getMetadataXml(), xml);

    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    Element root = doc.getDocumentElement();
    assertEquals("ROWSET", root.getTagName());
    Element strm = (Element)root.getElementsByTagName("STRMTABLE_T").item(0);
    assertEquals("AL32UTF8", text(strm, "CHARSET"));
    assertEquals("AL16UTF16", text(strm, "NCHARSET"));
    assertEquals("-08:00", text(strm, "DBTIMEZONE"));
    assertEquals("S&CO", text(strm, "OWNER_NAME"));
    // The table name is read untrimmed, so any whitespace the writer added around the escaped name
    // would fail the comparison.
    assertEquals("T\"<1>", strm.getElementsByTagName("NAME").item(0).getTextContent());

    // Items come back in document order, so item i must describe the i-th added column, and
    // COL_NUM is its one-based position.
    NodeList items = strm.getElementsByTagName("COL_LIST_ITEM");
    assertEquals(expected.length, items.getLength());
    Iterator<IColumn> columns = table.getColumns().iterator();
    for (int i = 0; i < expected.length; i++)
    {
      Element item = (Element)items.item(i);
      Object[] actual = {
        text(item, "NAME"), Integer.valueOf(text(item, "TYPE_NUM")),
        Integer.valueOf(text(item, "LENGTH")), Integer.valueOf(text(item, "PRECISION_NUM")),
        Integer.valueOf(text(item, "SCALE")), Integer.valueOf(text(item, "CHARSETID")),
        Integer.valueOf(text(item, "CHARSETFORM")), Integer.valueOf(text(item, "CHARLENGTH")) };
      // The expected row is the assertion message, which names the column whose item differs.
      assertArrayEquals(Arrays.toString(expected[i]), expected[i], actual);
      assertEquals(i + 1, Integer.parseInt(text(item, "COL_NUM")));
      // getColumns must iterate in the same order that the XML lists the columns.
      assertEquals(expected[i][0], columns.next().getName());
    }
  }

  @Test
  public void contextRejectsMissingOrUnknownSettings() throws Exception
  {
    try
    {
      // The timezone is rejected while the context is built, before any table exists.
      newContext("Mars/Olympus_Mons");
      fail();
    }
    catch (IllegalArgumentException e)
    {
      assertEquals("invalid value for argument \"timezone\"", e.getMessage());
    }

    Properties props = new Properties();
    props.setProperty("CharSetID", "9999");
    props.setProperty("NCharSetID", "2000");
    props.setProperty("DBTimezone", "UTC");
    try
    {
      DBContext.newContext(props);
      fail();
    }
    catch (IllegalArgumentException e)
    {
      assertEquals("Unsupported character set id: 9999", e.getMessage());
    }

    // The set id is restored here, so only the missing DBTimezone can cause this failure.
    props.setProperty("CharSetID", "873");
    props.remove("DBTimezone");
    try
    {
      DBContext.newContext(props);
      fail();
    }
    catch (IllegalArgumentException e)
    {
      assertEquals("Required property DBTimezone is missing", e.getMessage());
    }
  }

  @Test
  public void builderRulesForNamesTypeCodesAndUnicodeClobs() throws Exception
  {
    DBContext ctx = newContext("UTC");
    // Because of the trailing true, CL below gets set id 2000. In the first test, built without
    // this flag, the same addClob gave 873.
    TableBuilder builder = new TableBuilder(ctx, "S", "T", true).addVarchar2("A", 10, 10);
    try
    {
      // Names clash whatever the type, so a NUMBER named A is refused after the VARCHAR2 named A.
      builder.addNumber("A");
      fail();
    }
    catch (IllegalArgumentException e)
    {
      assertEquals("Column A is already defined", e.getMessage());
    }
    // The deprecated form routes by type code and form of use; CLOBs of a variable-width
    // database character set use AL16UTF16 when the builder asks for a fixed-width one.
    builder.addColumn("NCL", 112, 0, 0, 2, 0, 0, 0).addClob("CL");
    try
    {
      // Form 3 is rejected, and the message shows that the fifth argument is the charset form.
      // Forms 1 and 2 are the ones accepted in the first test.
      builder.addColumn("X", 96, 10, 0, 3, 10, 0, 0);
      fail();
    }
    catch (IllegalArgumentException e)
    {
      assertEquals("the charsetForm value is invalid 3", e.getMessage());
    }
    try
    {
      builder.addColumn("Y", 8, 0, 0, 0, 0, 0, 0);
      fail();
    }
    catch (IllegalArgumentException e)
    {
      assertEquals("the column type is not supported: 8", e.getMessage());
    }

    // X and Y were refused and left no column behind, so the table holds A, NCL and CL.
    ITable table = builder.createTable();
    // A column added after createTable must not reach the table already created, so the count
    // stays 3.
    builder.addDate("LATE");
    assertEquals(3, table.getColumnCnt());
    Iterator<IColumn> it = table.getColumns().iterator();
    assertEquals("A", it.next().getName());
    IColumn ncl = it.next();
    assertEquals(112, ncl.getColumnType());
    assertEquals(2, ncl.getCharsetForm());
    assertEquals(2000, ncl.getCharsetId());
    IColumn cl = it.next();
    // CL keeps form 1 but takes set id 2000, the effect of the builder flag described in the
    // comment above.
    assertEquals(1, cl.getCharsetForm());
    assertEquals(2000, cl.getCharsetId());
  }
}
