/*
 * Turns an opened XCatHive into a serializable catalog description: one table entry plus a list of
 * partition entries. Each entry carries its schema, storage handler, location, parameters, job
 * properties and SerDe properties. A partitioned table adds one entry per metastore partition and
 * may drop those whose values include Hive's default partition name. An unpartitioned table adds a
 * single entry with id 0 and no partition values. Table info is set first, because every partition
 * entry copies it.
 */
package oracle.hadoop.sql.xcat.hive;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.hadoop.sql.xadxml.XadUtils;
import oracle.hadoop.sql.xcat.XCatInfo;
import oracle.hadoop.sql.xcat.common.ErrorType;
import oracle.hadoop.sql.xcat.common.XCatException;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.sql.xcat.schema.XCatSchema;
import oracle.hadoop.sql.xcat.schema.XCatStorerInfo;
import oracle.hadoop.utils.HiveUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.ql.metadata.HiveStorageHandler;
import org.apache.hadoop.hive.ql.metadata.Table;

public class XCatHiveInfo extends XCatInfo implements Serializable
{

    private static final Log LOG = 
        LogFactory.getLog(XCatHiveInfo.class);

    protected static final long serialVersionUID = 1L;

    public XCatHiveInfo(String db_name, 
                          String table_name, 
                          String partFilter,
                          Properties params)
    {
        super(db_name, table_name, partFilter, params);
    }

    public void
    getInfo(XCatHive src_xcat, String pattern) throws Exception
    {
      HiveConf hiveConf = src_xcat.getHiveConf();
      HiveMetaStoreClient hmc = src_xcat.getHiveMetaStoreClient();
      // The metastore client is needed to list partitions, so an instance without one is rejected
      // before anything is read.
      if (hmc == null)
          throw new XCatException(ErrorType.ERROR_NULL_CLIENT);

      Table table = src_xcat.getTable();
      org.apache.hadoop.hive.metastore.api.Table tTable = src_xcat.getTTable();
      // The table descriptor is built once and reused for every partition's job properties.
      org.apache.hadoop.hive.ql.plan.TableDesc tableDesc =
          org.apache.hadoop.hive.ql.exec.Utilities.getTableDesc(table);

      List<XCatPartInfo> partList = new ArrayList<XCatPartInfo>();

      // get the table info
      this.setTableInfo(XCatHiveUtil.valueOf(tTable));
      this.logTableInfo();

      // A table with any partition keys takes the per-partition path; otherwise the table itself
      // becomes the only partition.
      if (table.getPartitionKeys().size() != 0) 
      {
        // A limit of -1 asks the metastore for every partition.
        List<org.apache.hadoop.hive.metastore.api.Partition> hivePartitions =
            hmc.listPartitions(this.getDatabaseName(),
                               this.getTableName(),
                               (short)-1);
        this.logParts(hivePartitions);
        // The default partition name comes from the Hive configuration;
        // detectDefaultPartitionValues compares each partition value against it.
        String hiveDefaultPartValString = HiveUtils.getHiveDefaultPartitionName(hiveConf);

        // first determine if the partition information comprises default partition values
        XadUtils.HIVE_DEFAULT_PARTITION_HANDLING defPartHandling =
                     XadUtils.getHiveDefaultPartitionHandling(src_xcat.getAccessParameters());

        // Values are scanned only under ERROR or IGNORE handling; with any other setting,
        // partitions holding the default name are kept like any other.
        boolean bCheckHivePartVal = 
            ((defPartHandling == XadUtils.HIVE_DEFAULT_PARTITION_HANDLING.ERROR) ||
             (defPartHandling == XadUtils.HIVE_DEFAULT_PARTITION_HANDLING.IGNORE));

        for (org.apache.hadoop.hive.metastore.api.Partition p : hivePartitions) 
        {
          // check for default partition values if necessary
          if (bCheckHivePartVal &&
             detectDefaultPartitionValues(table, p, defPartHandling, hiveDefaultPartValString))
            continue;

          // Ids follow the count of partitions already kept, so they stay dense from 0 when some
          // are skipped; for example, if the second of three is dropped, the others get 0 and 1.
          int partId = partList.size();
          this.logPartId(partId);
          
          XCatPartInfo xpi = extractXCatPartInfo(tableDesc,
                          XCatHiveUtil.extractSchema(table,p),
                          p.getSd(),
                          p.getParameters(),
                          hiveConf,
                          this
            );

          // Partition values and extra SerDe properties come from the table together with this
          // partition, and both are attached before the entry gets its id.
          Map<String, String> partitionValues = 
              XCatHiveUtil.createPtnKeyValueMap(table,p);

          xpi.setPartitionValues(partitionValues);

          xpi.setSerDeProperties(
              XCatHiveUtil.
                  getExtraSerdeProperties(tTable,
                                              p));
          
          xpi.setPartitionId(partId);
          this.logPartInfo(xpi, false);
          partList.add(xpi);

        }
      } 
      else 
      {
            // The unpartitioned case uses the table's own storage descriptor and parameters, and
            // null takes the place of a partition when extra SerDe properties are requested.
            XCatPartInfo xpi =
                extractXCatPartInfo(tableDesc,
                                    XCatHiveUtil.
                                        extractSchema(table),
                                    tTable.getSd(),
                                    table.getParameters(),
                                    hiveConf,
                                    this);
            Map<String, String> partitionValues = new HashMap<String, String>();


            xpi.setPartitionValues(partitionValues);
            xpi.setSerDeProperties(
                XCatHiveUtil.getExtraSerdeProperties(tTable, null));
            this.logPartInfo(xpi, true);

            xpi.setPartitionId(0);
            partList.add(xpi);
      }

      this.setPartitions(partList);
  }

