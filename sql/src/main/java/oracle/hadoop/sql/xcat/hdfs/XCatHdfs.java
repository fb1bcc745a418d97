/*
 * Describes plain files in HDFS as a one-partition catalog table, using access parameters in place
 * of a metastore. The constructor reads and trims the fields, row format, file format and
 * table-properties parameters, and it keeps the caller's location list. open() must run before
 * getInfo(). It rejects any parameter that was given but trimmed to empty, drops blank locations,
 * writes the driver and table name into the shared Configuration, and builds and runs the
 * compiler. getInfo() then passes this object to XCatHdfsInfo, which reads the compiler's schema,
 * formats and locations. close() only drops the compiler.
 */
package oracle.hadoop.sql.xcat.hdfs;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import oracle.hadoop.sql.xcat.XCat;
import oracle.hadoop.sql.xcat.XCatInfo;
import oracle.hadoop.sql.xcat.common.ErrorType;
import oracle.hadoop.sql.xcat.common.XCatException;
import oracle.hadoop.sql.xcat.hive.XCatHiveCompiler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

public class XCatHdfs extends XCat
{

    private static final Log LOG = LogFactory.getLog(XCatHdfs.class);

    /**
     * Fallback schema and table names that open() writes into the configuration when the caller
     * passes null for either one.
     */
    private static final String defaultSchema = "XCatHdfsSchema";
    private static final String defaultTable  = "XCatHdfsFile";

    /**
     * Each of these holds the trimmed access parameter, or null when the parameter was not given;
     * a value that trims to an empty string is kept here and rejected later by open().
     */
    private String          fields;
    private String          rowFormat;
    private String          fileFormat;
    private String          tblProperties;
    private String          fieldCountString;
    /**
     * The caller's list, held by reference; open() removes blank entries and trims the rest in
     * place, so the caller's list changes too.
     */
    private List<String>    uriList;
    /**
     * Null until open() succeeds and again after close(); getInfo() reads schema, formats and
     * locations through it, so it needs an open instance.
     */
    private XCatHDFSCompiler   compiler;

    public XCatHdfs(Configuration conf, 
                    Properties accessParams, 
                    Properties customInfo, List<String> location) throws 
                                                                       XCatException
    {
        super(conf, accessParams, customInfo);
        
        // the uri list is verified later, in open()
        uriList = location;
        
        // from the access parameters, collect the "fields", "rowformat",
        // "fileformat" and "tblproperties" parameters and trim them.
        
        fields = accessParams.getProperty(
                                    "com.oracle.bigdata.fields");

        rowFormat = accessParams.getProperty(
                                    "com.oracle.bigdata.rowformat");

        fileFormat = accessParams.getProperty(
                                    "com.oracle.bigdata.fileformat");

        tblProperties = accessParams.getProperty(
                                    "com.oracle.bigdata.tblproperties");

        // Trimming here only normalizes the value; an empty result is not checked until open(), so
        // these steps never fail at construction.
        if (fields != null) 
        {
          fields = fields.trim();
          
          if (LOG.isDebugEnabled()) 
	  {
	    LOG.debug("XCatHdfs ap: fields = " + fields);
          }
        }

        if (rowFormat != null) 
        {
          rowFormat = rowFormat.trim();
          
          if (LOG.isDebugEnabled()) 
	  {
	    LOG.debug("XCatHdfs ap: rowformat = " + rowFormat);
          }
        }

        if (fileFormat != null) 
        {
          fileFormat = fileFormat.trim();
          
          if (LOG.isDebugEnabled()) 
	  {
	    LOG.debug("XCatHdfs ap: fileformat = " + fileFormat);
          }
        }

        if (tblProperties != null) 
        {
          tblProperties = tblProperties.trim();
          
          if (LOG.isDebugEnabled()) 
	  {
	    LOG.debug("XCatHdfs ap: tblProperties = " + tblProperties);
          }
        }

        if (fieldCountString != null) 
        {
          fieldCountString = fieldCountString.trim();
        }
    }

