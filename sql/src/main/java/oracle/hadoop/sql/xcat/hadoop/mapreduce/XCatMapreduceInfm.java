/*
 * Turns one partition's storage locations into input splits using the new-API
 * (org.apache.hadoop.mapreduce) input format that the partition names, then wraps each kept split
 * for the caller. computeBaseSplits resolves the locations into input paths on a Job, creates the
 * input format reflectively and asks it for splits. It prunes null and empty splits from the
 * returned list in place while tallying counts and total length in the inherited fields.
 * addXCatSplits must follow, because it only reads the pruned baseSplits list.
 */
package oracle.hadoop.sql.xcat.hadoop.mapreduce;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import oracle.hadoop.sql.xcat.hadoop.XCatHadoopUtil;
import oracle.hadoop.sql.xcat.hadoop.XCatInfm;
import oracle.hadoop.sql.xcat.hadoop.XCatSplit;
import oracle.hadoop.sql.xcat.hadoop.XCatSplitInfo;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.util.ReflectionUtils;

public class XCatMapreduceInfm extends XCatInfm {
    
  private static final Log LOG = 
      LogFactory.getLog(XCatMapreduceInfm.class);
  
  private XCatPartInfo partInfo;
  private InputFormat infmInstance = null;
  private List<InputSplit> baseSplits = null;
 
  public XCatMapreduceInfm(Configuration conf, XCatPartInfo partInfo) {
    super(conf);
    this.partInfo = partInfo;
  }

  public boolean isMapreduce() {
    return true;
  }

  public void computeBaseSplits() throws IOException,
    InterruptedException, ClassNotFoundException {

    // Job.getInstance works on its own copy of the configuration, so input paths set on job are
    // not visible through getConf().
    Job job = Job.getInstance(getConf());
    setInputPath(job,partInfo.getLocation());
    // Job properties go into job's configuration, and the input format below is created with
    // it, so getSplits sees them and they stay out of the shared configuration.
    copyJobPropertiesToJobConf(partInfo.getJobProperties(), job.getConfiguration());
    
    
    infmInstance = (InputFormat) 
        ReflectionUtils.newInstance
        (getConf().getClassByName(partInfo.getInputFormatClassName()), 
            job.getConfiguration());

    numSplits = 0;
    totalLength = 0;
    numDroppedSplits = 0;
    
    // The returned list itself becomes baseSplits and is pruned in place, so it must support
    // Iterator.remove. If every split is dropped, it stays as an empty list rather than null.
    baseSplits = infmInstance.getSplits(job);
     

    if (baseSplits == null) {
      LOG.debug("XCatMapreduceInfm.computeBaseSplits:null splits");
      return;
    }
    
    numSplits = baseSplits.size();
    if (LOG.isDebugEnabled()) 
        LOG.debug("XCatMapreduceInfm.computeBaseSplit numSplits= " +numSplits);

    if (numSplits > 0 ) {
      // numSplits is reset and reused to count only kept splits. For example, 4 returned splits
      // with one null and one empty give numSplits 2, numDroppedSplits 2, and a list of 2.
      numSplits = 0;
      Iterator<InputSplit> ibases = baseSplits.iterator();
      while (ibases.hasNext()) {
          InputSplit spl = ibases.next();
          // Null entries are dropped along with empty ones; the log below concatenates spl instead
          // of calling toString(), so a null split does not throw.
          if (spl == null || 
                 isSplitEmpty(spl.getLength(),spl.getLocations())) {
            if (LOG.isDebugEnabled())
              LOG.debug("XCatMapreduceInfm.computeBaseSplits:pruned split=" +
                   spl);
            numDroppedSplits++;
            // Removing through the iterator keeps the walk valid, whereas removing through the
            // list would make the next call to next() throw ConcurrentModificationException.
            ibases.remove();
          }
          else {
              numSplits++;
              totalLength += spl.getLength();
              if (LOG.isDebugEnabled()) {
                LOG.debug("XCatMapreduceInfm.computeBaseSplits:running split length=" +
                    totalLength);
                LOG.debug("XCatMapreduceInfm.computeBaseSplits:base split=" +
                     spl.toString());
              }
          }
      }
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("XCatMapreduceInfm.computeBaseSplits:numSplits=" + numSplits);
      LOG.debug("XCatMapreduceInfm.computeBaseSplits:totalSplitLength=" + 
            totalLength);
    
      LOG.debug("XCatMapreduceInfm.computeBaseSplits:numDroppedSplits=" + 
            numDroppedSplits);
    }
   }

  /**
   * Appends one XCatSplitInfo per remaining split, in list order. Each holds the split's length
   * and hosts, plus the opaque string built from an XCatMapreduceSplit tagged with this
   * partition's id; a null or emptied list adds nothing.
   */
  public void addXCatSplits( List<XCatSplitInfo> splitInfos)
      throws IOException, InterruptedException {
    
    
       if (baseSplits != null && 
           (! baseSplits.isEmpty())) {
          for (InputSplit mySplit: baseSplits)
          {
        
            long length = mySplit.getLength();      
            String[] hosts  =  mySplit.getLocations();
            XCatSplit xcatSplit = new XCatMapreduceSplit(
                partInfo.getPartitionId(),
                mySplit);
            if (LOG.isDebugEnabled()) {
              LOG.debug("XCatMapreduceInfm.addXCatSplits:XCaatSplit= " +
                  xcatSplit.toString());
            }
            String opaqueStr = XCatHadoopUtil.getOpaqueSplit(xcatSplit);
            splitInfos.add(new XCatSplitInfo(xcatSplit, 
                    length,
                    hosts,
                    opaqueStr));
          }
        }
        else {
          LOG.debug("XCatMapreduceInfm:addXCatSplits:nosplits to add");
        }
      }   
    
     
    /**
     * Adds every location to job's input paths; a null or empty list throws
     * IllegalArgumentException.
     */
    private void setInputPath(Job job, List<String>  uriList)
        throws IOException {
  
      if (null == uriList || uriList.size() == 0)
        throw new IllegalArgumentException("bad location");
      
      Configuration cfg = getConf();
      XCatDummyFileInputFormat filefmt =
          new XCatDummyFileInputFormat();
      Job tmpJob =  Job.getInstance(cfg);
    
    
      for (String location : uriList) {
          
          Path path = new Path(location);
          
          if (LOG.isDebugEnabled()) {
            LOG.debug("setInputPath=" +path.toString());
          }
      
          // tmpJob's paths are replaced on each pass so each location is listed alone, while
          // addInputPath appends to job so all locations accumulate.
          FileInputFormat.setInputPaths(tmpJob, path);
          List<FileStatus> results = filefmt.getFileStatus(tmpJob);
          checkPaths(results,true);
       
          // With com.oracle.bigdata.expanddir true, expanded statuses replace the location,
          // falling back to the location itself when the expansion is empty.
          if (true == cfg.getBoolean("com.oracle.bigdata.expanddir",false)) {
               
            List<FileStatus> expanded = getExpandedResults(results);
            if (expanded.size() > 0) {
              
              for (FileStatus status : expanded) {
                  FileInputFormat.addInputPath(job, status.getPath());
              } 
            }
            else {
                FileInputFormat.addInputPath(job, path);
            }
         }
         else { 
             FileInputFormat.addInputPath(job, path);
          }
        }  
    } 
  
}
