/*
 * Reads the raw bytes of one file split at a time into the inherited dataBuffer for an external
 * table scan. fetchInit must be called for each split before _fetchData: it closes any previous
 * split, opens the file and picks a mode from the file's codec. Splittable compressed files get a
 * LineReader and are copied line by line. Uncompressed files and other compressed files are copied
 * in blocks, either straight into the ByteBuffer or through localBuffer. Every fetch returns three
 * values: the bytes written, status flags (1 split start, 2 row end found, 4 input exhausted), and
 * the dataBuffer offset of the row end, or -1.
 */
package oracle.hadoop.sql;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Properties;

import oracle.hadoop.sql.messages.HSqlMessage;
import oracle.hadoop.sql.metrics.TaskMetrics;
import oracle.hadoop.sql.xadxml.XadUtils;
import oracle.hadoop.sql.xadxml.XaddocType;
import oracle.hadoop.sql.xcat.XCatInfo;
import oracle.hadoop.sql.xcat.hadoop.XCatSplit;
import oracle.hadoop.sql.xcat.hadoop.mapred.XCatMapredSplit;
import oracle.hadoop.sql.xcat.hadoop.mapreduce.XCatMapreduceSplit;
import oracle.hadoop.sql.xcat.schema.XCatPartInfo;
import oracle.hadoop.sql.xcat.schema.XCatTableInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.Seekable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CodecPool;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.io.compress.CompressionInputStream;
import org.apache.hadoop.io.compress.Decompressor;
import org.apache.hadoop.io.compress.SplitCompressionInputStream;
import org.apache.hadoop.io.compress.SplittableCompressionCodec;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.util.LineReader;

public class JXADFileReader extends JXADReader {

  private static final Log LOG = LogFactory.getLog(JXADFileReader.class);

  /**
   * Caps localBuffer, which is sized to the smaller of this value and the dataBuffer capacity. A 1
   * MB dataBuffer gets a 65536-byte localBuffer, and a 4096-byte one gets 4096 bytes.
   */
  private static final int MAX_LOCAL_BUFFER_SIZE =  65536; // 64 KB

    /**
     * Appended after each line from LineReader, which returns the line content without its
     * delimiter.
     */
    private static final byte [] NEWLINE = new byte[] {10};

  /**
   * Byte offset where the split ends; for splittable compressed input it is the adjusted end
   * reported by the codec stream.
   */
  private long splitEnd;
  private Configuration conf;
  private Path path;
  // stream of the current split
  private InputStream inputStream; 
  /**
   * Set only for compressed input; when it is null, getInputPos falls back to pos.
   */
  private Seekable seekableSplit;
  /**
   * Starts at the split start and grows by the bytes consumed; the fetch methods treat a value of
   * 0 as being at the start of the file.
   */
  private long pos; // current pos
  /**
   * Chosen for each split in fetchInit; when true, uncompressed data is read straight into
   * dataBuffer without localBuffer.
   */
  boolean isByteBufferReadable = false;
  /**
   * Allocated once and kept across splits, because closeSplit does not clear it.
   */
  private byte[] localBuffer = null;
  boolean isCompressed = false;
  /**
   * Taken from CodecPool in fetchInit and returned to it in closeSplit.
   */
  Decompressor decompressor = null;
  /**
   * Non-null only for splittable compressed input; _fetchData uses it to choose reading by line.
   */
  private LineReader lineReader = null;
  /**
   * Holds the current line plus its appended newline; posLineValue counts how much of it has
   * already been copied, so a line longer than the space left in dataBuffer continues on the next
   * fetch.
   */
  private Text lineValue = null;
  private int posLineValue = 0;



  /**
   * Convenience constructor with no thread-local info and no metrics.
   */
  JXADFileReader(
      Properties properties,
      XaddocType xaddoc,
      XCatInfo xcatInfo) {
    this(
      properties, 
      null, //ThreadLocalInfo tli 
      null, // metrics
      xaddoc,
      xcatInfo);
  }

  // See JXADReader for basic semantics and dataMode update
  JXADFileReader(
      Properties properties,
      ThreadLocalInfo tli,
      JXADReaderMetrics metrics,
      XaddocType xaddoc,
      XCatInfo xcatInfo) {
    super(
      properties, 
      tli, 
      metrics, 
      xaddoc, 
      xcatInfo);
    dataMode = XadUtils.SESSION_DATAMODE_TEXT;
  }

