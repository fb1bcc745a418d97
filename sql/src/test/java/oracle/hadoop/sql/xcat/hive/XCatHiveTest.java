/*
 * Creates Hive tables through a local Hive session: a partitioned table with partition p='a' plus
 * a default partition, an unpartitioned table, and a view over it, and writes a data file into
 * each partition. The tests read these tables back through XCatUtil and XCatHive and round-trip
 * the info through serialization. They also check the ERROR and ignore default-partition handling
 * modes, the refusal of a missing table and a view, and table-name parsing. One test reads every
 * record of every split through InputRecordIteratorFactory, with the partition key's value
 * attached to each record.
 */
package oracle.hadoop.sql.xcat.hive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import oracle.hadoop.loader.AbstractInputRecord;
import oracle.hadoop.loader.LazyInputRecord;
import oracle.hadoop.sql.hive.InputRecordIteratorFactory;
import oracle.hadoop.sql.xcat.XCatInfo;
import oracle.hadoop.sql.xcat.common.XCatException;
import oracle.hadoop.sql.xcat.common.XCatUtil;
import oracle.hadoop.sql.xcat.hadoop.XCatHadoopUtil;
import oracle.hadoop.sql.xcat.hadoop.XCatSplit;
import oracle.hadoop.sql.xcat.hadoop.XCatSplitInfo;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.ql.Driver;
import org.apache.hadoop.hive.ql.processors.CommandProcessorResponse;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Hive tables described through the metastore (embedded Derby, see hive-site.xml), and a
 * partitioned table read back through InputRecordIteratorFactory.
 */
public class XCatHiveTest
{
  private static final String PART = "xcat8_part";
  private static final String PLAIN = "xcat8_plain";
  private static final String VIEW = "xcat8_view";
  /**
   * An access parameter that chooses how the default partition is treated; per the test comments
   * below, the default handling is REPLACE.
   */
  private static final String HANDLING = "com.oracle.bigdata.hive.defaultPartition.handling";

  private static String defaultPartName;

  @BeforeClass
  public static void createTables() throws Exception
  {
    HiveConf hiveConf = new HiveConf(SessionState.class);
    SessionState.start(hiveConf);
    Driver hive = new Driver(hiveConf);
    // The view is dropped before the table it selects from, and all drops run before the creates,
    // so a rerun starts from an empty state.
    for (String sql : new String[] {
        "drop view if exists " + VIEW,
        "drop table if exists " + PART,
        "drop table if exists " + PLAIN,
        "create table " + PART + " (id int, name string) partitioned by (p string)"
        + " row format delimited fields terminated by ','",
        "alter table " + PART + " add partition (p='a')",
        "create table " + PLAIN + " (a int, b string)",
        "create view " + VIEW + " as select a from " + PLAIN }) {
      CommandProcessorResponse response = hive.run(sql);
      // A non-zero response code fails the setup and shows Hive's error message.
      assertEquals(response.getErrorMessage(), 0, response.getResponseCode());
    }
    defaultPartName = hiveConf.getVar(HiveConf.ConfVars.DEFAULTPARTITIONNAME);
    HiveMetaStoreClient client = new HiveMetaStoreClient(hiveConf, null);
    try {
      // appendPartition creates the partition whose value is the configured default-partition
      // name, which the DDL above does not create.
      Partition def = client.appendPartition("default", PART, Arrays.asList(defaultPartName));
      Partition a = client.getPartition("default", PART, Arrays.asList("a"));
      // Partition a gets two rows and the default partition one, giving three rows in all.
      write(a.getSd().getLocation(), "1,x\n2,y\n");
      write(def.getSd().getLocation(), "3,z\n");
    } finally {
      client.close();
    }
  }