  /**
   * Returns false when no value of the partition equals the default name. Otherwise it throws
   * under ERROR, or under IGNORE logs the key=value list and returns true so the caller skips the
   * partition. For example, keys (a, b) with values ("x", default name) log [a=x, b=<default
   * name>].
   */
  private boolean detectDefaultPartitionValues(Table table,
        org.apache.hadoop.hive.metastore.api.Partition p,
        XadUtils.HIVE_DEFAULT_PARTITION_HANDLING defPartHandling,
        String hiveDefaultPartValString) throws XCatException
  {
    List<String> partVals = p.getValues();
                                                    
    boolean bHasDefPart = false;
    for (String val : partVals)
    {
      if (val.equals(hiveDefaultPartValString))
      {
        bHasDefPart = true;
        break;
      }
    }

    // no default partition value found
    if (!bHasDefPart)
      return false;
                                                    
    // have partition values with at least one default  
    switch (defPartHandling)
    {
      case ERROR:
        throw new XCatException(ErrorType.HIVE_DEFAULT_PART_VAL_ENCOUNTERED,
                                hiveDefaultPartValString);
                                                                                                
      case IGNORE:
        if (LOG.isWarnEnabled())
        {
          StringBuilder bldr = new StringBuilder(100);
          bldr.append("Dropping partition using default partition value: [");
          // Keys and values are walked in step, which assumes the partition has one value per
          // table partition key, in the same order.
          Iterator<FieldSchema> iter = table.getPartitionKeys().iterator();
          String delim = "";
          for (String val : partVals)
          {
            bldr.append(delim).append(iter.next().getName());
            bldr.append("=").append(val);
            delim = ", ";
          }
          bldr.append("]");
          LOG.warn(bldr);
        }
        return true;
                                                                                                
      // Only ERROR and IGNORE can arrive here, because the caller invokes this method only when
      // bCheckHivePartVal is true.
      default:
        // should never get here, but...
        throw new IllegalArgumentException();
    }
  }

    /**
     * Builds one catalog partition entry from a storage descriptor and its parameters. Storer info
     * and the storage handler come from them, and job properties come from the table descriptor
     * and the handler. Every parameter is copied into the entry's properties, and the descriptor's
     * location becomes the location list.
     */
    private static XCatPartInfo extractXCatPartInfo(org.apache.hadoop.hive.ql.plan.TableDesc tableDesc,
                                                    XCatSchema partitionSchema,
                                                    StorageDescriptor sd,
                                                    Map<String,String> parameters,
                                                    Configuration conf,
                                                    XCatInfo info)
      throws IOException
    {
          XCatStorerInfo sInfo = 
              XCatHiveUtil.extractStorerInfo(sd, parameters);

          Properties properties = new Properties();
          
          HiveStorageHandler storageHandler = 
              XCatHiveUtil.getStorageHandler(conf, sInfo);
          Map<String, String> jobProperties = 
              XCatHiveUtil.getInputJobProperties(tableDesc, storageHandler, info);

          logExtractInfo(sInfo, jobProperties);

          // Parameters are copied one by one into a fresh Properties, so the entry does not share
          // the metastore's map.
          for (String key: parameters.keySet()) 
          {
            properties.put(key, parameters.get(key));
            logParms(key, parameters);
          }
          // Each Hive entry carries exactly one location, the storage descriptor's, whereas the
          // HDFS path uses the compiler's full list.
          List<String> xLocations = new ArrayList<String>(1);
          xLocations.add(sd.getLocation());
          return new XCatPartInfo(partitionSchema,
                                  storageHandler,
                                  xLocations,
                                  properties,
                                  jobProperties,
                                  info.getTableInfo());
    }

}
