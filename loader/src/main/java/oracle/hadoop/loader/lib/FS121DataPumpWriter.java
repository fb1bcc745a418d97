/*
 * Writes a datapump file straight to the output. The file and stream headers and the
 * charset-encoded table metadata are written at construction, before any lengths are known, and
 * rows are then streamed directly through write. close adds data padding, the granule directory
 * and last-block padding. It then writes completed copies of both headers at the end as a trailer,
 * stream header first and file header last, so the final lengths are available from the trailer.
 */
package oracle.hadoop.loader.lib;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import oracle.sql.CharacterSet;

/** Datapump file writer that writes the headers first and writes them again
 *  as a trailer on close.
 */
public
class FS121DataPumpWriter extends FSDataPumpWriter
{
  final KupfHeader.V5_1 kupfHdr;
  /**
   * Length of the charset id plus the encoded metadata, kept for the completed stream header that
   * close builds.
   */
  final long metaStreamLen;

  public
  FS121DataPumpWriter(boolean compressedKey,
                      DataOutputStream out,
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

    KupdcHeader.V11 kupdcHdr = new KupdcHeader.V11();

    kupfHdr = new KupfHeader.V5_1(oracleCharacterset,
                                  createDateCalendar,
                                  kupdcHdr,
                                  platform,
                                  langName,
                                  jobVer);

    kupfHdr.setGrinField(writerBanner);

    kupfHdr.write(out, true);
    kupdcHdr .write(out, true);

    // create and write the charset /  meta header
    out.writeShort(oracleCharacterset.getOracleId());
    byte[] oraCharsetAsBytes = oracleCharacterset.convertWithReplacement(tableMetadata);
    metaStreamLen = 2 + oraCharsetAsBytes.length;

    out.write(oraCharsetAsBytes);

    // Pads the metadata section to an 8-byte boundary so the row data starts aligned.
    writePadding(out, DataPumpUtils.get8Padding(metaStreamLen));

    // record the metadata length in the header
    kupdcHdr.setMetaDataLen(metaStreamLen);
  }

  // Writes to out
  @Override
  public void write(byte[][] key) throws IOException
  {
    rowWriter.writeRowPieces(key, out, tally);
  }

  /**
   * @param closeOut whether the final output stream is closed when done.
   */
  @Override
  public void close(boolean closeOut) throws IOException
  {
    try
    {
      // Assemble the stream header
      long dataStreamReadLen = tally.getTotalLength();
      long granuleDirReadLen = tally.getGranuleOffsets().length * 8;

      KupdcHeader.V11 kupdcHdr = new KupdcHeader.V11(metaStreamLen,
                                                     dataStreamReadLen,
                                                     granuleDirReadLen);

      writePadding(out, kupdcHdr.getDataStream8Padding());

      // Writes out the GranuleDir...
      for(long i : tally.getGranuleOffsets())
        out.writeLong(i);

      long endOfPayload = (kupdcHdr.getGranDirStart() + kupdcHdr.getGranDirLen());

      //This pads the last block in the file
      writePadding(out, DataPumpUtils.getBlockPaddingNeeded(endOfPayload));

      // Now that everything is written...
      // write the completed headers as a trailer.
      kupfHdr.setTableDataLen(kupdcHdr);
      // The trailer offset is derived from endOfPayload, the point after the padded last block
      // where the trailer headers follow.
      kupfHdr.setTblTrailerOffset(DataPumpUtils.getBlocksNeededInBytes(endOfPayload));

      kupdcHdr.write(out, true);
      // The file header goes last so that it occupies the final bytes of the file, where the
      // converter looks for it.
      kupfHdr.write(out, true);

      // All is written, so a failure to flush or close the output reaches the caller.
      if (closeOut)
        out.close();
    }
    finally
    {
      if(closeOut && (null != out))
      {
        try {out.close();} catch(IOException e) {}
      }
    }
  }
}
