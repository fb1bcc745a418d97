/*
 * Works out which Hive metastore partitions a table, or a where-clause over it, selects.
 * getPartitions either lists every partition through a metastore client or builds a "select * ...
 * where" query and hands it to getQueryInputPartitions. That method starts a silent SessionState
 * on the current thread and compiles the query with a Driver without running it. The partitions
 * are then read from the read entities of the plan. The Driver overload takes its HiveConf from
 * that thread-bound session, so a session must be started first. The predicate path filters its
 * result back to the requested table, since a compiled plan may read other tables.
 */
package oracle.hadoop.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.ql.Driver;
import org.apache.hadoop.hive.ql.QueryPlan;
import org.apache.hadoop.hive.ql.hooks.ReadEntity;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.thrift.TException;

/**
 * <code>HiveUtils</code> - collection of helper methods to deal with Hive metadata
 * and other tasks.
 */
public class HiveUtils
{
  /**
   * Obtains a HiveConf object from the provided Configuration object
   * 
   * @param conf
   *          A configuration object to be used with the returned
   *          HiveConf object
   * @return returnedHiveConf - a HiveConf object built from the provided
   *         configuration.
   */
  public static HiveConf newHiveConf(Configuration conf)
  {
    // The result is the conf that getPartitions and getQueryInputPartitions expect for building a
    // metastore client or a session.
    return new HiveConf(conf, SessionState.class);
  }

  /**
   * Instantiates a HiveMetaStoreClient from the given HiveConf
   * 
   * @param conf
   *          A HiveConf object to use during instantiation
   * @return client - a HiveMetaStoreClient object to use in communicating
   *         with Hive's metastore
   * @throws MetaException
   */
  public static HiveMetaStoreClient newHiveMetaStoreClient(HiveConf conf)
    throws MetaException
  {
    // getPartitions falls back to this when it is handed a null client; the second constructor
    // argument, a hook loader, is passed as null.
    return new HiveMetaStoreClient(conf, null);
  }

  /**
   * Gets the value for the default partition name from Hive configuration/metadata.
   * 
   * @param conf
   *          A Configuration object with Hive metadata added to it
   * @return The value of the default partition name from Hive
   *         configuration/metadata
   */
  public static String getHiveDefaultPartitionName(Configuration conf)
  {
    // HiveConf.getVar falls back to the built-in default of DEFAULTPARTITIONNAME when conf has no
    // value for it.
    return HiveConf.getVar(conf, HiveConf.ConfVars.DEFAULTPARTITIONNAME);
  }

  /**
   * Lists all partitions of the Hive table if no predicate is supplied. A
   * predicate may be supplied to filter the partitions returned from the Hive
   * table.
   * 
   * @param client
   *          A HiveMetaStoreClient to use if no predicate is supplied
   * @param conf
   *          A Configuration object with Hive metadata added to it to use
   *          if a predicate is supplied
   * @param table
   *          The Table to list partitions for
   * @param predicate
   *          A part of a where clause from which partitions are selected
   * @return A Collection of Partition objects
   * @throws MetaException
   * @throws TException
   * @throws HiveException
   */
  public static Collection<Partition>
  getPartitions(HiveMetaStoreClient client, HiveConf conf, Table table, String predicate)
    throws MetaException, TException, HiveException
  {
    // Filled by exactly one branch: the metastore listing ignores predicate, while the predicate
    // path ignores client and always compiles with variable substitution disabled, so text such as
    // ${x} in the predicate stays literal.
    Collection<Partition> tableParts;

    // No predicate, so list the table partitions from the metastore
    if (predicate == null)
    {
      // The client is needed only on the listing path, so conf must be non-null when both client
      // and predicate are null; a client created here is closed here.
      HiveMetaStoreClient ownClient = null;
      if (client == null)
        client = ownClient = newHiveMetaStoreClient(conf);
      try {
        // A maximum of -1 asks the metastore for all partitions of the table, with no limit.
        tableParts = client.listPartitions(table.getDbName(),
                                           table.getTableName(), (short)-1);
      } finally {
        if (ownClient != null)
          ownClient.close();
      }
    }
    // Filter table partitions with the given table predicate
    else
      tableParts = filterPartitionsWithPredicate(conf, table, predicate, true);

    // Return an empty Collection if no partitions are found
    if (tableParts == null)
      tableParts = Collections.<Partition>emptyList();

    // Never null: a missing result has been replaced by an immutable empty list.
    return tableParts;
  }

