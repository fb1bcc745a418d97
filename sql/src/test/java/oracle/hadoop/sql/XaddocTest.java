/*
 * An xaddoc is parsed from a buffer (with and without schema validation), read by
 * JXADBase._open and XadUtils, written back, and its access parameters are filtered into a Hadoop
 * Configuration by prop_list / prop_mod.
 */
package oracle.hadoop.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.xml.bind.UnmarshalException;

import oracle.hadoop.sql.nio.ByteBufferInputStream;
import oracle.hadoop.sql.nio.ByteBufferOutputStream;
import oracle.hadoop.sql.xadxml.XadUtils;
import oracle.hadoop.sql.xadxml.XaddocType;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

public class XaddocTest {

  /** An xaddoc with two columns C1, C2; a null dataMode leaves the DataMode element out. */
  static String xaddoc(String driver, String dataMode, String... props) {
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><xaddoc><xadsession><DriverType>")
        .append(driver).append("</DriverType>");
    if (dataMode != null) {
      sb.append("<DataMode>").append(dataMode).append("</DataMode>");
    }
    sb.append("<AccessParamList>");
    // props is read as name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException on
    // the last name.
    for (int i = 0; i < props.length; i += 2) {
      sb.append("<AccessParam><Prop>").append(props[i]).append("</Prop><Val>")
        .append(props[i + 1]).append("</Val></AccessParam>");
    }
    return sb.append("</AccessParamList></xadsession><xadtable><Schema>S</Schema><Name>T</Name>")
        .append("<ColList><Col><Name>C1</Name><DataType>1</DataType></Col>")
        .append("<Col><Name>C2</Name><DataType>2</DataType></Col></ColList></xadtable></xaddoc>")
        .toString();
  }

  static XaddocType parse(String xml, boolean validate) throws Exception {
    return XadUtils.getXaddoc(in(xml), validate);
  }

  static InputStream in(String xml) {
    return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
  }

  /** Opens the xaddoc as the describe and reader objects do. */
  static JXADBase open(Properties cluster, XaddocType doc) throws Exception {
    // The tests read dataMode, accessParams and getConf only after _open has run on the document.
    JXADBase base = new JXADBase(cluster, null, null, doc);
    base._open();
    return base;
  }

  @Test
  public void xaddocFromBufferIsOpenedAndItsParametersFiltered() throws Exception {
    Properties cluster = new Properties();
    cluster.setProperty(XadUtils.JXAD_VALIDATE_XML, "true");
    // Filter list for copying access parameters: the entries "mapreduce." and "hive.exec".
    cluster.setProperty(XadUtils.PROP_LIST, "mapreduce.,hive.exec");
    // Five parameters. hive.exec.parallel and mapreduce.job.queuename reach the Configuration.
    // hive.execution.engine does not, even though its text begins with "hive.exec", so the entries
    // are not matched as plain string prefixes. other.name and colmap are not copied either.
    String xml = xaddoc("HDFS", "1",
        "hive.exec.parallel", "true", "hive.execution.engine", "tez",
        "mapreduce.job.queuename", "q1", "other.name", "x",
        "com.oracle.bigdata.colmap", "{\"col\":\"C1\",\"field\":\"f1\"}");
    // the stream covers the buffer from its position to its limit
    byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
    ByteBuffer buf = ByteBuffer.allocate(bytes.length + 10);
    // 4 junk bytes, then the document, in a buffer 10 bytes longer than the document. flip sets
    // the limit to 4 + length, and position(4) skips the junk, so the stream must stop at the
    // limit, not at capacity.
    buf.put(new byte[] {'j', 'u', 'n', 'k'}).put(bytes).flip().position(4);

    XaddocType doc = XadUtils.getXaddoc(new ByteBufferInputStream(buf), cluster);
    assertTrue(XadUtils.isHDFSDriver(doc));
    assertFalse(XadUtils.isHiveDriver(doc));
    JXADBase base = open(cluster, doc);
    assertEquals(XadUtils.SESSION_DATAMODE_DATAPUMP, base.dataMode);
    // All five parameters stay in accessParams, whichever ones the filter lets into the
    // Configuration.
    assertEquals(5, base.accessParams.size());

    Configuration conf = base.getConf();
    assertEquals("true", conf.get("hive.exec.parallel"));
    assertEquals("q1", conf.get("mapreduce.job.queuename"));
    assertNull(conf.get("hive.execution.engine"));
    assertNull(conf.get("other.name"));
    assertNull(conf.get("com.oracle.bigdata.colmap"));

    // written back, it reads the same
    XaddocType again = parse(new String(XadUtils.marshallXaddoc(doc), StandardCharsets.UTF_8), true);
    assertEquals(base.accessParams, XadUtils.getAccessParameters(again.getXadsession()));
    assertEquals("T", again.getXadtable().getName());
    assertEquals(2, again.getXadtable().getColList().getCol().get(1).getDataType());
  }

