/*
 * Provides static helpers to get XCat table metadata, either from the Hive metastore through
 * XCatHive or from HDFS locations through XCatHdfs, as an XCatInfo or as its serialized bytes. The
 * HDFS path packs the field, row format, file format and table property clauses into a Properties
 * object, opens XCatHdfs under fixed names, reads the info and then closes it. It also has
 * Java-serialization helpers that turn Serializable objects into byte arrays and back. Most
 * failures are wrapped: the serialization helpers throw IOException, and the metadata helpers
 * throw RuntimeException.
 */
package oracle.hadoop.sql.xcat.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Properties;

import oracle.hadoop.sql.xcat.XCatInfo;
import oracle.hadoop.sql.xcat.hdfs.XCatHdfs;
import oracle.hadoop.sql.xcat.hive.XCatHive;

import org.apache.hadoop.conf.Configuration;

//xcat utility file 
public class XCatUtil {
  // Convert an object to byte array
  public static byte[] serialize(Serializable obj) throws IOException {
    // A null object gives null rather than an empty array, and deserialize turns null back into
    // null.
    if (obj == null) {
      return null;
    }
    try {
      ByteArrayOutputStream serialObj = new ByteArrayOutputStream();
      ObjectOutputStream objStream = new ObjectOutputStream(serialObj);
      objStream.writeObject(obj);
      // ObjectOutputStream buffers its output, so it must be closed before toByteArray, or the
      // returned array may be incomplete.
      objStream.close();
      return serialObj.toByteArray();
    } catch (Exception e) {
      throw new IOException("Serialization error: " + e.getMessage(), e);
    }
  }

  // Convert a byte array to object
  public static Object deserialize(byte[] bytes) throws IOException {
    // Both a null array and an empty array give null instead of raising a stream-header error.
    if (bytes == null || bytes.length == 0) {
      return null;
    }
    try {
      ByteArrayInputStream inStream = new ByteArrayInputStream(bytes);
      ObjectInputStream iStream = new ObjectInputStream(inStream);
      // A class that is missing on this classpath raises ClassNotFoundException, which is wrapped
      // as an IOException below.
      return iStream.readObject();
    } catch (Exception e) {
      throw new IOException("Deserialization error: " + e.getMessage(), e);
    }
  }

  // Get hive table serialized object
  public static byte[] getSerializedSchemaFromHiveMeta(
         String schemaName, 
         String tableName, 
         Configuration hiveConf) {
    // Without a configuration or a table name this returns null instead of throwing; a null
    // schemaName is passed on unchecked.
    if (hiveConf == null)
      return null;
    if (tableName == null)
      return null;
    XCatHive inpXCat = null;
    try {
       
      inpXCat = new XCatHive(hiveConf); 
      inpXCat.open(schemaName, tableName);
      return inpXCat.getInfo().getSerializedInfo();
      
    } catch (Exception e) {
      // Every failure, including checked ones from open, is rethrown unchecked with the original
      // as its cause.
      throw new RuntimeException("XCatUtil.getSerializedSchemaFromHiveMeta: ", e);
    } finally {
      if (inpXCat != null)
        inpXCat.close();
    }
  }

         // Get hdfs table info
    public static XCatInfo getInfo(
         List<String> locations,          
         String fields, 
         String rowFormat, 
         String fileFormat, 
         String tableProperties, 
         Properties parms    ) throws XCatException, IOException {
   // A new Configuration loads the default Hadoop resources from the classpath, so no Hive
   // settings are passed in.
   return getInfo( 
     new Configuration(),
     locations, 
     fields, 
     rowFormat, 
     fileFormat, 
     tableProperties, 
     parms
   );
   
  }
  
    public static XCatInfo getInfo(
         Configuration hiveConf,
         List<String> locations, 
         String fields, 
         String rowFormat, 
         String fileFormat, 
         String tableProperties, 
         Properties parms       ) throws XCatException, IOException {
           
      // pass fields, etc along in a properties object
      Properties xcatParms = new Properties();
      // A null clause is left out of the properties rather than stored, so XCatHdfs sees it as
      // absent.
      if (fields != null)
        xcatParms.setProperty("com.oracle.bigdata.fields", fields);
      if (rowFormat != null)
        xcatParms.setProperty("com.oracle.bigdata.rowformat", rowFormat);
      if (fileFormat != null)
        xcatParms.setProperty("com.oracle.bigdata.fileformat", fileFormat);
      if (tableProperties != null)
        xcatParms.setProperty("com.oracle.bigdata.tblproperties", tableProperties);
          
      // xcatParms holds the DDL clauses built above, and the caller's parms are passed separately
      // without being merged.
      XCatHdfs inpXCat = new XCatHdfs(
         hiveConf,  
         xcatParms, 
         parms, 
         locations); 
      // The schema and table names are fixed here, so every HDFS table is opened under the same
      // two names.
      try {
        inpXCat.open("hdfs", "hdfsfile"); 
      
        // The info is read before close, and close runs even if open or getInfo throws.
        return inpXCat.getInfo(); 
      } finally {
        inpXCat.close(); 
      }
   
  }

  // Get hdfs table serialized object
  public static byte[] getSerializedSchemaFromHDFSMeta(
         List<String> locations,          
         String fields, 
         String rowFormat, 
         String fileFormat, 
         String tableProperties, 
         Properties parms        ) throws Exception {

    XCatInfo info=null;     
    try {
      // Both XCatException and IOException from getInfo are rethrown as RuntimeException, even
      // though this method is declared to throw Exception.
      info = getInfo(locations, fields,rowFormat,fileFormat,tableProperties,parms);
    } catch (Exception e) {
      throw new RuntimeException("XCatUtil.getSerializedSchemaFromHDFSMeta: ", e);
    }

    return info.getSerializedInfo();
  }
  
  /**
   * This returns the same metadata as getSerializedSchemaFromHiveMeta, but as an XCatInfo object
   * instead of bytes, with the same null returns.
   */
  public static XCatInfo getInfo(String schemaName, 
                                 String tableName, 
                                 Configuration aHiveConf ) {
    if (aHiveConf == null)
      return null;
    if (tableName == null)
      return null;
    XCatHive inpXCat = null;
    try {
      inpXCat = new XCatHive(aHiveConf); 
      inpXCat.open(schemaName, tableName);
      return inpXCat.getInfo();
      
    } catch (Exception e) {
      throw new RuntimeException("XCatUtil.getInfo: ", e);
    } finally {
      if (inpXCat != null)
        inpXCat.close();
    }
  }  
  
}
