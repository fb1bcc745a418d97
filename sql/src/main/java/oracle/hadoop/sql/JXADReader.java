/*
 * Serves table data to native callers over JNI through a fixed lifecycle. open() deserializes the
 * schema and metadata buffers and builds a DataPump or text subclass. fetchInit() decodes one
 * split and binds the caller's output buffer, fetchData() refills that buffer repeatedly, and
 * close() ends all metrics. Every public entry point sets up thread context, runs a metrics
 * sub-task, logs and rethrows any Throwable, then cleans the thread in finally. Per-granule state
 * (partition info, data buffer, quarantine action) is replaced on each fetchInit and read by later
 * calls, so fetchInit must come before getPartitionKeyValues and fetchData.
 */
package oracle.hadoop.sql;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import oracle.hadoop.sql.messages.HSqlMessage;
import oracle.hadoop.sql.metrics.TaskMetrics;
import oracle.hadoop.sql.nio.ByteBufferInputStream;
import oracle.hadoop.sql.xadxml.ColListType;
import oracle.hadoop.sql.xadxml.ColType;
import oracle.hadoop.sql.xadxml.XadUtils;
import oracle.hadoop.sql.xadxml.XaddocType;
import oracle.hadoop.sql.xadxml.XadtableType;
import oracle.hadoop.sql.xcat.XCatInfo;
import oracle.hadoop.sql.xcat.hadoop.XCatHadoopUtil;
import oracle.hadoop.sql.xcat.hadoop.XCatSplit;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;
import oracle.hadoop.utils.HiveUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for JNI data reading.
 *
 * Contains java-side interface to access parameters.
 * Supports metrics;
 *
 * <p>Open a reader using <code>JXADReader.open()</code>
 * Get metadata using <code>getDPStreamMetadata()</code>, <code>getPartitionKeyNames()</code>
 * Get data by getting granules using <code>fetchInit</code> for each granule, and then calling <code>fetchData</code>.
 * Close the reader using <code>close</code>
 *
 * <p>The native code calls Java methods in this class using JNI.
 * All calls are done with the following standard steps:
 * <ol><li>Call within a try/catch so all exceptions and Throwables are caught.
 * <li>Call threadInfo.setupCurrentThread to assign the thread-related info to handle
 *     logging and metrics for this task
 * <li>Initialize metrics for the call
 * <li>Make call
 * <li>catch any Throwable, log, and rethrow
 * <li>finally, clean up metrics and clean up the thread.
 * </ol>
 */
public abstract class JXADReader extends JXADBase
{

  private static final Log LOG = LogFactory.getLog(JXADReader.class);
  /** Minimum buffer size for output data for datapump */
  public static final int FETCH_DP_MIN_BUFFER_SIZE = 64 * 1024;
  /** Minimum buffer size for output data for text mode */
  public static final int FETCH_TEXT_MIN_BUFFER_SIZE = 1024;

  // Split status values

  /** Beginning of stream */
  public static final int SPLIT_STATUS_BOF = 1;
  /** End of split data */
  public static final int SPLIT_STATUS_EOS = 2;
  /** End of file */
  public static final int SPLIT_STATUS_EOF = 4;  // bitmap

  /**
   * Only 0 is assigned in this class, so the getter returns 0 unless a subclass sets it; open()
   * chooses the subclass from XadUtils.getDataMode, not from this field.
   */
  protected int dataMode = 0;               // TEXT or DATAPUMP

  /**
   * Supplies the table's data and partition schemas and per-partition info; fetchInit throws
   * IllegalStateException if it is null.
   */
  protected XCatInfo inputJobInfo = null;   // created from xadcontext
  /**
   * Replaced on every fetchInit by the caller's stream buffer; subclasses write fetched data into
   * it.
   */
  protected ByteBuffer dataBuffer = null;   // output data buffer, set by fetchInit

  /**
   * Partition of the most recent granule; it stays null until the first fetchInit, and
   * getPartitionKeyValues rejects that state with IllegalStateException.
   */
  private XCatPartInfo partInfo = null;