  @Test
  public void missingRequiredElementIsRefusedOnlyWhenValidating() throws Exception {
    // A null data mode leaves DataMode out, which the schema treats as required.
    String xml = xaddoc("HIVE", null);
    try {
      parse(xml, true);
      fail("validation accepted a missing DataMode");
    } catch (UnmarshalException expected) {
    }
    // Without validation the same document parses, and getDataMode reports INVALID rather than
    // throwing.
    XaddocType doc = parse(xml, false);
    assertTrue(XadUtils.isHiveDriver(doc));
    assertEquals(XadUtils.SESSION_DATAMODE_INVALID, XadUtils.getDataMode(doc.getXadsession()));
    try {
      // _open is where a missing data mode is rejected, with the element path in the message.
      open(new Properties(), doc);
      fail("opened a session without data mode");
    } catch (JXADException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("/xaddoc/xadsession/DataMode"));
    }
    // an unknown driver is refused by the schema
    try {
      parse(xaddoc("JDBC", "1"), true);
      fail("validation accepted an unknown driver");
    } catch (UnmarshalException expected) {
    }
  }

  @Test
  public void dataModeValues() throws Exception {
    // "2" maps to text mode. "abc" and "3" pass schema validation but map to INVALID, as does a
    // null session.
    assertEquals(XadUtils.SESSION_DATAMODE_TEXT,
        XadUtils.getDataMode(parse(xaddoc("HDFS", "2"), true).getXadsession()));
    assertEquals(XadUtils.SESSION_DATAMODE_INVALID,
        XadUtils.getDataMode(parse(xaddoc("HDFS", "abc"), true).getXadsession()));
    assertEquals(XadUtils.SESSION_DATAMODE_INVALID,
        XadUtils.getDataMode(parse(xaddoc("HDFS", "3"), true).getXadsession()));
    assertEquals(XadUtils.SESSION_DATAMODE_INVALID, XadUtils.getDataMode(null));
    assertFalse(XadUtils.isHDFSDriver(null));
  }

  @Test
  public void propModPassesAllButReservedNamesAndNoListPassesNothing() throws Exception {
    Properties access = new Properties();
    access.setProperty("any.name", "1");
    access.setProperty("com.oracle.bigdata.tablename", "t");
    Properties sys = new Properties();
    Configuration conf = new Configuration(false);
    // With neither PROP_MOD nor PROP_LIST set in sys, no access parameter is copied.
    XadUtils.copyAccessParametersToConf(access, sys, conf);
    assertNull(conf.get("any.name"));

    // "TRUE" is accepted, so the boolean parse ignores case. Every name is then copied except
    // com.oracle.bigdata.tablename.
    sys.setProperty(XadUtils.PROP_MOD, "TRUE");
    XadUtils.copyAccessParametersToConf(access, sys, conf);
    assertEquals("1", conf.get("any.name"));
    assertNull(conf.get("com.oracle.bigdata.tablename"));

    // "yes" is not a boolean value here and throws, instead of being read as false.
    sys.setProperty(XadUtils.PROP_MOD, "yes");
    try {
      XadUtils.copyAccessParametersToConf(access, sys, conf);
      fail("accepted prop_mod=yes");
    } catch (XadUtils.BooleanParseException expected) {
    }
  }

  @Test
  public void byteBufferStreamsWorkOnTheBufferItself() throws Exception {
    ByteBuffer in = ByteBuffer.wrap(new byte[] {1, (byte) 0xff, 3, 4});
    // The stream sees only bytes 1 and 2 of the array: 0xff and 3.
    in.position(1).limit(3);
    ByteBufferInputStream bis = new ByteBufferInputStream(in);
    // The byte is returned unsigned: 0xff reads as 255, not -1.
    assertEquals(0xff, bis.read());
    byte[] rest = new byte[4];
    // Four bytes are requested but only one remains before the limit, so 1 is returned, and the
    // next read gives -1.
    assertEquals(1, bis.read(rest, 0, 4));
    assertEquals(-1, bis.read());

    // the writer's byte count is the buffer's position, as the data pump reader reads it
    ByteBuffer out = ByteBuffer.allocate(16);
    DataOutputStream dos = new DataOutputStream(new ByteBufferOutputStream(out));
    dos.writeInt(7);
    dos.write(new byte[] {9, 9});
    // Writes advance the buffer's own position: 4 bytes for the int plus 2, giving 6; the int
    // reads back as 7 from offset 0.
    assertEquals(6, out.position());
    assertEquals(7, out.getInt(0));
  }
}
