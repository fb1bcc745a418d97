/*
 * Connects to the Hive metastore and loads one table's definition so that XCatHiveInfo can
 * describe it. open() checks the table name and publishes the driver and table settings in the
 * configuration. It then closes any earlier metastore client, creates a fresh HiveConf and client,
 * fetches the table and rejects unsupported table types. The HiveConf, client and both table forms
 * reach XCatHiveInfo through getters, so getInfo() works only between a successful open() and
 * close().
 */
package oracle.hadoop.sql.xcat.hive;

import java.util.EnumSet;
import java.util.Properties;

import oracle.hadoop.sql.xcat.XCat;
import oracle.hadoop.sql.xcat.XCatInfo;
import oracle.hadoop.sql.xcat.common.ErrorType;
import oracle.hadoop.sql.xcat.common.XCatException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.ql.metadata.Table;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.thrift.TException;

public class XCatHive extends XCat
{

    private static final Log LOG = 
        LogFactory.getLog(XCatHive.class);
    
    /**
     * Only managed and external tables are accepted; any other type, such as a view, makes open()
     * fail.
     */
    static final EnumSet<TableType> SUPPORTED_HIVE_TABLE_TYPES = 
        EnumSet.of(TableType.MANAGED_TABLE, 
                   TableType.EXTERNAL_TABLE);
    
    private HiveConf                hiveConf;
    private HiveMetaStoreClient     hmc;
    private Table                   table;
    private org.apache.hadoop.hive.metastore.api.Table tTable;
    
    public XCatHive(Configuration conf)
    {
        super(conf, null, null);
    }

    public XCatHive(Configuration conf, 
                    Properties accessParams,
                    Properties customInfo)
    {
        super(conf, accessParams, customInfo);
    }

    public HiveConf getHiveConf()
    {
        return this.hiveConf;
    }

    public HiveMetaStoreClient getHiveMetaStoreClient()
    {
        return this.hmc;
    }

    @Override
    public void open(String queryTableSchema, String queryTableName) throws
                                                                               XCatException,
                                                                               MetaException, 
                                                                               TException 
    {

        Configuration conf = null;

        // The table name is required, and a null schema falls back to Hive's default database; for
        // example, open(null, "sales") looks up default.sales.
        if (null == queryTableName)
            throw new XCatException(ErrorType.ERROR_NO_TABLE_NAME);

        if (null == queryTableSchema)
            queryTableSchema = "default";

        if (LOG.isDebugEnabled())
           LOG.debug("XCatHive.open: table=" + queryTableSchema + "." + queryTableName);

        // pre-condition verification

        conf = this.getConf();
        if (conf == null)
            throw new XCatException(ErrorType.ERROR_NO_CONF);

        init();

        conf.set("xcat.driver", "hive");
        conf.set("xcat.table.schema", queryTableSchema);
        conf.set("xcat.table.name", queryTableName);

        // close any existing metastore connection first
        if (null != this.hmc)
        {
            LOG.debug("XCatHive.open: hmc was not null, closing");
            // Reopening the same object goes through close(), so the earlier client is
            // disconnected rather than left open.
            this.close();
        }
        
        // Note: conf may be a HiveConf or a general Configuration.
        // must use a separate HiveConf from the conf object.
        this.hiveConf = new HiveConf(conf, SessionState.class);
        LOG.debug("XCatHive.open: connecting to the hive metastore...");
        // The client connects with the separate HiveConf built above, and no meta hook loader is
        // given.
        this.hmc     = new HiveMetaStoreClient(this.hiveConf, null);
        LOG.debug("XCatHive.open: connect succeeded");

        try
        {
            // A missing table is reported as a MetaException that names it, not as the metastore's
            // NoSuchObjectException.
            this.table  = XCatHive.getTable(this.hmc, queryTableSchema, queryTableName);
        }
        catch (NoSuchObjectException e) 
        {
            throw new MetaException("hive table " + queryTableSchema + "." + queryTableName + " does not exist");
        }

        if (null == this.table) 
            throw new XCatException(ErrorType.ERROR_INIT);
        LOG.debug("XCatHive.open: getTable succeeded");

        // The Thrift form of the table carries the table type checked next and is handed on to
        // XCatHiveInfo.
        this.tTable = this.table.getTTable();
        if (null == this.tTable) 
            throw new XCatException(ErrorType.ERROR_INIT);

        if (!isTableTypeSupported()) 
        {
            throw new MetaException("hive table type " + getTableTypeString() + " not suppored");
        }

        LOG.debug("XCatHive.open: exit");

    }

    @Override
    public void  close()
    {
        // disconnect from the hive client
        if (this.hmc != null)
        {
            LOG.debug("XCatHive.close: disconnecting from the hive metastore...");
            try 
            {
                // Errors while disconnecting are logged and not passed on, and the client and
                // HiveConf are cleared either way.
                this.hmc.close();
            }
            catch (Exception e) 
            {
                LOG.debug("XCatHive.close - metastore close. Ignored the error.", e);
            }
            LOG.debug("XCatHive.close: disconnect succeeded");
            this.hmc = null;
            this.hiveConf = null;
        }
    }

    public Table    getTable()
    {
        return( this.table );
    }

    public org.apache.hadoop.hive.metastore.api.Table getTTable()
    {
        return( this.tTable );
    }
    /**
     * Returns false for a missing Thrift table, a type name that is not a TableType constant, or a
     * type outside SUPPORTED_HIVE_TABLE_TYPES; for example, "EXTERNAL_TABLE" passes and
     * "VIRTUAL_VIEW" is rejected.
     */
    private boolean isTableTypeSupported() 
    {
            if(tTable == null)
                return false;

            String tableType = getTableTypeString();
            TableType hiveTableType = getTableType(tableType);

            if(hiveTableType == null) 
                return false;
            else if(!SUPPORTED_HIVE_TABLE_TYPES.contains(hiveTableType))
            {
                LOG.debug("JXADDescribeHive:hive table type " + tableType + " not suppored");
                return false;
            }
            else 
                return true;
    }

    
    private String getTableTypeString() 
    {
        // With no table this returns a single space, which getTableType maps to null.
        return tTable == null ? " " : tTable.getTableType();
    }
    
    /**
     * valueOf throws for null and for names that are not TableType constants; both cases become
     * null, so the caller treats them as unsupported.
     */
    private TableType getTableType(String tableType) 
    {
        try 
        {
          return TableType.valueOf(tableType);
        } 
        catch (Exception exception) 
        {
          return null;
        }
    }

    /**
     * Get a Serializable XCatHiveInfo object
     */
    @Override
    public XCatInfo getInfo() throws XCatException {

        // Names come from the base class, and filter and params are left null; XCatHiveInfo fills
        // in the content from this open instance.
        XCatHiveInfo out = 
            new XCatHiveInfo(
                this.getSchemaName(),
                this.getTableName(),
                null,
                null
                );
        
        try {
            // No pattern is passed; XCatHiveInfo.getInfo does not read that argument.
            out.getInfo(this,null);
        } catch (Exception ex) {
            throw new XCatException(ErrorType.ERROR_GET_HIVE_INFO, ex);
        }

        return out;
    }

    private static Table getTable(HiveMetaStoreClient hmc,
                                  String m_database, String m_table) 
        throws NoSuchObjectException, TException, MetaException 
      {
        // Wraps the metastore's Thrift table in the ql Table so callers can use both forms; a
        // missing table surfaces as NoSuchObjectException from the client.
        return new Table(hmc.getTable(m_database, m_table));
      }

}
