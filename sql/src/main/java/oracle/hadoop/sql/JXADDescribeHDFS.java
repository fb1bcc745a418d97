/*
 * Describes an external table whose data sits at HDFS locations taken from the session. _open
 * first runs the base open and then validate, which checks the access parameters and stores the
 * session's location list in uriList. Next, initFields fills in a default field list when none was
 * given. Only then is an XCatHdfs built from the configuration, the access parameters, the cluster
 * properties and uriList. The schema reported to the external driver is always "hdfs", and the
 * table name is the Oracle table name.
 */
package oracle.hadoop.sql;

import java.util.List;
import java.util.Properties;

import oracle.hadoop.sql.messages.HSqlMessage;
import oracle.hadoop.sql.xadxml.ColListType;
import oracle.hadoop.sql.xadxml.ColType;
import oracle.hadoop.sql.xadxml.UriListType;
import oracle.hadoop.sql.xadxml.XaddocType;
import oracle.hadoop.sql.xadxml.XadtableType;
import oracle.hadoop.sql.xcat.hdfs.XCatHdfs;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

public class JXADDescribeHDFS extends JXADDescribe {

  private static final Log LOG =
    LogFactory.getLog(JXADDescribeHDFS.class);

  /**
   * Type written for every column when initFields builds the field list.
   */
  private static final String defaultDataType = "string";

  /**
   * Fixed schema name that getXCatSchema returns for every table of this kind.
   */
  private static final String defaultSchema = "hdfs";

  /**
   * Set by validate from the session location list and passed to XCatHdfs in _open, so it stays
   * null until validate has passed.
   */
  List<String> uriList;  

  // Validate content in accessParams and obtain
  // uri list from xadsession
  protected void validate() throws Exception {

    LOG.debug("JXADDescribeHDFS.validate entered");

    // Access parameters are optional here: when they are null, none of the property checks run and
    // only the session location is required.
    if (accessParams != null) {

      // fieldcount is not implemented
      if (accessParams.getProperty(
            "com.oracle.bigdata.fieldcount") != null)
        throw new JXADException(
            JXADException.CODE.XADDOC,
            HSqlMessage.MSG.XADDOC_INVALID_VALUE,
            "com.oracle.bigdata.fieldcount",
            "(not implemented yet)") ;

      // oracle_hdfs does not support tablename
      if (accessParams.getProperty(
            "com.oracle.bigdata.tablename") != null)
        throw new JXADException(
            JXADException.CODE.XADDOC,
            HSqlMessage.MSG.XADDOC_INVALID_VALUE,
            "com.oracle.bigdata.tablename",
            "(not supported for oracle_hdfs)");
    
      String temp = accessParams.getProperty(
        "com.oracle.bigdata.fields"); 

      // A property that is present but blank, such as "  ", is rejected, while an absent one
      // passes; the same rule applies to rowformat, fileformat and tblproperties below.
      if (temp != null) {
        if (temp.trim().isEmpty()) {
          throw new JXADException(
              JXADException.CODE.XADDOC,
              HSqlMessage.MSG.XADDOC_INVALID_VALUE,
              "com.oracle.bigdata.fields",
              "(empty)");
        }
      }

      temp = accessParams.getProperty(
        "com.oracle.bigdata.rowformat"); 
      if (temp != null) {
        if (temp.trim().isEmpty()) {
          throw new JXADException(
              JXADException.CODE.XADDOC,
              HSqlMessage.MSG.XADDOC_INVALID_VALUE,
              "com.oracle.bigdata.rowformat",
              "(empty)");
        }
      }

      temp = accessParams.getProperty(
        "com.oracle.bigdata.fileformat"); 
      if (temp != null) {
        if (temp.trim().isEmpty()) {
          throw new JXADException(
              JXADException.CODE.XADDOC,
              HSqlMessage.MSG.XADDOC_INVALID_VALUE,
              "com.oracle.bigdata.fileformat",
              "(empty)");
        }
      }

      temp = accessParams.getProperty(
        "com.oracle.bigdata.tblproperties"); 
      if (temp != null) {
        if (temp.trim().isEmpty()) {
          throw new JXADException(
              JXADException.CODE.XADDOC,
              HSqlMessage.MSG.XADDOC_INVALID_VALUE,
              "com.oracle.bigdata.tblproperties",
              "(empty)");
        }
      }
    }

    // oracle xadsession
    if (xadsession == null)
      throw new JXADException(
        JXADException.CODE.XADDOC,
        HSqlMessage.MSG.XADDOC_INVALID_VALUE,
        "session",
        "(missing)");

    UriListType ul = null; 

    ul = xadsession.getUriList(); 

    // A missing location element and one whose uri list is null are both rejected, so uriList is
    // never null once validate returns; an empty list is not checked here.
    if (ul == null)
      throw new JXADException(
        JXADException.CODE.XADDOC,
        HSqlMessage.MSG.XADDOC_INVALID_VALUE,
        "location",
        "(missing)");

    uriList = ul.getUri();

    if (uriList == null)
      throw new JXADException(
        JXADException.CODE.XADDOC,
        HSqlMessage.MSG.XADDOC_INVALID_VALUE,
        "location",
        "(empty)");

    // The base checks run only after all of the HDFS-specific checks have passed.
    super.validate();
  }