  /**
   * The hook is armed only when this cluster property is "true"; the access parameter with the
   * same key then selects the action.
   */
  private static final String QUARANTINE_TESTING_PROPERTY = "com.oracle.bigdata.jxad.quarantine";
  private static final String QUARANTINE_ACTION_EXCEPTION = "1"; // throw an exception with this code
  private static final String QUARANTINE_ACTION_EXIT = "2"; // exit with a non-zero status
  /**
   * Used both as the exit status and in the exception text, so the thrown message is "JXAD-160".
   */
  private static final int QUARANTINE_EXIT_STATUS = 160;
  /**
   * Null means no pending quarantine action; fetchInit may set it, and fetchData clears it after
   * it triggers once.
   */
  private String quarantineAction = null;

  /**
   * Only stores state; open() calls _open() after construction to finish initialization.
   */
  protected JXADReader(Properties params,
                       ThreadLocalInfo threadInfo,
                       JXADReaderMetrics metrics,
                       XaddocType xadInfo,
                       XCatInfo inputJobInfo)
  {
    super(params, threadInfo, metrics, xadInfo);
    this.inputJobInfo = inputJobInfo;
  }

  /**
   * Create and return a <code>JXADReader</code>
   *
   * Registered for JNI use by Native Code
   * <p>
   *  <ul>
   *  <li>--check passed-in params
   *  <li>--deserialize xaddoc and xcatcontext,
   *  <li>--create JXADReader object of approriate type
   *  <li>--initialize JXADReader
   *  <li>--return JXADReader to caller
   *  </ul>
   * @param params Cluster parameters as a properties object
   * @param sessionId session ID with its unique suffix, for the log context
   * @param xaddoc is the serialized XaddocType (schema)
   * @param jxadContext is the serialized Metadata
   * @return fully-initialize JXADReader
   * @throws Throwable for any error while initializing
   */
  public static JXADReader open(Properties params, String sessionId,
                                ByteBuffer xaddoc, ByteBuffer jxadContext)
          throws Throwable
  {
    // Declared outside the try so the finally block can end metrics and clean the thread even when
    // construction fails partway.
    JXADReader reader = null;
    ThreadLocalInfo threadInfo = null;
    JXADReaderMetrics metrics = null;
    try
    {
      // Thread info is built first from sessionId so logging is configured for the rest of
      // open().
      threadInfo = new ThreadLocalInfo(sessionId);
      threadInfo.setupCurrentThread("reader.open");
      metrics = new JXADReaderMetrics();
      // The finally block ends this READER__OPEN task, and getPartitionKeyNames later nests its
      // own task under it.
      metrics.startSubTask(TaskMetrics.TASK.READER__OPEN);
      LOG.debug("Entering JXADReader.open");

      // Thrown inside the try, so the catch logs the failure and the finally still ends the open
      // task and cleans the thread.
      if (null == xaddoc) {
        throw new NullPointerException("xaddoc is null");
      }
      if (null == jxadContext) {
        throw new NullPointerException("jxadContext is null");
      }
      if (LOG.isDebugEnabled()) {
        LOG.debug("lengths xaddoc: " + xaddoc.limit() + " jxadContext: " + jxadContext.limit());
        LOG.debug("deserializing xaddoc...");
      }

      // Both buffers are read through stream wrappers; only the xaddoc parse also receives the
      // cluster params.
      XaddocType xadInfo = XadUtils.getXaddoc(new ByteBufferInputStream(xaddoc), params);
      if (LOG.isDebugEnabled()) {
        LOG.debug("deserializing jxadContext...");
      }
      XCatInfo metaInfo  = XCatInfo.getDeSerializedInfo(new ByteBufferInputStream(jxadContext));
      // For example, mode 1 builds a JXADDPReader, mode 2 a JXADFileReader, and any other value
      // such as 0 raises an XADDOC exception naming the DataMode element path.
      int mode = XadUtils.getDataMode(xadInfo.getXadsession());
      switch (mode) {
      case XadUtils.SESSION_DATAMODE_DATAPUMP: // DataPump
        reader = new JXADDPReader(params, threadInfo, metrics, xadInfo, metaInfo);
        break;
      case XadUtils.SESSION_DATAMODE_TEXT: // Text
        reader  = new JXADFileReader(params, threadInfo, metrics, xadInfo, metaInfo);
        break;
      default:
        throw new JXADException(JXADException.CODE.XADDOC, HSqlMessage.MSG.XADDOC_INVALID_VALUE,
                                "/xaddoc/xadsession/DataMode");
      }
      // Runs after the subclass constructor finishes, while the thread context is still set up.
      reader._open();

      if (LOG.isDebugEnabled()) {
        LOG.debug("Exiting");
      }
      return reader;
    }
    catch (Throwable throwable) {
      LOG.error("Error creating or initializing JXADReader", throwable);
      // Rethrows the original Throwable unchanged, so native code sees the real cause.
      throw throwable; // fall through to finally
    }
    finally {
      // Metrics or threadInfo can be null if their own construction threw, hence the guards.
      if (null != metrics)
        JXADMetrics.endAndLog(metrics.getSubTask(TaskMetrics.TASK.READER__OPEN));
      if (null != threadInfo)
        threadInfo.cleanCurrentThread();
    }
  }

