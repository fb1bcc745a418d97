/*
 * Builds table descriptions from DDL-style clauses over local files instead of a metastore, then
 * checks the resulting schema, serde properties, C-mode compatibility, the error codes for bad
 * clauses, and the splits, size and storage-object documents. createFiles runs once before the
 * tests and writes every file under DIR, recording each file's size in FILES.
 * splitDocumentsCoverEveryFile decodes each split and compares the covered byte ranges against
 * FILES. The locations helper turns names under DIR into file URIs, describe shortens a getInfo
 * call over small.txt, and parse and text read the XML documents.
 */
package oracle.hadoop.sql.xcat.hdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.hadoop.sql.xcat.XCatInfo;
import oracle.hadoop.sql.xcat.common.XCatException;
import oracle.hadoop.sql.xcat.common.XCatStorageHandler;
import oracle.hadoop.sql.xcat.common.XCatUtil;
import oracle.hadoop.sql.xcat.hadoop.XCatHadoopUtil;
import oracle.hadoop.sql.xcat.hadoop.XCatSplit;
import oracle.hadoop.sql.xcat.hadoop.mapred.XCatMapredSplit;
import oracle.hadoop.sql.xcat.hadoop.mapreduce.XCatMapreduceInfm;
import oracle.hadoop.sql.xcat.hadoop.mapreduce.XCatMapreduceSplit;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo.CSerdeParams;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.FileSplit;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Files on the local file system described by DDL clauses instead of a metastore.
 */
public class XCatHdfsTest
{
  private static final File DIR = new File("target/xcat8_hdfs").getAbsoluteFile();
  private static final String FIELDS = "(id int, name string, price decimal(10,2))";
  /**
   * A new-API input format class, so the splits come out as mapreduce splits, while the plain
   * textfile format maps to the mapred TextInputFormat.
   */
  private static final String MR_TEXT = "inputformat 'org.apache.hadoop.mapreduce.lib.input.TextInputFormat'"
    + " outputformat 'org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat'";

  /** File name (relative to DIR) to size; dir/_SUCCESS is hidden and holds no data. */
  private static final Map<String, Integer> FILES = new TreeMap<String, Integer>();

  @BeforeClass
  public static void createFiles() throws Exception
  {
    FILES.put("small.txt", 10);
    FILES.put("big.txt", 3000);
    FILES.put("dir/x.txt", 1500);
    FILES.put("dir/y.txt", 1);
    for (Map.Entry<String, Integer> e : FILES.entrySet()) {
      write(e.getKey(), e.getValue());
    }
    // Written outside FILES, so if this hidden file were ever split, the key comparison in
    // splitDocumentsCoverEveryFile would fail.
    write("dir/_SUCCESS", 7);
  }

  private static void write(String name, int size) throws Exception
  {
    File file = new File(DIR, name);
    file.getParentFile().mkdirs();
    byte[] bytes = new byte[size];
    Arrays.fill(bytes, (byte) 'a');
    // A newline goes at every tenth byte, indexes 9, 19 and so on: size 10 gives nine 'a's and a
    // newline, while size 1 gives a single 'a' with no newline.
    for (int i = 9; i < size; i += 10) {
      bytes[i] = '\n';
    }
    Files.write(file.toPath(), bytes);
  }

  private static List<String> locations(String... names)
  {
    List<String> list = new ArrayList<String>();
    for (String name : names) {
      list.add(new File(DIR, name).toURI().toString());
    }
    return list;
  }

  @Test
  public void clausesDescribeFilesAndSurviveSerialization() throws Exception
  {
    // The Java literal '\\\\' becomes the clause text '\\', which yields a single backslash as the
    // escape character, as asserted below.
    byte[] bytes = XCatUtil.getSerializedSchemaFromHDFSMeta(locations("small.txt"), FIELDS,
        "delimited fields terminated by '|' escaped by '\\\\'", "textfile",
        "('skip.header.line.count'='1')", new Properties());
    XCatInfo info = XCatInfo.getDeSerializedInfo(bytes);
    XCatTableInfo table = info.getTableInfo();
    assertEquals(Arrays.asList("id", "name", "price"), table.getDataSchema().getFieldNames());
    assertEquals(Collections.emptyList(), table.getPartitionSchema().getFieldNames());
    assertFalse(table.isPartitioned());
    // The lookup succeeds with both "PRICE" and "price", so field names are matched regardless of
    // case.
    assertEquals("decimal", table.getField("PRICE").getTypeName());
    assertEquals(10, table.getField("price").getPrecision());
    assertEquals(2, table.getField("price").getScale());

    XCatPartInfo part = info.getPartitionInfo(0);
    assertEquals(locations("small.txt"), part.getLocation());
    assertEquals("org.apache.hadoop.mapred.TextInputFormat", part.getInputFormatClassName());
    assertEquals("org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe", part.getSerdeClassName());
    Properties serde = part.getSerDeProperties();
    assertEquals("id,name,price", serde.getProperty("columns"));
    assertEquals("|", serde.getProperty("field.delim"));
    assertEquals("1", serde.getProperty("skip.header.line.count"));

    Configuration conf = new Configuration();
    assertTrue(part.isCCompatible(conf));
    CSerdeParams params = CSerdeParams.getCSerdeParams(serde, conf);
    assertEquals('|', params.getFieldDelimiter());
    // No collection or map-key delimiter was given, so the defaults 2 and 3 appear, while the
    // field delimiter is the '|' from the clause.
    assertEquals(2, params.getCollectionDelimiter());
    assertEquals(3, params.getMapKeyDelimiter());
    assertEquals('\n', params.getLineDelimiter());
    assertTrue(params.isEscaped());
    assertEquals('\\', params.getEscapeChar());
  }

