/*
 * Holds a serializable description of one catalog table: its database and table names, table info,
 * a partition filter, the partition list and free-form properties. Custom serialization writes the
 * default fields first and then the partition list as a separate deflate-compressed object stream;
 * readObject reads them back in the same order. The filter is transient and writeObject does not
 * write it, so it is null after deserialization. The split methods build an XCatGetSplits from a
 * Hadoop Configuration. getSplitsDoc computes full splits and reorders them, while getSizeDoc and
 * getStorageObjectDoc compute splits without coordinates. The static log helpers write only at
 * debug level.
 */
package oracle.hadoop.sql.xcat;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import oracle.hadoop.sql.nio.ByteBufferInputStream;
import oracle.hadoop.sql.xcat.common.ErrorType;
import oracle.hadoop.sql.xcat.common.XCatException;
import oracle.hadoop.sql.xcat.common.XCatUtil;
import oracle.hadoop.sql.xcat.hadoop.XCatGetSplits;
import oracle.hadoop.sql.xcat.schema.XCatFieldSchema;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.sql.xcat.schema.XCatSchema;
import oracle.hadoop.sql.xcat.schema.XCatStorerInfo;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.api.Partition;

public class XCatInfo implements Serializable  {

  protected static final long serialVersionUID = 1L;
  private final static Log LOG = LogFactory.getLog(XCatInfo.class);

  // header fields
  protected final String databaseName;
  /**
   * Unlike databaseName, a null table name is kept as null.
   */
  protected final String tableName;

  // fields loaded from metastore

  protected XCatTableInfo tableInfo;

  // The following two fields are skipped by default serialization;
  // the partitions are written in compressed form

  protected transient String filter;
  /**
   * Each element's position is expected to equal its partition id; getPartitionInfo relies on
   * this.
   */
  protected transient List<XCatPartInfo> partitions;

  /**
   * Never null after construction, and it is written by default serialization, unlike filter and
   * partitions.
   */
  protected Properties properties;

  @Override
  public String toString() {
    // Each part is appended with string concatenation. For example, database "default", table "t"
    // and no filter give "XCatInfo{header{default.t}{filter=null}" followed by the remaining
    // parts. Partition strings are joined with no separator.
    String retstr = "XCatInfo{header{" + databaseName + "." + tableName + "}";
    if (null != filter) {
      retstr += ("filter{" + filter + "}");
    } else {
      retstr += ("{filter=null}");
    }
    if (null != properties) {
      retstr += ("\npropperties{" + properties.toString() + "}");
    } else {
      retstr += (":properties=null");
    }

    if (null != tableInfo) {
      retstr += ("\ntableinfo{" + tableInfo.toString() + "}");
    } else {
      retstr += (":tableInfo=null");
    }

    // and don't forget to dump the partitions
    if (null != partitions) {
      retstr += "\npartitions{";
      for (XCatPartInfo partInfo : partitions) {
        retstr += ("" + partInfo.toString());
      }
      retstr += "}";

    } else {
      retstr += (":partitions=null");
    }

    retstr += "}";
    return (retstr);
  }

  /**
   * Factory that applies the same null defaults as the constructor.
   */
  public static XCatInfo create(final String dbName,
      final String tblName,
      final String partFilter,
      final Properties catProps) {
    return (new XCatInfo(dbName, tblName, partFilter, catProps));
  }

  /**
   * @param dbName database name, or null for "default"
   */
  public XCatInfo(final String dbName, final String tblName, final String partFilter,
      final Properties properties) {
    // Database name defaults to "default" when null
    this.databaseName = (dbName == null) ? "default" : dbName;
    this.tableName = tblName;
    // A null filter is allowed; toString shows it as "{filter=null}".
    this.filter = partFilter; // null OK
    this.properties = (properties == null) ? new Properties() : properties;
  }

  /**
   * Returns name of the XCAT database. 
   */
  public String getDatabaseName() {
    return databaseName;
  }

