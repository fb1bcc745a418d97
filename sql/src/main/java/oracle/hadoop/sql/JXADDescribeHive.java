/*
 * Describes an external table backed by a Hive catalog table rather than by file locations. _open
 * runs the base open and then validate, which requires an Oracle table name, rejects a blank
 * tablename property and rejects any session location. setExtSchema then resolves the Hive schema
 * and table names into the inherited schema and tbName fields. Finally, an XCatHive is built from
 * the configuration, the access parameters and the cluster properties.
 */
package oracle.hadoop.sql;

import java.util.Properties;

import oracle.hadoop.sql.messages.HSqlMessage;
import oracle.hadoop.sql.xadxml.UriListType;
import oracle.hadoop.sql.xadxml.XaddocType;
import oracle.hadoop.sql.xcat.common.ErrorType;
import oracle.hadoop.sql.xcat.common.XCatException;
import oracle.hadoop.sql.xcat.hive.XCatHive;
import oracle.hadoop.sql.xcat.hive.XCatHiveCompiler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

public class JXADDescribeHive extends JXADDescribe {

  private static final Log LOG = LogFactory.getLog(JXADDescribeHive.class);

  // Validate content in accessParams and check
  // that xadsession has no location
  @Override
  protected void validate() throws Exception {

    LOG.debug("JXADDescribeHive.validate entered");

    String tName = getXadtableName();

    if (tName == null || tName.trim().isEmpty())
      throw new JXADException(
        JXADException.CODE.XADDOC,
        HSqlMessage.MSG.XADDOC_INVALID_VALUE,
        "Oracle Table Name",
        "(missing)");

    // table name is accepted only for oracle_hive

    String hiveTableName = accessParams.getProperty(
      "com.oracle.bigdata.tablename");

    // An absent tablename property is allowed and makes setExtSchema fall back to the Oracle table
    // name; only a value that is present but blank fails.
    if (hiveTableName != null)
      if (hiveTableName.trim().isEmpty())
        throw new JXADException(
          JXADException.CODE.XADDOC,
          HSqlMessage.MSG.XADDOC_INVALID_VALUE,
          "com.oracle.bigdata.tablename",
          "(empty)");

    // A session is optional, but if it carries a location list at all, even an empty one,
    // validation fails.
    if (xadsession != null) {

      UriListType uriListType = xadsession.getUriList();
      if (uriListType != null)

        throw new JXADException(
          JXADException.CODE.XADDOC,
          HSqlMessage.MSG.XADDOC_INVALID_VALUE,
          "location",
          "(not supported for oracle_hive)");
    }

    super.validate();
  }

  // Resolves the external schema and table name from the
  // tablename property, or from the Oracle table name
  // when the property is not set.
  private void setExtSchema() throws Exception {

    String tblName = accessParams.getProperty(
      "com.oracle.bigdata.tablename");

    // The property takes precedence over the Oracle table name; whichever is used is trimmed
    // before parsing.
    if (tblName == null)
      tblName = getXadtableName().trim();
    else 
      tblName = tblName.trim();

    String[] parts = null;
    try {
      // Parser failures are rethrown as ERROR_TABLE_NAME with the parser's message, so callers see
      // one error type for a bad name.
      parts = XCatHiveCompiler.parseOutTableName(tblName);
    } catch(XCatException e) {
      throw new XCatException(
        ErrorType.ERROR_TABLE_NAME, 
        e.getMessage());
    }

    // The first part becomes the schema and the second the table; if either is null, the name is
    // rejected below.
    schema = parts[0];
    tbName = parts[1];

    if (tbName == null || 
        schema == null) 
      throw new XCatException(
        ErrorType.ERROR_TABLE_NAME);
  }



  // Constructor
  protected JXADDescribeHive(
    Properties props,
    ThreadLocalInfo tli,
    JXADDescribeMetrics metrics,
    XaddocType xaddoc) {

    super(props,tli,metrics,xaddoc);

  }

  // Opens the base driver, validates the input,
  // then creates an XCat object for hive
  protected void _open() throws Exception {

    super._open();

    // validate XCat input
    validate();

    Configuration conf = null;

    conf = getConf();

    // Runs after validate, so a blank tablename property has already been rejected before it is
    // parsed.
    setExtSchema();

    // create an XCatHive object 

    xcat = new XCatHive(
      conf,
      accessParams,
      clusterProperties);

  }

  // gets schema for external driver
  @Override
  protected String getXCatSchema() {
    return getExtSchemaName();
  }

  // gets table name for external driver
  @Override
  protected String getXCatTableName() {
    return getExtTableName();
  }
}
