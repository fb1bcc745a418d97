/*
 * Computes the input splits of every partition of a table, can reorder them so that each host gets
 * a fair share of splits whose data it holds, and writes split metadata, total length and size as
 * small UTF-8 XML documents. computeSplits fills totalLength, numSplits and the split list.
 * reorderSplits then builds one bucket per host (initForReorder), gives the least-weighted bucket
 * one of its local splits until every bucket is exhausted (distributeSplits and processBucket),
 * and deals the buckets out by rate into a replacement list (handOutSplits). getSplitsDoc streams
 * whatever list is current, so it shows the new order only when called after reorderSplits.
 */
package oracle.hadoop.sql.xcat.hadoop;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import oracle.hadoop.sql.xcat.XCatInfo;
import oracle.hadoop.sql.xcat.common.XCatException;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;

/**
 * Computes the splits of the partitions of a table, reorders them by host
 * locality and streams the split metadata as XML.
 */
public class XCatGetSplits extends Configured {
  private static final Log LOG = LogFactory.getLog(XCatGetSplits.class);
  /**
   * Set by getSplitsDoc and used by the stream helpers, so those helpers only work while a
   * getSplitsDoc call is running.
   */
  private XMLStreamWriter writer;

  /**
   * Element names used when streaming split metadata.
   */
  public static final String HC   = "hC";
  /**
   * Split metadata layout: an SM root holding one hC host count, then one S element per split
   * holding sL (length), sO (opaque split text), sHC (host count) and one sH per host.
   */
  public static final String SM   = "SM";
  public static final String S    = "S";
  public static final String SL   = "sL";
  public static final String SO   = "sO";
  public static final String SH   = "sH";
  public static final String SHC  = "sHC";

  /**
   * A split's weight is (length + chunkFudge) / chunkSize, which is its length rounded to the
   * nearest chunk. For example, 30,000,000 bytes gives 38,000,000 / 16,000,000 = 2, and 5,000,000
   * bytes gives 0, which initForReorder raises to 1.
   */
  public static final long chunkSize  = 16000000L;  // 16mb
  public static final long chunkFudge = 8000000L;   //  8mb

  /**
   * Splits with their length and the hosts where their blocks are located.
   */
  private ArrayList<XCatSplitInfo> xcatSplitInfo = null;
  /**
   * Sum of partition lengths from computeSplits; getStgObjDoc and getSizeDoc write it.
   */
  private long totalLength = 0L;     /// total size of splits
  /**
   * Count reported by the partitions. reorderSplits requires it to equal the list size, or adopts
   * the size when it is 0.
   */
  private int numSplits = 0;         /// num splits NOT iterator
  /**
   * Number of host buckets. initForReorder sets it, handOutSplits lowers it after dropping empty
   * buckets, and getSplitsDoc writes it as hC.
   */
  private int hostCount = 0;
  /**
   * Maps each host name to its bucket, so processBucket can lower the weight of a split's other
   * hosts.
   */
  private HashMap<String, HostBucket> hbMap;
  /**
   * Buckets in reverse order of the host's first appearance, because initForReorder adds them with
   * addFirst. Both the tie-breaking in findLowestWeightBucket and the dealing order in
   * handOutSplits follow this order.
   */
  private LinkedList<HostBucket> hbVec;
  /**
   * Buckets marked exhausted. Distribution is complete when this equals hostCount.
   */
  private int numHbExhausted = 0;

  /**
   * Share XMLOutputFactory to reduce path length.
   */
  private static ThreadLocal<XMLOutputFactory> XMLOutputFactoryTL =
      new ThreadLocal<XMLOutputFactory>();

  /**
   * Get the factory of the current thread (from thread-local).
   *
   * @return XMLOutputFactory
   */
  private static XMLOutputFactory getXMLOutputFactory()
    throws FactoryConfigurationError {

    // Each thread builds its factory on first use and reuses it for every later document written
    // on that thread.
    XMLOutputFactory factory = XMLOutputFactoryTL.get();
    if (null == factory) {
      LOG.debug("creating XMLOutputFactory");
      factory = XMLOutputFactory.newFactory();
      XMLOutputFactoryTL.set(factory);
    }
    return factory;
  }


  public XCatGetSplits(Configuration conf) {
    super(conf);
  }

  public ArrayList<XCatSplit> getXCatSplits() {
    // Returns null before a split list exists. Otherwise it unwraps each XCatSplit in the current
    // order, which is the reordered one after reorderSplits succeeds.
    if (null == xcatSplitInfo) {
      return null;
    }
    ArrayList<XCatSplit> list =
      new ArrayList<XCatSplit>(xcatSplitInfo.size());
    for (XCatSplitInfo splitInfo : xcatSplitInfo) {
        list.add(splitInfo.getSplit());
    }
    return list;
  }

  public ArrayList<XCatSplitInfo> getXCatSplitInfo() {
    return xcatSplitInfo;
  }

