/*
 * Byte layout of the row pieces that make up the data stream of a dump file. A row is written as
 * one or more pieces, and a column value too long for the space left in a piece continues in the
 * next piece. Every piece is at most MAX_ROW_PIECE_LENGTH bytes:
 *
 *   ub1 flags      FIRST_HAS_PREV: the first column continues a value from the previous piece
 *                  LAST_HAS_NEXT:  the last column continues in the next piece
 *                  LAST_PIECE:     the last piece of the row
 *   ub2 columns    number of columns (or column fragments) in the piece
 *   per column     ub1 0..253: that many value bytes follow
 *                  ub1 254:    a ub2 length follows, then the value bytes
 *                  ub1 255:    NULL, no value bytes
 *
 * A NULL is never split, and no fragment of a split value is empty, so a zero-length value (an
 * empty LOB) stays distinct from NULL. Pieces are read only through a ByteSource's getUb1, getUb2
 * and slice, each consuming exactly the bytes it returns.
 */
package oracle.hadoop.loader.lib;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class DataPumpRowPiece
{
  /** Largest piece in bytes; a reader fetching into a 64 KiB buffer always takes a whole piece. */
  private static final int MAX_ROW_PIECE_LENGTH = 0xFFFF;

  static final short FIRST_HAS_PREV = 0x01;
  static final short LAST_HAS_NEXT  = 0x02;
  static final short LAST_PIECE     = 0x04;

  /** flags byte and column count */
  private static final int PIECE_HEADER_LENGTH = 3;

  static final int MAX_SHORT_LENGTH = 0xFD;
  private static final int LONG_LENGTH      = 0xFE;
  private static final int NULL_COLUMN      = 0xFF;

  private DataPumpRowPiece()
  {
  }

  /**
   * Source of the bytes of row pieces.
   */
  public interface ByteSource
  {
    /** Reads one unsigned byte. */
    short getUb1() throws IOException;

    /** Reads an unsigned big-endian two-byte value. */
    int getUb2() throws IOException;

    /** Reads the next len bytes. */
    ByteBuffer slice(int len) throws IOException;
  }

  /**
   * Reads from a stream, consuming no byte beyond those returned.
   */
  public static class InputStreamSource implements ByteSource
  {
    private final DataInputStream in;

    public InputStreamSource(InputStream in)
    {
      this.in = new DataInputStream(in);
    }

    @Override
    public short getUb1() throws IOException
    {
      return (short) in.readUnsignedByte();
    }

    @Override
    public int getUb2() throws IOException
    {
      return in.readUnsignedShort();
    }

    @Override
    public ByteBuffer slice(int len) throws IOException
    {
      byte[] b = new byte[len];
      in.readFully(b);
      return ByteBuffer.wrap(b);
    }
  }

  /**
   * Reads from a buffer, starting at its position; the caller's buffer is not moved, and slices
   * share its content.
   */
  public static class ByteBufferSource implements ByteSource
  {
    private final ByteBuffer buf;

    public ByteBufferSource(ByteBuffer buf)
    {
      this.buf = buf.duplicate();
    }

    private void need(int len) throws EOFException
    {
      if (buf.remaining() < len)
        throw new EOFException();
    }

    @Override
    public short getUb1() throws IOException
    {
      need(1);
      return (short) (buf.get() & 0xFF);
    }

    @Override
    public int getUb2() throws IOException
    {
      need(2);
      return buf.getShort() & 0xFFFF;
    }

    @Override
    public ByteBuffer slice(int len) throws IOException
    {
      need(len);
      ByteBuffer s = buf.slice();
      s.limit(len);
      buf.position(buf.position() + len);
      return s;
    }
  }

  /**
   * Reads the next piece from the source.
   * @param gColInd global index of the piece's first column within its row
   */
  public static RowPieceReader getRowPieceReader(ByteSource bs, int gColInd)
    throws IOException
  {
    return new RowPieceReader(bs, gColInd);
  }

  /**
   * @return bytes in the column, 0 for NULL
   */
  public static int getColumnLength(ByteBuffer col)
  {
    return (null == col) ? 0 : col.remaining();
  }

  /**
   * @return bytes a value of valueLength takes in a piece, length bytes included
   */
  static int getEncodedLength(int valueLength)
  {
    return (valueLength <= MAX_SHORT_LENGTH ? 1 : 3) + valueLength;
  }

  /**
   * One row piece as read; columns are indexed by their global index in the row.
   */
  public static class RowPieceReader
  {
    /** Columns of the row before this piece's first one. */
    public final int columnsBeforeThis;
    private final short flags;
    private final ByteBuffer[] columns;
    private final long length;

    RowPieceReader(ByteSource bs, int columnsBeforeThis) throws IOException
    {
      this.columnsBeforeThis = columnsBeforeThis;
      flags = bs.getUb1();
      int count = bs.getUb2();
      if ((flags & ~(FIRST_HAS_PREV | LAST_HAS_NEXT | LAST_PIECE)) != 0 ||
          (0 == count && (flags & (FIRST_HAS_PREV | LAST_HAS_NEXT)) != 0))
        throw new IOException("Bad Row piece header");

      columns = new ByteBuffer[count];
      long len = PIECE_HEADER_LENGTH;
      for (int i = 0; i < count; i++)
      {
        int marker = bs.getUb1();
        len++;
        if (NULL_COLUMN == marker)
          continue;
        int colLen = marker;
        if (LONG_LENGTH == marker)
        {
          colLen = bs.getUb2();
          len += 2;
        }
        columns[i] = bs.slice(colLen);
        len += colLen;
      }
      length = len;
    }

    /** @return bytes of the piece */
    public long getLength()
    {
      return length;
    }

    /** @return columns in the piece, split ones included */
    public int getColumnCount()
    {
      return columns.length;
    }

    public boolean isLastRowPiece()
    {
      return (flags & LAST_PIECE) != 0;
    }

    public boolean firstColumn_hasPrev()
    {
      return (flags & FIRST_HAS_PREV) != 0;
    }

    public boolean lastColumn_hasNext()
    {
      return (flags & LAST_HAS_NEXT) != 0;
    }

    /**
     * @return the column's bytes in this piece as a fresh view, or null for NULL
     */
    public ByteBuffer getColumnForGlobalIndex(int colInd)
    {
      ByteBuffer col = columns[colInd - columnsBeforeThis];
      return (null == col) ? null : col.duplicate();
    }

    /** @return true if the column continues from the previous piece */
    public boolean hasPrevForGlobalIndex(int colInd)
    {
      return colInd == columnsBeforeThis && firstColumn_hasPrev();
    }

    /** @return true if the column continues in the next piece */
    public boolean hasNextForGlobalIndex(int colInd)
    {
      return colInd == columnsBeforeThis + columns.length - 1 && lastColumn_hasNext();
    }
  }

  /**
   * One row piece to be written. Values are referenced, not copied, so they must not change
   * before the piece is written.
   */
  public static class RowPieceWriter
  {
    private short flags = 0;
    /** value bytes of each column, null for NULL */
    private final List<ByteBuffer> columns = new ArrayList<ByteBuffer>();
    private int length = PIECE_HEADER_LENGTH;

    /** @return bytes still free in the piece */
    int getFreeSpace()
    {
      return MAX_ROW_PIECE_LENGTH - length;
    }

    void addNull()
    {
      columns.add(null);
      length++;
    }

    void addColumn(byte[] value, int offset, int len)
    {
      columns.add(ByteBuffer.wrap(value, offset, len));
      length += getEncodedLength(len);
    }

    void setFlag(short flag)
    {
      flags |= flag;
    }

    /** @return bytes of the piece */
    public long getLength()
    {
      return length;
    }

    public void write(DataOutput out) throws IOException
    {
      out.writeByte(flags);
      out.writeShort(columns.size());
      for (ByteBuffer col : columns)
      {
        if (null == col)
        {
          out.writeByte(NULL_COLUMN);
          continue;
        }
        int len = col.remaining();
        if (len <= MAX_SHORT_LENGTH)
          out.writeByte(len);
        else
        {
          out.writeByte(LONG_LENGTH);
          out.writeShort(len);
        }
        out.write(col.array(), col.position(), len);
      }
    }
  }
}
