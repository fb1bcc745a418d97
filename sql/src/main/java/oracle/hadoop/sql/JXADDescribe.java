/*
 * Describes an external table for the access driver. open parses the serialized xaddoc and picks
 * the Hive or HDFS describe variant from its driver. On the first catalog-backed request, init
 * loads catalog metadata once and caches it in xcatInfo. getInfo then serves byte documents by
 * request type, and close releases the catalog and ends the metrics. Every public entry point
 * binds thread-local info and a metrics subtask before working, and unbinds both in a finally
 * block. getXaddoc also tests whether C mode is possible and, when it is, rewrites the xaddoc in
 * place with delimiters, fields and data mode.
 */
package oracle.hadoop.sql;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import oracle.hadoop.sql.messages.HSqlMessage;
import oracle.hadoop.sql.metrics.TaskMetrics;
import oracle.hadoop.sql.nio.ByteBufferInputStream;
import oracle.hadoop.sql.xadxml.ColListType;
import oracle.hadoop.sql.xadxml.ColType;
import oracle.hadoop.sql.xadxml.FieldListType;
import oracle.hadoop.sql.xadxml.FieldType;
import oracle.hadoop.sql.xadxml.XadUtils;
import oracle.hadoop.sql.xadxml.XaddelimType;
import oracle.hadoop.sql.xadxml.XaddocType;
import oracle.hadoop.sql.xadxml.XadfieldsType;
import oracle.hadoop.sql.xadxml.XadsessionType;
import oracle.hadoop.sql.xadxml.XadtableType;
import oracle.hadoop.sql.xcat.XCat;
import oracle.hadoop.sql.xcat.XCatInfo;
import oracle.hadoop.sql.xcat.common.ErrorType;
import oracle.hadoop.sql.xcat.common.XCatException;
import oracle.hadoop.sql.xcat.schema.XCatFieldSchema;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

/**
 *  Utility class to return information about the Oracle
 *  external table definition and the Hive table represented by the external table.
 *
 *  The Hive metadata information is initialized 1st time any of the
 *  get*() interfaces is called. This metadata is used for all subsequent
 *  get*() interfaces.
 */
public class JXADDescribe extends  JXADBase {
    /**
     * Static so that the static C mode helpers below can log through it as well as the instance
     * methods.
     */
    private static final Log LOG = LogFactory.getLog(JXADDescribe.class);

    // request types for Describe object
    public final static int GET_JXAD_CONTEXT_REQTYPE = 1;
    public final static int GET_SPLITS_DOC_REQTYPE = 2;
    public final static int GET_STORAGE_OBJECT_DOC_REQTYPE = 3;
    public final static int GET_STREAM_METADATA_REQTYPE = 4;
    public final static int GET_SIZE_DOC_REQTYPE = 5;
    public final static int GET_XADDOC_REQTYPE = 6;

    /**
     * Maps a request type to the metrics task used to time it. The codes 1 to 6 must match the
     * cases in _getInfo, because getInfo calls this before dispatching.
     */
    public static TaskMetrics.TASK
    getGetInfoTask(int reqType)
    {
        // An unknown code still gets a task, so getInfo can start and end metrics for it before
        // _getInfo rejects it with "bad request type".
        TaskMetrics.TASK task = TaskMetrics.TASK.DESCRIBE__INVALID_GET_REQTYPE;
        switch(reqType)
        {
            case GET_JXAD_CONTEXT_REQTYPE:
              task = TaskMetrics.TASK.DESCRIBE__GET_JXAD_CONTEXT_REQTYPE;
              break;
            case GET_SPLITS_DOC_REQTYPE:
              task = TaskMetrics.TASK.DESCRIBE__GET_SPLITS_DOC_REQTYPE;
              break;
            case GET_STORAGE_OBJECT_DOC_REQTYPE:
              task = TaskMetrics.TASK.DESCRIBE__GET_STORAGE_OBJECT_DOC_REQTYPE;
              break;
            case GET_STREAM_METADATA_REQTYPE:
              task = TaskMetrics.TASK.DESCRIBE__GET_STREAM_METADATA_REQTYPE;
              break;
            case GET_SIZE_DOC_REQTYPE:
              task = TaskMetrics.TASK.DESCRIBE__GET_SIZE_DOC_REQTYPE;
              break;
            case GET_XADDOC_REQTYPE:
              task = TaskMetrics.TASK.DESCRIBE__GET_XADDOC_REQTYPE;
              break;
            default:
              break;
        }
        return task;
    }