  /**
   * Perform the same validations as open(), without a granule.
   *
   * @param params properties related to JNI and Cluster configuration
   * @param xaddoc the XaddocType (schema)
   * @param inputJobInfo the metadata
   * @throws JXADException with one of the following codes
   * <li>CODE.IO_ERROR - an exception happened while trying to perform the validation,
   *     or a feature (like rowid) is not supported
   * <li>CODE.XADDOC - XADDOC_ACCESS_PARAMETER_FIELD_NOT_FOUND
   * <li>CODE.XADDOC - XADDOC_ACCESS_PARAMETER_COLS_NOT_FOUND
   */
  static void validateReaderMetadata(Properties params,
                                     XaddocType xaddoc,
                                     XCatInfo inputJobInfo)

          throws JXADException
  {
    // Uses the constructor that takes no thread info or metrics, so none of the per-call thread
    // and metrics steps run here.
    try
    {
      // create a datapump reader; no real granule is needed for validation
      JXADDPReader reader = new JXADDPReader(params, xaddoc, inputJobInfo);
      // The steps run in this order: open, column-map checks, reference-column check, then fetch
      // preparation, so initForFetch errors also surface as validation failures.
      reader._open();
      reader.setUseRefColList(false);
      reader.validateColumnAttributeMaps();
      reader.validateRefColList();
      reader.initForFetch();
      reader = null;
    }
    catch (Throwable throwable)
    {
      // A JXADException passes through unchanged so its specific code survives; any other
      // Throwable is wrapped as IO_ERROR carrying its message.
      if (throwable instanceof JXADException){
        throw (JXADException)throwable;
      }
      throw new JXADException(JXADException.CODE.IO_ERROR, throwable, HSqlMessage.MSG.READER_VALIDATION_GENERAL,
                              throwable.getMessage());
    }
  }

  /** get the DP stream metadata
   *
   * <p> This is used when the user wishes to determine the DP stream
   *  metadata without actually opening a full reader.<br/>
   *   No granule is specified.<br/>
   *
   * This assumes params contains the appropriate column lists and therefore the
   *   return value will have the appropriate columns.
   *
   * @param params ACCESS PARAMETERS
   * @param xadInfo the XaddocType (schema)
   * @return the metadata, or null if the data mode is not DataPump
   * @throws JXADException exceptions if any
   */
  static byte[] getDPStreamMetadata(Properties params,
                                    XaddocType xadInfo)
          throws JXADException
  {
    // Only mode 1 yields metadata; text mode and any other mode return null.
    if (XadUtils.SESSION_DATAMODE_DATAPUMP == XadUtils.getDataMode(xadInfo.getXadsession())){ // DataPump
      return JXADDPReader.getDPStreamMetadata(params, xadInfo);
    }
    else {
      return null;
    }
  }

  /**
   * @return the data mode for this reader
   */
  public int getDataMode()
  {
    return dataMode;
  }