  /**
   * reorderSplitsInternal calls this to install the reordered list. Callers can also use it to
   * supply a list that computeSplits did not build.
   */
  public void setXCatSplitInfo(ArrayList<XCatSplitInfo> xcatSplitInfo) {
    this.xcatSplitInfo = xcatSplitInfo;
  }

  public long getTotalLength() { return totalLength; }
  public long getNumSplits() { return numSplits; }

  /**
   * Stream out hosts for one split.
   * @throws XMLStreamException
   */
  private void streamSplitHosts(XCatSplitInfo split)
    throws XMLStreamException {

    // After reordering, the owning host was swapped to index 0 of this list, so it is the first sH
    // written.
    ArrayList<String> list = split.getHosts();
    int hostCount = list.size();

    writer.writeStartElement(SHC);
    writer.writeCharacters(Integer.toString(hostCount));
    writer.writeEndElement();

    for (String host : list) {
      writer.writeStartElement(SH);
      writer.writeCharacters(host);
      writer.writeEndElement();
    }
  }

  /**
   * Stream out the split length.
   * @throws Exception
   */
  private void streamSplitLength(XCatSplitInfo split)
    throws Exception {

    writer.writeStartElement(SL);
    long length = split.getLength();
    writer.writeCharacters(Long.toString(length));
    writer.writeEndElement();
  }

  /**
   * Stream out information for one split.
   * @throws Exception
   */
  private void streamSplitDescriptor(XCatSplitInfo split)
    throws Exception {

    // Null entries are skipped, so no S element is written for them and the number of S elements
    // can be lower than numSplits.
    if (null == split) {
      return;
    }

    writer.writeStartElement(S);         /// start split

    streamSplitLength(split);    /// length

    // opaque split blob
    String opaque = split.getOpaqueSplit();
    // The opaque split is written as character data, so the writer escapes any XML-special
    // characters in it.
    writer.writeStartElement(SO);
    writer.writeCharacters(opaque);
    writer.writeEndElement();

    streamSplitHosts(split);              /// Hosts

    writer.writeEndElement();            /// end split S
  }

  /**
   * clean out the stream
   */
  private void closeStreamSplitMetadata(XMLStreamWriter w) {
    // Closing flushes the writer's buffered output into the byte stream, so callers must call this
    // before taking the bytes. Errors on close are ignored.
    if (null != w) {
      try {
        w.close();
      } catch (XMLStreamException xe) {
      }
    }
  }

  /**
   * XML-zied metadata about splits
   * @return byte array
   * @throws Exception
   */
  public byte[] getSplitsDoc() throws Exception {
    // The buffer starts at 256 bytes per split, or 1024 when numSplits is 0, and never goes above
    // Integer.MAX_VALUE. For example, 100 splits start a 25,600-byte buffer, which grows on its
    // own if the document is larger.
    final long BAS_IDEAL_SIZE = Integer.MAX_VALUE;
    int size=1024;
    byte[] retValue=null;
    ByteArrayOutputStream baos = null;

    if (numSplits > 0) {
      long sizeLong = numSplits * 256;
      if (sizeLong < BAS_IDEAL_SIZE) {
        size = (int) sizeLong;
      } else {
        size = Integer.MAX_VALUE;
      }
    }
    baos = new ByteArrayOutputStream(size);
    // The writer is stored in the field so streamSplitDescriptor and its helpers can write to it.
    writer = getXMLOutputFactory().createXMLStreamWriter(baos, "UTF-8");

    writer.writeStartDocument("UTF-8", "1.0");

    writer.writeStartElement(SM);        /// start split metadata

    // hostCount is 0 unless initForReorder, handOutSplits or setHostCount has set it, so a
    // document built without reordering reports zero hosts.
    writer.writeStartElement(HC);        /// host count
    writer.writeCharacters(Integer.toString(hostCount));
    writer.writeEndElement();

    /// split iterator
    if (null != xcatSplitInfo) {
      for (XCatSplitInfo split : xcatSplitInfo) {
        streamSplitDescriptor(split);
      }
    }
    writer.writeEndElement();            /// end split metadata
    writer.writeEndDocument();

    // This must run before toByteArray. Otherwise text still buffered in the writer would be
    // missing from the returned bytes.
    closeStreamSplitMetadata(writer); // flush things

    if (LOG.isDebugEnabled()) {
      // The whole document is decoded to a string only when debug logging is on.
      LOG.debug("splitsDoc=" + baos.toString("UTF-8"));
    }
    retValue = baos.toByteArray();

    if (null != baos) {
      try { baos.close(); } catch (java.io.IOException ioe) {
        LOG.info("getSplitsDoc " + ioe.getMessage());
      }
    }
    return retValue;
  }