  // Opens the file of the split. Splittable compressed files
  // are read "by line", all others "by buffer".
  protected void fetchInit(
    XCatTableInfo tinfo,
    XCatPartInfo partInfo,
    XCatSplit split) throws JXADException, IOException {

    long splitStart = 0;
    long splitLength = 0;

    // datafile buffer not at least one KiB
    if (dataBuffer.capacity() < FETCH_TEXT_MIN_BUFFER_SIZE)
      throw new IllegalArgumentException(
        "dataBuffer capacity " + 
        dataBuffer.capacity() + 
        " is less than minimum " +
        FETCH_TEXT_MIN_BUFFER_SIZE);

    // Any IOException below closes the split before it is rethrown, so a failed open leaves no
    // stream or decompressor held.
    try {

      // Configuration
      if (null == conf)
        conf = getConf();

      // close previous split
      closeSplit();

      // Both Hadoop APIs wrap a FileSplit; only its path, start and length are used.
      if (split.isMapred()) {

        FileSplit fSplit = (FileSplit)
          ((XCatMapredSplit) split).getBaseSplit();

        path = fSplit.getPath();
        splitStart = fSplit.getStart();
        splitLength = fSplit.getLength(); 

      } else if (split.isMapreduce()) {

        org.apache.hadoop.mapreduce.lib.input.FileSplit fSplit = (org.apache.hadoop.mapreduce.lib.input.FileSplit) 
          ((XCatMapreduceSplit) split).getBaseSplit();

        path = fSplit.getPath();
        splitStart = fSplit.getStart();
        splitLength = fSplit.getLength();

      } else 
        // no other option for InputSplit. Should never reach here.
        throw new JXADException(
          JXADException.CODE.INTERNAL,
          HSqlMessage.MSG.INTERNAL,
          "XCatSplit is neither mapred nor mapreduce");

      // Exclusive end; for example, start 1000 and length 500 give splitEnd 1500, the first byte
      // that is not part of this split.
      splitEnd = splitStart + splitLength;

      FSDataInputStream fsis = FileSystem.get(path.toUri(), conf).open(path);
      // Held here first, so that closeSplit closes the file if a step below fails.
      inputStream = fsis;

      // Check for compression codecs
      final CompressionCodec cc = 
        new CompressionCodecFactory(conf).getCodec(path);

      // CompressionCodecFactory picks the codec from the file name suffix; null means the file is
      // read as plain bytes.
      if (null != cc) {

        isCompressed = true;
        isByteBufferReadable = false;

        // compression codec applicable
        decompressor = CodecPool.getDecompressor(cc);

        // The codec moves the requested start and end to positions it can decode from, and those
        // adjusted values replace splitStart and splitEnd, so later position checks use compressed
        // offsets.
        if (cc instanceof SplittableCompressionCodec) {

          final SplitCompressionInputStream scin = 
            ((SplittableCompressionCodec)cc).createInputStream(
             fsis, decompressor, splitStart, splitEnd,
             SplittableCompressionCodec.READ_MODE.BYBLOCK);

          // get raw handle to file
          seekableSplit = scin;
          // get compressed adjusted pos
          splitStart = scin.getAdjustedStart();
          splitEnd = scin.getAdjustedEnd();
          // get handle for data
          inputStream = scin;

          // A custom record delimiter from textinputformat.record.delimiter is honored; without
          // one, LineReader splits on its default line endings.
          final String delimiter = conf.get("textinputformat.record.delimiter");
          byte [] recordDelimiter = null;
          if (null != delimiter)
            recordDelimiter = delimiter.getBytes();

          lineReader = new LineReader(inputStream, conf, recordDelimiter);

          if (null == lineValue) {
            lineValue = new Text();
          }
        } else {

          // isByteBufferReadable was set to false above, so this stream is always read through
          // localBuffer.
          final CompressionInputStream cin = cc.createInputStream(fsis, decompressor);
          // split is single block, so no need to get adjusted start and end

          // get raw handle to file
          seekableSplit = cin;
          // get handle for data
          inputStream = cin;

          if (null == localBuffer) {
            localBuffer = new byte[Math.min(dataBuffer.capacity(), MAX_LOCAL_BUFFER_SIZE)];
          }
        }
      } else {

        isCompressed = false;

        // Probed for each split, because the stream behind the file system can differ from one
        // split to the next.
        isByteBufferReadable = isByteBufferReadable(fsis);

        if (!isByteBufferReadable && null == localBuffer) {
          localBuffer = new byte[Math.min(dataBuffer.capacity(), MAX_LOCAL_BUFFER_SIZE)];
        }

        // Uncompressed data is positioned by skipping splitStart bytes from the start of the file.
        inputStream = fsis;
 
        // move to the start of the split
        inputStream.skip(splitStart);
      }

      // Shared starting position for all modes; for splittable compressed input this is the
      // adjusted start.
      pos = splitStart;

      if (LOG.isDebugEnabled()) {
        LOG.debug("fetchInit for path" +
                  path.toUri().toString() + 
                  " splitStart: " + splitStart +
                  " splitEnd: " + splitEnd +
                  " splitLength: " + splitLength);
        LOG.debug("dataBuffer capacity " + dataBuffer.capacity() +
            " isByteBufferReadable: " + isByteBufferReadable);
        if (null != localBuffer) 
          LOG.debug("localBuf size: " + localBuffer.length);
        if (isCompressed)
          LOG.debug("decompressor class: " + decompressor.getClass());
      }

    } catch (IOException ioe) {
      closeSplit();
      throw ioe;
    }
  }