  /** Validate the fetch column map, the error attribute map, and
   * the overflow column attribute map.
   * @throws JXADException exceptions if any
   */
  protected void validateColumnAttributeMaps() throws JXADException
  {
    // fetch columns: Check every column in the column list does exist in the XCat table in inputJobInfo.

    ColumnAttribute.ColumnMap fetchColMap = getColumnMap();
    // The fetch map, error option and overflow option are column-keyed maps whose lookups count
    // hits, which the checks after the loop compare with key counts.
    ColumnAttribute.ErrorOption errOption = getErrorOpt();
    ColumnAttribute.OverflowOption overflowOption = getOverflowOpt();
    ColListType xadtblColList = xadtable.getColList();

    // The set is case-insensitive, so a colmap target "COL1" matches a schema field "col1"; it
    // holds both data and partition field names.
    Set<String> xcatParamColNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    XCatTableInfo xcatInfo =  inputJobInfo.getTableInfo();
    xcatParamColNames.addAll(xcatInfo.getDataSchema().getFieldNames());
    xcatParamColNames.addAll(xcatInfo.getPartitionSchema().getFieldNames());

    // loop through all the XADDOC columns
    fetchColMap.clearHits();
    // Hit counters are reset first so the counts reflect only this pass over the xaddoc columns.
    errOption.clearHits();
    overflowOption.clearHits();
    // Each xaddoc column is looked up once in all three maps; the error and overflow results are
    // discarded, and only their hit counting matters.
    for (ColType colType : xadtblColList.getCol()) {
      String colName = colType.getName();
      // cName is the XCat field name that colmap gives for this column, and that name, not
      // colName, must exist in the table.
      String cName = fetchColMap.getField(colName);
      // don't care about the value in com.oracle.bigdata.error
      errOption.getAction(colName);
      // record the #hits
      overflowOption.getAction(colName);
      // check it exists, regardless of whether it has an overflow parameter
      if (!xcatParamColNames.contains(cName))
        throw new JXADException(JXADException.CODE.XADDOC, HSqlMessage.MSG.XADDOC_ACCESS_PARAMETER_FIELD_NOT_FOUND,
                                "com.oracle.bigdata.colmap", cName);
    }

    // Fewer hits than keys means some key may name no xaddoc column. For example, 3 colmap keys
    // with 2 hits is 2 < 3, so the exact scan below runs.
    if (fetchColMap.getHits() < fetchColMap.getKeyCount())
      findExtraColumnEntries(fetchColMap, xadtblColList);
    if (errOption.getHits() < errOption.getKeyCount())
      findExtraColumnEntries(errOption, xadtblColList);
    if (overflowOption.getHits() < overflowOption.getKeyCount())
      findExtraColumnEntries(overflowOption, xadtblColList);
  }

  /** Since the user may have screwed up the syntax of ACCESS PARAMETERS, we now need to look in
   * the map for keys not in the schema. When we find even one, no matter how many, we throw an exception.
   * @param map the column attribute map to check
   * @param colList the column list of the schema
   * @throws JXADException if keys not in the schema are found
   */
  private void findExtraColumnEntries(ColumnAttribute<String, ?> map, ColListType colList)
          throws JXADException
  {
    // Copies every map key, then removes each xaddoc column name by exact, case-sensitive match;
    // all leftovers are reported together through keys.toString().
    Set<String> keys = new HashSet<String>(map.getKeyCount());
    map.addAllKeysToSet(keys);
    for (ColType colType : colList.getCol()) {
      keys.remove(colType.getName());
    }
    if (keys.size() > 0)
      throw new JXADException(JXADException.CODE.XADDOC, HSqlMessage.MSG.XADDOC_ACCESS_PARAMETER_COLS_NOT_FOUND,
                              map.accessParameter, keys.toString());
    // Reached only when the hit count was short but every key matched a column name, so the
    // mismatch is only logged.
    LOG.warn("findExtraColumnEntries: could not detect any offending columns");
  }

  /**
   * Data pump metadata.
   *
   * <p>Metadata is only available for Datapump readers, not Text readers
   *
   * <p>Metadata is NOT available on text-mode streams, because no metadata exists for text-mode.
   *
   * Registered for JNI use by Native Code
   *
   * @return datapump metadata
   * @throws Throwable for any error while getting the metadata
   */
  public byte[] getDPStreamMetadata() throws Throwable
  {
    try
    {
      // Unlike the other entry points, this call starts no metrics task; it only sets up and
      // cleans the thread.
      threadInfo.setupCurrentThread("reader.DPmeta");
      return _getDPStreamMetadata();
    }
    catch (Throwable throwable)
    {
      LOG.error("Error getting DPStream metadata", throwable);
      throw throwable; // fall through to finally
    }
    finally
    {
      threadInfo.cleanCurrentThread();
    }
  }

  /** default implementation, overridden for DP only. No metadata for TEXT data
   * @see JXADReader#getDPStreamMetadata()
   */
  protected byte[] _getDPStreamMetadata() throws IOException, JXADException
  {
    // Text readers keep this null result; the DataPump subclass overrides it.
    return null;
  }