  /**
   * XML document holding the total length of the storage object.
   * @return byte array
   * @throws Exception
   */
  public byte[] getStgObjDoc() throws Exception {
    // Produces <StgObj><soSize>totalLength</soSize></StgObj>, using the totalLength left by the
    // last computeSplits.
    byte[] retValue = null;

    ByteArrayOutputStream baos = new ByteArrayOutputStream(64);

    XMLStreamWriter w = getXMLOutputFactory().
        createXMLStreamWriter(baos, "UTF-8");

    w.writeStartDocument("UTF-8", "1.0");

    w.writeStartElement("StgObj");

    w.writeStartElement("soSize");
    w.writeCharacters(Long.toString(totalLength));
    w.writeEndElement();

    w.writeEndElement();

    w.writeEndDocument();

    closeStreamSplitMetadata(w); // flush things

    if (LOG.isDebugEnabled()) {
      LOG.debug("stgObjDoc=" + baos.toString("UTF-8"));
    }
    retValue = baos.toByteArray();

    if (null != baos) {
      try { baos.close(); } catch (java.io.IOException ioe) {}
    }
    return retValue;
  }

  /**
   * XML document holding only the total length.
   * @return byte array
   * @throws Exception
   */
  public byte[] getSizeDoc() throws Exception {

    // Same value as getStgObjDoc, but with soSize as the root element and no StgObj wrapper.
    byte[] retValue = null;

    ByteArrayOutputStream baos = new ByteArrayOutputStream(64);

    XMLStreamWriter w = getXMLOutputFactory().
        createXMLStreamWriter(baos, "UTF-8");

    w.writeStartDocument("UTF-8", "1.0");

    w.writeStartElement("soSize");
    w.writeCharacters(Long.toString(totalLength));
    w.writeEndElement();

    w.writeEndDocument();

    closeStreamSplitMetadata(w); // flush things

    if (LOG.isDebugEnabled()) {
      LOG.debug("stgSizeDoc=" + baos.toString("UTF-8"));
    }

    retValue = baos.toByteArray();
    if (null != baos) {
      try { baos.close(); } catch (java.io.IOException ioe) {}
    }
    return retValue;
  }

  /**
   * Splits can be counted without being kept. With getSplitList false, numSplits and totalLength
   * are filled but the split list stays empty, and reorderSplits then returns without doing
   * anything.
   */
  public void computeSplits(XCatInfo xcInfo, boolean getSplitList)
    throws IOException,  InterruptedException, ClassNotFoundException {

    List<XCatPartInfo> partitions;

    Configuration conf = getConf();

    // A missing xcat.driver setting stops the method before any counter is reset. The value is
    // only logged here, and the same conf is passed to getInfm.
    String driverType = conf.get("xcat.driver");
    if (driverType == null) {
       throw new IOException("computeSplits null driver type");
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("computeSplits driver type=" + driverType);
    }

    partitions = xcInfo.getPartitions();

    /// ask each partition for it's set of splits
    if (null == partitions) {
      // With no partitions the method returns early, and the totals and split list from any
      // earlier call stay as they were.
      return;
    }
    // The counters are reset so that repeated calls on one instance do not add up.
    this.numSplits = 0;
    this.totalLength = 0L;

    /// Return splits
    final ArrayList<XCatSplitInfo> splitList =
              new ArrayList<XCatSplitInfo>();
    XCatInfm xcInfm;
    /// Loop over partitions
    for (XCatPartInfo partitionInfo : partitions) {

      // One object per partition. computeBaseSplits must run before its length, split count and
      // split list are read.
      xcInfm =  XCatHadoopUtil.getInfm(conf, partitionInfo);

      /// Compute dat split
      xcInfm.computeBaseSplits();

      this.totalLength += xcInfm.getLength();
      this.numSplits += xcInfm.getNumSplits();
      if (getSplitList) { 
        xcInfm.addXCatSplits(splitList);
      }
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("number splits=" + this.numSplits);
      LOG.debug("total split length=" + this.totalLength);
    }
    this.xcatSplitInfo = splitList;
    // When splits exist but their lengths add up to zero, totalLength is set to 100000 so that the
    // size documents never report an empty object that has splits. This can only happen when
    // getSplitList is true.
    if (splitList.size() > 0 &&
          this.totalLength == 0) {
      /// Say we have something!!!
      this.totalLength = 100000L;
    }
  }


