/*
 * Base for compilers that turn the clauses of an HDFS table definition into a field schema, SerDe,
 * input and output format class names, and property maps exposed through getters. The constructor
 * copies the raw clauses (fields, row format, file format, table properties, locations) from an
 * XCatHdfs and syntax-checks them at once, so malformed clauses fail before any compile.
 * Subclasses implement compile to fill the result fields and getSchemaProperties to expose them.
 * verify belongs after compile, because it rejects any result still null and checks that the named
 * classes load from the configuration.
 */
package oracle.hadoop.sql.xcat.hdfs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.hadoop.sql.xcat.common.ErrorType;
import oracle.hadoop.sql.xcat.common.XCatException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hive.metastore.api.FieldSchema;

public abstract class XCatHDFSCompiler extends Configured {
  
  private static final Log LOG = 
    LogFactory.getLog(XCatHDFSCompiler.class);
  
  /**
   * Field names of up to 128 characters pass verify; a 129-character name raises
   * ERROR_FIELD_NAME_LEN.
   */
  public static final int MAX_FIELD_NAME_LEN = 128;
  public static final String eol = System.getProperty("line.separator");
  
  protected String stmt;
  /**
   * When set together with a row format, verify only logs an info note; it never fails on this
   * flag.
   */
  protected boolean setDefaultFileFormat;
  //partition fileformat
  protected String parFileFormat = null;
  
  // compile def of HDFS table.
  protected String xFields;
  protected String xRowFormat;
  protected String xFileFormat;
  protected String xTblProperties;
  protected List<String>  xLocations;
  
  //results of the compile.
  protected String defaultFileFormat;
  /**
   * Null until compile fills it; verify throws while it is still null.
   */
  protected List<FieldSchema>fieldSchema;
  protected String serdeName;  //serialization library, serde
  protected String infmName;
  protected String outfmName;
  
  //derived rowformat properties
  protected String fieldsTerminatedBy;
  protected String fieldsEscapedBy;
  protected String collectionItemsTerminatedBy;
  protected String mapKeysTerminatedBy;
  protected String linesTerminatedBy;
  protected String nullFormat;
  
  //derived serialization format
  protected String serializationFormat;
  
  /**
   * Both maps are created empty by the constructor, so getTblProperties and getSerdeProperties
   * never return null before subclasses add entries.
   */
  protected Map<String, String> tblProps;
  protected Map<String, String> serdeProps;

  protected String locString;
  protected String colNames;
  protected String colTypes;
  protected Properties schemaProperties;
  
  
  /**
   * The configuration comes from hdfs, so the class lookups in verify use it. Syntax checks run
   * only after every clause has been copied.
   */
  public XCatHDFSCompiler(XCatHdfs hdfs) 
     throws XCatException  {
      
     super(hdfs.getConf());     
     xFields = hdfs.getFields(); 
     xRowFormat = hdfs.getRowFormat();
     xFileFormat = hdfs.getFileFormat();
     xTblProperties = hdfs.getTblProperties();
     xLocations = hdfs.getUriList();
     fieldSchema = null;
     tblProps =  new HashMap<String, String>();
     serdeProps = new HashMap<String,String>();

     verifyHdfsParams();
   
  }
  