  private static void write(String dir, String text) throws Exception
  {
    Path path = new Path(dir, "data.txt");
    // The file system comes from the path's scheme, and create overwrites any data.txt left by an
    // earlier run.
    try (OutputStream out = path.getFileSystem(new Configuration()).create(path, true)) {
      out.write(text.getBytes(StandardCharsets.UTF_8));
    }
  }

  /**
   * The values of partition key p, sorted; getPartitionInfo checks that ids follow list positions.
   */
  private static List<String> partitionValues(XCatInfo info) throws XCatException
  {
    List<String> values = new ArrayList<String>();
    for (int i = 0; i < info.getPartitions().size(); i++) {
      values.add(info.getPartitionInfo(i).getPartitionValue("p"));
    }
    Collections.sort(values);
    return values;
  }

  @Test
  public void partitionedTableInfoSurvivesSerialization() throws Exception
  {
    // Default handling is REPLACE: the default partition is kept like any other.
    XCatInfo info = XCatUtil.getInfo(null, PART, new Configuration());
    assertEquals(Arrays.asList(defaultPartName, "a"), partitionValues(info));

    // Uses database "default" here, while other tests pass null and reach the same table.
    byte[] bytes = XCatUtil.getSerializedSchemaFromHiveMeta("default", PART, new Configuration());
    XCatInfo back = XCatInfo.getDeSerializedInfo(bytes);
    assertEquals(PART, back.getTableName());
    assertEquals(partitionValues(info), partitionValues(back));
    XCatTableInfo table = back.getTableInfo();
    assertTrue(table.isPartitioned());
    assertEquals(Arrays.asList("id", "name"), table.getDataSchema().getFieldNames());
    assertEquals(Arrays.asList("p"), table.getPartitionSchema().getFieldNames());
    assertTrue(table.getField("P").isPartKey());
    assertFalse(table.getField("id").isPartKey());
    // Partition order after deserialization is not fixed, so this picks the partition whose p is
    // "a".
    XCatPartInfo part = back.getPartitions().get(0);
    if (!"a".equals(part.getPartitionValue("p"))) {
      part = back.getPartitions().get(1);
    }
    assertEquals("org.apache.hadoop.mapred.TextInputFormat", part.getInputFormatClassName());
    assertEquals("org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe", part.getSerdeClassName());
    assertNull(part.getStorageHandlerClassName());
    assertEquals(",", part.getSerDeProperties().getProperty("field.delim"));
    assertEquals("id,name", part.getSerDeProperties().getProperty("columns"));
    assertTrue(part.getLocation().get(0).endsWith(PART + "/p=a"));
    // id is a data column, not a partition key, so it has no partition value.
    assertNull(part.getPartitionValue("id"));
  }

  @Test
  public void defaultPartitionHandlingErrorAndIgnore() throws Exception
  {
    try {
      open("ERROR").getInfo();
      fail("default partition accepted under ERROR");
    } catch (XCatException e) {
      // ERROR_GET_HIVE_INFO wraps HIVE_DEFAULT_PART_VAL_ENCOUNTERED, whose message it carries.
      assertTrue(e.getMessage(), e.getMessage().startsWith("XCAT-321: "));
      assertTrue(e.getMessage(), e.getMessage().contains("XCAT-3001: "));
      assertTrue(e.getMessage(), e.getMessage().contains(defaultPartName));
    }
    // The lower-case "ignore" is accepted and drops the default partition, leaving only "a".
    XCatHive ignore = open("ignore");
    assertEquals(Arrays.asList("a"), partitionValues(ignore.getInfo()));
    ignore.close();
  }

  private static XCatHive open(String handling) throws Exception
  {
    Properties accessParams = new Properties();
    accessParams.setProperty(HANDLING, handling);
    XCatHive xcat = new XCatHive(new Configuration(), accessParams, null);
    xcat.open("default", PART);
    return xcat;
  }

