/*
 * Rewrites a datapump file so its headers sit at the front, copying from a seekable or a
 * compressed input to an output stream. Each converter reads the leading file header. If that
 * header does not call for a trailer, it is rewritten and the rest of the input is copied
 * unchanged. Otherwise the completed headers are taken from the end of the input, their trailer
 * flags are cleared, and they are written first, followed by the payload between the leading
 * headers and the trailer. The uncompressed variant seeks directly to each part, while the
 * compressed one reads sequentially and must restart the stream to copy.
 */
package oracle.hadoop.loader.lib;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionInputStream;

/**
 * Copies a datapump file to an output stream. When the headers of the
 * input are stored as a trailer, they are written at the front of the output.
 * The input may be compressed.
 */
public abstract
class FSDataPumpFileConverter
{
  final OutputStream outputStream;

  /**
   * Single scratch buffer shared by every copy call; its size caps each read.
   */
  private final byte[] readBuffer;

  /**
   * Converts one format to another.
   */
  public abstract void convert() throws IOException;

  /**
   * Copies data from input to output stream.
   * @param in Input
   * @param out Output
   * @param length Number of bytes to copy. May be {@code Long.MAX_VALUE}.
   * @return Number of bytes copied.
   * @throws IOException
   */
  protected long copy(InputStream in, OutputStream out, long length) throws IOException
  {
    long totalBytesRead = 0;

    do {

      long remaining = length - totalBytesRead;
      // Taking the min with the buffer length keeps the int cast in range. Passing Long.MAX_VALUE
      // as the length means copy until EOF, since the total never reaches it.
      int toRead = (int) Math.min(remaining, readBuffer.length);

      int bytesRead = in.read(readBuffer, 0, toRead);

      if(-1 == bytesRead) // EOF
        break;

      out.write(readBuffer, 0, bytesRead);

      totalBytesRead += bytesRead;

    } while (totalBytesRead != length);

    return totalBytesRead;
  }

  protected
  FSDataPumpFileConverter(OutputStream out,
                          int readBufferSize)
  {
    if(null == out)
      throw new IllegalArgumentException("null output stream");

    if(readBufferSize <= 0)
      throw new IllegalArgumentException("non-positive readBufferSize");

    this.outputStream = out;
    this.readBuffer = new byte[readBufferSize];
  }

  /**
   * Converts an uncompressed input file.
   */
  public static
  class UncompressedFileConverter extends FSDataPumpFileConverter
  {
    final FSDataInputStream inputStream;
    final long inputStreamLength;

    public
    UncompressedFileConverter(FSDataInputStream in,
                              long inputStreamLength,
                              OutputStream out,
                              int readBufferSize)
    {
      super(out, readBufferSize);
      if(null == in)
        throw new IllegalArgumentException("null input stream");

      if(inputStreamLength <= 0)
        throw new IllegalArgumentException("invalid inputStreamLength");

      this.inputStream = in;
      this.inputStreamLength = inputStreamLength;
    }

    @Override
    public
    void convert() throws IOException
    {
      KupfHeader mainHeader = KupfHeader.getKupfHeader(inputStream);

      if(!mainHeader.needsTrailer())
      {
        DataOutputStream dataOut = new DataOutputStream(outputStream);
        mainHeader.write(dataOut, true);

        // Skips the padded original header, which has just been rewritten, and copies everything
        // after it.
        inputStream.seek(mainHeader.getPaddedHeaderLength());
        copy(inputStream, dataOut,
             inputStreamLength - mainHeader.getPaddedHeaderLength());

        dataOut.flush();
        return;
      }

      // read KupfHeader from back
      inputStream.seek(inputStreamLength - mainHeader.getPaddedHeaderLength());
      mainHeader = KupfHeader.getKupfHeader(inputStream);

      // read Meta Header
      long metaHeaderOffset = mainHeader.getKupdcOffset();
      inputStream.seek(metaHeaderOffset);
      KupdcHeader metaHeader = KupdcHeader.getKupdcHeader(inputStream);

      DataOutputStream dataOut = new DataOutputStream(outputStream);

      mainHeader.disableTrailer();
      mainHeader.write(dataOut, true);

      metaHeader.disableTrailer();
      metaHeader.write(dataOut, true);

      // The payload runs from the end of the leading headers up to the trailing stream header, so
      // the trailer is left out of the output.
      long dataStart = mainHeader.getPaddedHeaderLength() + metaHeader.getMetaDataStart();
      inputStream.seek(dataStart);
      copy(inputStream, dataOut, metaHeaderOffset - dataStart);

      dataOut.flush();
    }
  }

  /**
   * Converts a compressed input file.
   */
  public static
  class CompressedFileConverter extends FSDataPumpFileConverter
  {
    final FSDataInputStream rawInputStream;
    final CompressionInputStream compressionInputStream;