  /**
   * Get the partition key column names.
   *
   * @return array of partition key column names.
   * @throws Throwable for any error while getting the names
   */
  public String[] getPartitionKeyNames() throws Throwable
  {
    try
    {
      threadInfo.setupCurrentThread("reader.getpartkeynames");
      if (LOG.isDebugEnabled()) {
        LOG.debug("Entering getPartitionKeyNames()...");
      }
      // Nested under the READER__OPEN task from open(); the finally block looks both tasks up
      // again and ends only the ones it finds.
      metrics.getSubTask(TaskMetrics.TASK.READER__OPEN).startSubTask(TaskMetrics.TASK.READER__GET_PARTKEY_NAMES);
      List<String> pathKeys = inputJobInfo.getTableInfo().getPartitionSchema().getFieldNames();
      // Names come back in partition-schema order; a table with no partition keys yields an empty
      // array.
      String[] keys = pathKeys.toArray(new String[pathKeys.size()]);
      if (LOG.isDebugEnabled()) {
        int nval = keys.length;
        // Only an initial capacity estimate; the builder grows as needed.
        StringBuilder sb = new StringBuilder(32 + (20 * nval)); // somewhat arbitrary
        sb.append("getPartitionKeyNames() returning ").append(nval).append(" values: ");
        for (int idx = 0; idx < nval; idx += 1)
        {
          if (idx > 0)
            sb.append(',');
          sb.append('"').append(keys[idx]).append('"');
        }
        LOG.debug(sb.toString());
      }
      return keys;
    }
    catch (Throwable throwable) {
      LOG.error("Error in getPartitionKeyNames", throwable);
      throw throwable; // fall through to finally
    }
    finally {
      TaskMetrics theMetrics = metrics.getSubTask(TaskMetrics.TASK.READER__OPEN);
      if (null != theMetrics) {
        theMetrics = theMetrics.getSubTask(TaskMetrics.TASK.READER__GET_PARTKEY_NAMES);
        if (null != theMetrics)
          JXADMetrics.endAndLog(theMetrics);
      }
      threadInfo.cleanCurrentThread();
    }
  }

  /**
   * Get the partition key values for the most recent fetchInit() call.
   *
   * Must be called after fetchInit(). Can be called anytime after fetchInit().
   *
   * @param fieldNames Array of partition key names to fetch
   * @return Key values for the granule referenced in the most recent fetchInit() call
   *
   * @throws Throwable if the field name is not one of the keys in the
   *          partition schema, or for any other error.
   *
   * Registered for JNI use by Native Code
   */
  public String[] getPartitionKeyValues(String[] fieldNames) throws Throwable
  {
    try
    {
      // These checks run before setupCurrentThread; the catch still logs them and the finally
      // still runs.
      if (null == fieldNames)
        throw new IllegalArgumentException("fieldNames is null");

      if (null == partInfo)
        throw new IllegalStateException("partInfo is null");

      threadInfo.setupCurrentThread("reader.getpartkeyvalues");
      if (LOG.isDebugEnabled()) {
        LOG.debug("Entering getPartitionKeyValues()...");
      }

      // Nested under the granule task that the latest fetchInit started.
      metrics.getSubTask(TaskMetrics.TASK.READER__GRANULE).startSubTask(TaskMetrics.TASK.READER__GET_PARTKEY_VALUES);

      int numKeys = fieldNames.length;
      String[] values = new String[numKeys];

      // The configured Hive default partition name is used below to map the placeholder partition
      // value to null.
      String hiveDefaultPartName = HiveUtils.getHiveDefaultPartitionName(getConf());

      for (int keyIdx = 0; keyIdx < numKeys; ++keyIdx)
      {
        // A null lookup means the name is not a partition key, which fails the whole call with an
        // INTERNAL error naming the field.
        String value = partInfo.getPartitionValue(fieldNames[keyIdx]);
        if (null == value)
        {
          throw new JXADException(JXADException.CODE.INTERNAL, HSqlMessage.MSG.INTERNAL,
                                  "field \"" + fieldNames[keyIdx]
                                  + "\" is not in partition key");
        }

        // Is the value the same as the Hive default partition name?
        // Then replace it with null
        if (value.equals(hiveDefaultPartName))
        {
          // A partition stored under the default name has no real key value, so the caller
          // receives null for it.
          value = null;
        }

        // Output positions match fieldNames, so an empty input array gives an empty result.
        values[keyIdx] = value;
      }

      if (LOG.isDebugEnabled())
      {
        StringBuilder sb = new StringBuilder(32 + (20 * numKeys)); // somewhat arbitrary
        sb.append("getPartitionKeyValues() returning ").append(numKeys).append(" values: ");
        for (int keyIdx = 0; keyIdx < numKeys; keyIdx += 1)
        {
          if (keyIdx > 0)
            sb.append(',');
          // A null value is appended by StringBuilder as the text null inside quotes.
          sb.append('"').append(values[keyIdx]).append('"');
        }
        LOG.debug(sb.toString());
      }

      return values;
    }
    catch (Throwable throwable)
    {
      LOG.error("Error in getPartitionKeyValues", throwable);
      throw throwable; // fall through to finally
    }
    finally
    {
      TaskMetrics theMetrics = metrics.getSubTask(TaskMetrics.TASK.READER__GRANULE);
      if (null != theMetrics) {
        theMetrics = theMetrics.getSubTask(TaskMetrics.TASK.READER__GET_PARTKEY_VALUES);
        if (null != theMetrics) {
          JXADMetrics.endAndLog(theMetrics);
        }
      }
      threadInfo.cleanCurrentThread();
    }
  }