  /**
   * Filter partitions using the given predicate (where clause parameters).
   * If a predicate is supplied the partitions returned are those selected
   * using the where clause parameters of the query predicate.
   * <p>
   * A query is issued against the table with <code>"select * from "</code>
   * with the <code>table</code> parameters appended, followed by
   * <code>" where "</code> and the Hive where clause predicate parameters
   * provided in <code>predicate</code>.<br>
   * <code>"select * from table.dbName.table.tableName where predicate"</code>
   * </p>
   *
   * @param conf HiveConf with Hive config settings loaded
   * @param table Table to get partitions for
   * @param predicate the predicate parameters to filter partitions
   * @param disableVarSubstitution true to disable variable substitution during
   * issuing the query that gets the partitions and false to keep the current
   * state.
   * @return Collection of partitions specified by the predicate
   * @throws HiveException
   *
   */
  public static Collection<Partition>
  filterPartitionsWithPredicate(final HiveConf conf,
                                final Table table,
                                final String predicate,
                                boolean disableVarSubstitution)
    throws HiveException
  {
    // Extract the database and table names of the table
    String dbName =  table.getDbName();
    // Both names are used twice: to build the query and to reject partitions of other tables
    // afterwards.
    String tableName =  table.getTableName();

    // Get the partitions using a query directly
    String query = "select * from "+ dbName + "."+ tableName + " where "+
                   predicate;
    // For dbName "sales", tableName "orders" and predicate "ds='x'", the compiled text is "select
    // * from sales.orders where ds='x'"; the predicate is appended verbatim, so it must be a valid
    // HiveQL condition.
    Collection<Partition> parts =
      getQueryInputPartitions(conf, query, disableVarSubstitution);

    /*
     * Traverse partitions, verifying that they belong to the intended
     * table. If a partition of another table is found, a new collection
     * holding only the intended table's partitions is built.
     */
    boolean mismatch = false;
    // A first pass only looks for a foreign partition, so in the common case the compiled list is
    // returned without being copied.
    for (Partition part : parts)
    {
      // Verify that partition base of table specified is in use
      if (!( dbName.equals( part.getDbName() ) &&
             tableName.equals( part.getTableName() ) ))
      {
        // One foreign partition is enough to force the rebuild below; the loop stops at the first
        // one.
        mismatch = true;
        break;
      }
    }

    // Keep only the partitions of the selected table
    if (mismatch)
    {
      // Capacity is size - 1 because at least one element is known to be rejected; for example, 5
      // inputs with 1 foreign partition gives capacity 4.
      ArrayList<Partition> valids = new ArrayList<Partition>(
        parts.size() - 1);

      for (Partition part : parts)
      {
        // Verify that partition base of table specified is in use
        if (dbName.equals( part.getDbName() ) &&
             tableName.equals( part.getTableName() ))
        {
          valids.add(part);
        }
      }
      // The kept partitions retain the iteration order of the compiled list.
      parts = valids;
    }

    return parts;
  }

  /**
   * Gets the input partitions that would be used by the query provided.
   * <p>
   * The query is only compiled by the Hive <code>Driver</code>, never
   * executed. The resulting Query plan is inspected to get the input
   * partitions that would have been used by the query if the query were
   * actually run.
   * </p>
   * 
   * @param conf A HiveConf object to use for Driver creation
   * @param query A Hive query to compile
   * @param disableVarSubstitution true to disable variable substitution during
   * issuing the query and false to keep the current state.
   * @return A Collection of input partitions to the query
   * @throws HiveException
   * 
   * @see #getQueryInputPartitions(Driver, String, boolean)
   */
  public static Collection<Partition>
  getQueryInputPartitions(HiveConf conf, String query,
                          boolean disableVarSubstitution)
    throws HiveException
   {
    // Create a Hive SessionState to associate with a Driver
    SessionState ss = new SessionState(conf);
    // Configure session silent and non-verbose
    ss.setIsSilent(true);
    // Silent, non-verbose mode keeps the session from printing console output while the query
    // compiles. SessionState.start binds ss to the current thread, which is where the Driver
    // overload finds its conf.
    ss.setIsVerbose(false);
    // Start the session state
    SessionState.start(ss);
    // Create a Driver
    Driver driver = new Driver();
    try {
      // Compile the query and get the input partitions
      return getQueryInputPartitions(driver, query, disableVarSubstitution);
    } finally {
      // Close and destroy the Driver
      driver.close();
      // The Driver is only needed for the compile, so it is released, and the session closed,
      // before the partitions are returned or the error is thrown.
      driver.destroy();
      try {
        ss.close();
      } catch (IOException e) {
        throw new HiveException(e);
      }
    }
  }