  /**
   * Uses the mode that fetchInit fixed and records r[0], the bytes written to dataBuffer, in the
   * fetch metrics.
   */
  public int[] _fetchData()
    throws JXADException, IOException {

    TaskMetrics stats = metrics.getSubTask(TaskMetrics.TASK.READER__GRANULE).
      startSubTask(TaskMetrics.TASK.READER__FETCH);

    int[] r = null;

    if (null == lineReader) {
      r = fetchByBuffer();
    } else {
      r = fetchByLine();
    }

    stats.incrementCounter(
        TaskMetrics.METRIC.FETCH__OUTPUT_BYTES, r[0]);

    return r;

  }

  // Fetches in "by buffer way" from stream
  // Returns array containing changed dataBuffer position,
  // handled split status and end of row position. Works equally 
  // on compressed or non compressed files. 
  private int[] fetchByBuffer() 
    throws IOException {

    // ret collects the status bits; lastByte stays -1 unless a row end is found.
    int ret = 0;
    ByteBuffer out = dataBuffer;
    int lastByte = -1;
    // For uncompressed input this is the file offset that matches dataBuffer position 0.
    long posStart = getInputPos();
    long posEnd = posStart;

    try {

      // Only a read at file offset 0 counts as split start; a split that begins mid-file never
      // sets this bit.
      if (0 == pos) {
        // split start
        ret = ret | SPLIT_STATUS_BOF;
      }

      // if everything so far went ok, fill up output buffer 
      out.limit(out.capacity());
      // Limit and position are reset, so each fetch overwrites dataBuffer from offset 0.
      out.rewind();

      // Reads until dataBuffer is full or the stream ends, so one fetch can go past splitEnd; the
      // row boundary is worked out afterward.
      while (out.remaining() > 0) {

        int bytesRead = 0;

        if (isByteBufferReadable) {
          // ByteBuffer friendly. 
          bytesRead = ((FSDataInputStream)inputStream).read(out);
        } else {
          // use local buffer
          bytesRead = inputStream.read(
            localBuffer,
            0,
            Math.min(localBuffer.length, out.remaining()));

          // The read length was capped at out.remaining(), so this put always fits.
          if (bytesRead > 0)
            out.put(localBuffer, 0, bytesRead);
        }

        // A negative count marks the end of the stream; bit 4 is set and the partly filled buffer
        // is still returned.
        if (bytesRead < 0) {
          // out of input stream
          ret = ret | SPLIT_STATUS_EOF;
          break;
        }
        pos += bytesRead;
      }

      // if everything went ok, we reach here
      posEnd = getInputPos();

      // If this fetch crossed splitEnd in uncompressed input, the split's last byte sits at
      // splitEnd - posStart - 1. For example, posStart 1000, splitEnd 1500 and a 1024-byte fetch
      // give lastByte 499. For compressed input, a partly filled buffer can only mean the stream
      // ended, so the last written byte ends the row, while a full buffer leaves -1.
      if (!isCompressed && 
          posStart < splitEnd &&
          posEnd >= splitEnd) {
        // output buffer coincides with split end
        // then we are at the end of the row.
        lastByte = (int) (splitEnd - posStart) - 1;
      } 
      else if (isCompressed && 
          out.position() > 0 && 
          out.remaining() > 0) {
        // end of split requires completing row
        // so we are at the end of the row.
        lastByte = out.position() - 1; 
      }

      if (lastByte > -1) {
        // row end
        ret = ret | SPLIT_STATUS_EOS;
      }

      // The layout is bytes written, status bits, and the row-end offset within dataBuffer.
      int [] result = { 
        out.position(),
        ret, 
        lastByte};

      if (LOG.isDebugEnabled()) {
        LOG.debug("fetchbyBuffer:" +
                  path +
                  " posStart: " + posStart +
                  " posEnd: " + posEnd +
                  " bytesWritten: " + out.position() +
                  " splitStatus: " + ret +
                  " offsetLastByte: " + lastByte +
                  " bufferRemaining: " + out.remaining());
      }

      return result;

    } catch(IOException ioe) {

      // Failure details go only to debug logging; the exception itself is rethrown unchanged after
      // the split is closed.
      if (LOG.isDebugEnabled()) {
        LOG.debug("Error fetchByBuffer:" +
                path +
                " posStart: " + posStart +
                " posEnd: " + posEnd +
                " bytesWritten: " + out.position() +
                " splitStatus: " + ret +
                " offsetLastByte: " + lastByte +
                " bufferRemaining: " + out.remaining(),
                ioe); 
      }

      // close file
      closeSplit();
      // propagate exception
      throw ioe; 
    } 
  }