    /**
     * Nothing in this class assigns schema or tbName, so getExtSchemaName and getExtTableName
     * return null unless a subclass sets them.
     */
    protected String  schema   = null;  // LATER - parse xaddoc and set up
    protected String  tbName   = null;  // LATER  - see above

    // XCat stuff
    protected XCat      xcat       = null;
    /**
     * xcatInfo doubles as the "already loaded" flag for init. This class never assigns xcat, yet
     * init, getXaddoc and the get*Doc methods dereference it, so it must be set before any of them
     * runs.
     */
    protected XCatInfo  xcatInfo   = null;


    /**
     *  constructor
     */

    JXADDescribe(Properties clusterProperties, JXADBase.ThreadLocalInfo threadInfo,
                  JXADDescribeMetrics describeMetrics, XaddocType xaddoc)
    {
        // All state (cluster properties, thread info, metrics and the parsed xaddoc) is held by the
        // base class.
        super(clusterProperties,threadInfo, describeMetrics,xaddoc);
    }


    /**
     *  get external table definition from metastore into instance.
     *
     */
    protected void
    _open() throws Exception
    {
        // No catalog contact happens here. Metadata loading is deferred to init, which the first
        // catalog-backed get* call triggers.
        super._open();
    }

    /*
    * checks that the params present are valid
    * (no empty string values)
    */
    protected void
    validate() throws Exception
    {
        // Only keys that are present but blank are rejected. An absent key passes, and so does any
        // non-blank value, because contents are not parsed here. For example, a datemask of three
        // spaces trims to empty and throws XADDOC_INVALID_VALUE.
        String paramValue;

        LOG.debug("JXADDescribe.validate entered");

        // With no access parameters there is nothing to check, so validation passes.
        if (accessParams == null)
            return;

        // maxLen
        paramValue = accessParams.getProperty("com.oracle.bigdata.maxlen");
        // Same blank check as the other keys, though the message detail reported for maxlen
        // differs from the "(empty)" the others use.
        if ((null != paramValue) && paramValue.trim().isEmpty()) {
            throw new JXADException(JXADException.CODE.XADDOC,
                                     HSqlMessage.MSG.XADDOC_INVALID_VALUE,
                                     "com.oracle.bigdata.maxlen",
                                    "(not supported yet)");
        }

        // dateMask
        paramValue = accessParams.getProperty("com.oracle.bigdata.datemask");
        if ((null != paramValue) && paramValue.trim().isEmpty()) {
            throw new JXADException(JXADException.CODE.XADDOC,
                                     HSqlMessage.MSG.XADDOC_INVALID_VALUE,
                                     "com.oracle.bigdata.datemask",
                                     "(empty)");
        }

        // colMap
        paramValue = accessParams.getProperty("com.oracle.bigdata.colmap");
        if ((null != paramValue) && paramValue.trim().isEmpty()) {
            throw new JXADException(JXADException.CODE.XADDOC,
                                     HSqlMessage.MSG.XADDOC_INVALID_VALUE,
                                     "com.oracle.bigdata.colmap",
                                     "(empty)");
        }

        // overflow
        paramValue = accessParams.getProperty("com.oracle.bigdata.overflow");
        if ((null != paramValue) && paramValue.trim().isEmpty()) {
            throw new JXADException(JXADException.CODE.XADDOC,
                                     HSqlMessage.MSG.XADDOC_INVALID_VALUE,
                                     "com.oracle.bigdata.overflow",
                                     "(empty)");
        }

        // error opt
        paramValue = accessParams.getProperty("com.oracle.bigdata.erroropt");
        if ((null != paramValue) && paramValue.trim().isEmpty()) {
            throw new JXADException(JXADException.CODE.XADDOC,
                                     HSqlMessage.MSG.XADDOC_INVALID_VALUE,
                                     "com.oracle.bigdata.erroropt",
                                     "(empty)");
        }
    }