  /**
   * Returns name of the XCAT table. 
   */
  public String getTableName() {
    return tableName;
  }

  /**
   * Returns the xcat table info
   */
  public XCatTableInfo getTableInfo() {
    return tableInfo;
  }

  /**
   * Sets the xcat table info
   */
  public void setTableInfo(final XCatTableInfo xcatTblInfo) {
    this.tableInfo = xcatTblInfo;
  }

  /**
   * Returns input filter. The filter applies to the XCAT partitions
   */
  public String getFilter() {
    return filter;
  }

  public List<XCatPartInfo> getPartitions() {
    return partitions;
  }

  public XCatPartInfo getPartitionInfo(final int iPartId) throws XCatException {
    // Looks the partition up by list position and then checks that its stored id matches. For
    // example, asking for 3 and finding id 2 at index 3 throws. An out-of-range index fails in
    // List.get before that check.
    XCatPartInfo partInfo = partitions.get(iPartId);
    if (partInfo.getPartitionId() != iPartId) {
      throw new XCatException(
          "getPartitionInfo: mismatched partition "
          + iPartId
          + " vs. "
          + partInfo.getPartitionId());
    }
    return (partInfo);
  }

  public void setPartitions(final List<XCatPartInfo> partitions) {
    this.partitions = partitions;
  }

  public Properties getProperties() {
    return properties;
  }

  /*
   * Serialization note: tables can have many partitions, so the serialized
   * partition info can be large. The partition list is therefore written
   * compressed after the default serialized fields.
   * 
   * @param out is the object outputstream
   * @throws IOException
   */
  private void writeObject(final java.io.ObjectOutputStream out) throws IOException {

    // Writes databaseName, tableName, tableInfo and properties.
    out.defaultWriteObject(); // the partitions are transient and not written by defaultWriteObject

    // Compress the partitions 
    Deflater def = new Deflater(Deflater.BEST_COMPRESSION);
    // A nested ObjectOutputStream over the deflater writes its own stream header, which the
    // ObjectInputStream in readObject expects. BEST_COMPRESSION trades speed for size.
    ObjectOutputStream cout =
        new ObjectOutputStream(new DeflaterOutputStream(out, def));
    cout.writeObject(partitions);
    // Closing the nested stream finishes the deflate data, so the compressed bytes are complete
    // when this method returns.
    cout.close();
    // The stream does not end a Deflater it was given, so its native memory is freed here.
    def.end();

  }