  // When the user gave no fields, build them from the
  // xaddoc column list, each column of type "string".
  private void initFields() throws JXADException {

    // get the fields from xadsessions
    String fields = accessParams.getProperty(
      "com.oracle.bigdata.fields"); 

    // keep what the user wants
    if (fields != null && !fields.trim().isEmpty())
      return;

    // Any level of the path xaddoc, table, column list may be null; a null at any level leaves
    // colList null and ends in the error below.
    List<ColType> colList = null;

    if (xaddoc != null) {

      XadtableType table = xaddoc.getXadtable();

      if (table != null) {

        ColListType tColList = table.getColList();

        if (tColList != null) 

          colList = tColList.getCol();
      }
    }

    if (colList == null || 
        colList.isEmpty())
      throw new JXADException(
        JXADException.CODE.XADDOC,
        HSqlMessage.MSG.XADDOC_INVALID_VALUE,
        "HDFS Oracle column definitions",
        "(null or empty)");

    // The initial capacity assumes about 40 characters per column; the builder grows if the names
    // are longer.
    StringBuilder sb = new StringBuilder(colList.size() * 40);
    // need2Add is false only for the first column, so commas go between entries and never before
    // the first one.
    boolean need2Add = false;

    // create the schema and add it to accessParams
    sb.append("(");

    for (ColType colType: colList) {

      if (need2Add) 
        sb.append(",");
      
      String colName = colType.getName(); 

      if (colName == null) {
        throw new JXADException(
          JXADException.CODE.XADDOC,
          HSqlMessage.MSG.XADDOC_INVALID_VALUE,
          "HDFS Oracle column name",
          "(null)");

      } else {

        // Names are lower-cased, so columns NAME and Age produce the field list "(name string,age
        // string)".
        colName = colName.toLowerCase();
      }

      sb.append(colName).
        append(" ").
        append(defaultDataType);

      need2Add = true;
    }

    sb.append(")");

    // The finished string is stored back into accessParams under the fields key. _open passes that
    // same accessParams to XCatHdfs right afterward, which is how the generated list reaches it.
    fields = sb.toString();

    LOG.debug("JXADDescribeHDFS: default fields=" + fields);
    LOG.info("fields will default to type " + defaultDataType);
    LOG.info("if hdfs field type is not " + defaultDataType +
        " then you must add field definitions");

    // add fields to accessParams
    accessParams.setProperty(
      "com.oracle.bigdata.fields",
      fields);

    if (LOG.isDebugEnabled()) 
      LOG.debug("JXADDescribeHDFS:initFields:fields=" + fields);
  }


  /**
   * The only step is initFields; the schema itself is the fixed value from getXCatSchema.
   */
  private void setExtSchema() throws JXADException {

    // populate FIELDS if needed
    initFields();
  }

  // Constructor
  protected JXADDescribeHDFS(
    Properties props,
    ThreadLocalInfo tli,
    JXADDescribeMetrics metrics,
    XaddocType xaddoc) {

    super(props,tli,metrics,xaddoc);
  }

  // Opens the base driver, validates the input,
  // then creates an XCat object for hdfs
  protected void _open() throws Exception {

    // The order matters: validate must set uriList and reject blank properties before XCatHdfs is
    // created below.
    super._open();

    // validate input
    validate();

    Configuration conf = getConf();

    if (LOG.isDebugEnabled())
      LOG.debug("JXADDescribeHDFS._open conf=" +
          conf.toString());

    // Must run before XCatHdfs is created, so that a default field list is already in
    // accessParams.
    setExtSchema();

    // create an XCat object for hdfs 
    xcat = new XCatHdfs(
        conf,
        accessParams, 
        clusterProperties,
        uriList);

  }

  // gets schema for external driver
  @Override
  protected String getXCatSchema() {
    return defaultSchema;
  }

  // gets table name for external driver
  @Override
  protected String getXCatTableName() {
    // The Oracle table name is used unchanged, because the data is located by uriList rather than
    // by a catalog name.
    return getXadtableName();
  }

}
