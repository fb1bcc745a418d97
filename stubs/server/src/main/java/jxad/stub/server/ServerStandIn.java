/*
 * Stand-in for the database server, which loads the driver over JNI and cannot be had here. It
 * does the server's part of one external table scan and no more: getProvider, openJXADDescribe
 * and getInfo for every request type, then for each split of the splits document
 * openJXADReader, fetchInit, the partition keys and fetchData until the split is done, and
 * jniLog once. It prints what comes back: XML as text, Data Pump rows decoded (character columns
 * as text, the others as hex) and text mode bytes as they came.
 * The configuration directory must also be on the classpath, where Hive finds hive-site.xml.
 */
package jxad.stub.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.hadoop.loader.lib.DataPumpRowReader;
import oracle.hadoop.loader.lib.FSDataPumpReader;
import oracle.hadoop.sql.JXADDescribe;
import oracle.hadoop.sql.JXADProvider;
import oracle.hadoop.sql.JXADReader;
import oracle.hadoop.sql.xadxml.ColType;
import oracle.hadoop.sql.xadxml.DBPropertiesType;
import oracle.hadoop.sql.xadxml.XadUtils;
import oracle.hadoop.sql.xadxml.XaddocType;
import oracle.hadoop.sql.xadxml.XadtableType;
import oracle.hadoop.sql.xcat.hadoop.XCatGetSplits;
import oracle.hadoop.utils.MiscUtils;
import oracle.sql.CharacterSet;

import org.w3c.dom.NodeList;

public final class ServerStandIn
{
  private static final String SESSION_ID = "standin";
  private static final int BUFFER_SIZE = 64 * 1024;

  public static void main(String[] args) throws Throwable
  {
    // DataNucleus 3.2 in the metastore maps no types on a Java version of "17"
    System.setProperty("java.version", "1.8.0");
    if (args.length != 3) {
      System.err.println("Usage: java " + ServerStandIn.class.getName()
                         + " <configDir> <clusterName> <xaddoc file>");
      System.exit(2);
    }
    byte[] xaddoc = Files.readAllBytes(Paths.get(args[2]));
    JXADProvider provider = JXADProvider.getProvider(args[0], args[1], "1.1.0");

    JXADDescribe describe = provider.openJXADDescribe(SESSION_ID, ByteBuffer.wrap(xaddoc));
    getInfo(describe, JXADDescribe.GET_STREAM_METADATA_REQTYPE);
    byte[] context = getInfo(describe, JXADDescribe.GET_JXAD_CONTEXT_REQTYPE);
    byte[] splits = getInfo(describe, JXADDescribe.GET_SPLITS_DOC_REQTYPE);
    getInfo(describe, JXADDescribe.GET_STORAGE_OBJECT_DOC_REQTYPE);
    getInfo(describe, JXADDescribe.GET_SIZE_DOC_REQTYPE);
    byte[] rewritten = getInfo(describe, JXADDescribe.GET_XADDOC_REQTYPE);
    if (rewritten != null)
      xaddoc = rewritten;

    XaddocType doc = XadUtils.getXaddoc(new ByteArrayInputStream(xaddoc), false);
    boolean dataPump =
      XadUtils.getDataMode(doc.getXadsession()) == XadUtils.SESSION_DATAMODE_DATAPUMP;
    for (String split : splitTexts(splits)) {
      System.out.println("== split");
      JXADReader reader = provider.openJXADReader(SESSION_ID, ByteBuffer.wrap(xaddoc),
                                                  ByteBuffer.wrap(context));
      ByteBuffer out = ByteBuffer.allocateDirect(BUFFER_SIZE);
      reader.fetchInit(ByteBuffer.wrap(split.getBytes(StandardCharsets.UTF_8)), out);
      String[] keys = reader.getPartitionKeyNames();
      System.out.println("partition keys " + Arrays.toString(keys) + " values "
                         + Arrays.toString(reader.getPartitionKeyValues(keys)));
      if (dataPump)
        printRows(reader, out, doc);
      else
        printText(reader, out);
      reader.close();
    }
    describe.close();
    JXADProvider.jniLog(SESSION_ID, JXADProvider.LOG_LEVEL_INFO, "stand-in scan done");
  }

  // Calls getInfo and prints the answer: the stream metadata after its charset ID, the
  // serialized context by its size, the other documents as text.
  private static byte[] getInfo(JXADDescribe describe, int requestType) throws Throwable
  {
    byte[] info = describe.getInfo(requestType);
    System.out.println("== getInfo(" + requestType + "): "
                       + (info == null ? "null" : info.length + " bytes"));
    if (info == null || requestType == JXADDescribe.GET_JXAD_CONTEXT_REQTYPE)
      return info;
    if (requestType == JXADDescribe.GET_STREAM_METADATA_REQTYPE) {
      int charSetId = ((info[0] & 0xff) << 8) + (info[1] & 0xff);
      System.out.println("charset " + charSetId + ": " + CharacterSet.make(charSetId)
                         .toStringWithReplacement(info, 2, info.length - 2));
    } else {
      System.out.println(new String(info, StandardCharsets.UTF_8));
    }
    return info;
  }

