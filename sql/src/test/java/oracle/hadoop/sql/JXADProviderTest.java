/*
 * Drives JXADProvider end to end against a local Hive session. createTables writes small text
 * files under target/jxadp and registers two external Hive tables over them. The tests then build
 * xaddoc XML by hand, open a describe object, and take its context and splits documents from it.
 * Each split is read through a JXADReader into a direct buffer. Every provider is reached through
 * provider(), which first makes sure bigdata.properties exists in CONF, so the error test deletes
 * that file before it checks the missing-file failure.
 */
package oracle.hadoop.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.hadoop.loader.InputField;
import oracle.hadoop.loader.lib.DataPumpRowReader;
import oracle.hadoop.loader.lib.FSDataPumpReader;
import oracle.hadoop.sql.xadxml.XadUtils;
import oracle.hadoop.sql.xadxml.XaddocType;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.Driver;
import org.apache.hadoop.hive.ql.processors.CommandProcessorResponse;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.w3c.dom.NodeList;

/**
 * The database server's part, played through JXADProvider. The provider is one per JVM, so every
 * JXADProvider test lives here, on one config directory; the error test runs first, before the
 * provider exists.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JXADProviderTest
{
  /**
   * Root of all test data; CONF below it is the one configuration directory every getProvider call
   * passes, except the call in test a that passes DIR to provoke the cluster-change error.
   */
  private static final File DIR = new File("target/jxadp");
  private static final File CONF = new File(DIR, "conf");
  /**
   * Contents of people.csv, which test b expects back byte for byte: 13 + 17 + 17 = 47 characters,
   * all ASCII, so 47 bytes.
   */
  private static final String PEOPLE = "1,Ada,London\n2,Grace,New York\n3,Linus,Helsinki\n";
  /**
   * Database properties block spliced into every xaddoc session built here, both HDFS and Hive.
   */
  private static final String DB_PROPERTIES = "<DBProperties><CharSetID>873</CharSetID>"
    + "<NCharSetID>2000</NCharSetID><CharPad>20</CharPad><NCharPad>0020</NCharPad>"
    + "<DBTimezone>+00:00</DBTimezone><SessionTimezone>+00:00</SessionTimezone>"
    + "<DBVersion>12.1.0.2</DBVersion><NLSCalendar>GREGORIAN</NLSCalendar></DBProperties>";

  /**
   * mkdirs on CONF also creates DIR. Each table is dropped before it is created, so reruns start
   * from the same state. The south partition's qty "x7" is the value that cannot become a NUMBER
   * in test c. The flags table's boolean column is the case test d expects no rewritten xaddoc
   * for.
   */
  @BeforeClass
  public static void createTables() throws Exception
  {
    CONF.mkdirs();
    write("people.csv", PEOPLE);
    write("sales/north/0", "1,apple,10\n2,watermelon,20\n");
    write("sales/south/0", "3,cherry,x7\n");
    write("flags/0", "1,true\n");
    SessionState.start(new HiveConf(SessionState.class));
    Driver hive = new Driver(SessionState.get().getConf());
    // DIR already exists here, so its file URI ends in a slash and the partition and table
    // locations can append "sales/north" directly.
    String base = DIR.getAbsoluteFile().toURI().toString();
    for (String sql : new String[] {
        "drop table if exists jxadp_sales",
        "create external table jxadp_sales (id int, item string, qty string)"
        + " partitioned by (region string) row format delimited fields terminated by ','",
        "alter table jxadp_sales add partition (region='north') location '" + base + "sales/north'",
        "alter table jxadp_sales add partition (region='south') location '" + base + "sales/south'",
        "drop table if exists jxadp_flags",
        "create external table jxadp_flags (id int, ok boolean) row format delimited"
        + " fields terminated by ',' location '" + base + "flags'" }) {
      // Response code 0 means Hive ran the statement; on any other code the assertion shows Hive's
      // error message.
      CommandProcessorResponse response = hive.run(sql);
      assertEquals(response.getErrorMessage(), 0, response.getResponseCode());
    }
  }

  @Test
  public void a_errorsFailWithTheirMessages() throws Throwable
  {
    // Only version "1.1.0" is accepted by the calls below; "1.0.0" is refused with its own
    // message.
    assertFails("Internal error: Requested JXADProvider version \"1.0.0\" is not supported",
                () -> JXADProvider.getProvider(CONF.getPath(), "c1", "1.0.0"));
    // provider() writes bigdata.properties into CONF
    Files.deleteIfExists(new File(CONF, "bigdata.properties").toPath());
    // With bigdata.properties gone, initialization fails with a message ending in that file's
    // path, and the cause is the FileNotFoundException from opening it.
    Throwable t = assertFails("Error initializing JXADProvider: "
                              + new File(CONF, "bigdata.properties").getPath(),
                              () -> JXADProvider.getProvider(CONF.getPath(), "c1", "1.1.0"));
    assertTrue(t.getCause() instanceof FileNotFoundException);
    // provider() rewrites the properties file, so from here on the provider exists for CONF and
    // cluster "c1".
    provider();
    // Same cluster name but a different directory (DIR instead of CONF) is refused once a provider
    // exists.
    assertFails("Error initializing JXADProvider: Cannot change cluster in the same session",
                () -> JXADProvider.getProvider(DIR.getPath(), "c1", "1.1.0"));
    // An empty ColList is rejected when the describe is opened, naming the element path.
    assertFails("xaddoc element \"/xaddoc/xadtable/ColList\" is invalid \"null or empty\"",
                () -> provider().openJXADDescribe("S", buf(hiveXaddoc("jxadp_sales", ""))));
    // Removing the table Name element gives a message whose prefix is not fixed, so only its
    // ending is checked.
    Throwable noName = assertFails(null, () -> provider().openJXADDescribe("S",
      buf(hiveXaddoc("jxadp_sales", "", number("ID")).replace("<Name>T</Name>", ""))));
    assertTrue(noName.getMessage(),
               noName.getMessage().endsWith(" Table Name\" is invalid \"(missing)\""));
    JXADDescribe describe =
      provider().openJXADDescribe("S", buf(hiveXaddoc("jxadp_sales", "", number("ID"))));
    // 7 is not one of the request-type constants used elsewhere in this class, so getInfo throws
    // instead of returning bytes.
    Throwable bad = assertFails(null, () -> describe.getInfo(7));
    assertTrue(bad.getMessage(), bad.getMessage().contains("JXADDescribe - bad request type"));
    describe.close();
  }

  @Test
  public void b_hdfsTextTableReadsTheFileBytes() throws Throwable
  {
    // HDFS driver with DataMode 2, which XaddocTest maps to text mode; the single Uri is the
    // absolute file URI of people.csv.
    String xaddoc = "<xaddoc><xadsession><DriverType>HDFS</DriverType><DataMode>2</DataMode>"
      + "<UriList><Uri>" + new File(DIR, "people.csv").getAbsoluteFile().toURI()
      + "</Uri></UriList>" + DB_PROPERTIES
      + params("com.oracle.bigdata.rowformat", "DELIMITED FIELDS TERMINATED BY ','")
      + "</xadsession><xadtable><Schema>S</Schema><Name>PEOPLE</Name><ColList>"
      + varchar("ID", 10) + varchar("NAME", 20) + varchar("CITY", 20)
      + "</ColList></xadtable></xaddoc>";
    JXADDescribe describe = provider().openJXADDescribe("S", buf(xaddoc));
    // Text mode yields no stream metadata, while Data Pump mode in readSales yields more than two
    // bytes.
    assertNull(describe.getInfo(JXADDescribe.GET_STREAM_METADATA_REQTYPE));
    byte[] context = describe.getInfo(JXADDescribe.GET_JXAD_CONTEXT_REQTYPE);
    // One file gives exactly one split document.
    List<String> splits = splits(describe.getInfo(JXADDescribe.GET_SPLITS_DOC_REQTYPE));
    assertEquals(1, splits.size());

    // The reader gets the same xaddoc plus the context bytes from the describe; fetchInit then
    // binds it to one split and the output buffer.
    JXADReader reader = provider().openJXADReader("S", buf(xaddoc), ByteBuffer.wrap(context));
    ByteBuffer out = ByteBuffer.allocateDirect(64 * 1024);
    reader.fetchInit(buf(splits.get(0)), out);
    int[] result = reader.fetchData();
    byte[] bytes = new byte[result[0]];
    // Absolute get copies the first result[0] bytes without moving the buffer's position.
    out.get(0, bytes);
    assertEquals(PEOPLE, new String(bytes, StandardCharsets.UTF_8));
    int status = JXADReader.SPLIT_STATUS_BOF | JXADReader.SPLIT_STATUS_EOS
      | JXADReader.SPLIT_STATUS_EOF;
    // For the 47-byte file the result is {47, BOF|EOS|EOF, 46}: the whole file arrives in one
    // fetch, and the third element is one less than the length.
    assertArrayEquals(new int[] {PEOPLE.length(), status, PEOPLE.length() - 1}, result);
    reader.close();
    describe.close();
  }

  /**
   * colmap maps the PRODUCT column to the Hive field item. PRODUCT is 8 characters, so
   * "watermelon" (10) overflows: truncate turns it into "watermel", while error rejects the row,
   * giving rejected 1 in north. South's "x7" cannot become a NUMBER, so replace writes 0 (80) and
   * setnull writes NULL.
   */
  @Test
  public void c_hiveDataPumpReadsRowsPartitionsAndColumnOptions() throws Throwable
  {
    String colmap = "{\"col\":\"PRODUCT\", \"field\":\"item\"}";
    // NUMBER bytes: c102 = 1, c10b = 10, c115 = 20, 80 = 0
    assertEquals(Arrays.asList(
                   "[north] c102|apple|c10b|north; c103|watermel|c115|north; rejected 0",
                   "[south] c104|cherry|80|south; rejected 0"),
                 readSales(colmap, "{\"action\":\"truncate\", \"col\":\"PRODUCT\"}",
                           "{\"action\":\"replace\", \"value\":\"0\", \"col\":\"QTY\"}"));
    assertEquals(Arrays.asList("[north] c102|apple|c10b|north; rejected 1",
                               "[south] c104|cherry|NULL|south; rejected 0"),
                 readSales(colmap, "{\"action\":\"error\", \"col\":\"PRODUCT\"}",
                           "{\"action\":\"setnull\", \"col\":\"QTY\"}"));
  }

  @Test
  public void d_getXaddocRewritesTextCompatibleTablesOnly() throws Throwable
  {
    // Sales table with its partition column; the rewritten document should be in text mode with
    // the Hive field list.
    JXADDescribe describe = provider().openJXADDescribe("S", buf(hiveXaddoc("jxadp_sales", "",
      number("ID"), varchar("ITEM", 20), varchar("QTY", 10), varchar("REGION", 10))));
    byte[] rewritten = describe.getInfo(JXADDescribe.GET_XADDOC_REQTYPE);
    describe.close();
    XaddocType doc = XadUtils.getXaddoc(new ByteArrayInputStream(rewritten), false);
    assertEquals(XadUtils.SESSION_DATAMODE_TEXT, XadUtils.getDataMode(doc.getXadsession()));
    assertEquals(',', doc.getXaddelim().getFieldDelimiter());
    assertEquals('\n', doc.getXaddelim().getLineDelimiter());
    // Drops everything up to the xadfields tag so the checks start at the field count.
    String fields = new String(rewritten, StandardCharsets.UTF_8).replaceAll(".*<xadfields>", "");
    assertTrue(fields, fields.startsWith("<NumFlds>4</NumFlds><FieldList>"
      + "<NumPartKeys>1</NumPartKeys>"
      + "<Field><Name>id</Name><OrderNum>1</OrderNum><DataTypeName>int</DataTypeName></Field>"));
    // The partition key region comes last in the field list, as field 4, and is flagged IsPartKey.
    assertTrue(fields, fields.contains("<Field><Name>region</Name><OrderNum>4</OrderNum>"
      + "<DataTypeName>string</DataTypeName><IsPartKey>true</IsPartKey></Field>"));

    describe = provider().openJXADDescribe("S", buf(hiveXaddoc("jxadp_flags", "",
      number("ID"), varchar("OK", 5))));
    // The flags table, with its boolean column, yields no rewritten document.
    assertNull(describe.getInfo(JXADDescribe.GET_XADDOC_REQTYPE));
    describe.close();
  }

  @Test
  public void e_infoPrintsVersionsJarsAndSystemProperties() throws Exception
  {
    // Marker property whose line proves that -info prints system properties.
    System.setProperty("jxadp.marker", "on");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    PrintStream out = System.out;
    // main writes to System.out, so output is captured in a UTF-8 buffer and the original stream
    // is restored in finally even if main throws.
    System.setOut(new PrintStream(bytes, true, "UTF-8"));
    try {
      JXADProvider.main(new String[] {"-info"});
    } finally {
      System.setOut(out);
    }
    List<String> lines = Arrays.asList(bytes.toString("UTF-8").split("\n"));
    // Version prints as null here, while the supported list holds only 1.1.0.
    assertEquals("Version: null", lines.get(0));
    assertEquals("Supported versions: [1.1.0]", lines.get(1));
    int olh = lines.indexOf("OLH jars:");
    // The OLH jar lines depend on whether InputField was loaded from a jar or from a class
    // directory, so each case checks its own output.
    if (InputField.class.getProtectionDomain().getCodeSource().getLocation().getPath()
        .endsWith(".jar")) {
      assertEquals("\tRepository-Id: jxad:jxad-loader:3.3.0", lines.get(olh + 1));
      assertTrue(lines.get(olh + 2).startsWith("\tBuilt-Against: hadoop-"));
    } else {
      assertTrue(lines.contains("OLH jars: information not available"));
    }
    assertTrue(lines.contains("System properties:"));
    assertTrue(lines.contains("\tjxadp.marker: on"));
    // The default time zone line is expected last.
    assertEquals("Default timezone: " + TimeZone.getDefault().getID(),
                 lines.get(lines.size() - 1));
  }

  // Reads every split of jxadp_sales in Data Pump mode, one line a split, sorted:
  // "[partition values] row; ...; rejected n", a row's columns joined by '|', NUMBER as hex.
  private static List<String> readSales(String colmap, String overflow, String erroropt)
    throws Throwable
  {
    // Hive Data Pump document (DataMode 1) whose four columns are ID NUMBER, PRODUCT varchar(8),
    // QTY NUMBER and REGION varchar(10).
    String xaddoc = hiveXaddoc("jxadp_sales",
      param("com.oracle.bigdata.colmap", colmap) + param("com.oracle.bigdata.overflow", overflow)
      + param("com.oracle.bigdata.erroropt", erroropt),
      number("ID"), varchar("PRODUCT", 8), number("QTY"), varchar("REGION", 10));
    JXADDescribe describe = provider().openJXADDescribe("S", buf(xaddoc));
    assertTrue(describe.getInfo(JXADDescribe.GET_STREAM_METADATA_REQTYPE).length > 2);
    byte[] context = describe.getInfo(JXADDescribe.GET_JXAD_CONTEXT_REQTYPE);
    List<String> lines = new ArrayList<String>();
    for (String split : splits(describe.getInfo(JXADDescribe.GET_SPLITS_DOC_REQTYPE))) {
      // A fresh reader is opened for each split, all on the same context bytes.
      JXADReader reader = provider().openJXADReader("S", buf(xaddoc), ByteBuffer.wrap(context));
      ByteBuffer out = ByteBuffer.allocateDirect(64 * 1024);
      reader.fetchInit(buf(split), out);
      String[] keys = reader.getPartitionKeyNames();
      assertArrayEquals(new String[] {"region"}, keys);
      String values = Arrays.toString(reader.getPartitionKeyValues(keys));
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      int rejected = 0;
      // result[1] is added before the end check, so rejects reported by the final, empty fetch
      // still count. A result[0] of 0 ends the split. Each fetch's bytes are taken from offset 0
      // of out and appended in order.
      for (int[] result = reader.fetchData(); ; result = reader.fetchData()) {
        rejected += result[1];
        if (result[0] == 0)
          break;
        byte[] chunk = new byte[result[0]];
        out.get(0, chunk);
        bytes.write(chunk);
      }
      reader.close();
      StringBuilder line = new StringBuilder(values);
      // The concatenated Data Pump stream of the split is parsed back into rows.
      Iterator<DataPumpRowReader> rows = FSDataPumpReader.iterator(bytes.toByteArray());
      while (rows.hasNext()) {
        DataPumpRowReader row = rows.next();
        // Columns 1 and 3 (PRODUCT, REGION) decode as UTF-8 text, and the NUMBER columns print as
        // hex bytes.
        for (int col = 0; col < 4; col++) {
          ByteBuffer value = row.getColumn(col);
          line.append(col == 0 ? " " : "|");
          if (value == null)
            line.append("NULL");
          else if (col == 1 || col == 3)
            line.append(StandardCharsets.UTF_8.decode(value));
          else
            while (value.hasRemaining())
              line.append(String.format("%02x", value.get()));
        }
        line.append(';');
      }
      lines.add(line.append(" rejected ").append(rejected).toString());
    }
    describe.close();
    // Sorting makes the result independent of the order the splits document lists them.
    Collections.sort(lines);
    return lines;
  }

  private static JXADProvider provider() throws Throwable
  {
    File properties = new File(CONF, "bigdata.properties");
    // A placeholder file is enough for getProvider to find bigdata.properties; an existing one is
    // left alone.
    if (!properties.exists())
      Files.write(properties.toPath(), "# test cluster\n".getBytes(StandardCharsets.UTF_8));
    return JXADProvider.getProvider(CONF.getPath(), "c1", "1.1.0");
  }

  /**
   * Like Runnable but allowed to throw any Throwable, so the lambdas in test a can call
   * checked-exception methods.
   */
  private interface Call
  {
    void run() throws Throwable;
  }

  // Runs the call, which must throw; the message must equal the given one unless that is null.
  private static Throwable assertFails(String message, Call call)
  {
    try {
      call.run();
    } catch (Throwable t) {
      if (message != null)
        assertEquals(message, t.getMessage());
      return t;
    }
    // fail always throws; the return after it only satisfies the compiler.
    fail("no exception");
    return null;
  }

  private static List<String> splits(byte[] splitsDoc) throws Exception
  {
    // Each sO element's text is one split document, handed back as-is to fetchInit.
    NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new ByteArrayInputStream(splitsDoc)).getElementsByTagName("sO");
    List<String> splits = new ArrayList<String>();
    for (int i = 0; i < nodes.getLength(); i++)
      splits.add(nodes.item(i).getTextContent());
    return splits;
  }

  private static String hiveXaddoc(String table, String params, String... cols)
  {
    // The table Name is always T, which test a relies on when it strips "<Name>T</Name>". params
    // are spliced inside the AccessParamList here, so callers pass bare param fragments, not
    // params.
    return "<xaddoc><xadsession><DriverType>HIVE</DriverType><DataMode>1</DataMode>"
      + DB_PROPERTIES + "<AccessParamList>" + param("com.oracle.bigdata.tablename", table)
      + params + "</AccessParamList></xadsession><xadtable><Schema>S</Schema><Name>T</Name>"
      + "<ColList>" + String.join("", cols) + "</ColList></xadtable></xaddoc>";
  }

  private static String params(String prop, String val)
  {
    // Wraps a single parameter in its own AccessParamList, as the HDFS document in test b needs.
    return "<AccessParamList>" + param(prop, val) + "</AccessParamList>";
  }

  private static String param(String prop, String val)
  {
    return "<AccessParam><Prop>" + prop + "</Prop><Val>" + val + "</Val></AccessParam>";
  }

  private static String varchar(String name, int size)
  {
    // DataSize and CharSize both take the given size, with DataType 1 and CharSetForm 1.
    return "<Col><Name>" + name + "</Name><DataType>1</DataType><DataSize>" + size
      + "</DataSize><CharSize>" + size + "</CharSize><CharSetForm>1</CharSetForm></Col>";
  }

  private static String number(String name)
  {
    // DataType 2 with no size elements.
    return "<Col><Name>" + name + "</Name><DataType>2</DataType></Col>";
  }

  private static ByteBuffer buf(String text)
  {
    // Buffer spans the whole UTF-8 encoding, from position 0 to its length.
    return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
  }

  private static void write(String name, String text) throws Exception
  {
    File file = new File(DIR, name);
    // Creates nested directories such as sales/north before writing, and overwrites any earlier
    // run's file.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }
}
