/*
 * Static helpers that turn Hive metastore objects into the serializable XCat schema classes:
 * table info, column schemas, partition key values, storer info and SerDe properties. They also
 * resolve the storage handler of a table or partition: the handler the table names, or else an
 * XCatStorageHandler over the named input format, output format and SerDe.
 */
package oracle.hadoop.sql.xcat.hive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.hadoop.sql.xcat.XCatInfo;
import oracle.hadoop.sql.xcat.common.XCatStorageHandler;
import oracle.hadoop.sql.xcat.schema.XCatFieldSchema;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.sql.xcat.schema.XCatSchema;
import oracle.hadoop.sql.xcat.schema.XCatStorerInfo;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.MetaStoreUtils;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.hive_metastoreConstants;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.metadata.HiveStorageHandler;
import org.apache.hadoop.hive.ql.metadata.HiveUtils;
import org.apache.hadoop.hive.ql.metadata.Table;
import org.apache.hadoop.hive.ql.plan.TableDesc;

public class XCatHiveUtil
{
    private XCatHiveUtil()
    {
    }

    /**
     * Builds the table info of a metastore table: its data columns, its partition keys (an empty
     * schema when there are none) and the storer info of its storage descriptor.
     */
    public static XCatTableInfo valueOf(org.apache.hadoop.hive.metastore.api.Table tTable)
    {
        return new XCatTableInfo(tTable.getDbName(),
                                 tTable.getTableName(),
                                 tTable.getOwner(),
                                 tTable.getTableType(),
                                 extractSchema(new Table(tTable)),
                                 getPartitionColumns(tTable),
                                 extractStorerInfo(tTable.getSd(), tTable.getParameters()));
    }

    /**
     * The table's data columns, without the partition keys.
     */
    public static XCatSchema extractSchema(Table table)
    {
        return new XCatSchema(getXCatFieldSchemaList(table.getCols()));
    }

    /**
     * The partition's own data columns; a partition whose storage descriptor lists none takes the
     * table's.
     */
    public static XCatSchema extractSchema(Table table, Partition partition)
    {
        List<FieldSchema> cols = partition.getSd().getCols();
        if (cols == null || cols.isEmpty())
        {
            return extractSchema(table);
        }
        return new XCatSchema(getXCatFieldSchemaList(cols));
    }

    /**
     * Maps each partition key name to the partition's value, in key order; for example keys (ds,
     * hr) and values ("2020", "01") give {ds=2020, hr=01}.
     */
    public static Map<String, String> createPtnKeyValueMap(Table table, Partition partition)
    {
        List<FieldSchema> keys = table.getPartitionKeys();
        List<String> values = partition.getValues();
        Map<String, String> map = new LinkedHashMap<String, String>(keys.size() * 2);
        for (int i = 0; i < keys.size(); i++)
        {
            map.put(keys.get(i).getName(), values.get(i));
        }
        return map;
    }

    /**
     * The properties a SerDe is initialized with for this partition, or for the table when the
     * partition is null: columns and types, the SerDe parameters (delimiters and such), the
     * formats and the location.
     */
    public static Properties getExtraSerdeProperties(
        org.apache.hadoop.hive.metastore.api.Table tTable,
        Partition partition)
    {
        if (partition == null)
        {
            return MetaStoreUtils.getTableMetadata(tTable);
        }
        return MetaStoreUtils.getPartitionMetadata(partition, tTable);
    }

    /**
     * The storage handler is named by the table parameter storage_handler, absent for native
     * tables. The parameters also become the storer info's properties.
     */
    public static XCatStorerInfo extractStorerInfo(StorageDescriptor sd,
                                                   Map<String, String> parameters)
    {
        Properties properties = new Properties();
        String handler = null;
        if (parameters != null)
        {
            for (Map.Entry<String, String> e : parameters.entrySet())
            {
                // Properties take no null values.
                if (e.getValue() != null)
                {
                    properties.setProperty(e.getKey(), e.getValue());
                }
            }
            handler = parameters.get(hive_metastoreConstants.META_TABLE_STORAGE);
        }
        return new XCatStorerInfo(sd.getInputFormat(),
                                  sd.getOutputFormat(),
                                  sd.getSerdeInfo().getSerializationLib(),
                                  handler,
                                  properties);
    }

    public static HiveStorageHandler getStorageHandler(Configuration conf,
                                                       XCatStorerInfo storerInfo)
        throws IOException
    {
        return getStorageHandler(conf,
                                 storerInfo.getStorageHandlerClassName(),
                                 storerInfo.getInputFormatClassName(),
                                 storerInfo.getOutputFormatClassName(),
                                 storerInfo.getSerdeClassName());
    }

    public static HiveStorageHandler getStorageHandler(Configuration conf,
                                                       XCatPartInfo partInfo)
        throws IOException
    {
        return getStorageHandler(conf,
                                 partInfo.getStorageHandlerClassName(),
                                 partInfo.getInputFormatClassName(),
                                 partInfo.getOutputFormatClassName(),
                                 partInfo.getSerdeClassName());
    }

    /**
     * A missing handler name gives an XCatStorageHandler over the three classes; a class that
     * cannot be loaded, or a handler Hive cannot create, raises IOException.
     */
    private static HiveStorageHandler getStorageHandler(Configuration conf,
                                                        String handlerClassName,
                                                        String inputFormatClassName,
                                                        String outputFormatClassName,
                                                        String serdeClassName)
        throws IOException
    {
        if (handlerClassName == null)
        {
            try
            {
                return new XCatStorageHandler(inputFormatClassName,
                                              outputFormatClassName,
                                              serdeClassName);
            }
            catch (ClassNotFoundException e)
            {
                throw new IOException("storage handler: class not found " + e.getMessage(), e);
            }
        }
        try
        {
            return HiveUtils.getStorageHandler(conf, handlerClassName);
        }
        catch (HiveException e)
        {
            throw new IOException("storage handler " + handlerClassName, e);
        }
    }

    /**
     * The job properties the storage handler asks for when its table is read; an
     * XCatStorageHandler asks for none. The info being built is not consulted.
     */
    public static Map<String, String> getInputJobProperties(TableDesc tableDesc,
                                                            HiveStorageHandler storageHandler,
                                                            XCatInfo info)
    {
        Map<String, String> jobProperties = new HashMap<String, String>();
        storageHandler.configureInputJobProperties(tableDesc, jobProperties);
        return jobProperties;
    }

    /**
     * Converts Hive columns into data (non partition key) field schemas, in order.
     */
    public static List<XCatFieldSchema> getXCatFieldSchemaList(List<FieldSchema> fields)
    {
        List<XCatFieldSchema> list = new ArrayList<XCatFieldSchema>(fields.size());
        for (FieldSchema fs : fields)
        {
            list.add(new XCatFieldSchema(fs.getName(), fs.getType(), fs.getComment(), false));
        }
        return list;
    }

    /**
     * The table's partition keys as partition key fields; a null table, as for HDFS files, or a
     * table without keys gives an empty schema.
     */
    public static XCatSchema getPartitionColumns(org.apache.hadoop.hive.metastore.api.Table tTable)
    {
        List<XCatFieldSchema> list = new ArrayList<XCatFieldSchema>();
        if (tTable != null && tTable.getPartitionKeys() != null)
        {
            for (FieldSchema fs : tTable.getPartitionKeys())
            {
                list.add(new XCatFieldSchema(fs.getName(), fs.getType(), fs.getComment(), true));
            }
        }
        return new XCatSchema(list);
    }
}