    /*
     *  do additional validation between xadDoc and xcatinfo
     */
    protected void
    validate(XCatInfo xcatInfo) throws  JXADException
    {
        // Cross-checking needs both the xaddoc and the cluster properties; when either is missing
        // the check is skipped silently rather than failing.
        if (xaddoc == null || clusterProperties == null) {
            return;
        }
        LOG.debug("JXADDescribe.validateReaderMetadata check");
        // Any mismatch surfaces as a JXADException from the reader, which then propagates out of
        // init.
        JXADReader.validateReaderMetadata(clusterProperties, xaddoc, xcatInfo);
    }

    /**
     *  getExtTableName
     */
    public String
    getExtTableName()
    {
        return this.tbName;
    }

    /**
     *  getExtSchemaName
     */
    public String
    getExtSchemaName()
    {
        return this.schema;
    }

    /**
     * Factory and the only path in this file that builds a describe object. The returned object
     * owns its threadInfo and metrics, and the caller must later call close to end them.
     */
    public static JXADDescribe
    open(Properties clusterProperties,
         String     sid,
         ByteBuffer xadDoc) throws Throwable
    {
      ThreadLocalInfo threadInfo = null;
      JXADDescribeMetrics describeMetrics = null;

      try {
        // The thread is bound to sid before any other work, so logging and metrics from parsing
        // and construction are attributed correctly; finally unbinds it even on failure.
        threadInfo = new JXADBase.ThreadLocalInfo(sid);
        threadInfo.setupCurrentThread("describe.open");
        describeMetrics = new JXADDescribeMetrics();
        describeMetrics.startSubTask(TaskMetrics.TASK.DESCRIBE__OPEN);

        LOG.trace("Entering JXADDescribe::open ");

        // Rejected before parsing, because ByteBufferInputStream needs a buffer to read.
        if (xadDoc == null) {
          throw new XCatException("JXADDescribe::open - null xadDoc");
        }

        JXADDescribe describe = null;
        // Parsing reads its validation setting from the cluster properties.
        XaddocType xaddoc = XadUtils.getXaddoc(new ByteBufferInputStream(xadDoc), clusterProperties);
        // Hive is tested before HDFS. A doc matching neither gets the base class, whose
        // getXCatSchema always throws, so any catalog-backed request on it fails in init.
        if (XadUtils.isHiveDriver(xaddoc)) {
          describe = new JXADDescribeHive(clusterProperties, threadInfo,
                                          describeMetrics, xaddoc);
        } else if (XadUtils.isHDFSDriver(xaddoc)) {
          describe = new JXADDescribeHDFS(clusterProperties, threadInfo,
                                          describeMetrics, xaddoc);
        } else {
          describe = new JXADDescribe(clusterProperties, threadInfo, describeMetrics,
                                      xaddoc);
        }

        // open and validate the reference
        describe._open();

        // Reached only after _open succeeded; failures skip straight to the catch block.
        LOG.trace("JXADDescribe::open - Exiting");

        return describe;

      } catch (Throwable e) {
          // The original throwable is rethrown unchanged after logging, so callers see the real
          // cause.
          LOG.error("JXADDescribe::open failed", e);
          throw e;

      } finally {
        // describeMetrics is still null if creating threadInfo or setupCurrentThread threw, so the
        // OPEN subtask is ended only when it was actually started.
        if ( describeMetrics != null) {
          JXADMetrics.endAndLog(describeMetrics.getSubTask(TaskMetrics.TASK.DESCRIBE__OPEN));
        }
        if (threadInfo != null) {
          threadInfo.cleanCurrentThread();
        }
      }
    }
    
    /**
     * Entry point for all requests on an opened describe. It returns the requested document bytes
     * and records their length under the request's metrics task.
     */
    public byte[] 
    getInfo(int requestType) throws Throwable
    {
      int outBytes = 0;

      // Resolved before the try block so that finally ends exactly the task that was started,
      // including for an invalid request type.
      TaskMetrics.TASK task = getGetInfoTask(requestType);

      try {
        threadInfo.setupCurrentThread("describe.getInfo(" + requestType + ")");
        this.metrics.startSubTask(task);
  	
        LOG.debug("Entering JXADDescribe.getInfo");

        // Guards every request type, including those that never touch the catalog.
        if (xaddoc == null) {
          throw new XCatException("JXADDescribe.getInfo - null xadDoc");
        }

        byte[] bytes = _getInfo(requestType);
        // A null result is recorded as 0 output bytes and is still returned to the caller as null.
        outBytes = (bytes != null ? bytes.length : 0);

        this.metrics.getSubTask(task).incrementCounter(TaskMetrics.METRIC.GETINFO_OUTPUT_BYTES, outBytes);

        return bytes;

      } catch (Throwable e) {
          // The failure is written both to stderr and to the log before being rethrown.
          e.printStackTrace(System.err);
          LOG.error("JXADDescribe.getInfo", e);
          throw e;
      } finally {
         ((JXADDescribeMetrics)this.metrics).endAndLogGetInfoTask(task);
         // Cleanup always runs. It assumes threadInfo is non-null, which open guarantees because
         // it creates threadInfo before constructing the object.
         threadInfo.cleanCurrentThread();
      }
    }