  private void readObject(final java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {

    // The order must mirror writeObject: the default fields first, then the inflated object stream
    // holding the partitions.
    in.defaultReadObject();
    // The outer stream stays open, so the Inflater is ended here instead of by a close.
    Inflater inf = new Inflater();
    ObjectInputStream cin =
        new ObjectInputStream(new InflaterInputStream(in, inf));
    // Unchecked cast; the result is null if a null list was written.
    partitions = (List<XCatPartInfo>)cin.readObject();
    inf.end();
  }

  /**
   * Generates Hadoop splits computed by Factory and returns these as a 
   * {@link XCatGetSplits get_splits object}.
   */
  public XCatGetSplits getSplits(final  Configuration hdpConf)
      throws Exception {
    // The true argument requests full splits, as opposed to getSplitLength, which passes false.
    XCatGetSplits getSplits = new XCatGetSplits(hdpConf);
    getSplits.computeSplits(this, true);
    return (getSplits);
  }

  /**
   * Generates Hadoop splits computed by Factory and returns these as an XML 
   * document serialized to a byte array.
   * @param hdpConf Hadoop conf
   */
  public byte[] getSplitsDoc( final Configuration hdpConf)
      throws XCatException {
    try {
      XCatGetSplits getSplits = getSplits(hdpConf);
      // getSplits alone does not reorder; only this document path calls reorderSplits before
      // producing the bytes.
      getSplits.reorderSplits();
      return (getSplits.getSplitsDoc());
    } catch (Exception e) {
      // Any failure, whether from computing, reordering or encoding, is reported under one error
      // type.
      throw new XCatException(ErrorType.ERROR_GET_SPLITS_DOC, e);
    }
  }

  /**
  * Generates Hadoop splits computed by Factory but without filenames or split coordinates
  * These can be used to lookup the cooridantes of the previously generated splits later 
  * using getStorageObjectDoc
  * 
   * @param hdpConf Hadoop conf
   * @return
   * @throws Exception
   */

  public XCatGetSplits getSplitLength( final Configuration hdpConf)
      throws Exception {
    XCatGetSplits getSplits = new XCatGetSplits(hdpConf);
    // The false argument computes splits without file names or coordinates; the two document
    // methods below both start from this.
    getSplits.computeSplits(this, false);
    return (getSplits);
  }

  /**
   * Return the split lengths only a byte array of the xml encoding of the split sizes
   * 
   * @param hdpConf
   * @return
   * @throws XCatException
   */
  public byte[] getSizeDoc( final Configuration hdpConf)
      throws XCatException {
    try {
      XCatGetSplits getSplits = getSplitLength(hdpConf);
      // Only the split sizes are encoded, not their locations.
      return (getSplits.getSizeDoc());
    } catch (Exception e) {
      throw new XCatException(ErrorType.ERROR_GET_SIZE_DOC, e);
    }

  }

  /**
   * Returns file split coordinates for files. 
   * Requires the output of getSplitLength and returns the same information as getSplits would
   * presuming nothing changed to the hdfs files in between
   * 
   * @param hdpConf
   * @return
   * @throws XCatException
   */
  public byte[] getStorageObjectDoc( final Configuration hdpConf)
      throws XCatException {
    try {
      // Split lengths are recomputed on every call rather than taken from an earlier getSizeDoc
      // result.
      XCatGetSplits getSplits = getSplitLength(hdpConf);
      return getSplits.getStgObjDoc();
    } catch (Exception e) {
      throw new XCatException(ErrorType.ERROR_GET_STG_DOC, e);
    }

  }

  /*
   * Serializes this object to a byte array
   */
  public byte[] getSerializedInfo() throws IOException {
    return (XCatUtil.serialize(this));
  }

  public static XCatInfo getDeSerializedInfo(final byte[] xcatInfoB) throws IOException {
    // The bytes must hold an XCatInfo, otherwise the cast throws ClassCastException.
    XCatInfo xcatInfo = (XCatInfo)XCatUtil.deserialize(xcatInfoB);
    if ((LOG != null) && LOG.isDebugEnabled()) {
      LOG.debug("getDeSerializedInfo xcatInfo=" + xcatInfo.toString());
    }
    return (xcatInfo);
  }

  /**
   * Recreate serialized and compressed info 
   * @param inbuf The ByteBufferInputStream containing the serialized and compressed XCatInfo
   * @return The XCatInfo
   * @throws IOException
   * @throws ClassNotFoundException 
   */
  public static XCatInfo getDeSerializedInfo(final ByteBufferInputStream inbuf) throws IOException, ClassNotFoundException {

    // Check for no data
    if (null == inbuf) {
      // A missing stream yields null rather than an exception, so callers must check the result.
      return (null);
    }

    // Reading through Java serialization invokes readObject, which also inflates the partition
    // list from the same stream.
    ObjectInputStream oin = new ObjectInputStream(inbuf);
    XCatInfo xcatInfo = (XCatInfo)oin.readObject();
    if ((LOG != null) && LOG.isDebugEnabled()) {
      LOG.debug("getDeSerializedInfo xcatInfo=" + xcatInfo.toString());
    }
    return (xcatInfo);
  }

  /**
   * Does nothing for a null schema; for each field it logs the name, type string and comment.
   */
  protected static void logSchema(final XCatSchema xcatTableSchema) {

    if ((LOG != null) && LOG.isDebugEnabled()) {
      if (null != xcatTableSchema) {
        List<XCatFieldSchema> fields = xcatTableSchema.getFieldSchema();
        LOG.debug("-----field schema----------------------");
        for (XCatFieldSchema field : fields) {
          LOG.debug("name      =" + field.getName());
          LOG.debug("type string =" + field.getTypeString());
          LOG.debug("comment   =" + field.getComment());
        }
      }
    }
  }

  protected static void logPartId( final int iPartId) {

    if ((LOG != null) && LOG.isDebugEnabled()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("-----partInfo parId =" + iPartId);
      }
    }
  }

