/*
 * Builds the serializable catalog description of an HDFS file source from an opened XCatHdfs.
 * getInfo() pulls the column list, SerDe properties, formats and locations from the source's
 * compiler. It records one table entry and exactly one partition, with id 0 and no partition
 * values.
 */
package oracle.hadoop.sql.xcat.hdfs;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.hadoop.sql.xcat.XCatInfo;
import oracle.hadoop.sql.xcat.hive.XCatHiveUtil;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.sql.xcat.schema.XCatSchema;
import oracle.hadoop.sql.xcat.schema.XCatStorerInfo;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.ql.metadata.HiveStorageHandler;

public class XCatHdfsInfo extends XCatInfo implements Serializable
{

    protected static final long serialVersionUID = 1L;

    public XCatHdfsInfo(String target_schema, 
                        String target_object, 
                        String partFilter, 
                        Properties params)
    {
        super(target_schema, target_object, partFilter, params);
    } 

    /**
     * Get the XCatHdfsInfo.
     *
     * @param source_xcat   Source XCat
     */
    public void getInfo(XCatHdfs source_xcat) throws Exception
    {

      List<FieldSchema> fieldSchemas;
      XCatHDFSCompiler compiler;

      compiler = source_xcat.getCompiler();

      // create a XCatSchema for this set of fields
      fieldSchemas = compiler.getFieldSchema();
      
      // The compiler's Hive field schemas are converted into the catalog's own schema type.
      XCatSchema tblSchema = new XCatSchema(XCatHiveUtil.getXCatFieldSchemaList(fieldSchemas));

      // No partition keys are supplied, which matches the single unpartitioned entry built below.
      XCatSchema partitionColumns = 
          XCatHiveUtil.getPartitionColumns(null);

      XCatTableInfo tableInfo = 
        new XCatTableInfo("hdfs", "hdfsfile", "hdfs", "EXTERNAL", tblSchema,
                          partitionColumns, null);

      // Table info must be set before extractXCatPartInfo runs, because that method copies
      // info.getTableInfo() into the partition entry.
      this.setTableInfo(tableInfo);
      this.logTableInfo();

      // add partition information
      // NOTE: XCatPartInfo has XCatTableInfo inside so this can't be done 
      // piecewise

      Properties serDeProperties = compiler.getSchemaProperties();        
      // Capacity 1, since a file source always yields exactly one partition.
      List<XCatPartInfo> partList = new ArrayList<XCatPartInfo>(1);
      XCatPartInfo xpi = extractXCatPartInfo(compiler,
                                             tblSchema,
                                             source_xcat.getConf(),
                                             this);

      // An empty value map marks the one partition as the whole table.
      Map<String, String> partitionValues = 
          new HashMap<String, String>();

      xpi.setPartitionValues(partitionValues);
      xpi.setSerDeProperties(serDeProperties);
      this.logPartInfo(xpi, true);
      xpi.setPartitionId(0);
      partList.add(xpi);
      this.setPartitions(partList);
  }

    /**
     * Builds storer info from the compiler's input format, output format and SerDe names, and
     * looks up the matching storage handler. It wraps these with the compiler's locations. The
     * returned entry has empty properties and job properties, unlike the Hive path, which fills
     * both.
     */
    private static XCatPartInfo extractXCatPartInfo(XCatHDFSCompiler compiler,
                                                    XCatSchema schema,
                                                    Configuration conf,
                                                    XCatInfo info)
                                                    
      throws IOException
    {
          XCatStorerInfo sInfo = new XCatStorerInfo(compiler.getInputFormatName(),
                                                      compiler.getOutputFormatName(),
                                                      compiler.getSerdeName(),
                                                      null,
                                                      null);

          Properties properties = new Properties();

          HiveStorageHandler storageHandler = 
              XCatHiveUtil.getStorageHandler(conf, sInfo);
          Map<String, String> jobProperties = new HashMap<String, String>();

          logExtractInfo(sInfo, jobProperties);
          return new XCatPartInfo(schema,
                                  storageHandler,
                                  compiler.getXLocations(),
                                  properties,
                                  jobProperties,
                                  info.getTableInfo());
    }

}