  /**
   * Initialize reading of a granule
   *
   * @param granuleBuffer serialized granule (split) to read
   * @param streamBuffer  buffer to hold the output data stream
   * @throws Throwable for any error while initializing the granule
   */
  public void fetchInit(ByteBuffer granuleBuffer, ByteBuffer streamBuffer)
          throws Throwable
  {
    try
    {
      threadInfo.setupCurrentThread("reader.fetchinit");
      if (LOG.isDebugEnabled()) {
        LOG.debug("Entering fetchInit()...");
      }
      // Ends and logs the previous granule's task before a new one starts; on the first call no
      // granule task exists and this does nothing.
      endGranuleTask();
      // start metrics
      TaskMetrics subTask = metrics.startSubTask(TaskMetrics.TASK.READER__GRANULE);
      // FETCH_INIT is nested under the new GRANULE task; the finally ends only FETCH_INIT, and
      // GRANULE stays open across fetchData calls until the next fetchInit or close.
      subTask.startSubTask(TaskMetrics.TASK.READER__FETCH_INIT);
      // These checks run after the tasks start, so the finally block finds the FETCH_INIT task it
      // ends.
      if (null == granuleBuffer) {
        throw new NullPointerException("granule is null");
      }
      if (null == streamBuffer) {
        throw new NullPointerException("dataBuffer is null");
      }
      // Stored before the split is decoded; the subclass's fetchInit and fetches write into this
      // buffer.
      dataBuffer  = streamBuffer;

      if (null == inputJobInfo) {
        throw new IllegalStateException("jobInfo not initialized");
      }
      if (LOG.isDebugEnabled()) {
        LOG.debug("granule length: " + granuleBuffer.limit());
        LOG.debug("buffer length: " + streamBuffer.capacity());
        LOG.debug("creating split from granule...");
      }

      // split stuff
      XCatSplit xcatSplit = XCatHadoopUtil.getXCatSplit(granuleBuffer);
      // The partition id selects the partInfo and also becomes the granule task's display name,
      // logged as id by endAndLogGranuleSubTask.
      int partId = xcatSplit.getPartitionId();
      XCatTableInfo xcatTableInfo = inputJobInfo.getTableInfo();

      // Replaced before the subclass fetchInit so getPartitionKeyValues reports this granule's
      // keys.
      partInfo = inputJobInfo.getPartitionInfo(partId);
      subTask.setDisplayName("" + partId);
      if (LOG.isDebugEnabled()) {
        LOG.debug("...created partInfo for partId " + partId);
      }

      // Subclass hook that prepares reading of this split using the table schema and partition
      // info.
      fetchInit(xcatTableInfo, partInfo, xcatSplit);

      // Arms the hook only when the cluster property equals "true" exactly; the default is
      // "false".
      if ("true".equals(clusterProperties.getProperty(QUARANTINE_TESTING_PROPERTY, "false"))) {
        quarantineAction = accessParams.getProperty(QUARANTINE_TESTING_PROPERTY);
      }

      if (LOG.isDebugEnabled()) {
        LOG.debug(QUARANTINE_TESTING_PROPERTY + "=" + quarantineAction);
        LOG.debug("...exiting fetchInit()");
      }
    }
    catch (Throwable throwable) {
      LOG.error("Error in fechInit", throwable);
      throw throwable; // fall through to finally
    }
    finally {
      JXADMetrics.endAndLog(metrics.getSubTask(TaskMetrics.TASK.READER__GRANULE)
                                   .getSubTask(TaskMetrics.TASK.READER__FETCH_INIT));
      threadInfo.cleanCurrentThread();
    }
  }