    @Override
    public void open(String userTableSchema, String userTableObject) throws
                                                                            XCatException
    {
        Configuration conf = null;

        // pre-condition verification
        
        conf = this.getConf();
        // Without a configuration there is nowhere to publish the driver and table settings, so
        // open() stops before any of them is written.
        if (conf == null)
        {
            throw new XCatException(ErrorType.ERROR_NO_CONF);
        }
        
        this.init();

        conf.set("xcat.driver", "hdfs");
        // A null schema or table name falls back to the defaults; for example, open(null, "t1")
        // publishes XCatHdfsSchema and t1.
        conf.set("xcat.table.schema", ((userTableSchema != null) ? userTableSchema:defaultSchema));
        conf.set("xcat.table.name", ((userTableObject != null) ? userTableObject:defaultTable));

        // The RC file SerDe setting is copied from the cluster properties only when it trims to
        // non-empty; a blank value is logged and leaves any existing value in conf as it was.
        String cfgVal = 
            clusterProperties.getProperty("com.oracle.bigdata.conf.default.hdfs.rcfile.serde");
        if (cfgVal != null)
        {
            cfgVal = cfgVal.trim();
            if (!cfgVal.isEmpty())
            {
                conf.set("com.oracle.bigdata.conf.default.hdfs.rcfile.serde", cfgVal);
            }
            else
                LOG.warn("cluster property com.oracle.bigdata.conf.default.hdfs.rcfile.serde is empty");
        }

        if (LOG.isDebugEnabled())
        {
          LOG.debug("XCatHdfs: schema=" + conf.get("xcat.table.schema") +
                    "." + conf.get("xcat.table.name"));  
          LOG.debug("XCatHdfs:rcSerde= " + 
                     conf.get("com.oracle.bigdata.conf.default.hdfs.rcfile.serde"));
        }


        // A parameter that was given but is empty after trimming is an error, while an absent
        // (null) one is allowed; for example, fields = "  " fails with ERROR_EMPTY_FIELDS.
        if (fields !=  null)
        {
          if (fields.isEmpty())
          {
            throw new XCatException(ErrorType.ERROR_EMPTY_FIELDS);
          }
        }

        if (rowFormat !=  null)
        {
          if (rowFormat.isEmpty())
          {
            throw new XCatException(ErrorType.ERROR_EMPTY_ROWFORMAT);
          }
        }

        if (fileFormat !=  null)
        {
          if (fileFormat.isEmpty())
          {
            throw new XCatException(ErrorType.ERROR_EMPTY_FILEFORMAT);
          }
        }

        if (tblProperties !=  null)
        {
          if (tblProperties.isEmpty())
          {
            throw new XCatException(ErrorType.ERROR_EMPTY_TBLPROPERTIES);
          }
        }
        
        // need to verify the file location
        verifyAndTrimUriList(uriList);
        
        // create the compiler
        this.compiler = new XCatHiveCompiler(this);
        // Compilation runs only after every parameter and location check has passed, so the
        // compiler sees a non-empty, trimmed location list.
        this.compiler.compile();
    }

    @Override
    public void close()
    {
        // Only the compiler reference is released; the configuration values written by open() stay
        // in place.
        this.compiler = null;
    }

    public XCatHDFSCompiler getCompiler()
    {
        return( this.compiler );
    }

    public List<String> getUriList()
    {
      return( this.uriList );
    }

    public String      getFields()
    {
        return( this.fields );
    }

    public String      getRowFormat()
    {
        return( this.rowFormat );
    }

    public String      getFileFormat()
    {
        return( this.fileFormat );
    }

    public String      getTblProperties()
    {
        return( this.tblProperties );
    }

    public String      getFieldCountString()
    {
        return( this.fieldCountString );
    }

    /**
     * Get a Serializable XCatHdfsInfo object
     */
    @Override
    public XCatInfo getInfo() throws XCatException {

        // Schema and table names come from the base class, and filter and params are left null;
        // XCatHdfsInfo.getInfo fills in the content from this object.
        XCatHdfsInfo out = 
            new XCatHdfsInfo(
            this.getSchemaName(),
            this.getTableName(),
            null,
            null
        );

        try {
            out.getInfo(this);
        } catch (Exception ex) {
            // Any failure while collecting the info, including a null compiler when open() has not
            // run, is wrapped as ERROR_GET_HDFS_INFO.
            throw new XCatException(ErrorType.ERROR_GET_HDFS_INFO, ex);
        }

        return out;
    }

    /**
     * Rejects a null or empty list, removes null and blank entries in place, rejects the list if
     * nothing is left, then trims each remaining entry in place; for example, [" /a ", "", null]
     * becomes ["/a"]. The list must support remove and set.
     */
    private static void verifyAndTrimUriList(List<String> uriList) throws
                                                                                     XCatException
    {
        // need to verify the file location
        // throws an exception if nothing specified
        if ((uriList != null) && !uriList.isEmpty())
        {
            // remove any null or empty locations
            Iterator<String> uriIter = uriList.iterator();
            while (uriIter.hasNext()) 
            {
                String uri = uriIter.next();
                if (uri == null || uri.trim().isEmpty())
                {
                    // Removing through the iterator lets the list be edited while it is being
                    // walked.
                    uriIter.remove();
                    LOG.debug("verifyUriList: empty uri removed");
                }
            }
            
            if (uriList.isEmpty())
                throw new XCatException(ErrorType.ERROR_EMPTY_LOCATION);
            
            // trim off white space from location uri
            for (String uri: uriList)
            {
                // set() keeps the list size unchanged, so replacing an entry with its trimmed form
                // does not disturb the for-each loop.
                int idx = uriList.indexOf(uri);
                if (LOG.isDebugEnabled())
                    LOG.debug("verifyUriList[" + idx + "] before trim=" + uri);
                uri = uri.trim();
                uriList.set(idx, uri);
                if (LOG.isDebugEnabled())
                    LOG.debug("verifyUriList[" + idx + "] after trim=" + uriList.get(idx));
            }
            
        }
        else
            throw new XCatException(ErrorType.ERROR_EMPTY_LOCATION);

    }

}