    /**
     * Dispatches one request. Every case except stream metadata goes through init, so the first
     * such call pays the catalog round trip.
     */
    private byte[] 
    _getInfo(int requestType) throws Throwable
    {
        switch (requestType) {
          case GET_JXAD_CONTEXT_REQTYPE:
              return getJxadContext();
    
          case GET_SPLITS_DOC_REQTYPE:
              return getSplitsDoc();
    
          case GET_STORAGE_OBJECT_DOC_REQTYPE:
              return getStorageObjectDoc();
    
          case GET_STREAM_METADATA_REQTYPE:
              try {
                // Built from clusterProperties and the xaddoc alone, without init, so this request
                // never opens the catalog.
                return JXADReader.getDPStreamMetadata(clusterProperties, xaddoc);
              } catch (Throwable e) {
                  LOG.error("JXADDescrbe.getInfo:JXADReader.getDPStreamMetadata",e);
                  throw e;
              }
    
          case GET_SIZE_DOC_REQTYPE:
              return getSizeDoc();
    
          case GET_XADDOC_REQTYPE:
              return getXaddoc();
    
          default:
              // Reached for any code outside 1 to 6; the metrics task for it is
              // DESCRIBE__INVALID_GET_REQTYPE.
              throw new XCatException("JXADDescribe - bad request type");
        }
    }
    

    /**
     * Ends the life of the object: it closes the catalog if set, runs the base cleanup, then ends
     * the metrics.
     */
    public void
    close() throws Throwable
    {
        try {

            threadInfo.setupCurrentThread("describe.close");
            this.metrics.startSubTask(TaskMetrics.TASK.DESCRIBE__CLOSE);
  	        
            LOG.debug("Entering");

            // close Catalog connection/context

            if (xcat != null) {
                // xcat may be null when nothing ever assigned it, in which case only the base
                // cleanup runs.
                xcat.close();
            }
            // Runs after the catalog close; it is skipped if xcat.close throws, though finally
            // still ends metrics and unbinds the thread.
            _close();
        } catch (Throwable e) {
            LOG.error("error on close", e);
            throw e;
        } finally {
            
            // The CLOSE subtask is ended before the metrics object as a whole, so its timing is
            // part of what the final endAndLog logs.
            JXADMetrics.endAndLog(this.metrics.getSubTask(TaskMetrics.TASK.DESCRIBE__CLOSE));
            ((JXADMetrics)this.metrics).endAndLog();
            threadInfo.cleanCurrentThread();
        }
    }

    
    /**
     * Throws NullPointerException when the xaddoc has no xadtable element.
     */
    protected String getXadtableName() {
        return xaddoc.getXadtable().getName();
    }

    /**
     * Same precondition as getXadtableName: the xaddoc must contain an xadtable.
     */
    protected String getXadtableSchema() {
        return xaddoc.getXadtable().getSchema();
    }

    // if Hive/HDFS xcat stuff has already been initialized return
    // else connect xcat and get all metadata information and close the connection
    private void
    init() throws Exception
    {
      // Memoizes on xcatInfo, so only the first catalog-backed request opens the catalog. A failed
      // attempt leaves xcatInfo null, or set but unvalidated if validate threw, which governs
      // whether the next request retries.
      if (xcatInfo != null) {
          return;
      }

      // initialize the xcat here
      xcat.open(getXCatSchema(), getXCatTableName());
      // Schema and table name come from the overridable getters, which subclasses must supply
      // because the base versions throw.
      xcatInfo = xcat.getInfo();
      // A catalog that opens but yields no info is treated as an initialization error rather than
      // cached.
      if (xcatInfo == null){
          throw new XCatException(ErrorType.ERROR_INIT);
      }
      // The connection is released once metadata is cached. Later get*Doc calls only read
      // xcat.getConf, which must stay usable after close.
      xcat.close(); // not required anymore since we have metadata 
      
      // metadata validation between xaddoc and xcat info
      validate(xcatInfo);


    }