  @Test
  public void cModeRules() throws Exception
  {
    Configuration conf = new Configuration();
    XCatPartInfo comma = describe(conf, "delimited fields terminated by ','", "textfile");
    XCatPartInfo semi = describe(conf, "delimited fields terminated by ';'", "textfile");
    XCatPartInfo mrText = describe(conf, "delimited fields terminated by ','", MR_TEXT);
    XCatPartInfo plain = describe(conf, null, null);
    CSerdeParams commaParams = CSerdeParams.getCSerdeParams(comma.getSerDeProperties(), conf);
    // The same ',' delimiter under a mapreduce text format is compatible with the textfile one;
    // the ';' table differs only in its delimiter and is not.
    assertTrue(CSerdeParams.isCCompatible(commaParams,
        CSerdeParams.getCSerdeParams(mrText.getSerDeProperties(), conf)));
    assertFalse(CSerdeParams.isCCompatible(commaParams,
        CSerdeParams.getCSerdeParams(semi.getSerDeProperties(), conf)));
    // Without a row format LazySimpleSerDe's defaults apply: ^A fields, not escaped.
    CSerdeParams defaults = CSerdeParams.getCSerdeParams(plain.getSerDeProperties(), conf);
    assertEquals(1, defaults.getFieldDelimiter());
    assertFalse(defaults.isEscaped());

    assertTrue(mrText.isCCompatible(conf));
    // An orc file format and an OpenCSVSerde row format both rule out C mode.
    assertFalse(describe(conf, null, "orc").isCCompatible(conf));
    assertFalse(describe(conf, "serde 'org.apache.hadoop.hive.serde2.OpenCSVSerde'", "textfile")
        .isCCompatible(conf));
    // A two-character record delimiter makes even the comma textfile incompatible; it is set last
    // so that the earlier checks see the default delimiter.
    conf.set("textinputformat.record.delimiter", "\r\n");
    assertFalse(comma.isCCompatible(conf));
  }

  private static XCatPartInfo describe(Configuration conf, String rowFormat, String fileFormat)
      throws Exception
  {
    // Every call describes small.txt with FIELDS and no table properties, so only the row and file
    // formats vary.
    return XCatUtil.getInfo(conf, locations("small.txt"), FIELDS, rowFormat, fileFormat, null,
                            new Properties()).getPartitionInfo(0);
  }