    public
    CompressedFileConverter(FSDataInputStream in,
                            OutputStream out,
                            CompressionCodec codec,
                            int readBufferSize) throws IOException
    {
      super(out, readBufferSize);

      if(null == in)
        throw new IllegalArgumentException("null input stream");

      if(null == codec)
        throw new IllegalArgumentException("null compression codec");

      this.rawInputStream = in;
      this.compressionInputStream = codec.createInputStream(rawInputStream);
    }

    /* Return FSDataInputStream to beginning and compression stream state */
    private
    void restartInputStream() throws IOException
    {
      // Seeking the raw stream alone would leave stale decoder state, so the codec stream is reset
      // as well.
      rawInputStream.seek(0);
      compressionInputStream.resetState();
    }

    /* Skips the input stream by specified length. */
    private
    void skip(InputStream in, long skipLength) throws IOException
    {
      // InputStream.skip may skip fewer bytes than asked, so it is repeated until the full length
      // is consumed; an end of input before that throws EOFException.
      IOUtils.skipFully(in, skipLength);
    }

    /**
     * Reads the last array.length bytes from input stream.
     * @param in Input
     * @param lastBytes The last lastBytes.length bytes are put here.
     * @return Number of bytes read.
     * @throws IOException
     */
    private static
    long readLastBytes(InputStream in, byte[] lastBytes) throws IOException
    {
      // The buffer is used as a ring: stream byte k lands at k mod size, and after EOF nextIndex
      // marks the oldest byte kept. For example, size 4 and ten bytes b0..b9 leave b8 b9 b6 b7
      // with nextIndex 2, and the two copies rebuild b6 b7 b8 b9.
      int size = lastBytes.length;
      byte[] buffer = new byte[size];

      int nextIndex = 0;
      long bytesRead = 0;

      for(;;)
      {
        // Never reading past the end of the buffer makes nextIndex wrap exactly at size.
        int justBytesRead = in.read(buffer, nextIndex, size - nextIndex);
        if(-1 == justBytesRead)
          break;

        bytesRead += justBytesRead;
        nextIndex = (nextIndex + justBytesRead) % size;
      }

      if(bytesRead < size)
        throw new IllegalStateException("less than " + size + " bytes were available");

      int arraySplitIndex = nextIndex;
      int arrayHeadLength = size - arraySplitIndex;

      System.arraycopy(buffer, arraySplitIndex,
                       lastBytes, 0,
                       arrayHeadLength);

      if(0 < arrayHeadLength)
        System.arraycopy(buffer, 0,
                         lastBytes, arrayHeadLength,
                         size - arrayHeadLength);

      return bytesRead;
    }

    @Override
    public
    void convert() throws IOException
    {
      DataInputStream dataIn = new DataInputStream(compressionInputStream);
      KupfHeader mainHeader = KupfHeader.getKupfHeader(dataIn);

      if(!mainHeader.needsTrailer())
      {
        DataOutputStream dataOut = new DataOutputStream(outputStream);
        mainHeader.write(dataOut, false);
        copy(dataIn, dataOut, Long.MAX_VALUE);

        dataOut.flush();
        return;
      }

      // skip the padding after the main header
      long mainHeaderPadding = mainHeader.getPaddedHeaderLength() - mainHeader.getHeaderLength();
      skip(dataIn, mainHeaderPadding);

      // read Meta Header
      KupdcHeader metaHeader = KupdcHeader.getKupdcHeader(dataIn);

      // skip the padding after the meta header
      long metaHeaderPadding = metaHeader.getPaddedHeaderLength() - metaHeader.getHeaderLength();
      skip(dataIn, metaHeaderPadding);

      // length of the trailing header data
      long headerLength = mainHeader.getPaddedHeaderLength() + metaHeader.getPaddedHeaderLength();
      byte[] headerBuffer = new byte[(int) headerLength];

      // read the last header length of bytes
      long bytesRead = readLastBytes(dataIn, headerBuffer);
      dataIn = new DataInputStream(new ByteArrayInputStream(headerBuffer));

      // read the trailing meta header
      DataOutputStream dataOut = new DataOutputStream(outputStream);
      metaHeader = KupdcHeader.getKupdcHeader(dataIn);
      metaHeaderPadding = metaHeader.getPaddedHeaderLength() - metaHeader.getHeaderLength();
      skip(dataIn, metaHeaderPadding);

      // read the trailing main header and write both headers
      mainHeader = KupfHeader.getKupfHeader(dataIn);
      mainHeader.disableTrailer();
      mainHeader.write(dataOut, true);

      metaHeader.disableTrailer();
      metaHeader.write(dataOut, true);

      // now write all the raw data
      restartInputStream();
      skip(compressionInputStream, headerLength);
      long payloadLength = bytesRead - headerLength;
      copy(compressionInputStream, dataOut, payloadLength);
    }
  }
}