  /**
   * Checks run in a fixed order and stop at the first failure: field name lengths, then each
   * required result for null, then whether the input format, output format and SerDe classes load,
   * then the line terminator. The closing checks only log.
   */
  protected void verify() throws XCatException {

    if (fieldSchema != null) {
      // The loop is skipped when fieldSchema is null, and the null check after it then raises the
      // error.
      for(FieldSchema fld: fieldSchema){
          if (fld.getName().length() > MAX_FIELD_NAME_LEN) {
              throw new XCatException (ErrorType.ERROR_FIELD_NAME_LEN,fld.getName() +
                    " length > " + MAX_FIELD_NAME_LEN);
          }
    
      }
    }
    

    if (fieldSchema == null) 
        throw new XCatException(
            "XCatHiveCompiler:getCompiledProperties null fields");
   
    if (colNames == null) 
        throw new XCatException(
            "XCatHiveCompiler:getCompiledProperties null colNames");

    if (colTypes == null) 
        throw new XCatException(
           "XCatHiveCompiler:getCompiledProperties null colTypes");

    if (infmName == null) 
        throw new XCatException(
            "XCatHiveCompiler:getCompiledProperties null infmName");

    if (outfmName == null) 
        throw new XCatException(
            "XCatHiveCompiler:getCompiledProperties null outfmNme");

    if (serdeName == null) 
        throw new XCatException(
                "XCatHiveCompiler:getCompiledProperties null serdeNme");
    
 // Verify  classes are present

    try {
        // getClassByName throws ClassNotFoundException when the class cannot be loaded through
        // this configuration, and that is turned into the matching typed error.
        getConf().getClassByName(infmName);
    }
    catch (ClassNotFoundException cnfe) {
         throw new XCatException(ErrorType.ERROR_INFM_CLASS_NOT_FOUND,
                 infmName);
    }
    
    try {
        getConf().getClassByName(outfmName);
    }
    catch (ClassNotFoundException cnfe) {
         throw new XCatException(ErrorType.ERROR_OUTFM_CLASS_NOT_FOUND,
                 outfmName);
    }
    
    try {
        getConf().getClassByName(serdeName);
    }
    catch (ClassNotFoundException cnfe) {
         throw new XCatException(ErrorType.ERROR_SERDE_CLASS_NOT_FOUND,
                 serdeName);
    }


    // A line terminator other than "\n" or the text "10" is an error only with LazySimpleSerDe and
    // just a logged warning with any other SerDe. For example, "\r\n" with LazySimpleSerDe throws
    // ERROR_LINE_DELIM_NON_NEWLINE.
    if (linesTerminatedBy != null &&
        (! linesTerminatedBy.equals("\n") && 
              (! linesTerminatedBy.equals("10")))) {
      
        if (serdeName.equals("org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe"))
            throw new XCatException(ErrorType.ERROR_LINE_DELIM_NON_NEWLINE);
        else 
            LOG.warn("XCatHDFCompiler: LINES_TERMINATED_BY_NON_NEWLINE");
    }
        
  
    if (setDefaultFileFormat) 
        if (xRowFormat != null) {
            LOG.info("default fileformat used, please verify rowformat is compatible");
        }
        
   // Only the exact lowercase value textfile is checked; pairing it with a columnar, ORC or
   // Parquet SerDe logs an info note and never fails.
   if (parFileFormat != null && 
          parFileFormat.equals("textfile")) {

         if (serdeName.equals
             ("org.apache.hadoop.hive.serde2.columnar.ColumnarSerDe")) {
             LOG.info("textfile fileformat and columnar serde found, please double check intent");
             
         }
         else if (serdeName.equals
             ("org.apache.hadoop.hive.serde2.columnar.LazyBinaryColumnarSerDe")) {
             LOG.info("textfile fileformat and columnar serde found, please double check intent");
             
         }
         else if (serdeName.equals
                 ("org.apache.hadoop.hive.ql.io.orc.OrcSerde")) {
                 LOG.info("textfile fileformat and orc serde found, please double check intent");
                 
         }
         else if (serdeName.equals
                 ("org.apache.hadoop.hive.ql.io.parquet.serde.ParquetHiveSerDe")) {
                 LOG.info("textfile fileformat and parquet serde found, please double check intent");
                 
         }
             
    }
     
          
  }
  
  /**
   * Must fill fieldSchema, colNames, colTypes, serdeName, infmName and outfmName, or verify will
   * throw.
   */
  public abstract void compile() throws XCatException;
  public abstract Properties getSchemaProperties() throws XCatException;
  
  protected String getStmt(){return stmt;}
  public String getSerdeName(){return serdeName;}
  public String getInputFormatName(){return infmName;}
  public String getOutputFormatName(){
      // Returns an empty string, never null, when no output format was set.
      return outfmName == null ? "" : outfmName;}
  protected void setOutputFormatName(String s) {outfmName = s; }
  public List<FieldSchema> getFieldSchema(){return fieldSchema;}
  
  public List<String>  getXLocations() {return xLocations;}
  public String getLocationsString() {return locString;}
  public Map<String,String> getSerdeProperties(){return serdeProps;}
  public Map<String,String> getTblProperties() {return tblProps;}
  
 //verifies table clauses, not location
  private void verifyHdfsParams() throws XCatException {
      
      // Each clause is checked only when present, by prefix alone. The raw fields text must begin
      // with "(" with no trimming, so a leading space fails.
      if (xFields != null && (! xFields.startsWith("(")))
          throw new XCatException (ErrorType.ERROR_SYNTAX_FIELDS,xFields);
      if (xRowFormat != null){
          // Row format is compared lowercased and needs a space after its keyword, so "SERDE x"
          // passes but a bare "serde" fails.
          String s = xRowFormat.toLowerCase();
          if (! (s.startsWith("serde ") ||
              s.startsWith("delimited ")))
              
              throw new XCatException (ErrorType.ERROR_SYNTAX_ROWFORMAT,
                      xRowFormat);
      }
      
      if (xFileFormat != null) {
          // File format is a prefix match on the lowercased text, so "ORC" and "textfile x" both
          // pass; only inputformat requires a following space.
          String s = xFileFormat.toLowerCase();
          if (! (s.startsWith("textfile") ||
                 s.startsWith("sequencefile") ||
                 s.startsWith("rcfile") ||
                 s.startsWith("orc") ||
                 s.startsWith("parquet") ||
                 s.startsWith("inputformat ")))
              throw new XCatException (ErrorType.ERROR_SYNTAX_FILEFORMAT,
                      xFileFormat);            
          
      }
       // Table properties, like fields, must start with "(" exactly, with no trimming.
       if (xTblProperties != null && (! xTblProperties.startsWith("(")))
          throw new XCatException (ErrorType.ERROR_SYNTAX_TBLPROPERTIES,
                  xTblProperties);
      
      
  }
  
 

}