  /**
   * Gets the input partitions that would be used by the query provided.
   * <p>
   * The query is only compiled by the Hive <code>Driver</code>, never
   * executed. The resulting Query plan is inspected to get the input
   * partitions that would have been used by the query if the query were
   * actually run.
   * </p>
   * 
   * @param driver A Driver object to use for issuing the query
   * @param query A Hive query to compile
   * @param disableVarSubstitution true to disable variable substitution during
   * issuing the query and false to keep the current state.
   * @return A Collection of input partitions to the query
   * @throws HiveException
   * 
   * @see #getQueryInputPartitions(HiveConf, String, boolean)
   */
  public static Collection<Partition>
  getQueryInputPartitions(Driver driver, String query,
                          boolean disableVarSubstitution)
    throws HiveException
  {
    // The conf comes from the session bound to the calling thread, not from a parameter, so
    // SessionState.start must already have run on this thread.
    HiveConf conf = SessionState.get().getConf();
    // Defaults to true so that the restore step fires only when this call turned substitution off.
    boolean curSubstValue = true;

    if (disableVarSubstitution)
    {
      // For example, with disableVarSubstitution true and substitution on, it is switched off for
      // the compile and switched back on afterwards; if substitution was already off, nothing is
      // touched; with disableVarSubstitution false, the flag is never read.
      curSubstValue = conf.getBoolVar(HiveConf.ConfVars.HIVEVARIABLESUBSTITUTE);
      if (curSubstValue) {
        conf.setBoolVar(HiveConf.ConfVars.HIVEVARIABLESUBSTITUTE, false);
      }
    }

    try {
      return getQueryInputPartitions(driver, query);
    } finally {
      // restore the original value
      if (disableVarSubstitution && curSubstValue) {
        // The flag is changed on the shared session conf, so it must be put back for later
        // queries on this thread, even when the compile fails.
        conf.setBoolVar(HiveConf.ConfVars.HIVEVARIABLESUBSTITUTE, true);
      }
    }
  }

  /**
   * The core step: initialise the driver, compile only, and turn the plan's read entities into
   * metastore Partition objects.
   */
  private static Collection<Partition>
  getQueryInputPartitions(Driver driver, String query)
    throws HiveException
  {
    // Initialize the driver
    driver.init();
    // Compile the query only, never execute it
    if (0 != driver.compile(query))
    {
      // A non-zero code from compile means the query failed to parse or analyse, so no partitions
      // can be derived.
      throw new HiveException("Query did not compile successfully");
    }
    // Obtain the Query Plan
    QueryPlan qp = driver.getPlan();
    if (null == qp)
    {
      throw new HiveException("No Query plan was generated");
    }

    // Get the input tables/partitions
    HashSet<ReadEntity> inputs = qp.getInputs();

    if (null == inputs) {
      // A plan with no input set yields an empty, immutable list rather than null.
      return Collections.<Partition>emptyList();
    }

    // Add found partitions to a provisioned ArrayList
    ArrayList<Partition> parts =
      new ArrayList<Partition>(inputs.size());

    // Inputs can name whole tables as well as partitions; an entity with no partition, such as a
    // read of an unpartitioned table, adds nothing.
    for (ReadEntity re : inputs)
    {
      if (null != re.getPartition())
      {
        // Get the org.apache.hadoop.hive.metastore.api.Partition version
        // from the more detailed ql.metadata.Partition held by the ReadEntity
        parts.add(re.getPartition().getTPartition());
      }
    }
    // The order follows HashSet iteration, so callers must not rely on it.
    return parts;
  }

}
