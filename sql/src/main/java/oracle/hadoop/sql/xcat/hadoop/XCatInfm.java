/*
 * Abstract base for adapters that turn a partition's Hadoop InputFormat splits into XCatSplitInfo
 * entries. Subclasses implement computeBaseSplits and addXCatSplits, and may keep totalLength and
 * numSplits, which the getters report. Shared helpers pass job properties into a configuration and
 * look up the Hive storage handler. They also check that input paths exist and flatten directories
 * into a file list, skipping names that start with "_" or ".". File-system access always goes
 * through FileSystem.get on this object's Configuration.
 */
package oracle.hadoop.sql.xcat.hadoop;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.hadoop.sql.xcat.hive.XCatHiveUtil;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.hive.ql.metadata.HiveStorageHandler;

public abstract class XCatInfm extends Configured
{
  private static final Log LOG = LogFactory.getLog(XCatInfm.class);

  /**
   * Stays zero unless a subclass assigns it; getLength returns it unchanged.
   */
  protected long totalLength;
  /**
   * Stays zero unless a subclass assigns it; getNumSplits returns it.
   */
  protected int numSplits; 
  protected int numDroppedSplits; 
  
  public XCatInfm(Configuration conf)
  {
      super(conf);
  }
  
  /*-------------------------------------------------------------------*
  * computeBaseSplits
  * This gets the raw splits from the underlying InputFormat 
  *--------------------------------------------------------------------*/
  public abstract  void computeBaseSplits() 
    throws IOException, InterruptedException, ClassNotFoundException;

  /*-------------------------------------------------------------------*
  * addXCatSplits
  * Adds the XCatSplits to the XCatSplitInfo input
  * @param splits 
  * @throws IOException, InterruptedException
  *--------------------------------------------------------------------*/
  public abstract void  addXCatSplits(List<XCatSplitInfo> splits) 
      throws IOException, InterruptedException;

  /*-------------------------------------------------------------------*
  * isMapred
  * @returns true if this is a mapred InputFormat
  *--------------------------------------------------------------------*/
  public boolean isMapred() { return false; }

  /*-------------------------------------------------------------------*
  * isMapreduce
  * @returns true if this is a mapreduce InputFormat
  *--------------------------------------------------------------------*/
  public boolean isMapreduce() { return false; }

  /*-------------------------------------------------------------------*
  * getLength
  * @returns totalLength
  *--------------------------------------------------------------------*/
  public long getLength() { return totalLength; }


  /*-------------------------------------------------------------------*
  * getNumSplits
  * @returns numSplits
  *--------------------------------------------------------------------*/
  public int getNumSplits() { return numSplits; }

  /*-------------------------------------------------------------------*
  * copyJobPropertiesToJobConf
  * copies the given properties into the jobconf.
  * @param properties
  * @param jobconf
  * @returns void
  *--------------------------------------------------------------------*/
  protected void copyJobPropertiesToJobConf(Map<String, String> properties, 
                                            Configuration jobconf) {
    // Keys already in jobconf are overwritten by the map's values, and an empty map leaves jobconf
    // unchanged.
    for (Map.Entry<String, String> entry : properties.entrySet()) {
      jobconf.set(entry.getKey(), entry.getValue());
    }
  }

  protected HiveStorageHandler 
    getStorageHandler(Configuration conf, XCatPartInfo xpartInfo) 
    throws IOException
  {
    // Delegates entirely to XCatHiveUtil; this class adds nothing to the lookup.
    return   XCatHiveUtil.getStorageHandler(conf, xpartInfo);
  }

  /*-------------------------------------------------------------------*
  * checkPaths
  * checks that all file or dir paths exist.
  * for HCAT, we assert that the root path exists 
  * for DCAT, check that *all* paths exist
  * @param fstats, isHCAT
  * @returns void
  *--------------------------------------------------------------------*/
  protected void checkPaths(List<FileStatus> fstats, boolean isHCAT) 
    throws IOException
  {
    // The driver value must be set, or the check fails at once. It is only logged; the HCAT
    // behaviour comes from the isHCAT argument.
    final String driver = getConf().get("xcat.driver");

    if (driver == null)
      throw new IOException("checkPathsExist null driver type");
      
    if (LOG.isDebugEnabled())
      LOG.debug("checkPathsExist[" + fstats.size() + "] driver type=" + driver);
    
    // Existence is tested against the file system returned for this object's Configuration.
    final FileSystem fs = FileSystem.get(getConf());

    for (FileStatus fstat : fstats) {
      
      final Path rootPath = fstat.getPath();
      
      if (LOG.isDebugEnabled()) 
        LOG.debug("checkPaths fstat.path= " + fstat.getPath().toString());
      
      // The first missing path stops the check with an IOException naming that path.
      if (fs.exists(rootPath) == false) {
        throw new IOException("checkPaths " + rootPath );
      }
      
      // With isHCAT only the first entry is checked, for example only the table root. An empty
      // list passes in both modes.
      if (isHCAT) 
        break;
    }

  } 
  
