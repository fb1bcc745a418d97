/*
 * Checks HiveUtils against a live metastore: it builds a table with two partitions through Hive's
 * Driver, then lists partitions with no predicate, with a matching predicate and with one that
 * fails to compile. It also checks the default partition name, both unset and set in the
 * configuration.
 */
package oracle.hadoop.utils;

import static org.junit.Assert.*;

import java.util.Collection;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.ql.Driver;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.junit.Test;

public class HiveUtilsTest
{
  @Test
  public void partitionsOfATableAndOfAPredicate() throws Exception
  {
    HiveConf conf = HiveUtils.newHiveConf(new Configuration());
    // Driver.run needs a current session on this thread, so one is started before the Driver is
    // made.
    SessionState.start(new SessionState(conf));
    Driver driver = new Driver(conf);
    // Dropping the table first lets the run repeat against a metastore that kept it; the statement
    // is the assert message, so a failure names it.
    for (String sql : new String[] {
           "drop table if exists hu_parts",
           "create table hu_parts (a int) partitioned by (p string)",
           "alter table hu_parts add partition (p='x')",
           "alter table hu_parts add partition (p='y')" })
      assertEquals(sql, 0, driver.run(sql).getResponseCode());
    driver.close();

    HiveMetaStoreClient client = HiveUtils.newHiveMetaStoreClient(conf);
    Table table = client.getTable("default", "hu_parts");
    // A null predicate yields every partition, here p='x' and p='y'.
    assertEquals(2, HiveUtils.getPartitions(client, conf, table, null).size());

    // The client is null here, yet a predicate still selects partitions, so that path gets by
    // without a client.
    Collection<Partition> selected = HiveUtils.getPartitions(null, conf, table, "p='x'");
    assertEquals(1, selected.size());
    assertEquals("x", selected.iterator().next().getValues().get(0));
    // A predicate that does not compile leaves variable substitution as it was.
    try {
      HiveUtils.getPartitions(null, conf, table, "no_such_column = 1");
      fail();
    } catch (HiveException e) {
      assertTrue(conf.getBoolVar(HiveConf.ConfVars.HIVEVARIABLESUBSTITUTE));
    }
    client.close();
  }

  @Test
  public void defaultPartitionName()
  {
    // With nothing set, the Hive default name comes back.
    assertEquals("__HIVE_DEFAULT_PARTITION__",
                 HiveUtils.getHiveDefaultPartitionName(new Configuration()));
    Configuration conf = new Configuration();
    conf.set(HiveConf.ConfVars.DEFAULTPARTITIONNAME.varname, "none");
    assertEquals("none", HiveUtils.getHiveDefaultPartitionName(conf));
  }
}