  /**
   * Create map with list of weighted assigned splits for each host
   */
  private void initForReorder() {
    // Computes the weight of each split and builds one bucket per distinct host. Each bucket
    // records the first and last split index that lists the host and the total weight of the
    // splits it could serve.
    long splitLength;
    long splitWeight;
    HostBucket bucket;
    XCatSplitInfo oneSplitInfo;
    ArrayList<String> hosts;

    hbMap = new HashMap<String, HostBucket>();
    hbVec = new LinkedList<HostBucket>();

    hostCount = 0;
    numHbExhausted = 0;

    int limit = xcatSplitInfo.size();
    for (int splitIdx = 0; splitIdx < limit; splitIdx++) {
      oneSplitInfo = xcatSplitInfo.get(splitIdx);
      // A length of zero or less keeps the default weight of 1. A positive length below chunkSize
      // minus chunkFudge rounds to 0 and is also raised to 1.
      splitWeight =1L;
      splitLength = oneSplitInfo.getLength();

      if (0 < splitLength) {
        splitWeight = (splitLength + XCatGetSplits.chunkFudge)/
              XCatGetSplits.chunkSize;
        if (0 == splitWeight) {
          splitWeight = 1L;
        }
      }
      oneSplitInfo.setWeight(splitWeight);
      // Labels are the original list index and are used only in log messages, so they are assigned
      // only when info or debug logging is on.
      if ((LOG.isInfoEnabled() || LOG.isDebugEnabled()) &&
            null == oneSplitInfo.getLabel()) {
        oneSplitInfo.setLabel(Integer.toString(splitIdx));
      }
      if (LOG.isDebugEnabled()) {
        LOG.debug("split length=" + splitLength + " weight=" + splitWeight);
      }

      hosts = oneSplitInfo.getHosts();
      for (String host : hosts) {
        bucket = hbMap.get(host);
        if (null == bucket) {
          bucket = new HostBucket(host);

          // firstSplitIdx is set once, at the host's first split, and lastSplitIdx moves forward
          // with each later split. Together they bound every split that lists this host, which is
          // the range processBucket scans.
          bucket.setFirstSplitIdx(splitIdx);
          hbMap.put(host, bucket);
          hbVec.addFirst(bucket);
        }
        bucket.setLastSplitIdx(splitIdx);
        bucket.incrWeight(splitWeight > 0 ? splitWeight : 1L);
      }
    } /// end splits
    hostCount = hbVec.size();
    if (LOG.isDebugEnabled() ||
          LOG.isInfoEnabled()) {
      for (HostBucket hbox : hbVec) {
        // Weight times 16 gives an approximate size in MB, because one weight unit is about
        // 16,000,000 bytes.
        LOG.info("potential size of host " + hbox.getHost() + " = " +
              (hbox.getWeight() * 16) + "MB");
      }
    }
  }

  /**
   * Reorders the xcatSplitInfo.
   * That variable is replaced with a reordered list.
   */
  public void reorderSplits() {
    // Every early return and every caught failure leaves xcatSplitInfo as it was, so the caller
    // can always use the list afterwards.
    Configuration cfg = getConf();

    if (null == cfg) {
      LOG.warn("reorderSplits is not configured");
      return; /// our caller will use the list unchanged.
    }

    if (xcatSplitInfo == null ||
          xcatSplitInfo.isEmpty()) {
      return; /// nothing to reorder
    }

    // numSplits is 0 when the list came from setXCatSplitInfo. handOutSplits and the final count
    // check both rely on numSplits matching the list size, so a mismatch stops the reordering.
    if (0 == numSplits) {
      numSplits = xcatSplitInfo.size();
    } else if (numSplits != xcatSplitInfo.size()) {
      LOG.warn("reorderSplits numSplits=" + numSplits + " splitList size=" +
          xcatSplitInfo.size());
      return;
    }

    try {
      // This runs before the reorder setting is checked, so hostCount and the split weights are
      // filled in even when reordering is switched off.
      initForReorder();
    } catch (Exception ee) {
      LOG.warn("reorderSplits exception" + ee.getMessage());
      return;
    }

    /// cluster wide property
    boolean useReorder =
      cfg.getBoolean("com.oracle.bigdata.conf.default.splits.reorder", true);
    if (!useReorder) {
      LOG.info("cluster property com.oracle.bigdata." +
                     "conf.default.splits.reorder is false");
      return;
    }

    try {
    // A failure here keeps the old list. Splits already moved keep their assigned flag and their
    // swapped host order.
    reorderSplitsInternal();

    } catch (Exception e) {
      /// use split list as is
      LOG.warn("reorderSplits failed " + e.getMessage());
    }
  }


  /**
   * Runs three steps in order: assign every split to one local bucket, check that every bucket is
   * exhausted, then deal the buckets into a new list whose size must equal numSplits.
   */
  private void reorderSplitsInternal() throws Exception {
    ArrayList<XCatSplitInfo> reorderedSplitInfo ;
    boolean queueDrained = false;

    if (LOG.isDebugEnabled()) {
      LOG.debug("hostCount=" + hostCount);
      dumpHbVecDebug("before distribute - should be 0 splits");
    } else if (LOG.isInfoEnabled()) {
      dumpHbVecInfo("before distribute - should be 0 splits");
    }

    /// this returns when all splits are newly assigned ...
    queueDrained = distributeSplits();

    // false means distributeSplits returned before every bucket was marked exhausted.
    if (!queueDrained) {
      throw new XCatException("host->split map not drained");
    }
    verifyBucketsAfterDistribute();

    if (LOG.isDebugEnabled()) {
      dumpHbVecDebug("after distribute - (bins packed)");
    } else if (LOG.isInfoEnabled()) {
      dumpHbVecInfo("after distribute - (bins packed)");
    }

    reorderedSplitInfo = getReorderedSplits();

    // A split with an empty host list is in no bucket, so it is dropped from the new list. This
    // check then throws, and the old list is kept.
    if (this.numSplits != reorderedSplitInfo.size()) {
      throw new XCatException("new split count "  + reorderedSplitInfo.size() +
                                      " !=" + this.numSplits);
    }

    if (LOG.isInfoEnabled()) {
      LOG.info("reordering finished ...");
    }
    setXCatSplitInfo(reorderedSplitInfo);
  }


