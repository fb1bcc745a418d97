/*
 * Defines the abstract base for table catalogs, which keeps a Hadoop Configuration together with
 * two Properties sets: cluster properties and access parameters. Subclasses supply open, close and
 * getInfo. The table name, schema name and driver are read back from keys in the Configuration.
 * init reads two flags from the Properties and writes them into that same Configuration, so code
 * that reads the Configuration later sees them. init therefore needs a non-null Configuration and
 * must run after construction.
 */
package oracle.hadoop.sql.xcat;

import java.util.Properties;

import oracle.hadoop.sql.xadxml.XadUtils;
import oracle.hadoop.sql.xcat.common.ErrorType;
import oracle.hadoop.sql.xcat.common.XCatException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;

/**
 * 
 * Base class for all table catalog classes.
 *
 */
public abstract class XCat extends Configured {
  private static final Log LOG = LogFactory.getLog(XCat.class);

  /**
   * Never null after construction, because an empty Properties replaces a null argument; the
   * caller's object is held by reference, so the caller and subclasses share its changes.
   */
  protected final Properties clusterProperties;
  protected final Properties accessParams;

  /**
   * Constructor for XCat
   * @param hdpConf as a configuration
   * @param accessParms access parameters as java.util.Properties
   * @param clusterProps cluster properties as java.util.Properties.
   */
  protected XCat(
      final Configuration hdpConf,
      final Properties accessParms,
      final Properties clusterProps) {
    // Configured keeps this Configuration for getConf(); it may be null here, but init rejects
    // that case with ERROR_NO_CONF.
    super(hdpConf);

    // Mutable properties
    clusterProperties = (null != clusterProps) ? clusterProps : new Properties();
    accessParams = (null != accessParms) ? accessParms : new Properties();

    // The null check keeps toString from running on a missing Configuration, and the debug check
    // skips building the message when it would not be logged.
    if (LOG.isDebugEnabled() && null != hdpConf) {
      LOG.debug("XCat input conf=" + hdpConf.toString());
    }
  }

  /**
   * Returns catalog properties for access parameters
   */
  public Properties getAccessParameters() {
    return (this.accessParams);
  }

  /**
   * Opens a connection to the specified schema.table.
   * 
   * @param schemaName    The catalog schema name
   * @param tableName     The catalog table name
   */
  public abstract void open(String schemaName, String tableName)
      throws Exception;

  /**
   * Closes the connection opened by {@link XCat#open(String, String) open}
   */
  public abstract void close();

  /**
   * Returns information of underlying catalog.
   */
  public abstract oracle.hadoop.sql.xcat.XCatInfo getInfo()
      throws Exception;

  /**
   * Returns table name.
   */
  public String getTableName() {
    // Configuration.get returns null when the key has not been set, so callers must handle a null
    // name.
    return getConf().get("xcat.table.name");
  }

  /**
   * Returns schema name.
   */
  public String getSchemaName() {
    return getConf().get("xcat.table.schema");
  }

  /**
   * Returns driver type.
   */
  public String getDriverType() {
    return getConf().get("xcat.driver");
  }

  /**
   * Any exception raised while reading the flags, including one from XadUtils, is wrapped as
   * "Error getting parms"; the null-Configuration check comes first and throws without that
   * wrapping.
   */
  protected void init() throws XCatException {
    final Configuration hdpConf = this.getConf();
    if (null == hdpConf) {
      throw new XCatException(ErrorType.ERROR_NO_CONF);
    }

    try {

      final boolean isReorderSplits =
          XadUtils.caseInsensitiveGetBoolean(
              clusterProperties,
              "com.oracle.bigdata.conf.default.splits.reorder",
              true, false);

      if (LOG.isDebugEnabled()) {
        LOG.debug(
            "cluster property com.oracle.bigdata.conf.default.splits.reorder is " + isReorderSplits);
      }
      // This overwrites any value for the key already in the Configuration, so the cluster
      // property always wins after init.
      hdpConf.setBoolean("com.oracle.bigdata.conf.default.splits.reorder", isReorderSplits);

      final boolean isExpandDirs =
          XadUtils.caseInsensitiveGetBoolean(
              accessParams,
              "com.oracle.bigdata.expanddir", false, false);

      if (LOG.isDebugEnabled()) {
        LOG.debug(
            "access param com.oracle.bigdata.expanddir is " + isExpandDirs);
      }
      // Unlike the reorder flag, this flag comes from the access parameters, not the cluster
      // properties.
      hdpConf.setBoolean("com.oracle.bigdata.expanddir", isExpandDirs);
    } catch (Exception e) {
      throw new XCatException("Error getting parms", e);
    }

  }
}