  // Fetches in "by line way" from stream
  // Returns array containing changed dataBuffer position,
  // handled split status and end of row position. For line
  // handling, LineReader is being used
  private int[] fetchByLine() 
    throws IOException {

    int ret = 0;
    ByteBuffer out = dataBuffer;
    int lastByte = -1;
    long posStart = getInputPos();
    long posEnd = posStart;

    try {

      if (0 == pos) {
        // split start
        ret = ret | SPLIT_STATUS_BOF;
      }

      // if everything so far went ok, fill up output buffer 
      out.limit(out.capacity());
      // Same reset as in the block path, so output always starts at offset 0.
      out.rewind();

      // flush pending line bytes and read further lines up to split end
      while (flushLine() && 
             getInputPos() <= splitEnd) {

        // A new line is read only after the previous one was copied in full and while the input
        // position is at or before splitEnd, so the line that straddles the end is still read
        // whole.
        posLineValue = 0;

        int lineSize = lineReader.readLine(lineValue);

        // readLine returns the bytes consumed, and 0 means the stream is exhausted.
        if (lineSize == 0) {
          // out of input stream
          ret = ret | SPLIT_STATUS_EOF;
          break;
        } 

        if (lineValue.getLength() >= Integer.MAX_VALUE) {
          throw new IOException(
              "line exceeds max length of " +
              Integer.MAX_VALUE);
        }

        // The stripped delimiter is replaced by a single newline byte, whatever delimiter the file
        // used.
        lineValue.append(NEWLINE, 0, NEWLINE.length);

        // pos counts decompressed bytes, delimiter included, while getInputPos reports the
        // compressed position from seekableSplit.
        pos += lineSize;
      }

      // A fetch that wrote nothing is also reported as end of input.
      if (out.position() == 0) {
        ret = ret | SPLIT_STATUS_EOF;
      }

      // if everything went ok, we reach here
      posEnd = getInputPos();

      // A row end is reported only once the input has moved past splitEnd.
      if (posEnd > splitEnd) {

        switch(lineBytesToFlush()) {
        // Nothing is pending: at end of input lastByte is the final written byte, otherwise it is
        // the byte before it. For example, position 10 gives 9 or 8, and the max keeps an empty or
        // one-byte buffer at -1.
        case 0:
          if (0 != (ret & SPLIT_STATUS_EOF)) {
            lastByte = out.position() - 1;
          } else {
            lastByte = Math.max(-1, out.position() - 2);
          }
          break;
        // The one pending byte is the appended newline that did not fit, so the last written byte
        // ends the line content.
        case 1:
          lastByte = out.position() - 1;
          break;
        // More pending bytes mean the line was only partly copied, so no row end is reported and
        // the rest goes out on the next fetch.
        default:
          break;
        }
      }

      if (lastByte > -1) {
        // row end
        ret = ret | SPLIT_STATUS_EOS;
      }

      int [] result = { 
        out.position(),
        ret,
        lastByte };

      if (LOG.isDebugEnabled()) {
        LOG.debug("fetchByLine:" +
                  path +
                  " posStart: " + posStart +
                  " posEnd: " + posEnd +
                  " bytesWritten: " + out.position() +
                  " splitStatus: " + ret +
                  " offsetLastByte: " + lastByte +
                  " bufferRemaining: " + out.remaining());
      }

      return result;

    } catch(IOException ioe) {

      if (LOG.isDebugEnabled()) {
        LOG.debug("Error fetchbyLine:" +
                path +
                " posStart: " + posStart +
                " posEnd: " + posEnd +
                " bytesWritten: " + out.position() +
                " splitStatus: " + ret +
                " offsetLastByte: " + lastByte +
                " bufferRemaining: " + out.remaining(),
                ioe); 
      }

      // close file to cleanup
      closeSplit();
      // propagate exception
      throw ioe; 
    } 
  }