  @Test
  public void unpartitionedTableIsOnePartition() throws Exception
  {
    XCatInfo info = XCatInfo.getDeSerializedInfo(
        XCatUtil.getSerializedSchemaFromHiveMeta(null, PLAIN, new Configuration()));
    XCatTableInfo table = info.getTableInfo();
    assertFalse(table.isPartitioned());
    assertEquals(Collections.emptyList(), table.getPartitionSchema().getFieldNames());
    assertEquals(1, info.getPartitions().size());
    XCatPartInfo part = info.getPartitionInfo(0);
    // An unpartitioned table is described as one partition with no key values, located at the
    // table's directory.
    assertNull(part.getPartitionValue("a"));
    assertEquals("a,b", part.getSerDeProperties().getProperty("columns"));
    assertTrue(part.getLocation().get(0).endsWith("/" + PLAIN));
  }

  @Test
  public void unknownTableAndViewAreRefused()
  {
    for (String[] c : new String[][] {
        { "xcat8_missing", "default.xcat8_missing does not exist" },
        { VIEW, "VIRTUAL_VIEW" } }) {
      try {
        XCatUtil.getInfo("default", c[0], new Configuration());
        fail(c[0] + " accepted");
      } catch (RuntimeException e) {
        // The refusal arrives as a RuntimeException, and the expected text is in its cause's
        // message.
        assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains(c[1]));
      }
    }
  }

  @Test
  public void iteratorReadsEveryRecordWithPartitionValues() throws Exception
  {
    Configuration conf = new Configuration();
    XCatInfo info = XCatInfo.getDeSerializedInfo(
        XCatUtil.getSerializedSchemaFromHiveMeta(null, PART, conf));
    // getSerializedSchemaFromHiveMeta set xcat.driver on conf, as computeSplits needs.
    List<String> rows = new ArrayList<String>();
    // Each split's opaque string is decoded, and its partition id selects the matching partition
    // info for the iterator.
    for (XCatSplitInfo splitInfo : info.getSplits(conf).getXCatSplitInfo()) {
      XCatSplit split = XCatHadoopUtil.getXCatSplit(ByteBuffer.wrap(
          splitInfo.getOpaqueSplit().getBytes(StandardCharsets.US_ASCII)));
      // Each iterator gets its own copy of conf and asks for the partition key p as well as the
      // data columns.
      Iterator<AbstractInputRecord> records = InputRecordIteratorFactory.newIterator(
          new Properties(), new Configuration(conf), info.getTableInfo(),
          info.getPartitionInfo(split.getPartitionId()), split, false,
          new String[] { "id", "name", "p" });
      while (records.hasNext()) {
        AbstractInputRecord record = records.next();
        assertTrue(record instanceof LazyInputRecord);
        // The p value does not come from the data files; it comes from the split's partition.
        rows.add(record.get("id").getValue() + "," + record.get("name").getValue() + ","
                 + record.get("p").getValue());
      }
    }
    Collections.sort(rows);
    // REPLACE handling reads the default partition's value as null.
    assertEquals(Arrays.asList("1,x,a", "2,y,a", "3,z,null"), rows);
  }

  @Test
  public void parseOutTableNameDefaultsTheDatabase() throws Exception
  {
    // Surrounding spaces are trimmed, and a name without a database part gets "default".
    assertArrayEquals(new String[] { "db1", "t1" }, XCatHiveCompiler.parseOutTableName(" db1.t1 "));
    assertArrayEquals(new String[] { "default", "t2" }, XCatHiveCompiler.parseOutTableName("t2"));
    for (String bad : new String[] { null, "  ", "a.b.c" }) {
      try {
        XCatHiveCompiler.parseOutTableName(bad);
        fail(bad + " accepted");
      } catch (XCatException e) {
        // A three-part name yields XCAT-2000, while null and blank names yield XCAT-2002.
        assertTrue(e.getMessage(), e.getMessage().startsWith("a.b.c".equals(bad) ? "XCAT-2000" : "XCAT-2002"));
      }
    }
  }
}
