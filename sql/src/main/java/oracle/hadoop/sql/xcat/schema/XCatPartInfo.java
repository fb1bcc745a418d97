/*
 * Describes one partition of a catalog table, or the whole table when it is unpartitioned. The
 * partition values, the SerDe properties and the id are set after construction. Only class names
 * are kept, not the storage handler itself, so the object stays serializable; an
 * XCatStorageHandler is recorded as no handler, since XCatHiveUtil rebuilds it from the format and
 * SerDe names. CSerdeParams holds the delimiters that the C reader needs.
 */
package oracle.hadoop.sql.xcat.schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.hadoop.sql.xcat.common.XCatConstants;
import oracle.hadoop.sql.xcat.common.XCatStorageHandler;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.ql.metadata.HiveStorageHandler;
import org.apache.hadoop.hive.serde.serdeConstants;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe;

public class XCatPartInfo implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final XCatSchema partitionSchema;

  private final String storageHandlerClassName;

  private final String inputFormatClassName;

  private final String outputFormatClassName;

  private final String serdeClassName;

  private final List<String> location;

  private final Properties properties;

  private final Map<String, String> jobProperties;

  private final XCatTableInfo tableInfo;

  /**
   * Partition key name to value; empty for an unpartitioned table.
   */
  private Map<String, String> partitionValues = new HashMap<String, String>();

  private Properties serDeProperties;

  private int partitionId;

  public XCatPartInfo(XCatSchema aPartitionSchema,
                      HiveStorageHandler aStorageHandler,
                      List<String> aLocation,
                      Properties aProperties,
                      Map<String, String> aJobProperties,
                      XCatTableInfo aTableInfo)
  {
    partitionSchema = aPartitionSchema;
    storageHandlerClassName = (aStorageHandler instanceof XCatStorageHandler)
                              ? null : aStorageHandler.getClass().getName();
    inputFormatClassName = aStorageHandler.getInputFormatClass().getName();
    outputFormatClassName = aStorageHandler.getOutputFormatClass().getName();
    serdeClassName = aStorageHandler.getSerDeClass().getName();
    // The lists and maps are copied so that the caller's collections, whatever their kind, are
    // neither shared nor required to be serializable.
    location = new ArrayList<String>(aLocation);
    properties = aProperties;
    jobProperties = new HashMap<String, String>(aJobProperties);
    tableInfo = aTableInfo;
  }

  public int getPartitionId()
  {
    return partitionId;
  }

  public void setPartitionId(int aPartitionId)
  {
    partitionId = aPartitionId;
  }

  public List<String> getLocation()
  {
    return location;
  }

  public String getInputFormatClassName()
  {
    return inputFormatClassName;
  }

  public String getOutputFormatClassName()
  {
    return outputFormatClassName;
  }

  public String getSerdeClassName()
  {
    return serdeClassName;
  }

  /**
   * Null when the partition is read through its formats and SerDe without a storage handler.
   */
  public String getStorageHandlerClassName()
  {
    return storageHandlerClassName;
  }

  public Map<String, String> getJobProperties()
  {
    return jobProperties;
  }

  public Properties getSerDeProperties()
  {
    return serDeProperties;
  }

  public void setSerDeProperties(Properties aSerDeProperties)
  {
    serDeProperties = aSerDeProperties;
  }

  public void setPartitionValues(Map<String, String> aPartitionValues)
  {
    partitionValues = new HashMap<String, String>(aPartitionValues);
  }

  /**
   * Returns null when the name is not a partition key.
   */
  public String getPartitionValue(String aKey)
  {
    return partitionValues.get(aKey);
  }

  /**
   * True when the partition's files are plain delimited text that can be read as raw bytes: no
   * storage handler, LazySimpleSerDe, a text input format of either Hadoop API, and no custom
   * record delimiter in the configuration (the raw reader splits records on newlines).
   */
  public boolean isCCompatible(Configuration conf)
  {
    if (storageHandlerClassName != null)
    {
      return false;
    }
    if (!XCatConstants.LAZYSIMPLESERDE.equals(serdeClassName))
    {
      return false;
    }
    if (!XCatConstants.TEXTFILE_INPUT.equals(inputFormatClassName) &&
        !XCatConstants.MAPREDUCE_TEXTFILE_INPUT.equals(inputFormatClassName))
    {
      return false;
    }
    return (conf.get("textinputformat.record.delimiter") == null);
  }

  public String toString()
  {
    return "\nXCatPartInfo{id=" + partitionId
           + " location=" + location
           + " values=" + partitionValues
           + " infm=" + inputFormatClassName
           + " outfm=" + outputFormatClassName
           + " serde=" + serdeClassName
           + " handler=" + storageHandlerClassName
           + " schema=" + partitionSchema
           + " jobProperties=" + jobProperties
           + " properties=" + properties
           + " serdeProperties=" + serDeProperties + "}";
  }

  /**
   * The delimiters and escape character that LazySimpleSerDe would use for a set of SerDe
   * properties: field, collection item and map key separators, the line delimiter, and the escape
   * character when one is set.
   */
  public static class CSerdeParams implements Serializable
  {
    private static final long serialVersionUID = 1L;

    private final byte fieldDelimiter;

    private final byte collectionDelimiter;

    private final byte mapKeyDelimiter;

    private final byte lineDelimiter;

    private final boolean escaped;

    private final byte escapeChar;

    private CSerdeParams(byte aFieldDelimiter,
                         byte aCollectionDelimiter,
                         byte aMapKeyDelimiter,
                         byte aLineDelimiter,
                         boolean aEscaped,
                         byte aEscapeChar)
    {
      fieldDelimiter = aFieldDelimiter;
      collectionDelimiter = aCollectionDelimiter;
      mapKeyDelimiter = aMapKeyDelimiter;
      lineDelimiter = aLineDelimiter;
      escaped = aEscaped;
      escapeChar = aEscapeChar;
    }

    /**
     * Reads the delimiters the way LazySimpleSerDe does, defaults included (^A, ^B, ^C and
     * newline). Returns null for null properties or properties that LazySimpleSerDe rejects.
     */
    public static CSerdeParams getCSerdeParams(Properties serdeProperties,
                                               Configuration conf)
    {
      if (serdeProperties == null)
      {
        return null;
      }
      LazySimpleSerDe.SerDeParameters params;
      try
      {
        params = LazySimpleSerDe.initSerdeParams(conf, serdeProperties,
                                                 XCatConstants.LAZYSIMPLESERDE);
      }
      catch (SerDeException e)
      {
        return null;
      }
      byte[] separators = params.getSeparators();
      byte lineDelimiter =
        LazySimpleSerDe.getByte(serdeProperties.getProperty(serdeConstants.LINE_DELIM),
                                (byte) '\n');
      return new CSerdeParams(separators[0],
                              separators[1],
                              separators[2],
                              lineDelimiter,
                              params.isEscaped(),
                              params.getEscapeChar());
    }

    /**
     * True when both give the same delimiters and the same escaping.
     */
    public static boolean isCCompatible(CSerdeParams a, CSerdeParams b)
    {
      return a.fieldDelimiter == b.fieldDelimiter
             && a.collectionDelimiter == b.collectionDelimiter
             && a.mapKeyDelimiter == b.mapKeyDelimiter
             && a.lineDelimiter == b.lineDelimiter
             && a.escaped == b.escaped
             && (!a.escaped || a.escapeChar == b.escapeChar);
    }

    public byte getFieldDelimiter()
    {
      return fieldDelimiter;
    }

    public byte getCollectionDelimiter()
    {
      return collectionDelimiter;
    }

    public byte getMapKeyDelimiter()
    {
      return mapKeyDelimiter;
    }

    public byte getLineDelimiter()
    {
      return lineDelimiter;
    }

    public boolean isEscaped()
    {
      return escaped;
    }

    public byte getEscapeChar()
    {
      return escapeChar;
    }
  }
}