    /**
     * Base placeholder that always fails; each describe variant provides the catalog schema it
     * reads from.
     */
    protected String
    getXCatSchema() throws XCatException {
        throw new XCatException(ErrorType.ERROR_INTERNAL_EXCEPTION);
    }

    protected String
    getXCatTableName() throws XCatException {
        throw new XCatException(ErrorType.ERROR_INTERNAL_EXCEPTION);
    }


    /**
     * Returns the cached catalog metadata in serialized form.
     */
    public byte[]
    getJxadContext() throws Exception {
        this.init();
        return xcatInfo.getSerializedInfo();
    }
    /**
     * Returns the serialized splits document.
     *
     * @return the serialized splits document
     *
     * @throws Exception if anything goes wrong reading the metadata
     */
    public byte[]
    getSplitsDoc() throws Exception
    {
        this.init();
        // Splits are computed from the cached metadata plus the catalog configuration, not from a
        // new catalog query.
        return xcatInfo.getSplitsDoc(xcat.getConf());

    }


    public byte[]
    getStorageObjectDoc() throws Exception
    {
        this.init();
        // Same pattern as getSplitsDoc: init first, then the cached info with the catalog
        // configuration.
        return  xcatInfo.getStorageObjectDoc(xcat.getConf());

    }


    public byte[]
    getSizeDoc() throws Exception
    {
        this.init();
        // Same pattern again, producing the size document.
        return xcatInfo.getSizeDoc(xcat.getConf());
    }

    // returns the marshalled xaddoc when C mode semantics are possible
    // (with fields, delimiters and data mode filled in), otherwise null
    public byte[]
    getXaddoc() throws Exception
    {
        // init must run first, because isCModeSemantics returns false when xcatInfo is null.
        this.init();
        // is C mode semantics possible?

        byte[] result = null;
        // isCModeSemantics mutates xaddoc when it succeeds, so the marshalled bytes carry the new
        // delimiters, fields and data mode. On a later call the fields are already present, and it
        // returns true at once unless an access parameter now vetoes it.
        if (isCModeSemantics(xcat.getConf(),xaddoc,accessParams, xcatInfo)) {
            result = XadUtils.marshallXaddoc(xaddoc);
        }
        // A null result here means either C mode was ruled out or marshalling returned nothing.
        if (null == result) {
            LOG.debug("JXADDescribe.getXaddoc: C mode semantics not supported");
            // data mode 2 is C mode
            if (dataMode == XadUtils.SESSION_DATAMODE_TEXT) {
	            // If the session already required data mode 2, failing to support it is an error;
	            // in any other mode null is returned so the caller can carry on without C mode.
	            throw new JXADException(JXADException.CODE.XADDOC,
                	                     HSqlMessage.MSG.GENERAL,
                                         "C mode semantics not possible");
    		}
        } else {
            // Logs the session's mode after the rewrite, which is "2" whenever fields were filled
            // in above.
            if (LOG.isDebugEnabled()) {
                LOG.debug("JXADDescribe.getXaddoc:C mode semantics: final datamode=" +
                      xadsession.getDataMode());
            }
        }
        return result;
    }

