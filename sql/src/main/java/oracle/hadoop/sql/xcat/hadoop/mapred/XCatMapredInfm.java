/*
 * Turns one partition's storage locations into input splits using the old-API
 * (org.apache.hadoop.mapred) input format that the partition names, then wraps each kept split for
 * the caller. computeBaseSplits resolves the locations into input paths on a fresh JobConf and
 * copies the partition's job properties into it. It then creates the input format reflectively and
 * asks it for splits, dropping empty ones and keeping counts and total length in the inherited
 * fields. addXCatSplits must come afterwards, since it reads only the baseSplits list left behind.
 */
package oracle.hadoop.sql.xcat.hadoop.mapred;

import java.io.IOException;
import java.util.ArrayList;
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
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.util.ReflectionUtils;

public class XCatMapredInfm extends XCatInfm {
  
  private static final Log LOG = 
      LogFactory.getLog(XCatMapredInfm.class);
  
  private XCatPartInfo partInfo;
  private InputFormat infmInstance = null;
  private JobConf jobConf = null;
  /**
   * Splits kept by the last computeBaseSplits call. It stays null when the input format returned
   * null or no splits, which addXCatSplits treats as nothing to add.
   */
  private List<InputSplit> baseSplits = null ;
  
  public XCatMapredInfm(Configuration conf, XCatPartInfo partInfo) {
    super(conf);
    this.partInfo = partInfo;
  }

  public boolean isMapred() {
    return true;
  }

  public void computeBaseSplits() throws IOException,
      InterruptedException, ClassNotFoundException {
    
    // The JobConf is built from the shared configuration, so the paths and job properties set on
    // it stay out of getConf().
    jobConf = new JobConf(getConf());
    setInputPath(jobConf,partInfo.getLocation());
    copyJobPropertiesToJobConf(partInfo.getJobProperties(), jobConf);

    // ReflectionUtils.newInstance configures the new input format with jobConf, so it sees the
    // paths and properties set above; an unloadable class name fails here with
    // ClassNotFoundException.
    infmInstance = (InputFormat) 
        ReflectionUtils.newInstance
        (getConf().getClassByName(partInfo.getInputFormatClassName()), 
            jobConf);
    
    totalLength = 0;
    numDroppedSplits = 0;
    
    baseSplits = null;
    // The second argument is only a hint for the number of splits; 0 leaves the count to the input
    // format.
    InputSplit[] splits = infmInstance.getSplits(jobConf,0);
    if (splits == null) {
      LOG.debug("XCatMapredInfm.computeBaseSplits:null splits");
      return;
    }
    
    numSplits = splits.length;
    if (LOG.isDebugEnabled()) 
        LOG.debug("numBaseSplits= " +numSplits );

    if (numSplits > 0 ) {
      baseSplits =  new ArrayList<InputSplit>(numSplits);
      // numSplits is reset and reused to count only kept splits. For example, 5 returned splits of
      // which 2 are empty give numSplits 3, numDroppedSplits 2, and totalLength equal to the sum
      // of the 3 kept lengths.
      numSplits = 0;
      for (InputSplit spl : splits) {
          if (isSplitEmpty(spl.getLength(),spl.getLocations())) {
            if (LOG.isDebugEnabled())
              LOG.debug("XCatMapredInfm.computeBaseSplits:pruned split=" +
                   spl.toString());
            numDroppedSplits++;
          }
          else {
              baseSplits.add(spl);
              numSplits++;
              totalLength += spl.getLength();
              if (LOG.isDebugEnabled()) {
                LOG.debug("XCatMapredInfm.computeBaseSplits:running split length=" +
                    totalLength);
                LOG.debug("XCatMapredInfm.computeBaseSplits:base split=" +
                     spl.toString());
              }
          }
      }
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("XCatMapredInfm.computeBaseSplits:numSplits=" + numSplits);
      LOG.debug("XCatMapredInfm.computeBaseSplits:totalSplitLength=" + 
            totalLength);
    
      LOG.debug("XCatMapredInfm.computeBaseSplits:numDroppedSplits=" + 
            numDroppedSplits);
    }
    
  }

  /**
   * Appends one XCatSplitInfo per kept split to the caller's list, in the input format's order.
   * Each carries the split's length and hosts, plus the opaque string XCatHadoopUtil builds from
   * an XCatMapredSplit tagged with this partition's id.
   */
  public void addXCatSplits( List<XCatSplitInfo> splitInfos)
      throws IOException, InterruptedException {

    if (baseSplits != null && 
         (! baseSplits.isEmpty())) {
        for (InputSplit mySplit: baseSplits)
        {
      
          long length = mySplit.getLength();      
          String[] hosts  =  mySplit.getLocations();
          XCatSplit xcatSplit = new XCatMapredSplit(partInfo.getPartitionId(),
              mySplit);
          if (LOG.isDebugEnabled()) {
            LOG.debug("XCatMapredInfm.addXCatSplits:XCatSplit=" +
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
        LOG.debug("XCatMapredInfm:addXCatSplits:nosplits to add");
      }
    }   
   
  
  /**
   * Adds every location to job's input paths after checking what it resolves to; a null or empty
   * list throws IllegalArgumentException.
   */
  private void setInputPath(JobConf job, List<String>  uriList)
      throws IOException {

    if (null == uriList || uriList.size() == 0)
      throw new IllegalArgumentException("bad location");
    
    Configuration cfg = getConf();
    XCatDummyFileInputFormat filefmt =
        new XCatDummyFileInputFormat();
    JobConf tmpJob = new JobConf(cfg);
  
  
    for (String location : uriList) {
        
        Path path = new Path(location);
        
        if (LOG.isDebugEnabled()) {
          LOG.debug("setInputPath=" +path.toString());
        }
    
        // setInputPaths replaces whatever tmpJob held, so each location is listed on its own,
        // while the real job accumulates paths through addInputPath below.
        FileInputFormat.setInputPaths(tmpJob, path);
        List<FileStatus> results = filefmt.getFileStatus(tmpJob);
        if (LOG.isDebugEnabled()) {
            LOG.debug("setInputPath size=" +results.size());
        }
        
        checkPaths(results,true);
     
        // When com.oracle.bigdata.expanddir is true, the expanded statuses become input paths
        // instead of the location. If the expansion yields nothing, the location is added as
        // given, so every location contributes at least one path.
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