  /*-------------------------------------------------------------------*
  * isSplitEmpty
  * checks if a split is *empty*
  * @param length
  * @param hosts
  * @returns true if the split has no hosts
  *--------------------------------------------------------------------*/
  protected static boolean isSplitEmpty(long length, String[] hosts) {
    // Only the hosts are examined, and the length argument plays no part. For example, length 1000
    // with a null or empty hosts array is empty, while length 0 with one host is not.
    return (hosts == null || hosts.length == 0);
  }
  
  /*-------------------------------------------------------------------*
  * getExpandedResults
  * expands directories in a list of paths
  * @param input
  * @returns expanded 
  *--------------------------------------------------------------------*/
  protected List<FileStatus> getExpandedResults(List<FileStatus> input) 
    throws IOException
  {
    // The initial capacity is only a hint, since expanding directories can make the list longer
    // than the input.
    final List<FileStatus> expanded = new ArrayList<FileStatus>(input.size()); 
    // The filter counts passes and failures only if debug logging is on when it is built. The
    // summary line below is logged under the same condition.
    final InFmPathFilter filter = new InFmPathFilter(LOG.isDebugEnabled());
    final FileSystem fs = FileSystem.get(getConf());

    for (FileStatus inputFs : input) {

      // The name filter applies only to directory listings, so a plain file passed in directly is
      // kept even if its name starts with "_" or ".".
      if (inputFs.isDirectory()) {
        final Path p = inputFs.getPath();

        if (LOG.isDebugEnabled()) { LOG.debug("getExpanded paths isDir " + p.toString()); }

        expandDir(expanded, fs, p, filter);
      } else {
        expanded.add(inputFs);
      }
    }

    if (LOG.isDebugEnabled()) { 
      LOG.debug("getExpanded num paths : " + expanded.size()); 

      if (null != filter) {
        LOG.debug("path filter pass=" + filter.getNumPass() + " fail=" + filter.getNumFail() );
      }
    }

    return expanded;
  }

  /*-------------------------------------------------------------------*
  * expandDir
  * recursively adds the files below a directory to the expanded list
  * @param expanded, fs, dir, filter
  * @returns void 
  *--------------------------------------------------------------------*/
  private void expandDir(List<FileStatus> expanded, FileSystem fs, Path dir, PathFilter filter) 
    throws IOException
  {
    // Listing with the filter drops hidden subdirectories as well as hidden files, so their
    // contents are never visited. For example, dir/a/b.txt is added, while everything under
    // dir/_temporary is skipped.
    final FileStatus[] leaves = fs.listStatus(dir, filter);

    for (FileStatus leaf : leaves) {
      if (leaf.isDirectory()) {
        expandDir(expanded, fs, leaf.getPath(), filter);
      } else {
        expanded.add(leaf);

        if (LOG.isDebugEnabled()) {
          final Path p = leaf.getPath();
          LOG.debug("expdir path " + p.toString());
        }
      }
    } 
  }
  /**
   * Rejects any path whose last component starts with "_" or ".", such as "_SUCCESS" or
   * ".part.crc", and accepts all others.
   */
  private static class InFmPathFilter implements PathFilter {
    private int numPass;
    private int numFail;
    private final boolean debug;

    public InFmPathFilter(boolean debug) {
      this.debug = debug;
    } 

    protected int getNumPass() { return numPass; }

    protected int getNumFail() { return numFail; }
    
    @Override
    public boolean accept(Path path) {
      final String name = path.getName();
      
      final boolean pass = ((name.startsWith("_") == false) &&
                      (name.startsWith(".") == false));

      if (debug) {
        if (pass) {
          ++numPass;
        } else {
          ++numFail;
        }
      } 

      return pass;
    }
  }
}
