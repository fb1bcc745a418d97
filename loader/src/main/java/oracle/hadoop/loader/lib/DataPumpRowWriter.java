/*
 * Encodes rows, one byte array per column, as the row pieces of DataPumpRowPiece. Columns fill a
 * piece in order; a value that does not fit in the space left is split, its first fragment ending
 * the piece and the rest continuing in the next one. A piece with too little room for even one
 * value byte is closed first, so no fragment is empty. With compressedKey, trailing NULL columns
 * are left out of the row; a reader returns NULL for the columns past a row's end.
 */
package oracle.hadoop.loader.lib;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Queue;

import oracle.hadoop.loader.database.IColumn;
import oracle.hadoop.loader.database.ITable;

public abstract class DataPumpRowWriter
{
  private final boolean compressedKey;

  protected DataPumpRowWriter(boolean compressedKey)
  {
    this.compressedKey = compressedKey;
  }

  /**
   * Returns a writer for rows of the table. A zero-length value is written as NULL, as the
   * database treats it, except in LOB columns, where it is an empty LOB.
   * @param compressedKey leave trailing NULL columns out of each row
   */
  public static DataPumpRowWriter getInstance(ITable table, boolean compressedKey)
  {
    Collection<IColumn> cols = table.getColumns();
    final boolean[] isLob = new boolean[cols.size()];
    int i = 0;
    for (IColumn col : cols)
      isLob[i++] = col.isLobType();

    return new FastRowPieceEncoder(compressedKey)
    {
      @Override
      protected boolean isNull(byte[][] row, int colInd)
      {
        return null == row[colInd] ||
          (0 == row[colInd].length && !isLob[colInd]);
      }
    };
  }

  /**
   * @return true if the column is written as NULL
   */
  protected boolean isNull(byte[][] row, int colInd)
  {
    return null == row[colInd];
  }

  /**
   * Adds the pieces of the row to the queue, in order. The pieces reference the row's arrays.
   */
  public void enqueueRowPiecesForRow(byte[][] row,
                                     Queue<DataPumpRowPiece.RowPieceWriter> pieces)
  {
    int numCols = row.length;
    if (compressedKey)
      while (numCols > 0 && isNull(row, numCols - 1))
        numCols--;

    DataPumpRowPiece.RowPieceWriter rp = new DataPumpRowPiece.RowPieceWriter();
    for (int c = 0; c < numCols; c++)
    {
      if (isNull(row, c))
      {
        if (rp.getFreeSpace() < 1)
        {
          pieces.add(rp);
          rp = new DataPumpRowPiece.RowPieceWriter();
        }
        rp.addNull();
        continue;
      }

      byte[] value = row[c];
      int pos = 0;
      for (;;)
      {
        int rest = value.length - pos;
        int free = rp.getFreeSpace();
        if (DataPumpRowPiece.getEncodedLength(rest) <= free)
        {
          rp.addColumn(value, pos, rest);
          break;
        }
        // the longest fragment that fits, with its length bytes
        int frag = (free - 1 <= DataPumpRowPiece.MAX_SHORT_LENGTH) ? free - 1 : free - 3;
        DataPumpRowPiece.RowPieceWriter next = new DataPumpRowPiece.RowPieceWriter();
        if (frag > 0)
        {
          rp.addColumn(value, pos, frag);
          pos += frag;
          rp.setFlag(DataPumpRowPiece.LAST_HAS_NEXT);
          next.setFlag(DataPumpRowPiece.FIRST_HAS_PREV);
        }
        pieces.add(rp);
        rp = next;
      }
    }
    rp.setFlag(DataPumpRowPiece.LAST_PIECE);
    pieces.add(rp);
  }

  /**
   * Writes the pieces of the row to out and counts the row in tally.
   */
  public void writeRowPieces(byte[][] row, DataOutputStream out, GranuleMaker tally)
    throws IOException
  {
    Queue<DataPumpRowPiece.RowPieceWriter> pieces =
      new ArrayDeque<DataPumpRowPiece.RowPieceWriter>();
    enqueueRowPiecesForRow(row, pieces);

    long rowLength = 0;
    for (DataPumpRowPiece.RowPieceWriter rp : pieces)
    {
      rp.write(out);
      rowLength += rp.getLength();
    }
    tally.addRow(rowLength);
  }

  /**
   * Writes each value as given: only a null array is NULL.
   */
  public static class FastRowPieceEncoder extends DataPumpRowWriter
  {
    public FastRowPieceEncoder(boolean compressedKey)
    {
      super(compressedKey);
    }
  }
}
