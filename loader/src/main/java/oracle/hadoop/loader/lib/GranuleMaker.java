/*
 * Tallies the rows written to a data stream and cuts the stream into granules, the units that
 * readers can process separately. A granule always starts at a row boundary: once the current
 * granule holds at least granuleSize bytes, the next row starts a new one. The offsets, relative to
 * the start of the data stream, become the granule directory; granule 0 starts at offset 0.
 */
package oracle.hadoop.loader.lib;

import java.util.Arrays;

public class GranuleMaker
{
  private final long granuleSize;
  private long totalLength = 0;
  private long[] granuleOffsets = new long[]{0};
  private int granuleCount = 1;

  /**
   * @param granuleSize bytes after which the next row starts a new granule
   */
  public GranuleMaker(long granuleSize)
  {
    this.granuleSize = granuleSize;
  }

  /**
   * Counts one row of rowLength bytes, written at the current end of the stream.
   */
  public void addRow(long rowLength)
  {
    long granuleStart = granuleOffsets[granuleCount - 1];
    if (totalLength > granuleStart && totalLength - granuleStart >= granuleSize)
    {
      if (granuleCount == granuleOffsets.length)
        granuleOffsets = Arrays.copyOf(granuleOffsets, 2 * granuleCount);
      granuleOffsets[granuleCount++] = totalLength;
    }
    totalLength += rowLength;
  }

  /**
   * @return bytes of all rows counted
   */
  public long getTotalLength()
  {
    return totalLength;
  }

  /**
   * @return start offset of each granule, the first always 0
   */
  public long[] getGranuleOffsets()
  {
    return Arrays.copyOf(granuleOffsets, granuleCount);
  }
}