  @Test
  public void malformedAndInlinedClausesAreRefused() throws Exception
  {
    // Each row must be refused with a message starting with its code; the cases cover a malformed
    // column list, a row format missing "delimited", an unknown format, properties without
    // parentheses, one clause inlined into another, orcfile, and a blank column list.
    String[][] cases = {
      // fields, row format, file format, table properties, expected error code
      { "id int", null, null, null, "XCAT-2003" },
      { FIELDS, "fields terminated by ','", null, null, "XCAT-2004" },
      { FIELDS, null, "avro", null, "XCAT-2005" },
      { FIELDS, null, null, "'a'='b'", "XCAT-2006" },
      { FIELDS + " row format delimited fields terminated by ','", null, null, null, "XCAT-2021" },
      { FIELDS, null, "textfile tblproperties ('a'='b')", null, "XCAT-2023" },
      { FIELDS, null, "orcfile", null, "XCAT-2056" },
      { "  ", null, null, null, "XCAT-2051" } };
    for (String[] c : cases) {
      try {
        // This overload takes no Configuration.
        XCatUtil.getInfo(locations("small.txt"), c[0], c[1], c[2], c[3], new Properties());
        fail(Arrays.toString(c) + " accepted");
      } catch (XCatException e) {
        assertTrue(Arrays.toString(c) + ": " + e.getMessage(), e.getMessage().startsWith(c[4]));
      }
    }
    try {
      // One location is blank and the other null; either is expected to produce XCAT-2050.
      XCatUtil.getInfo(new ArrayList<String>(Arrays.asList(" ", null)), FIELDS, null, null,
                       null, new Properties());
      fail("empty location accepted");
    } catch (XCatException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("XCAT-2050"));
    }
  }

  /**
   * Splits of files of several sizes and of a directory, for both Hadoop APIs: every split of
   * the splits document decodes to its file, start and length, the splits of each file cover it
   * exactly, and the size documents report the total.
   */
  @Test
  public void splitDocumentsCoverEveryFile() throws Exception
  {
    for (String fileFormat : new String[] { "textfile", MR_TEXT }) {
      Configuration conf = new Configuration();
      // A 1 KiB block size gives several splits per file; the file system is not cached so
      // that it sees this setting.
      conf.setLong("fs.local.block.size", 1024);
      conf.setBoolean("fs.file.impl.disable.cache", true);
      // Passing the directory "dir" gives splits for x.txt and y.txt but, per the FILES check,
      // none for the hidden _SUCCESS.
      XCatInfo info = XCatUtil.getInfo(conf, locations("small.txt", "big.txt", "dir"), FIELDS,
                                       null, fileFormat, null, new Properties());

      // Each S element holds sO, the split's encoding as ASCII text, and sL, its length in bytes.
      Document doc = parse(info.getSplitsDoc(conf));
      NodeList splits = doc.getElementsByTagName("S");
      Map<String, List<long[]>> byFile = new TreeMap<String, List<long[]>>();
      for (int i = 0; i < splits.getLength(); i++) {
        Element s = (Element) splits.item(i);
        XCatSplit split = XCatHadoopUtil.getXCatSplit(ByteBuffer.wrap(
            text(s, "sO").getBytes(StandardCharsets.US_ASCII)));
        // Everything is a single partition, so every split carries partition id 0.
        assertEquals(0, split.getPartitionId());
        String path;
        long start;
        long length;
        if (MR_TEXT.equals(fileFormat)) {
          assertTrue(split.isMapreduce());
          org.apache.hadoop.mapreduce.lib.input.FileSplit fs =
            (org.apache.hadoop.mapreduce.lib.input.FileSplit) ((XCatMapreduceSplit) split).getBaseSplit();
          path = fs.getPath().toUri().getPath();
          start = fs.getStart();
          length = fs.getLength();
        } else {
          assertTrue(split.isMapred());
          FileSplit fs = (FileSplit) ((XCatMapredSplit) split).getBaseSplit();
          path = fs.getPath().toUri().getPath();
          start = fs.getStart();
          length = fs.getLength();
        }
        assertEquals(Long.parseLong(text(s, "sL")), length);
        // Strips DIR and the separator, so a path ending in xcat8_hdfs/dir/x.txt becomes
        // "dir/x.txt", which matches the FILES keys.
        String name = path.substring(DIR.getPath().length() + 1);
        if (!byFile.containsKey(name)) {
          byFile.put(name, new ArrayList<long[]>());
        }
        byFile.get(name).add(new long[] { start, length });
      }
      assertEquals(FILES.keySet(), byFile.keySet());
      long total = 0;
      for (Map.Entry<String, List<long[]>> e : byFile.entrySet()) {
        List<long[]> pieces = e.getValue();
        // After sorting by start, each piece must begin where the previous one ended and the last
        // must end at the file size, so there is no gap and no overlap.
        Collections.sort(pieces, (a, b) -> Long.compare(a[0], b[0]));
        long next = 0;
        for (long[] piece : pieces) {
          assertEquals(e.getKey(), next, piece[0]);
          next += piece[1];
        }
        assertEquals(e.getKey(), (long) FILES.get(e.getKey()), next);
        total += next;
      }
      // With 1 KiB blocks the 3000-byte file splits into 1024, 1024 and 952 bytes; the 1500-byte
      // dir/x.txt gives 1024 and 476.
      assertEquals(3, byFile.get("big.txt").size());

      // Both documents must report the sum over every file: 10 + 3000 + 1500 + 1 = 4511 bytes.
      assertEquals(total, Long.parseLong(
          parse(info.getSizeDoc(conf)).getDocumentElement().getTextContent()));
      assertEquals(total, Long.parseLong(text(
          parse(info.getStorageObjectDoc(conf)).getDocumentElement(), "soSize")));
    }
  }

  @Test
  public void partitionJobPropertiesReachOnlyItsInputFormat() throws Exception
  {
    Configuration conf = new Configuration();
    conf.set("xcat.driver", "hdfs");
    String maxSize = "mapreduce.input.fileinputformat.split.maxsize";
    // The partition's job properties cap splits at 1000 bytes, so the 3000-byte big.txt gives
    // three splits of 1000.
    XCatPartInfo part = new XCatPartInfo(null, new XCatStorageHandler(
        "org.apache.hadoop.mapreduce.lib.input.TextInputFormat",
        "org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat",
        "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe"),
      locations("big.txt"), new Properties(), Collections.singletonMap(maxSize, "1000"), null);
    XCatMapreduceInfm infm = new XCatMapreduceInfm(conf, part);
    infm.computeBaseSplits();
    assertEquals(3, infm.getNumSplits());
    // The cap is applied only for this partition's input format, never written into the caller's
    // conf.
    assertNull(conf.get(maxSize));
  }

  private static Document parse(byte[] xml) throws Exception
  {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new ByteArrayInputStream(xml));
  }

  private static String text(Element parent, String tag)
  {
    // Takes the first element with the tag; a missing tag throws a NullPointerException.
    return parent.getElementsByTagName(tag).item(0).getTextContent();
  }
}