  /**
   * Returns 0 before the first line and after closeSplit has cleared lineValue.
   */
  private int lineBytesToFlush() {

    if (null == lineValue)
      return 0;

    return Math.max(0, lineValue.getLength() - posLineValue); 
  }

  // Flushes line to dataBuffer. Returns true 
  // if line was fully flushed
  private boolean flushLine() {

    // Copies as much as fits; a 100-byte line with 30 bytes of space copies 30 and leaves 70 for
    // the next call.
    int lineBytes2Move = 
        Math.min(dataBuffer.remaining(), lineBytesToFlush()); 

    dataBuffer.put(
        lineValue.getBytes(),
        posLineValue,
        lineBytes2Move);

    posLineValue += lineBytes2Move;

    if (lineBytesToFlush() == 0) 
      return true;
    else
      return false;
  }

  /**
   * Compressed input reports the seekable codec stream's position, which is the value compared
   * with the adjusted splitEnd; otherwise pos is used.
   */
  private long getInputPos()
    throws IOException {

    long ret = pos; 
    if (null != seekableSplit) 
      ret = seekableSplit.getPos();

    return ret;
  }

  /**
   * A second call finds inputStream null and returns at once. Close errors are ignored, and the
   * finally block returns the decompressor and clears the per-split state, while localBuffer and
   * conf remain for reuse.
   */
  private void closeSplit() {
    if (null == inputStream)
      return;

    try {

      inputStream.close();

    } catch (IOException ioe) {

      // swallow IOExceptions

    } finally { 

      // Reset everything in File 
      lineReader = null;
      if (null != decompressor)
        CodecPool.returnDecompressor(decompressor);
      decompressor = null;
      lineValue = null;
      seekableSplit = null;
      inputStream = null;
    }
  }

  // Add debug msgs for close
  // and set proper Reader cleanup
  @Override
  protected void _close() throws JXADException {

    LOG.debug("Entering");
    // Split resources are released before the base close runs.
    closeSplit();
    super._close();
    LOG.debug("Exiting");
  }
  
  // Nothing to prepare; the file is opened in fetchInit()
  // and read in _fetchData().
  protected void initForFetch() 
    throws JXADException {
    return;
  }

  // Returns true or false depending on whether
  // stream is ByteBuffer readable or not
  private static boolean isByteBufferReadable(
    FSDataInputStream fsis) {

    boolean readable = false;

    // Check if FSDataInputStream has ByteBuffer-read support.
    try {
      // A zero-length read consumes no data; FSDataInputStream throws when the wrapped stream
      // lacks ByteBuffer support, so any exception yields false.
      fsis.read(ByteBuffer.allocate(0));
      readable = true;        
    } catch (Exception e) { }

    return readable;
  }
}