  protected abstract void fetchInit(XCatTableInfo xInfo,
                                    XCatPartInfo partInfo,
                                    XCatSplit xSplit)
          throws JXADException, IOException;

  /**
   * Fetch the intermediate data
   *
   * @return int array describing the output buffer, as returned by the concrete reader.
   *
   * @throws Throwable exceptions that happen during reading or processing the buffers
   *
   * Registered for JNI use by Native Code
   */
  public int[] fetchData() throws Throwable
  {
    try
    {
      threadInfo.setupCurrentThread("reader.fetch");
      // The subclass fills dataBuffer and returns the status array, which goes back to native code
      // unchanged.
      int[] returnval = _fetchData();

      // Checked after a successful fetch, so the triggering call has already filled the buffer; an
      // action value other than "1" or "2" does nothing and stays set.
      if (null != quarantineAction) {
        if (QUARANTINE_ACTION_EXCEPTION.equals(quarantineAction)) {
          // clear the action so it is only triggered once
          quarantineAction = null;
          String message = "JXAD-" + QUARANTINE_EXIT_STATUS;
          LOG.debug("quarantine exception: " + message);
          throw new Exception(message);
        }
        if (QUARANTINE_ACTION_EXIT.equals(quarantineAction)) {
          quarantineAction = null;
          LOG.debug("quarantine exit: " + QUARANTINE_EXIT_STATUS);
          // Terminates the JVM with status 160 from inside the fetch call.
          System.exit(QUARANTINE_EXIT_STATUS);
        }
      }
      return returnval;
    }
    catch (Throwable throwable) {
      LOG.error("JXADReader.fetchData", throwable);
      throw throwable; // fall through to finally
    }
    finally {
      ((JXADReaderMetrics)metrics).endAndLogFetchSubTask();
      threadInfo.cleanCurrentThread();
    }
  }

  /**
   * Implemented by each concrete reader; performs one fetch into dataBuffer.
   */
  abstract int[] _fetchData() throws JXADException, IOException;

  /**
   * Close the reader.
   * Close any files, streams, etc. Print logging statistics
   *
   * Registered for JNI use by Native Code
   */
  public void close() throws Throwable
  {
    try
    {
      threadInfo.setupCurrentThread("reader.close");
      if (LOG.isDebugEnabled())
        LOG.debug("Entering");
      // The last granule's totals are logged before the close task starts.
      endGranuleTask();
      metrics.startSubTask(TaskMetrics.TASK.READER__CLOSE);
      _close();
    }
    catch (Throwable throwable) {
      LOG.error("error on close", throwable);
      throw throwable; // fall through to finally
    }
    finally {
      // The close task ends first, then the whole reader metrics tree is ended and logged.
      JXADMetrics.endAndLog(metrics.getSubTask(TaskMetrics.TASK.READER__CLOSE));
      ((JXADMetrics) metrics).endAndLog();
      threadInfo.cleanCurrentThread();
    }
  }

  /** end current subtask, clean up */
  private void endGranuleTask()
  {
    ((JXADReaderMetrics) metrics).endAndLogGranuleSubTask();
  }

  /** Prepare the reader for fetching.
   * @throws JXADException exceptions if any
   */
  protected abstract void initForFetch() throws JXADException;

  /**
   * An absent or empty reference-column list passes; the ROWID check is an exact, case-sensitive
   * List.contains match and raises FEATURE_NOT_SUPPORTED.
   */
  protected void validateRefColList() throws JXADException {
    if(LOG.isDebugEnabled()) {
      LOG.debug("NumRefCols " + xadtable.getNumRefCols());
    }
    XadtableType.RefColList refColList = xadtable.getRefColList();
    if(refColList != null &&
       refColList.getRefCol() != null &&
       refColList.getRefCol().size() != 0) {

      if(LOG.isDebugEnabled()) {
        LOG.debug("RefColList " + xadtable.getRefColList().getRefCol());
      }
      if(refColList.getRefCol().contains("ROWID")) {
        throw new JXADException(JXADException.CODE.IO_ERROR, HSqlMessage.MSG.FEATURE_NOT_SUPPORTED, "ROWID");
      }
    }

  }
}