    /**
     * Determines whether C mode semantics are supported by this XADDoc and
     * XCatInfo.  None of the Java mode access parameters may be present, the
     * referenced columns must be C mode compatible, and all the partitions
     * must be C mode compatible with delimiters compatible with the first
     * partition.  When supported, the session data mode, delimiters and
     * fields of the xaddoc are set.
     * 
     * @return boolean value indicating whether C mode semantics are supported or not
     */
    private static boolean
    isCModeSemantics(
        Configuration conf, XaddocType xaddoc,
        Properties accessParams, XCatInfo xcatInfo) throws Exception
    {
        // are all required params present?
        if ((null == conf) || (null == xaddoc) || (null == accessParams) ||
            (null == xcatInfo)) {
            // Missing inputs mean C mode cannot be proven, so the answer is false rather than an
            // exception.
            return false;
        }
        // xadtable
        XadtableType xadtable = xaddoc.getXadtable();
        if (null == xadtable) {
           // Column lists and referenced columns live under xadtable, and both are needed for the
           // column checks.
           return false;
        }
        // xadsession present
        XadsessionType sess = xaddoc.getXadsession();
        if (null == sess) {
            // need the session to be present - in particular dataMode to be
            // present
            return false;
        }

        // if any of the params not supported in "C" mode is present
        // rule out C mode transition
        if (null != accessParams.getProperty("com.oracle.bigdata.maxlen")) {
            // Presence alone rules C mode out, even with a blank value; validate is what rejects
            // blank values.
            LOG.debug("isCModeSemantics: access param not supportedcom.oracle.bigdata.maxlen");
            return false;
        }
        if (null != accessParams.getProperty("com.oracle.bigdata.datemask")) {
            LOG.debug("isCModeSemantics: access param not supportedcom.oracle.bigdata.datemask");
            return false;
        }
        if (null != accessParams.getProperty("com.oracle.bigdata.colmap")) {
            LOG.debug("isCModeSemantics: access param not supportedcom.oracle.bigdata.colmap");
            return false;
        }
        if (null != accessParams.getProperty("com.oracle.bigdata.overflow")) {
            LOG.debug("isCModeSemantics: access param not supportedcom.oracle.bigdata.overflow");
            return false;
        }
        if (null != accessParams.getProperty("com.oracle.bigdata.erroropt")) {
            LOG.debug("isCModeSemantics: access param not supportedcom.oracle.bigdata.erroropt");
            return false;
        }
        // This shortcut runs after the access parameter checks, so those parameters can still veto
        // an xaddoc that already carries fields.
        if (xaddoc.getXadfields() != null) {
             LOG.debug("isCModeSemantics: fields already present");
             // fields already calculated - so we have already decided C mode
             return true;
        }

       // table level - all referenced columns must be C mode compatible
       XCatTableInfo tableInfo = xcatInfo.getTableInfo();
       if (null == tableInfo) {
           return false;
       }
       // Fails when any referenced column (or, with none referenced, any column) is rejected on
       // the Oracle or the catalog side.
       if (!isCCompatible(tableInfo,xadtable)) {
           LOG.debug("isCModeSemantics: table not C mode compatible");
           return false;
       }

       // Even an unpartitioned table needs at least one partition entry, because the first one
       // supplies the serde delimiters.
       List<XCatPartInfo> parts = xcatInfo.getPartitions();
       if (null == parts || 0 == parts.size()) {
           return false;
       }

       // The first partition is the lead whose delimiters every other partition must agree with
       // and which become the xaddoc delimiters.
       XCatPartInfo partLead = parts.get(0);
       if (null == partLead) {
           return false;
       }
       if ( !partLead.isCCompatible(conf)) {
           LOG.debug("isCModeSemantics: InputFormat/serde not C mode compatible");
           return false;
       }
       // partLead serde properties (must have)
       XCatPartInfo.CSerdeParams cPartLeadSerdeParams =
          XCatPartInfo.CSerdeParams.getCSerdeParams(partLead.getSerDeProperties(),
             conf);
        // A lead partition without C serde parameters has no delimiters to copy, so C mode is
        // impossible.
        if (null == cPartLeadSerdeParams) {
                return false;
        }
       // For an unpartitioned table only the lead entry is examined, even if the list held more.
       if (tableInfo.isPartitioned()) {
           if (LOG.isDebugEnabled()) {
               LOG.debug("isCModeSemantics: number of partitions=" + parts.size());
           }
           // Each later partition must itself be C compatible and agree with the lead. For
           // example, with three partitions, a mismatch reported at i=2 returns false without
           // checking anything further.
           for (int i = 1; i < parts.size(); i++) {
               XCatPartInfo part = parts.get(i);
               if (!part.isCCompatible(conf)) {
                   if (LOG.isDebugEnabled()) {
                       LOG.debug("isCModeSemantics: partition[" + i + "] not C mode compatible");
                   }
                   return false;
               }
               // part serde properties (must have)
               XCatPartInfo.CSerdeParams cPartSerdeParams =
               XCatPartInfo.CSerdeParams.getCSerdeParams(part.getSerDeProperties(),
                   conf);
               if (null == cPartSerdeParams) {
                   return false;
               }
               if (!XCatPartInfo.CSerdeParams.isCCompatible(cPartLeadSerdeParams,cPartSerdeParams)) {
                   if (LOG.isDebugEnabled()) {
                       LOG.debug("isCModeSemantics: partition[" + i + "] delimiters not C mode compatible");
                   }
                   return false;
               }
           }
       }

       // XadelimType
       XaddelimType xadelim = getXaddelimType(conf,cPartLeadSerdeParams);
       // getXaddelimType returns null only for null params, which the lead check above already
       // excluded.
       if (null == xadelim) {
           return false;   // Java mode
       }

       // XadfieldsType
       XadfieldsType xadfields= getXadfieldsType(tableInfo);
       if (null == xadfields) {
             return false;
       }

       // reset data mode to C mode (2)
       sess.setDataMode(Integer.toString(XadUtils.SESSION_DATAMODE_TEXT));
       xaddoc.setXaddelim(xadelim);
       xaddoc.setXadfields(xadfields);

       return true; // C mode compatible

    }