  /**
   * Move/assign splits from their original parking place
   * to buckets for each host.
   * Where a split can be accessed locally by a host
   * it will be moved to that buckets queue.
   * @return true if all host buckets are exhausted
   */
  private boolean distributeSplits() throws Exception {
    // Each pass either assigns one unassigned split or exhausts one bucket, so the loop ends after
    // at most numSplits + hostCount passes. The 100,000,000-pass cap only guards against a loop
    // that never ends.
    HostBucket lowestSoFar;
    long loopCount = 0;

    if (LOG.isDebugEnabled()) {
      LOG.debug("\ndistributeSplits entered--");
    }

    while (true) {

      if (loopCount++ > 100000000L) {
        throw new XCatException("max loop count exceeded");
      }

      lowestSoFar = findLowestWeightBucket();

      /// nothing to work on
      if (null == lowestSoFar) {
        break;
      }
      // processBucket returns true once the last bucket is exhausted. A null bucket from
      // findLowestWeightBucket means the same thing.
      if (processBucket(lowestSoFar)) {
        break;
      }
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("distributeSplits exit--\n");
    }
    // true when all buckets ended up exhausted.
    return numHbExhausted == hostCount;
  }

  /**
   * Try to find splits local to the host described in the bucket.
   * @return true if all host buckets are exhausted
   */

  private boolean processBucket(HostBucket lowestSoFar)
    throws Exception {

    int splitIdx, firstSplitIdx;
    int listSize, hostListSize;
    long fudgedWeight; // adjust weight take splits with multiple
    /// hosts into account
    XCatSplitInfo splitInfo = null;
    ArrayList<String> splitHostList = null;
    boolean foundLocal = false;

    String hostBucketName = null;
    // findLowestWeightBucket never returns an exhausted bucket, so the exhausted branch below is
    // reached only by other callers.
    hostBucketName = lowestSoFar.getHost();
    if (LOG.isDebugEnabled()) {
      LOG.debug("processBucket [" + hostBucketName + "] with lowest weight = " +
                      lowestSoFar.getWeight());
    }

    /// ignore us unless we have something to hand out
    if (lowestSoFar.isExhausted()) {
      LOG.debug("skipping exhausted host=" + hostBucketName);
      return numHbExhausted == hostCount;
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("hostBucket=" + hostBucketName + " actual Weight= " +
                      lowestSoFar.getActualWeight());
    }

    listSize = xcatSplitInfo.size();

    // The scan starts at lastSplitIdx and works down to firstSplitIdx, skipping assigned splits
    // and splits that do not list this host. It takes the highest-index free split that is local
    // to this host.
    firstSplitIdx = lowestSoFar.getFirstSplitIdx();
    /// starting with the last split index, look for
    /// some split nearby...
    for (splitIdx = lowestSoFar.getLastSplitIdx();
        splitIdx >= firstSplitIdx; --splitIdx) {

      // Indexes come from initForReorder, so they must lie inside the current list. Otherwise the
      // reordering is stopped.
      if (splitIdx < 0 || splitIdx >= listSize) {
        throw new XCatException("bad split idx " + splitIdx);
      }
      splitInfo = xcatSplitInfo.get(splitIdx);
      /// skip already assigned splits
      if (splitInfo.isAssigned()) {
        continue;
      }

      splitHostList = splitInfo.getHosts();
      /// the easiest case where found a local split
      foundLocal = false;
      hostListSize = splitHostList.size();

      for (int listIdx = hostListSize-1; listIdx >= 0; listIdx--) {
        String host = splitHostList.get(listIdx);

        if (host.equals(hostBucketName)) {
          foundLocal = true;
          break;
        }
      }
      if (foundLocal) {
        break;
      }
    }

    if (foundLocal) {
      // Every split above the found index in this host's range is either assigned or not local,
      // and assignments are never undone, so the next scan can start here.
      lowestSoFar.setLastSplitIdx(splitIdx);
      splitInfo.setAssigned(true);
      // Moves this host to the front of the split's host list, so it is streamed first.
      reorderHostNames(splitHostList, hostBucketName);
      
      // The bucket's weight rises by weight × (numHosts − 1), or by the weight alone when the
      // split has one host. For a weight-2 split on 3 hosts, the owner gains 4 and each of the
      // other two hosts loses 2 at the decrWeight call below, so the total weight of all buckets
      // does not change.
      int numhosts = splitInfo.getNumHosts();
      
      if (numhosts <= 0) {
        throw new XCatException("invalid numHosts" + numhosts);
      } else if (numhosts > 1) {
        numhosts --;
      }
      fudgedWeight = splitInfo.getWeight() * numhosts;
      // A product of zero or less stops the reordering.
      if (fudgedWeight <= 0) {
        throw new XCatException("overflow calculating fudged weight");
      }
      lowestSoFar.incrWeight(fudgedWeight);
      /// add the newly assigned split to the front of the bucket's list
      lowestSoFar.addSplitInfoFirst(splitInfo);
    }

    if (foundLocal) {
      if (LOG.isInfoEnabled() ||
            LOG.isDebugEnabled()) {
        XCatSplit split = splitInfo.getSplit();
        LOG.info("moved split " +
          splitInfo.getLabel() + ": to " + hostBucketName + " (" +
            split.toString() + ")");
      }
    } else {
      // A bucket with no free local split is marked exhausted for good. Since only non-exhausted
      // buckets reach this point, each bucket is counted exactly once.
      ++numHbExhausted;
      lowestSoFar.setIsExhausted();  /// skip this one for good
      if (LOG.isDebugEnabled()) {
        LOG.debug(
          "host[" + hostBucketName + "]" +
                " is set to exhausted");
      }
      LOG.debug("numExhausted=" + numHbExhausted +
            "for hostCount " + hostCount);
    }

    /// Increment the actual weight of the owning bucket and
    /// decrement the weights of the other hosts of the split.
    if (foundLocal) { 
      if (LOG.isInfoEnabled() || LOG.isDebugEnabled()) {
        // actualWeight is summed only when info or debug logging is on, because only log messages
        // read it.
        lowestSoFar.incrActualWeight(splitInfo.getWeight());
      }
      /// We have moved this split to it's owner.  Decrement the
      /// weights on all other buckets that could have serviced
      /// the split...
      for (String secondSplitHost : splitHostList) {
        if (!secondSplitHost.equals(hostBucketName)) {
          // initForReorder created a bucket for every host of every split, so this lookup finds
          // the bucket of each other host.
          HostBucket secondHB = hbMap.get(secondSplitHost);
          secondHB.decrWeight(splitInfo.getWeight());
          if (LOG.isDebugEnabled()) {
            LOG.debug("secondary host=" + secondSplitHost);
          }
        }
      }
    }
    return numHbExhausted == hostCount;
  }

