/*
 * Reads an xaddoc for task-side work. _open takes the session, checks its driver type and data
 * mode, derives the access parameters, may switch metrics to strict mode, and then takes the table
 * and checks that it has columns. xadsession, accessParams, dataMode and xadtable stay null or
 * zero until _open runs, so getConf and the lazy column-option getters depend on it being called
 * first. ThreadLocalInfo puts a session id and a component name into the log4j MDC whenever work
 * runs on a thread.
 */
package oracle.hadoop.sql;

import java.util.Properties;

import oracle.hadoop.sql.ColumnAttribute.ColumnMap;
import oracle.hadoop.sql.ColumnAttribute.ErrorOption;
import oracle.hadoop.sql.ColumnAttribute.OverflowOption;
import oracle.hadoop.sql.JXADException.CODE;
import oracle.hadoop.sql.messages.HSqlMessage.MSG;
import oracle.hadoop.sql.metrics.TaskMetrics;
import oracle.hadoop.sql.xadxml.ColListType;
import oracle.hadoop.sql.xadxml.DriverType;
import oracle.hadoop.sql.xadxml.XadUtils;
import oracle.hadoop.sql.xadxml.XadUtils.BooleanParseException;
import oracle.hadoop.sql.xadxml.XaddocType;
import oracle.hadoop.sql.xadxml.XadsessionType;
import oracle.hadoop.sql.xadxml.XadtableType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.MDC;

public class JXADBase 
{
  private static final Log LOG = LogFactory.getLog(JXADBase.class);
  protected final XaddocType xaddoc;  
  protected final Properties clusterProperties;  
  protected final ThreadLocalInfo threadInfo;  
  protected final TaskMetrics metrics;

  protected XadsessionType xadsession; // set in _open()
  protected XadtableType xadtable; // set in _open()
  protected Properties accessParams; // set in _open()
  protected int dataMode;


  protected JXADBase(Properties clusterProperties, ThreadLocalInfo threadInfo, TaskMetrics metrics, 
         XaddocType xaddoc) {
    this.xaddoc = xaddoc;
    this.clusterProperties = clusterProperties;
    this.threadInfo = threadInfo;
    this.metrics = metrics;
  }
  /**
   * Builds a new Hadoop Configuration on every call from accessParams and the cluster properties.
   * A boolean parse failure is rethrown as an IO_ERROR JXADException.
   */
  public Configuration getConf() throws JXADException {
    Configuration conf = new Configuration();
    try {
      XadUtils.copyAccessParametersToConf(accessParams, clusterProperties, conf);
    } catch (BooleanParseException e) {
      throw new JXADException(CODE.IO_ERROR, e, MSG.CLUSTER_PROPERTIES_ERROR);
    }
    return conf;
  }

  /**
   * The session is validated before the table is read, so a bad driver type or data mode fails
   * before any table check runs.
   */
  protected void _open() throws Exception {
    xadsession = xaddoc.getXadsession();
    validateXadsession(xadsession);
    accessParams = XadUtils.getAccessParameters(xadsession);
    
    // need access params for this one... 
    if ( metrics != null && XadUtils.isPerformanceModeStrict(accessParams)) {
      metrics.setStrictMode();
    }
    xadtable = xaddoc.getXadtable();
    validateXadtable(xadtable);
  }

  protected void _close() throws JXADException {
    LOG.debug("Entering");

    LOG.debug("Exiting");
  }
  
  /**
   * A null session throws NullPointerException rather than JXADException. dataMode is stored as a
   * side effect, and a value of 0 is rejected with the session's raw DataMode in the message.
   */
  private void validateXadsession(XadsessionType session)  throws JXADException {
    if (session == null) 
      throw new NullPointerException("xadsession is null");
    
    // check driver type 
    validateDriverType(session.getDriver());
    
    // check dataMode 
    dataMode = XadUtils.getDataMode(session);
    if (XadUtils.SESSION_DATAMODE_INVALID == dataMode) { 
      throw new JXADException( CODE.XADDOC, MSG.XADDOC_INVALID_VALUE, 
          "/xaddoc/xadsession/DataMode", session.getDataMode());
    }
    
    if (LOG.isDebugEnabled())
      LOG.debug("JXADBase:input datamode=" + dataMode);
  }