  /**
   * Logs only the partition count, not the partitions themselves.
   */
  protected static void logParts(final List<Partition> partitions) {

    if ((LOG != null) && LOG.isDebugEnabled()) {

      if (null != partitions) {
        LOG.debug("-----XCAT PARTITIONS:-----------");
        LOG.debug("XCatInitInput: number of partitions = " + partitions.size());
      }
    }
  }

  /**
   * partZero marks an unpartitioned table that is being treated as partition 0; in that case an
   * extra line is logged before the fields.
   */
  protected static void logPartInfo(final XCatPartInfo partInfo, final boolean partZero) {

    if ((LOG != null) && LOG.isDebugEnabled()) {
      if (null != partInfo) {
        if (partZero) {
          LOG.debug("-----unpartitioned table simulated as part 0");
        }
        LOG.debug("-----partInfo fields-----");
        LOG.debug("partInfo loc   =" + partInfo.getLocation());
        LOG.debug("partInfo infm  =" + partInfo.getInputFormatClassName());
        LOG.debug("partInfo serde =" + partInfo.getSerdeClassName());
        LOG.debug("partInfo outfm =" + partInfo.getOutputFormatClassName());
        LOG.debug("partInfo stghdl=" + partInfo.getStorageHandlerClassName());
        if (null != partInfo.getSerDeProperties()) {
          LOG.debug("partInfo serdeProp=" + partInfo.getSerDeProperties().toString());
        } else {
          LOG.debug("serdeProp=NULL");
        }
      }
    }
  }

  /**
   * Logs the table's header fields, then its data schema and partition schema through logSchema.
   */
  protected void logTableInfo() {

    if ((LOG != null) && LOG.isDebugEnabled()) {
      if (null != tableInfo) {
        LOG.debug("-----XCAT TABLEINFO -----------");
        LOG.debug("schema =" + tableInfo.getSchema());
        LOG.debug("name   =" + tableInfo.getName());
        LOG.debug("owner  =" + tableInfo.getOwner());
        LOG.debug("type   =" + tableInfo.getType());
        logSchema(tableInfo.getDataSchema());
        LOG.debug("-----tableInfo partition schema--------");
        logSchema(tableInfo.getPartitionSchema());
      }
    }
  }

  /**
   * Either argument may be null; only the part for a non-null argument is skipped, and the section
   * headings are still written.
   */
  protected static void logExtractInfo(final XCatStorerInfo storerInfo,
      final Map<String, String> jobProperties) {

    if ((LOG != null) && LOG.isDebugEnabled()) {

      if (null != storerInfo) {
        LOG.debug("-----extractXCatPartInfo:storerInfo.toString()-----");
        LOG.debug(storerInfo.toString());
      }

      LOG.debug("-----extractXCatPartInfo:jobProperties from storage handler-----");
      if (null != jobProperties) {
        LOG.debug(jobProperties.toString());
      }
      LOG.debug("-----extractXCatPartInfo:parameters-----");

    }
  }

  /**
   * Logs one key from the map; a key with no entry is shown with the value "null".
   */
  protected static void logParms(final String key, final Map<String, String> jobProperties) {
    if ((LOG != null) && LOG.isDebugEnabled()) {
      if ((null != key) && (null != jobProperties)) {
        LOG.debug("key=" + key + " value=" + jobProperties.get(key));
      }
    }
  }

}