  /**
   * Deal out the contents of buckets by position;
   * as in deal out first split for bucket 1,
   * then first for bucket 2 ...
   * @return the reordered list of XCatSplitInfo
   */
  private ArrayList<XCatSplitInfo> getReorderedSplits()
    throws Exception {

    // The list capacity is numSplits, which reorderSplits has already checked against the original
    // list size.
    ArrayList<XCatSplitInfo> splits =
      new ArrayList<XCatSplitInfo>(numSplits);

    handOutSplits(splits);
    if (LOG.isInfoEnabled()) {
      dumpHbVecInfo("getReordedSplits(ratio) dump hbVec");
    }
    return splits;
  }

  /**
   * Drops the buckets that got no split, records each bucket's split count, then deals splits out
   * in rounds until all buckets are empty.
   */
  private void handOutSplits(ArrayList<XCatSplitInfo> splits) throws Exception {
    Iterator<HostBucket> hboxIter;

    if (LOG.isInfoEnabled()) {
       LOG.debug("--hand out initialization hostCount=" + hostCount);
    }
    XCatSplitInfo  split = null;

    /// ASSERT: there is at least one split;  verified by caller
    HostBucket hbox;
    LinkedList<XCatSplitInfo> splitInfoList = null;
    int listSize;
    int maxSplitCount = 0;
    int minSplitCount = 0;
    long totalSplit = 0l;
    long totalSize  = 0l;
    hboxIter = hbVec.iterator();
    while (hboxIter.hasNext()) {
      hbox = hboxIter.next();

      if (null == hbox) {
        throw new XCatException("bucket is null");
      }

      splitInfoList = hbox.getSplitInfoList();
      if (null == splitInfoList) {
        throw new XCatException("splitlist is null");
      }
      listSize = splitInfoList.size();
      if (LOG.isInfoEnabled()) {
        totalSplit += listSize;
        totalSize += hbox.getActualWeight();
        LOG.info("Bucket  for " + hbox.getHost() + " has " +
              listSize + " splits    " +
              "with total size of "
              + (hbox.getActualWeight() * 16) + "MB");
      }
      // The empty bucket is removed through the iterator. hostCount is then reset below to the
      // number of buckets that got at least one split.
      if (0 == listSize) {
        hboxIter.remove();
        LOG.info("host " + hbox.getHost() + " has zero splits so removing");
        continue;
      }
      hbox.setNumSplits(listSize);
      if (listSize > maxSplitCount) {
        maxSplitCount = listSize;
      }
      // 0 means "not yet set", which works because buckets with zero splits were skipped above.
      if (0 == minSplitCount || listSize < minSplitCount) {
        minSplitCount = listSize;
      }
    }

    // Throws when no bucket got a split, which also protects the divisions by hostCount below.
    if (0 == hbVec.size()) {
      throw new XCatException("hbVec is empty");
    }
    this.hostCount = hbVec.size();
    if (LOG.isInfoEnabled()) {
      LOG.info("total counts: splits = " + totalSplit + ", bins=" + hostCount +
            ",  avg splits per bin =" + (totalSplit/hostCount)
              + " ,min = " + minSplitCount + " max = " + maxSplitCount);
      LOG.info("total lengths: size = " + (totalSize * 16) + "MB" 
                      + " avg bin size =" + ((totalSize * 16)/hostCount) + "MB");
    }

    /// round robin until the array lists are consumed
    if(LOG.isInfoEnabled()) {
      LOG.info("start handing out ..");
    }

    boolean foundSplit = true;  //// aka length of queue not zero
    int roundRobin = 0;
    while (foundSplit) {
      long maxBr;           /// for the round robin
      int numEmpty = 0;
      int numPass = 0;
      int numHanded = 0;
      foundSplit = false;
      roundRobin++;
      // A bucket gives up a split in this round when br = 1000 × numSplits / numHanded reaches
      // maxBr = 1000 × maxSplitCount / round, where numHanded starts at 1. With bucket A holding 4
      // splits and B holding 1, A hands out in rounds 1 to 4 and B only in round 4, giving
      // A,A,A,A,B. Smaller buckets start later, and all buckets finish around round maxSplitCount.
      // From that round on every non-empty bucket qualifies, because its br is at least 1000, so
      // the loop always ends.
      maxBr = ((maxSplitCount * 1000) / roundRobin);

      for (HostBucket hbIter : hbVec) {
          splitInfoList = hbIter.getSplitInfoList();
          listSize = splitInfoList.size();
          if (listSize > 0) {
            foundSplit = true;
            int handedOut = hbIter.getNumHanded();
            long br = 1000 *  hbIter.getNumSplits() /
                  ((0 != handedOut) ? handedOut : 1);
            if (br >= maxBr) {

              // processBucket assigns each bucket's splits in falling index order and adds each
              // one at the front, so removeFirst hands out a bucket's splits in their original
              // ascending order.
              split = splitInfoList.removeFirst();

              if (LOG.isDebugEnabled()) {
                LOG.debug("split to be handed= " + split.getLabel() +
                      ": " +  hbIter.getHost() +
                      " iteration nr=" + roundRobin +
                      "  final weight = " + hbIter.getActualWeight());
              }
              splits.add(split);
              hbIter.incrNumHanded();
              ++numHanded;

              listSize = splitInfoList.size();
              if (LOG.isInfoEnabled() && 0 == listSize) {
                LOG.info(
                  "last split handed out for host[" + hbIter.getHost() + "]" +
                      " iteration nr=" + roundRobin +
                      "  final weight = " + hbIter.getActualWeight());
              }
            } else {
              ++numPass;
              if (LOG.isInfoEnabled()) {
                LOG.info("skipping " + hbIter.getHost() +
                                 " in iteration nr " + roundRobin +
                                 " br " + br + " < maxbr " + maxBr + " skipped=" + numPass);
              }
            }
          } else {
            ++numEmpty;
          } /// end if queue empty
        } /// end hbVec iterator

        if (LOG.isInfoEnabled() && numEmpty > 0) {
          LOG.info(numEmpty + " empty buckets" +
              " in iteration nr " + roundRobin);
        }
        if (LOG.isInfoEnabled()) {
          LOG.info(numPass + " skipped buckets " + numHanded + " handed");
        }
      } /// foundSplit
  } /// end handOutSplits


