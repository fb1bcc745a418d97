/*
 * Launcher of Hive's own command line (CliDriver) for the stand-in's runs: it only sets
 * java.version before Hive starts, as DataNucleus 3.2 in the metastore maps no types on a Java
 * version of "17", then hands every argument to CliDriver (e.g. -f target/hql/create-tables.hql).
 */
package jxad.stub.server;

import org.apache.hadoop.hive.cli.CliDriver;

public final class HiveCliLauncher
{
  public static void main(String[] args) throws Exception
  {
    System.setProperty("java.version", "1.8.0");
    CliDriver.main(args);
  }
}
