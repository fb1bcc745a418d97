/*
 * setUp builds a four-column table and forty converted rows before each test. The rows are written
 * with FS121DataPumpWriter (trailer form) or FS102DataPumpWriter (headers-first form) into a
 * temporary local file system, then read back through FSDataPumpReader, both as a whole and one
 * granule at a time. write replaces tally with a fresh GranuleMaker for each file, and the reader
 * must report the same granule offsets and data length that tally recorded. Further tests cover
 * the converters from trailer form to headers-first, parsing of KupfHeader, the 64 KiB limit on
 * row pieces, how empty LOBs differ from NULL, and rejection of malformed row-piece headers.
 */
package oracle.hadoop.loader.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Queue;

import oracle.hadoop.loader.InputField;
import oracle.hadoop.loader.database.DBContext;
import oracle.hadoop.loader.database.ITable;
import oracle.hadoop.loader.database.TableBuilder;
import oracle.hadoop.loader.database.TableImpl;
import oracle.hadoop.loader.database.TableRow;
import oracle.hadoop.loader.database.TableRowBuilder;
import oracle.sql.CharacterSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.compress.DefaultCodec;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Writes dump files from converted table rows in both forms, reads them back, prints them and
 * converts the trailer form to headers first.
 */
public class DataPumpFileTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The same Configuration serves the local file system, the FS102 writer and the deflate codec.
   */
  private final Configuration conf = new Configuration();
  private FileSystem fs;
  private DBContext ctx;
  private ITable table;
  private String metadata;
  /** rows as TableRow converted them: ID, NAME, DOC (a BLOB), NOTE */
  private final List<byte[][]> rows = new ArrayList<byte[][]>();
  /**
   * write replaces this on every call, so after a write it describes the file just written.
   */
  private GranuleMaker tally;

  @Before
  public void setUp() throws Exception
  {
    fs = FileSystem.getLocal(conf);
    Properties props = new Properties();
    props.put("CharSetID", "873");
    props.put("NCharSetID", "2000");
    props.put("DBTimezone", "+00:00");
    ctx = DBContext.newContext(props);
    table = new TableBuilder(ctx, "APP", "DOCS")
      .addNumber("ID", 10, 0).addVarchar2("NAME", 100, 100)
      .addBlob("DOC").addVarchar2("NOTE", 4000, 4000).createTable();
    // This exact string is what every reader below must return from getTableMetadata.
    metadata = ((TableImpl) table).getMetadataXml();

    TableRow row = new TableRowBuilder(ctx, table).createTableRow();
    // 2 × 65536 = 131072 is less than 150000, so this value needs at least three pieces. Its bytes
    // follow i mod 256, so pieces joined in the wrong order would not compare equal.
    byte[] big = new byte[150000];           // wider than one 64 KiB piece
    for (int i = 0; i < big.length; i++)
      big[i] = (byte) i;
    char[] note = new char[300];             // needs a two-byte length
    Arrays.fill(note, 'n');
    // NAME is NULL in rows 0, 5, …, 35; row 3 carries the large DOC and row 4 an empty one; only
    // odd rows have a NOTE.
    for (int i = 0; i < 40; i++)
    {
      row.setColumnValue("ID", new InputField(Integer.valueOf(i)));
      row.setColumnValue("NAME", new InputField(i % 5 == 0 ? null : "name" + i));
      row.setColumnValue("DOC", new InputField(
        i == 3 ? big : i == 4 ? new byte[0] : ("doc" + i).getBytes("UTF-8")));
      row.setColumnValue("NOTE", new InputField(i % 2 == 0 ? null : new String(note)));
      // Both the array and each value are cloned, so this row's bytes stay fixed whatever the next
      // setColumnValue does to the row's storage.
      byte[][] cols = row.getColumnStorage().clone();
      for (int c = 0; c < cols.length; c++)
        cols[c] = (null == cols[c]) ? null : cols[c].clone();
      rows.add(cols);
    }
    // These two checks show that a NULL input stays null and an empty BLOB stays a zero-length
    // value, the distinction the read-back comparisons rely on.
    assertNull(rows.get(0)[1]);
    assertEquals(0, rows.get(4)[2].length);
  }

  private Path write(boolean trailer) throws IOException
  {
    Path p = new Path(tmp.getRoot().getPath(), trailer ? "t121.dmp" : "t102.dmp");
    write(trailer, fs.create(p));
    return p;
  }

  private void write(boolean trailer, DataOutputStream out) throws IOException
  {
    // Each write starts a new GranuleMaker, so granule data from an earlier file cannot mix into
    // this one.
    tally = new GranuleMaker(2000);
    CharacterSet cs = CharacterSet.make(873);
    Calendar now = Calendar.getInstance();
    // Only the headers-first writer takes the Configuration and a scratch path in the temporary
    // folder.
    FSDataPumpWriter w = trailer ?
      new FS121DataPumpWriter(false, out, tally, "1.0", cs, metadata, now,
                              "AMERICAN", "Linux", "test") :
      new FS102DataPumpWriter(false, out, conf,
                              new Path(tmp.getRoot().getPath(), "rows.tmp"), tally, "1.0", cs,
                              metadata, now, "AMERICAN", "Linux", "test");
    for (byte[][] r : rows)
      w.write(r);
    // Any IOException from closing out must reach the caller, as
    // aFailedCloseOfTheOutputReachesTheCaller checks.
    w.close(true);
  }

  @Test
  public void aFailedCloseOfTheOutputReachesTheCaller()
  {
    for (boolean trailer : new boolean[]{true, false})
    {
      try
      {
        // This stream fails only on close, so every row is written and only the final close fails.
        // Each writer form must let the "disk full" exception out instead of swallowing it.
        write(trailer, new DataOutputStream(new ByteArrayOutputStream()
        {
          @Override
          public void close() throws IOException
          {
            throw new IOException("disk full");
          }
        }));
        fail("close failure expected");
      }
      catch (IOException expected)
      {
        assertEquals("disk full", expected.getMessage());
      }
    }
  }

  /**
   * A num of 0 opens the whole file; otherwise the reader covers num granules starting at granule
   * first.
   */
  private FSDataPumpReader open(Path p, int first, int num) throws IOException
  {
    long len = fs.getFileStatus(p).getLen();
    return num == 0 ? new FSDataPumpReader(fs.open(p), len) :
      new FSDataPumpReader(fs.open(p), len, first, num);
  }

  /** Reads every row, rereading the metadata in between as the command line tool does. */
  private static List<byte[][]> readRows(FSDataPumpReader r, int numCols) throws IOException
  {
    List<byte[][]> out = new ArrayList<byte[][]>();
    for (Iterator<DataPumpRowReader> it = r.iterator(); it.hasNext();)
    {
      // Metadata is read between rows, so a correct result shows the call does not move the row
      // position.
      r.getTableMetadata();
      DataPumpRowReader row = it.next();
      byte[][] cols = new byte[numCols][];
      for (int c = 0; c < numCols; c++)
      {
        // A null buffer marks a NULL column and leaves cols[c] null; an empty value becomes a
        // zero-length array, so the two stay distinct.
        ByteBuffer bb = row.getColumn(c);
        if (null != bb)
        {
          cols[c] = new byte[bb.remaining()];
          bb.get(cols[c]);
        }
      }
      out.add(cols);
    }
    return out;
  }

  private void assertRows(List<byte[][]> actual)
  {
    // assertArrayEquals treats null and empty arrays as different, so a NULL read back as empty,
    // or the reverse, fails here.
    assertEquals(rows.size(), actual.size());
    for (int i = 0; i < rows.size(); i++)
      for (int c = 0; c < 4; c++)
        assertArrayEquals("row " + i + " col " + c, rows.get(i)[c], actual.get(i)[c]);
  }

  @Test
  public void writesTrailerAndHeadersFirstForms() throws IOException
  {
    long[] lengths = new long[2];
    for (int f = 0; f < 2; f++)
    {
      Path p = write(f == 0);
      lengths[f] = fs.getFileStatus(p).getLen();
      // Both forms pad the file to a whole number of blocks.
      assertEquals(0, lengths[f] % DataPumpUtils.BLOCK_SIZE);
      try (FSDataInputStream in = fs.open(p))
      {
        // Only the file written with trailer true (f == 0) announces a trailer in its header.
        assertEquals(f == 0, KupfHeader.getKupfHeader(in).needsTrailer());
      }
    }
    // the trailer adds a copy of both headers
    assertEquals(lengths[1] + 2 * DataPumpUtils.BLOCK_SIZE, lengths[0]);
  }

  @Test
  public void readsGranulesMetadataAndRows() throws IOException
  {
    for (boolean trailer : new boolean[]{true, false})
    {
      Path p = write(trailer);
      FSDataPumpReader r = open(p, 0, 0);
      long[] offsets = tally.getGranuleOffsets();
      assertTrue(offsets.length > 2);
      // Offsets come from the reader's own index, and the granule sizes must add up to the total
      // length that tally counted.
      assertEquals(offsets.length, r.getGranuleCount());
      long sum = 0;
      for (int g = 0; g < offsets.length; g++)
      {
        assertEquals(offsets[g], r.getGranuleOffset(g));
        sum += r.getGranuleSize(g);
      }
      assertEquals(tally.getTotalLength(), sum);
      assertEquals(tally.getTotalLength(), r.getDataStreamLength());
      assertEquals(metadata, r.getTableMetadata());
      assertRows(readRows(r, 4));

      // Reading one granule at a time and joining the results must give every row in order. So
      // each row comes back from exactly one granule.
      List<byte[][]> byGranule = new ArrayList<byte[][]>();
      for (int g = 0; g < offsets.length; g++)
        byGranule.addAll(readRows(open(p, g, 1), 4));
      assertRows(byGranule);
    }
  }

  @Test
  public void mainPrintsGranulesAndRows() throws Exception
  {
    Path p = write(true);
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    PrintStream old = System.out;
    // Output is captured as UTF-8 and System.out is restored in finally even if main throws, so
    // later tests print normally.
    System.setOut(new PrintStream(buf, true, "UTF-8"));
    try
    {
      FSDataPumpReader.main(new String[]{p.toString()});
    }
    finally
    {
      System.setOut(old);
    }
    String out = buf.toString("UTF-8");
    assertTrue(out.contains("#granules\t" + tally.getGranuleOffsets().length));
    assertTrue(out.contains("granule: 1 offset "));
    // Rows print as their number then tab-and-pipe separated values. Row 5 is matched because its
    // NAME is NULL and its DOC is doc5.
    assertTrue(out.contains("\n0\t|"));
    assertTrue(out.contains("\n39\t|"));
    assertTrue(out.contains("\t|NULL\t|doc5\t|"));
  }

  @Test
  public void convertsTrailerFormToHeadersFirst() throws IOException
  {
    Path in = write(true);
    long len = fs.getFileStatus(in).getLen();
    Path plain = new Path(tmp.getRoot().getPath(), "plain.dmp");
    try (FSDataInputStream is = fs.open(in); OutputStream os = fs.create(plain))
    {
      // The converter writes the headers-first form of the trailer file into plain.
      new FSDataPumpFileConverter.UncompressedFileConverter(is, len, os, 4096).convert();
    }

    DefaultCodec codec = new DefaultCodec();
    // The codec needs its Configuration before it creates streams.
    codec.setConf(conf);
    Path deflated = new Path(tmp.getRoot().getPath(), "t121.dmp.deflate");
    try (InputStream is = fs.open(in);
         OutputStream os = codec.createOutputStream(fs.create(deflated)))
    {
      // The whole trailer-form file is deflated byte for byte, so the compressed converter starts
      // from the same content as the uncompressed one.
      IOUtils.copyBytes(is, os, 4096, false);
    }
    Path unzipped = new Path(tmp.getRoot().getPath(), "unzipped.dmp");
    try (FSDataInputStream is = fs.open(deflated); OutputStream os = fs.create(unzipped))
    {
      new FSDataPumpFileConverter.CompressedFileConverter(is, os, codec, 4096).convert();
    }

    for (Path p : new Path[]{plain, unzipped})
    {
      // Both converted files drop the two trailer blocks, matching the length difference found in
      // writesTrailerAndHeadersFirstForms, and must then read as headers-first files with the same
      // metadata and rows.
      assertEquals(len - 2 * DataPumpUtils.BLOCK_SIZE, fs.getFileStatus(p).getLen());
      try (FSDataInputStream is = fs.open(p))
      {
        assertFalse(KupfHeader.getKupfHeader(is).needsTrailer());
      }
      FSDataPumpReader r = open(p, 0, 0);
      assertEquals(metadata, r.getTableMetadata());
      assertRows(readRows(r, 4));
    }
  }

  /**
   * The timeout turns a converter that keeps waiting for input into a failure.
   */
  @Test(timeout = 60000)
  public void truncatedCompressedFileFailsToConvert() throws IOException
  {
    // only the packed header of a file that asks for its trailer
    KupfHeader.V5_1 hdr = new KupfHeader.V5_1(CharacterSet.make(873), Calendar.getInstance(),
                                              new KupdcHeader.V11(), "Linux", "AMERICAN", "1.0");
    // The header announces a trailer 4096 bytes ahead, but no data follows the header, so the
    // converter reaches end of input.
    hdr.setTblTrailerOffset(4096);
    DefaultCodec codec = new DefaultCodec();
    codec.setConf(conf);
    Path deflated = new Path(tmp.getRoot().getPath(), "cut.dmp.deflate");
    try (OutputStream os = codec.createOutputStream(fs.create(deflated)))
    {
      hdr.write(new DataOutputStream(os), false);
    }
    try (FSDataInputStream is = fs.open(deflated))
    {
      new FSDataPumpFileConverter.CompressedFileConverter(is, new ByteArrayOutputStream(), codec,
                                                          4096).convert();
      fail("end of input expected");
    }
    catch (EOFException expected)
    {
    }
  }

  @Test
  public void fileHeaderIsReadExactlyAndRefusesBadMagicOrVersion() throws IOException
  {
    KupfHeader.V5_1 hdr = new KupfHeader.V5_1(CharacterSet.make(873), Calendar.getInstance(),
                                              new KupdcHeader.V11(), "Linux", "AMERICAN", "1.0");
    hdr.setTblTrailerOffset(4096);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    hdr.write(new DataOutputStream(bos), true);
    byte[] bytes = bos.toByteArray();
    // With true, write emits the padded header, so the buffer is exactly getPaddedHeaderLength
    // long.
    assertEquals(hdr.getPaddedHeaderLength(), bytes.length);

    // only the packed header leaves the stream, as the compressed converter needs
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
    KupfHeader read = KupfHeader.getKupfHeader(in);
    // available() counts the bytes still unread after the header length, which must equal the
    // padding.
    assertEquals(bytes.length - read.getHeaderLength(), in.available());
    assertTrue(read.needsTrailer());
    // While a trailer is announced, the data offset is the padded header plus 4096. After
    // disableTrailer it falls back to the padded header alone.
    assertEquals(read.getPaddedHeaderLength() + 4096, read.getKupdcOffset());
    read.disableTrailer();
    assertFalse(read.needsTrailer());
    assertEquals(read.getPaddedHeaderLength(), read.getKupdcOffset());

    byte[] badMagic = bytes.clone();
    // Flipping the lowest bit of the first byte is enough to break the magic; byte 4 then gets the
    // unsupported value 9.
    badMagic[0] ^= 1;
    byte[] badVersion = bytes.clone();
    badVersion[4] = 9;
    for (byte[] b : new byte[][]{badMagic, badVersion})
    {
      try
      {
        KupfHeader.getKupfHeader(new DataInputStream(new ByteArrayInputStream(b)));
        fail("refused header expected");
      }
      catch (IOException expected)
      {
      }
    }
  }

  /** Encodes rows with the writer and reads them back from the bytes of their pieces. */
  private static List<byte[][]> roundTrip(DataPumpRowWriter w, byte[][][] in, int numCols)
    throws IOException
  {
    Queue<DataPumpRowPiece.RowPieceWriter> pieces =
      new ArrayDeque<DataPumpRowPiece.RowPieceWriter>();
    for (byte[][] r : in)
      w.enqueueRowPiecesForRow(r, pieces);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bos);
    for (DataPumpRowPiece.RowPieceWriter rp : pieces)
    {
      // No piece may exceed 65536 bytes, and getLength must equal the bytes that write actually
      // emits, or pieces would be misframed.
      assertTrue(rp.getLength() <= 65536);
      int before = out.size();
      rp.write(out);
      assertEquals(rp.getLength(), out.size() - before);
    }
    List<byte[][]> rows = new ArrayList<byte[][]>();
    // Rows are parsed straight from the concatenated piece bytes, with no file header in front.
    for (Iterator<DataPumpRowReader> it = FSDataPumpReader.iterator(bos.toByteArray());
         it.hasNext();)
    {
      DataPumpRowReader row = it.next();
      byte[][] cols = new byte[numCols][];
      for (int c = 0; c < numCols; c++)
      {
        ByteBuffer bb = row.getColumn(c);
        if (null != bb)
        {
          cols[c] = new byte[bb.remaining()];
          bb.get(cols[c]);
        }
      }
      rows.add(cols);
    }
    return rows;
  }

  @Test
  public void piecesStayWithin64KAndNeverHoldEmptyFragments() throws IOException
  {
    // The first value leaves 1 byte, then 0 bytes, free in its piece: the next value must start
    // a new piece rather than leave an empty fragment behind.
    byte[][][] in = {
      {new byte[65528], new byte[10], null, new byte[200000]},
      {new byte[65529], null, new byte[0], new byte[70000]},
    };
    // Each value is filled with the low byte of its own length, so bytes from a neighbouring value
    // would not compare equal.
    for (byte[][] r : in)
      for (byte[] v : r)
        if (null != v)
          Arrays.fill(v, (byte) v.length);
    // Row 0 has a NULL and row 1 an empty value in column 2. The 200000- and 70000-byte values
    // must each span several pieces.
    List<byte[][]> out = roundTrip(new DataPumpRowWriter.FastRowPieceEncoder(false), in, 4);
    assertEquals(2, out.size());
    for (int i = 0; i < 2; i++)
      for (int c = 0; c < 4; c++)
        assertArrayEquals(in[i][c], out.get(i)[c]);
  }

  @Test
  public void tableWriterKeepsEmptyLobApartFromNull() throws IOException
  {
    // NAME and NOTE are VARCHAR2, DOC a BLOB; trailing NULLs are dropped from the row
    byte[][][] in = {{new byte[0], new byte[0], new byte[0], null}};
    DataPumpRowWriter w = DataPumpRowWriter.getInstance(table, true);
    List<byte[][]> out = roundTrip(w, in, 4);
    // Empty VARCHAR2 values come back as NULL, while the empty BLOB comes back as an empty value,
    // not NULL.
    assertArrayEquals(new byte[][]{null, null, new byte[0], null}, out.get(0));

    Queue<DataPumpRowPiece.RowPieceWriter> pieces =
      new ArrayDeque<DataPumpRowPiece.RowPieceWriter>();
    w.enqueueRowPiecesForRow(in[0], pieces);
    // flags, column count, NULL, NULL, empty DOC
    assertEquals(6, pieces.peek().getLength());
  }

  @Test
  public void badRowPieceHeadersAreRefused() throws IOException
  {
    byte[][] bad = {
      {0x05, 0, 1, 1, 'x'},        // first piece of a row continues a value
      {0x44, 0, 1, 1, 'x'},        // unknown flag
      {0x04, 0, 2, 1, 'x'},        // ends inside the piece
    };
    for (byte[] b : bad)
    {
      try
      {
        // The constructor reads the piece header at once, so each malformed header must throw
        // here.
        new DataPumpRowReader(new DataPumpRowPiece.ByteBufferSource(ByteBuffer.wrap(b)));
        fail("refused piece expected");
      }
      catch (IOException expected)
      {
      }
    }
  }
}