  /**
   * Only HIVE and HDFS pass; every other constant is rejected. A null driverType throws
   * NullPointerException from the switch itself.
   */
  private static void validateDriverType(DriverType driverType) throws JXADException {
    switch (driverType) {
      case HIVE:
      case HDFS:
        // OK
        break;
      default:
        throw new JXADException( CODE.XADDOC, MSG.XADDOC_INVALID_VALUE, 
            "/xaddoc/xadsession/DriverType", driverType);
    }
  }
  /**
   * Rejects a null table, a null ColList, a null column list inside it, or an empty one, so later
   * code can rely on at least one column.
   */
  private static void validateXadtable(XadtableType table) throws JXADException {
    if ( null == table ) {
      throw new JXADException( CODE.XADDOC, MSG.XADDOC_INVALID_VALUE, 
                               "/xaddoc/xadtable", "null");
    }
    ColListType cols =  table.getColList(); 
    if ( cols == null || cols.getCol() == null || cols.getCol().size() == 0) {
      throw new JXADException( CODE.XADDOC, MSG.XADDOC_INVALID_VALUE, 
                               "/xaddoc/xadtable/ColList", "null or empty");
    }
  }

  // for MDC context
  protected static class ThreadLocalInfo {
    /**
     * Holds the id of the last thread that setupCurrentThread saw, so a move to another thread can
     * be logged.
     */
    long threadId;
    final String sessionIdentifier; 

    ThreadLocalInfo(String sessId) {
      // A null or empty id becomes "NOID", so the SID value is never blank.
      if (sessId == null || sessId.isEmpty())
        sessId = "NOID";
      sessionIdentifier = sessId;
      threadId = Thread.currentThread().getId();
    }
    
    /**
     * Call this at the start of work on any thread. It installs a class loader when the thread has
     * none, sets SID and COMPONENT in the MDC, and records the thread, logging at debug when it
     * has changed.
     */
    void setupCurrentThread(String component) {
      // make sure the current thread has a context class loader
      if ( null == Thread.currentThread().getContextClassLoader()) {
        Thread.currentThread().setContextClassLoader(JXADBase.class.getClassLoader()); 
      }
      setMDC(sessionIdentifier, component);

      long tid = Thread.currentThread().getId();
      if (threadId != tid) {
        // thread has changed.
        threadId = tid; 
        if (LOG.isDebugEnabled()) {
          LOG.debug("switched to thread " + Thread.currentThread().getName() + "(" + tid + ")");
        }
      }
    }
    
    void cleanCurrentThread() {
      JXADBase.clearMDC(); 
    } 
 
  }
  
  public static enum MDC_KEY {SID, COMPONENT};
  
  static void setMDC(String sessionId, String component) {
    addToMDC(MDC_KEY.SID, sessionId);
    addToMDC(MDC_KEY.COMPONENT, component);
  }

  static void addToMDC(MDC_KEY mdcKey, String val) {
    // A null value is stored as an empty string.
    MDC.put(mdcKey.name(), val == null ? "" : val);
  }

  static void clearMDC() {
    // Removes exactly the keys that setMDC adds, looked up by enum name.
    for (MDC_KEY k: MDC_KEY.values()) 
      MDC.remove(k.toString());
  }
  
  
  /**
   * These three are built from accessParams on first use and then reused, so _open must run before
   * any getter is called.
   */
  private ColumnMap _columnMap = null; 
  private OverflowOption _overflowOpt = null; 
  private ErrorOption _errorOpt = null; 
  
  protected ColumnMap getColumnMap() throws JXADException {
    if (null == _columnMap) 
      _columnMap = ColumnAttribute.newColumnMap(accessParams);
    return _columnMap;
  }
  protected OverflowOption getOverflowOpt() throws JXADException {
    if (null == _overflowOpt) 
      _overflowOpt = ColumnAttribute.newOverflowOption(accessParams);
    return _overflowOpt;
  }
  protected ErrorOption getErrorOpt() throws JXADException {
    if (null == _errorOpt) 
      _errorOpt = ColumnAttribute.newErrorOption(accessParams);
    return _errorOpt;
  }

}
