/*
 * Holds the shared string keys and class names for XCat. It lists configuration property names,
 * the choice between the Hive and HDFS drivers, and, for each supported storage format, its short
 * keyword together with its input format, output format and SerDe class names. It also holds the
 * DDL keywords and the limit on field name length.
 */
package oracle.hadoop.sql.xcat.common;

//XCat constants file
public final class XCatConstants {
  /**
   * The private constructor means the class only holds static constants and is never instantiated.
   */
  private XCatConstants() {
  }
    
  /**
   * This configuration key selects a driver, and its expected values are the two constants that
   * follow.
   */
  public static final String  XCAT_DRIVER_TYPE      = "xcat.driver";

  public static final String  XCAT_HDFS_DRIVER = "hdfs";

  public static final String  XCAT_HIVE_DRIVER = "hive";

  public static final String  XCAT_SCHEMA = "xcat.table.schema"; 
    
  public static final String  XCAT_TABLE = "xcat.table.name"; 
    
  /**
   * These are configuration property names, not values, and callers look them up in a Properties
   * or Configuration.
   */
  public static final String XCAT_HDFS_RCFILE_SERDE_PARM = 
    "com.oracle.bigdata.conf.default.hdfs.rcfile.serde"; 
  
  public static final String XCAT_SPLITS_REORDER_PARM = 
    "com.oracle.bigdata.conf.default.splits.reorder";

  //xcat constants
  public static final String TEXTFILE = "textfile";

  public static final String TEXTFILE_INPUT =
      "org.apache.hadoop.mapred.TextInputFormat";
    
  /**
   * The text format has two input classes, one for the older mapred API and one for the newer
   * mapreduce API.
   */
  public static final String MAPREDUCE_TEXTFILE_INPUT =
      "org.apache.hadoop.mapreduce.lib.input.TextInputFormat";

  public static final String TEXTFILE_OUTPUT =
      "org.apache.hadoop.hive.ql.io.IgnoreKeyTextOutputFormat";

  public static final String LAZYSIMPLESERDE =
    "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe";

  public static final String SEQUENCEFILE = "sequencefile";

  public static final String SEQUENCEFILE_INPUT =
      "org.apache.hadoop.mapred.SequenceFileInputFormat";

  public static final String SEQUENCEFILE_OUTPUT =
      "org.apache.hadoop.mapred.SequenceFileOutputFormat";

  public static final String RCFILE = "rcfile";

  public static final String RCFILE_INPUT =
      "org.apache.hadoop.hive.ql.io.RCFileInputFormat";

  public static final String RCFILE_OUTPUT =
      "org.apache.hadoop.hive.ql.io.RCFileOutputFormat";

  /**
   * RCFile has two SerDe choices, the columnar one and the lazy binary columnar one.
   */
  public static final String COLUMNAR_SERDE =
      "org.apache.hadoop.hive.serde2.columnar.ColumnarSerDe";

  public static final String LAZYBINARY_COLUMNAR_SERDE =
      "org.apache.hadoop.hive.serde2.columnar.LazyBinaryColumnarSerDe";

  public static final String ORCFILE = "orc";

  public static final String ORCFILE_INPUT =
      "org.apache.hadoop.hive.ql.io.orc.OrcInputFormat";

  public static final String ORCFILE_OUTPUT =
      "org.apache.hadoop.hive.ql.io.orc.OrcOutputFormat";

  public static final String ORCFILE_SERDE =
      "org.apache.hadoop.hive.ql.io.orc.OrcSerde";

  public static final String PARQUET = "parquet";

  public static final String PARQUET_INPUT =
           "org.apache.hadoop.hive.ql.io.parquet.MapredParquetInputFormat";

  public static final String PARQUET_OUTPUT =
           "org.apache.hadoop.hive.ql.io.parquet.MapredParquetOutputFormat";

  public static final String PARQUET_SERDE =
           "org.apache.hadoop.hive.ql.io.parquet.serde.ParquetHiveSerDe";

  /**
   * These keywords end with a space, so any match against them must include that trailing space.
   */
  public static final String INPUTFORMAT_KEYWORD =
      "inputformat ";

  public static final String SERDE_KEYWORD =
      "serde ";

  public static final String DELIMITED_KEYWORD =
      "delimited ";

  /**
   * The default stored-as value is the same string as TEXTFILE, so a table with no file format is
   * treated as a text file.
   */
  public static final String XCAT_HDFS_DEFAULT_STORED_AS = "textfile";

  /**
   * This is the maximum field name length; ErrorType has ERROR_FIELD_NAME_LEN for a name that
   * exceeds a length.
   */
  public static final int XCAT_MAX_FIELDNAME_LEN = 128;      
}