    // ************************ Static functions *****************************/

    private static FieldType
    getFieldType(XCatFieldSchema xfield)
    {
        // Zero precision or scale is treated as "not set" and left off the field, and the part-key
        // and metadata flags are only written when true.
        FieldType field = new FieldType();
        field.setName(xfield.getName());
        field.setDataTypeName(xfield.getTypeName());
        if (0 != xfield.getPrecision()) {
            field.setPrecision(xfield.getPrecision());
        }
        if (0 != xfield.getScale()) {
            field.setScale(xfield.getScale());
        }
        if (xfield.isPartKey()) {
            field.setIsPartKey(true);
        }
        if (xfield.isMetadata()) {
            field.setIsMetadata(true);
        }
        return field;
    }

    // data columns first, followed by the partition keys
    private static XadfieldsType
    getXadfieldsType(XCatTableInfo tableInfo) throws XCatException
    {
        // Order numbers start at 1 and run across data columns and then partition keys. With 3
        // data columns and 2 keys, the data columns get 1 to 3 and the keys 4 and 5, numPartKeys
        // is 2 and numFlds is 5.
        int orderNum = 1;
        FieldListType fieldList = new FieldListType();
        List<FieldType> fields = fieldList.getField();
        for (XCatFieldSchema xfield : tableInfo.getDataSchema().getFields()) {
            FieldType field = getFieldType(xfield);
            field.setOrderNum(orderNum++);
            fields.add(field);
        }
        int numPartKeys = 0;
        if (tableInfo.isPartitioned()) {
            for (XCatFieldSchema xfield : tableInfo.getPartitionSchema().getFields()) {
                FieldType field = getFieldType(xfield);
                field.setOrderNum(orderNum++);
                numPartKeys++;
                fields.add(field);
            }
        }
        // Stays 0 for unpartitioned tables, since their partition schema is never read.
        fieldList.setNumPartKeys(numPartKeys);
        XadfieldsType xadfields = new XadfieldsType();
        xadfields.setNumFlds(fields.size());
        xadfields.setFieldList(fieldList);
        return xadfields;
    }

    private static XaddelimType
    getXaddelimType(Configuration conf, XCatPartInfo.CSerdeParams serdeParams)
    {
        // Null serde params yield null, which the caller reads as staying in Java mode.
        if (null == serdeParams) {
            return null;
        }
        XaddelimType xadelim = new XaddelimType();
        xadelim.setFieldDelimiter(serdeParams.getFieldDelimiter());
        xadelim.setCollectionDelimiter(serdeParams.getCollectionDelimiter());
        xadelim.setMapKeyDelimiter(serdeParams.getMapKeyDelimiter());
        xadelim.setLineDelimiter(serdeParams.getLineDelimiter());
        // The escape character is set only when the serde is escaped. The null character is logged
        // below but never set here, so its value is whatever a new XaddelimType holds.
        if (serdeParams.isEscaped()) {
            xadelim.setEscapeChar(serdeParams.getEscapeChar());
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("getXaddelimType:fieldDelim=" + xadelim.getFieldDelimiter());
            LOG.debug("getXaddelimType:collDelim=" + xadelim.getCollectionDelimiter());
            LOG.debug("getXaddelimType:mapkeyDelim=" + xadelim.getMapKeyDelimiter());
            LOG.debug("getXaddelimType:nullchar=" + xadelim.getNullChar());
            LOG.debug("getXaddelimType:lineDelim=" + xadelim.getLineDelimiter());
            if (serdeParams.isEscaped()) {
                LOG.debug("getXaddelimType:escapeChar=" + xadelim.getEscapeChar());
            }
        }
        return xadelim;
    }