  /**
   * An intermediate class to hold the list of splits assigned to one host.
   */
  private static class HostBucket implements Comparable<HostBucket> {
    /**
     * weight is the bucket's adjusted weight, which changes during distribution and chooses the
     * next bucket. actualWeight is the plain sum of the weights it owns, used for logging.
     * numSplits is fixed by handOutSplits, and numHanded drives the dealing rate.
     */
    private long weight;
    private long actualWeight;
    private final String host;
    private int numSplits;
    private int numHanded;
    private boolean isExhausted;
    private LinkedList<XCatSplitInfo> splitInfoList;
    private int firstSplitIdx = -1;
    private int lastSplitIdx = -1;

    public HostBucket(String host) {
      this.host = host;
      // Starting at 1 keeps the rate division in handOutSplits well defined, so numHanded is
      // always one more than the number of splits handed out.
      this.numHanded = 1;     /// for no div by zero
      this.splitInfoList = new LinkedList<XCatSplitInfo>();
    }

    public int compareTo(HostBucket otherBucket) {
      // Orders buckets by adjusted weight, from lowest to highest. It compares the values directly
      // instead of subtracting, so large weights cannot overflow.
      return (weight < otherBucket.weight) ? -1 :
              (weight == otherBucket.weight) ? 0 : 1;
    }

    private int getLastSplitIdx() { return lastSplitIdx; }
    private void setLastSplitIdx(int indx) { lastSplitIdx = indx;}
    private int getFirstSplitIdx() { return firstSplitIdx; }
    private void setFirstSplitIdx(int indx) { firstSplitIdx = indx; }