  // The opaque split texts (sO) of the splits document
  private static List<String> splitTexts(byte[] splitsDoc) throws Exception
  {
    NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new ByteArrayInputStream(splitsDoc)).getElementsByTagName(XCatGetSplits.SO);
    List<String> texts = new ArrayList<String>();
    for (int i = 0; i < nodes.getLength(); i++)
      texts.add(nodes.item(i).getTextContent());
    return texts;
  }

  // Data Pump mode: fetches until a fetch writes nothing, then decodes the rows of all fetched
  // bytes, as a row's pieces may span two fetches.
  private static void printRows(JXADReader reader, ByteBuffer out, XaddocType doc)
    throws Throwable
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    int rejected = 0;
    for (;;) {
      int[] result = reader.fetchData();
      rejected += result[1];
      if (result[0] == 0)
        break;
      byte[] chunk = new byte[result[0]];
      out.get(0, chunk);
      bytes.write(chunk);
    }
    // the columns of the stream: the referenced ones if any, else all
    XadtableType table = doc.getXadtable();
    List<ColType> cols = new ArrayList<ColType>(table.getColList().getCol());
    if (table.getRefColList() != null && !table.getRefColList().getRefCol().isEmpty()) {
      cols.clear();
      for (String name : table.getRefColList().getRefCol())
        for (ColType col : table.getColList().getCol())
          if (col.getName().equals(name))
            cols.add(col);
    }

    DBPropertiesType db = doc.getXadsession().getDBProperties();
    Iterator<DataPumpRowReader> rows = FSDataPumpReader.iterator(bytes.toByteArray());
    while (rows.hasNext()) {
      DataPumpRowReader row = rows.next();
      StringBuilder line = new StringBuilder("row:");
      for (int i = 0; i < cols.size(); i++) {
        ColType col = cols.get(i);
        ByteBuffer value = row.getColumn(i);
        line.append(' ').append(col.getName()).append('=');
        if (value == null) {
          line.append("NULL");
          continue;
        }
        byte[] b = new byte[value.remaining()];
        value.get(b);
        int type = col.getDataType();
        if (type == 1 || type == 96 || type == 112) // VARCHAR2, CHAR, CLOB
          line.append('"').append(CharacterSet.make(col.getCharSetForm() == 2
                                                    ? db.getNCharSetID() : db.getCharSetID())
                                  .toStringWithReplacement(b, 0, b.length)).append('"');
        else
          line.append(MiscUtils.toUpperHexString(b));
      }
      System.out.println(line);
    }
    System.out.println("rejected rows: " + rejected);
  }

  // Text mode: prints the bytes as they came. A split holds the rows that start after its first
  // byte, up to and including the byte after its last one (row end bit), and the file's first
  // split the row at offset 0 too. So a split that does not start the file skips up to its first
  // newline, and its last row is completed up to the first newline after its last byte; the end
  // of input bit ends the split.
  private static void printText(JXADReader reader, ByteBuffer out) throws Throwable
  {
    boolean first = true, skipRow = false, pastSplitEnd = false, done = false;
    while (!done) {
      int[] result = reader.fetchData();
      int status = result[1];
      System.out.println("-- fetch: " + result[0] + " bytes, status " + status
                         + ", split's last byte at " + result[2]);
      byte[] b = new byte[result[0]];
      out.get(0, b);
      int from = 0, to = b.length;
      if (first)
        skipRow = (status & JXADReader.SPLIT_STATUS_BOF) == 0;
      first = false;
      if (skipRow) {
        int nl = indexOfNewline(b, 0);
        skipRow = nl < 0;
        from = skipRow ? to : nl + 1;
        if ((status & JXADReader.SPLIT_STATUS_EOS) != 0 && (skipRow || from > result[2] + 1))
          break;
      }
      if ((status & JXADReader.SPLIT_STATUS_EOS) != 0 || pastSplitEnd) {
        int nl = indexOfNewline(b, Math.max(from, pastSplitEnd ? 0 : result[2] + 1));
        pastSplitEnd = true;
        if (nl >= 0) {
          to = nl + 1;
          done = true;
        }
      }
      System.out.write(b, from, to - from);
      System.out.flush();
      if ((status & JXADReader.SPLIT_STATUS_EOF) != 0)
        done = true;
    }
  }

  private static int indexOfNewline(byte[] b, int from)
  {
    for (int i = from; i < b.length; i++)
      if (b[i] == '\n')
        return i;
    return -1;
  }
}