    // restriction: colname has to match
    /**
     *
     * @param xtable
     * @param xadtable
     * @return true if all referenced columns are C mode compatible
     */
    private static boolean
    isCCompatible(XCatTableInfo xtable,XadtableType xadtable)
    {
        // Both have tables defined
        if (null == xtable || null == xadtable) return false;
        // The rejected set is built from every Oracle column, while the loop below decides which
        // of those rejections matter.
        XadtableType.RefColList refColList = xadtable.getRefColList();
        HashSet<String> rejectedSet = getRejectedCModeColSet(
                                      xadtable.getColList(), xtable);

        // With no referenced columns the whole table counts: any rejected column fails it, and
        // with none rejected it passes.
        if ( null == refColList || null == refColList.getRefCol() ||
             0 == refColList.getRefCol().size() ) {
            // all "C" mode compatible
            return (rejectedSet.isEmpty() ? true : false);
        }
        for (String refColName : refColList.getRefCol()) {
            // A null or empty referenced name is treated as invalid and makes the table
            // incompatible outright.
            if (null == refColName || 0 == refColName.length()) {
                // invalid column
                LOG.debug("isCCompatible: oracle ref column name is null or emtpy");
                return false;
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("isCCompatible: refCol name=" + refColName);
            }
            // Only referenced columns can fail the table. A rejected column that no query
            // references is ignored, so a table with one bad but unused column still passes.
            if (rejectedSet.contains(refColName)) {
                return false;
            }
        }
        return true;
    }

    private static boolean
    isCCompatible(XCatFieldSchema xfield)
    {
        // A missing catalog field, for example an Oracle column name with no catalog match, counts
        // as incompatible.
        if (null == xfield) {
            LOG.debug("isCCompatible: field is null");
            return false;
        }
        // restrict complex and boolean types
        if (!xfield.isPrimitiveType() || xfield.isBooleanType() ||
            xfield.isBooleanType() ) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("isCCompatible: field name=" + xfield.getName() +
                         " type=" + xfield.getTypeName()  +
                         " is not C compatible");
            }
            return false;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("isCCompatible field name=" + xfield.getName() +
                      " type=" + xfield.getTypeName() + " is C compatible");
        }

        return true;
    }

    private static boolean
    isCCompatible(ColType xcol)
    {
        // A null column is treated as incompatible.
        if (null == xcol) return false;
        int type = xcol.getDataType();
        // Oracle data type codes 113 and 23 are not C mode compatible
        if (113 == type || 23 == type) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("isCCompatible: oracle column=" + xcol.getName() +
                          " datatype=" + type);
            }
            return false;
        }
        return true;
    }

    private static HashSet<String>
    getRejectedCModeColSet(ColListType colList, XCatTableInfo xtable)
    {
        // Collects trimmed names of Oracle columns that fail on either side; the initial capacity
        // only sizes the set.
        HashSet<String> rejectedColSet = new HashSet<String>(5);
        if (null != colList)
        {
            for (ColType xcol : colList.getCol()) {
                String colName = xcol.getName();
                // A nameless column is skipped, so it can never be added to the rejected set.
                if (null == colName) {
                    // invalid column name
                    LOG.warn("isCCompatible: oracle column name is null");
                    continue;
                }
                // The trimmed name is used both for the catalog lookup and as the entry added to
                // the set.
                colName = colName.trim();
                // A column is rejected when its Oracle type is refused or its catalog field is
                // missing, non-primitive or boolean.
                if (!isCCompatible(xcol) ||
                    !isCCompatible(xtable.getField(colName)) ) {
                    rejectedColSet.add(colName);
                }
            }
        }
        return rejectedColSet;
    }


} // end JXADDescribe