    private String getHost() { return host; }
    private void addSplitInfoFirst(XCatSplitInfo splitInfo) {
      splitInfoList.addFirst(splitInfo);
    }
    private LinkedList<XCatSplitInfo> getSplitInfoList() {
      return splitInfoList;
    }
    private long getWeight() { return weight; }
    private void incrWeight(long byThis) { weight += byThis; }
    private void decrWeight(long byThis) { weight -= byThis; }
    private boolean isExhausted() { return isExhausted; }
    private void setIsExhausted() { isExhausted = true; }
    private long getActualWeight() { return actualWeight; }
    private void incrActualWeight(long byThis) { actualWeight += byThis; }
    private int getNumSplits() { return numSplits; }
    private void setNumSplits(int val) { numSplits = val; }
    private void incrNumHanded() { ++numHanded; }
    private int getNumHanded() { return numHanded; }
  }


  private void dumpHbVecDebug(String msg) throws Exception {

    // Lists each bucket's weights, its splits and their host lists, only when debug logging is on.
    if (!LOG.isDebugEnabled()) {
      return;
    }
    LOG.debug("\n--dump hbVec entered---" + msg);

    for (HostBucket hbox : hbVec) {
      String hostname = hbox.getHost();
      LOG.debug("host " + hostname + " " +
            " fudged weight=" + hbox.getWeight() + " actual (non fudged) weight" +
            hbox.getActualWeight() + " splitCount=" + hbox.getSplitInfoList().size());
      if (hbox.isExhausted()) {
        LOG.debug("exhausted host=" + hostname);
      }

      for (XCatSplitInfo splitInfo : hbox.getSplitInfoList()) {
        ArrayList<String> hostList;

        hostList = splitInfo.getHosts();
        LOG.debug("hb split weight[" + splitInfo.getWeight() + "]," +
              " SPLIT[" + splitInfo.getSplit().toString() + "]");
        LOG.debug("bb split hosts=" + hostList.toString());
      }
    }
    LOG.debug("--dump hbVec exit---\n");
  }

  private void dumpHbVecInfo(String msg) throws Exception {

    // Logs one summary line per bucket, only when info logging is on.
    if (!LOG.isInfoEnabled()) {
      return;
    }
    LOG.info("\n--dump hbVecInfo entered---" + msg);

    for (HostBucket hbox : hbVec) {
      String hostname = hbox.getHost();
      LOG.info("size of host " + hostname + " = " + (hbox.getActualWeight() * 16) + "MB" +
            "     fudged weight=" + hbox.getWeight() + " actual (non fudged) weight=" +
            hbox.getActualWeight() + " splitCount=" + hbox.getSplitInfoList().size());
    }
    LOG.info("--dump hbVec exit---\n");
  }

  /**
   * Find the target host and swap the host with the current first position.
   * @param hosts
   * @param hostBucketName
   */
  private static void reorderHostNames(ArrayList<String> hosts,
                                       String hostBucketName) {
    // Swaps the match with index 0 rather than shifting the list, so [a,b,c] with target c becomes
    // [c,b,a]. The list is unchanged when the host is absent or already first.
    int numHosts = hosts.size();
    int hostIdx = 0;
    for (; hostIdx < numHosts; hostIdx++) {
      String host = hosts.get(hostIdx);
      if (host.equals(hostBucketName)) {
        if (hostIdx > 0) { // hostIdx 0 for numhosts==1
          String hostFirst = hosts.get(0);
          hosts.set(0, hosts.get(hostIdx));
          hosts.set(hostIdx, hostFirst);
        }
        break;
      }
    }
  }


  /**
   * Iterative step;  walk over the hbVec each time and find the
   * non-exhausted HostBucket with the lowest weight.
   */
  private HostBucket findLowestWeightBucket() {
    // Strict less-than means that on equal weights the bucket earliest in hbVec wins. Returns null
    // once every bucket is exhausted. Each call is linear in the number of buckets.
    HostBucket lowestSoFar = null;

    /// find the bounding host bucket
    for (HostBucket hboxIter : hbVec) {

      if (hboxIter.isExhausted()) {
        LOG.debug("findLowestWeightBucket: skipping exhausted host=" + hboxIter.getHost());
        continue; ///  skip exhausted hosts
      }
      if (null == lowestSoFar) {
        lowestSoFar = hboxIter;
      } else {
        if (hboxIter.getWeight() < lowestSoFar.getWeight()) {
          lowestSoFar = hboxIter;
        }
      }
    }
    return lowestSoFar;
  }


  private void verifyBucketsAfterDistribute() throws Exception {

    // Every bucket must have run out of local splits. Otherwise the reordering is stopped and the
    // old list is kept.
    for (HostBucket hboxIter : hbVec) {
      if (!hboxIter.isExhausted()) {
        throw new XCatException("bucket not exhausted, host=" + hboxIter.getHost());
      }
    }
  }

    /**
     * @param hc
     *            the hostCount to set
     */
    public void setHostCount(int hc) {
        // Sets the value written as hC. A later initForReorder or handOutSplits overwrites it.
        this.hostCount = hc;
    }

    /**
     * @return the hostCount
     */
    public int getHostCount() {
        return hostCount;
    }
}
