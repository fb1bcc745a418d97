/*
 * Reassembles one row from a sequence of row pieces read from a DataPumpRowPiece.ByteSource, where
 * a single column value may be split across consecutive pieces. The constructor reads pieces until
 * the one flagged as last, counting global columns and total length, and records for each piece
 * how many columns come before it. getColumn binary-searches those start indices to find the piece
 * that holds a column. If the value continues into neighbouring pieces, it walks backward and
 * forward to collect every fragment and joins them into one new buffer. Results are always
 * returned as read-only buffers.
 */
package oracle.hadoop.loader.lib;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public
class DataPumpRowReader
{
  final int numCols;
  final long length;
  private final DataPumpRowPiece.RowPieceReader[] rowPieces;
  private final int[] firstColInds;

  public
  DataPumpRowReader(DataPumpRowPiece.ByteSource bs) throws IOException
  {
    List<DataPumpRowPiece.RowPieceReader> rowPieceAL =
      new ArrayList<DataPumpRowPiece.RowPieceReader>();

    int gColInd = 0;
    long lengthAc = 0;
    DataPumpRowPiece.RowPieceReader rpr;

    do
    {
      rpr = DataPumpRowPiece.getRowPieceReader(bs, gColInd);

      rowPieceAL.add(rpr);
      lengthAc += rpr.getLength();
      gColInd += rpr.getColumnCount();

      // when lastCol hasNext the column is shared with the next row piece,
      // so it is counted only once
      if (rpr.lastColumn_hasNext())
        gColInd--;

    } while (!rpr.isLastRowPiece());

    numCols = gColInd;
    length = lengthAc;
    rowPieces = rowPieceAL.toArray(new DataPumpRowPiece.RowPieceReader[0]);

    // A row must begin and end on a piece boundary: the first piece cannot continue a column from
    // before it, and the last piece cannot carry one onward.
    if (rowPieces[0].firstColumn_hasPrev() ||
        rowPieces[rowPieces.length-1].lastColumn_hasNext())
      throw new IOException("Bad Row piece header");

    firstColInds = new int[rowPieces.length];
    for (int i =0; i < rowPieces.length; i++)
      firstColInds[i] = rowPieces[i].columnsBeforeThis;
  }

  public ByteBuffer getColumn(int colInd) throws IOException
  {
    // Indices past the end yield null rather than an exception.
    if (colInd >= numCols) return makeReadOnly(null);

    // The insertionPoint of the value in the List with the contained prefix sums
    // of column indices.
    int ins = Arrays.binarySearch(firstColInds, colInd);
    // An exact hit means the piece starts with that column. Otherwise the insertion point minus
    // one is the piece whose range covers it: with starts {0,3,5}, column 4 gives ins -3, so rpi
    // is 1.
    int rpi = ins >= 0 ? ins : -ins - 1 - 1;

    DataPumpRowPiece.RowPieceReader rp = rowPieces[rpi];
    ByteBuffer col = rp.getColumnForGlobalIndex(colInd);
    long colLength = DataPumpRowPiece.getColumnLength(col);

    LinkedList<ByteBuffer> colsLL = null;

    if (rp.hasPrevForGlobalIndex(colInd))
    {
      colsLL = new LinkedList<ByteBuffer>();
      colsLL.add(col);

      int rpiOff = rpi;
      for (DataPumpRowPiece.RowPieceReader rpR = rp; rpR.hasPrevForGlobalIndex(colInd);)
      {
        rpR = rowPieces[--rpiOff];
        ByteBuffer rpCol = rpR.getColumnForGlobalIndex(colInd);
        colsLL.addFirst(rpCol);
        colLength += DataPumpRowPiece.getColumnLength(rpCol);
      }
    }

    if (rp.hasNextForGlobalIndex(colInd))
    {
      if (null == colsLL)
      {
        colsLL = new LinkedList<ByteBuffer>();
        colsLL.add(col);
      }
      int rpiOff = rpi;
      for(DataPumpRowPiece.RowPieceReader rpR = rp; rpR.hasNextForGlobalIndex(colInd);)
      {
        rpR = rowPieces[++rpiOff];
        ByteBuffer rpCol = rpR.getColumnForGlobalIndex(colInd);
        colsLL.addLast(rpCol);
        colLength += DataPumpRowPiece.getColumnLength(rpCol);
      }
    }

    if(null == colsLL)
    {
      return makeReadOnly(col);
    }

    if(Integer.MAX_VALUE < colLength)
    {
      throw new RuntimeException("Columns larger than Integer.MAX_VALUE are not supported");
    }
    // Fragments are copied in list order, so colsLL must hold the earlier pieces first, which
    // addFirst and addLast arrange.
    byte[] b = new byte[(int)colLength];
    int ind = 0;

    for (ByteBuffer bb :colsLL)
    {
      if (null == bb)
        throw new RuntimeException("unexpected null column piece");

      int len = DataPumpRowPiece.getColumnLength(bb);

      if (0 == len)
        throw new RuntimeException("unexpected empty column piece");

      bb.get(b, ind, len);

      ind += len;
    }

    return makeReadOnly(ByteBuffer.wrap(b));
  }

  private static ByteBuffer makeReadOnly(ByteBuffer b)
  {
    if (null != b && !b.isReadOnly())
      b = b.asReadOnlyBuffer();

    return b;
  }

  public long getLength()
  {
    return length;
  }
}
