/*
 * Writes a datapump file whose headers must state the data length before the data, so rows are
 * staged in a temporary file and the output is assembled only on close. write appends encoded row
 * pieces to the temp file while the shared tally accumulates the length and granule offsets. close
 * then writes the two headers, the charset id and table metadata, the copied rows, the granule
 * directory and block padding to the output, deleting the temp file along the way. close must
 * follow all write calls, because the headers are built from the final tally.
 */
package oracle.hadoop.loader.lib;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import oracle.sql.CharacterSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;

/** Datapump file writer that stages the row data in a tmp file.
 *
 *  The headers need the total data length, so the rows are written to a tmp
 *  file first; on close the headers are written to the output stream,
 *  followed by the copied tmp file contents and the granule directory.
 */
public
class FS102DataPumpWriter extends FSDataPumpWriter
{
  // stores the output of @rowWriter until close() copies it to the
  // output stream.
  final DataOutputStream tmpOut;
  final Configuration conf;
  final Path tmpFile;
  final CharacterSet oracleCharacterset;
  final String tableMetadata;
  final String langName;
  final String platform;
  final String jobVer;
  final String writerBanner;
  final Calendar createDateCalendar;

  public
  FS102DataPumpWriter(boolean compressedKey,
                      DataOutputStream out,
                      Configuration conf, Path tmpFile,
                      GranuleMaker granuleMaker,
                      String jobVer,
                      CharacterSet oracleCharacterset,
                      String tableMetadata,
                      Calendar createDateCalendar,
                      String langName,
                      String platform,
                      String writerBanner) throws IOException
  {
    super(out, new DataPumpRowWriter.FastRowPieceEncoder(compressedKey), granuleMaker);
    this.oracleCharacterset = oracleCharacterset;
    this.tableMetadata = tableMetadata;
    this.langName = langName;
    this.platform = platform;
    this.jobVer = jobVer;
    this.writerBanner = writerBanner;
    this.createDateCalendar = createDateCalendar;
    this.conf = conf;

    this.tmpFile = tmpFile;

    // The temp file is created with a replication factor of 1.
    this.tmpOut =
      tmpFile.getFileSystem(conf).create(tmpFile, (short) 1);
  }

  // Writes to tmp out
  @Override
  public void write(byte[][] key) throws IOException
  {
    rowWriter.writeRowPieces(key, tmpOut, tally);
  }

  /**
   * @param closeOut whether the final output stream is closed when done.
   */
  @Override
  public void close(boolean closeOut) throws IOException
  {
    InputStream fsDIn = null;

    try
    {
      // Close the temp file
      tmpOut.close();

      // Assemble the stream headers
      byte[] oraCharsetAsBytes = oracleCharacterset.convertWithReplacement(tableMetadata);

      // The 2 counts the short charset id that precedes the metadata bytes.
      long metaStreamLen = 2 + oraCharsetAsBytes.length;
      long dataStreamReadLen = tally.getTotalLength();
      // Each granule offset is written as one 8-byte long, so three offsets make a 24-byte
      // directory.
      long granuleDirReadLen = tally.getGranuleOffsets().length * 8;

      KupdcHeader.V10 kupdcHdr =
        new KupdcHeader.V10(metaStreamLen,
                            dataStreamReadLen,
                            granuleDirReadLen);

      KupfHeader.V1_1 kupfHdr = new KupfHeader.V1_1(oracleCharacterset,
                                                    createDateCalendar,
                                                    kupdcHdr,
                                                    platform,
                                                    langName,
                                                    jobVer);

      kupfHdr.setGrinField(writerBanner);


      // Order matters: the file header comes first, then the stream header, then the metadata and
      // row data. The metadata and the row data are each padded to 8 bytes by the amounts the
      // stream header computes.
      kupfHdr.write(out, true);
      kupdcHdr.write(out, true);

      //////////////////////////////////////////////////////////////////////////

      out.writeShort(oracleCharacterset.getOracleId());
      out.write(oraCharsetAsBytes);
      writePadding(out, kupdcHdr.getMetaData8Padding());

      // Copy the tmp stream
      fsDIn = tmpFile.getFileSystem(conf).open(tmpFile);
      // Passing false leaves both streams open; the temp file is deleted right after it has been
      // copied.
      IOUtils.copyBytes(fsDIn, out, conf, false);
      writePadding(out, kupdcHdr.getDataStream8Padding());

      tmpFile.getFileSystem(conf).delete(tmpFile, false);

      // Writes out the GranuleDir...
      for(long i : tally.getGranuleOffsets())
        out.writeLong(i);

      long endOfPayload = (kupdcHdr.getGranDirStart() + kupdcHdr.getGranDirLen());

      //This pads the last block in the file
      writePadding(out, DataPumpUtils.getBlockPaddingNeeded(endOfPayload));

      // All is written, so a failure to flush or close the output reaches the caller.
      if (closeOut)
        out.close();
    }
    finally
    {
      if(null != fsDIn)
        fsDIn.close();

      if(closeOut && (null != out))
      {
        // Only reached with the output still open when the try block failed: errors from closing
        // it are swallowed, so that exception is not replaced by one raised here.
        try {out.close();} catch(IOException e) {}
      }
    }
  }
}
