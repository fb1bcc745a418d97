/*
 * Provides a Hive storage handler that only reports the input format, output format and SerDe
 * classes it was built with. It can be built from class names, which are loaded with
 * Class.forName, or from Class objects directly. It has no metastore hook, and all of its
 * job-configuration callbacks leave the properties and JobConf they receive unchanged. The
 * Configuration is simply stored by setConf and returned by getConf.
 */
package oracle.hadoop.sql.xcat.common;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.HiveMetaHook;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.metadata.HiveStorageHandler;
import org.apache.hadoop.hive.ql.plan.TableDesc;
import org.apache.hadoop.hive.ql.security.authorization.DefaultHiveAuthorizationProvider;
import org.apache.hadoop.hive.ql.security.authorization.HiveAuthorizationProvider;
import org.apache.hadoop.hive.serde2.SerDe;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputFormat;

//hive storage handler
public class XCatStorageHandler implements HiveStorageHandler {
  /**
   * This stays null until setConf is called, because no constructor assigns it.
   */
  public Configuration conf;
  private Class<? extends InputFormat> ifClass;
  private Class<? extends OutputFormat> ofClass;
  private Class<? extends SerDe> serDeClass;

  public XCatStorageHandler(String inputFormatClassName,
                            String outputFormatClassName,
                            String serDeClassName) throws ClassNotFoundException {
    // A missing class raises ClassNotFoundException, but the generic casts are not checked at
    // runtime, so a loaded class of the wrong kind is not rejected here.
    this((Class<? extends InputFormat>) Class.forName(inputFormatClassName),
         (Class<? extends OutputFormat>) Class.forName(outputFormatClassName),
         (Class<? extends SerDe>) Class.forName(serDeClassName));
  }

  public XCatStorageHandler(Class<? extends InputFormat> ifClass,
                            Class<? extends OutputFormat> ofClass,
                            Class<? extends SerDe> serDeClass) {
    this.ifClass = ifClass;
    this.ofClass = ofClass;
    this.serDeClass = serDeClass;
  }

  @Override
  public Class<? extends InputFormat> getInputFormatClass() {
    return ifClass;
  }

  @Override
  public Class<? extends OutputFormat> getOutputFormatClass() {
    return ofClass;
  }

  @Override
  public Class<? extends SerDe> getSerDeClass() {
    return serDeClass;
  }

  /**
   * Returning null means Hive runs no create or drop hooks for tables that use this handler.
   */
  @Override
  public HiveMetaHook getMetaHook() {
    return null;
  }

  /**
   * The configure callbacks leave the property maps and the JobConf exactly as they receive them.
   */
  @Override
  @Deprecated
  public void configureTableJobProperties(TableDesc tableDesc,
                                          Map<String, String> jobProperties) {
  }

  @Override
  public void configureInputJobProperties(TableDesc tableDesc,
                                          Map<String, String> jobProperties) {
  }

  @Override
  public void configureOutputJobProperties(TableDesc tableDesc,
                                           Map<String, String> jobProperties) {
  }

  @Override
  public void configureJobConf(TableDesc tableDesc, JobConf conf) {    
  }

  @Override
  public Configuration getConf() {
    return conf;
  }

  @Override
  public void setConf(Configuration conf) {
    this.conf = conf;
  }

  /**
   * Each call returns a new default provider instance, and this handler holds no authorization
   * state.
   */
  public HiveAuthorizationProvider getAuthorizationProvider()
      throws HiveException {
    return new DefaultHiveAuthorizationProvider();
  }
}
