/*
 * Size arithmetic shared by the dump file headers and writers. A dump file is laid out in 512-byte
 * blocks: each header is padded to whole blocks and the file ends on a block boundary. Inside the
 * stream, metadata, row data and granule directory each start on an 8-byte boundary.
 */
package oracle.hadoop.loader.lib;

public final class DataPumpUtils
{
    /** Size of a dump file block in bytes. */
    public static final int BLOCK_SIZE = 512;

    private DataPumpUtils()
    {
    }

    /**
     * @return numBytes rounded up to whole blocks, in bytes; 1 gives 512, 512 gives 512
     */
    public static long getBlocksNeededInBytes(final long numBytes)
    {
        return ((numBytes + BLOCK_SIZE - 1) / BLOCK_SIZE) * BLOCK_SIZE;
    }

    /**
     * @return the zero bytes that follow numBytes up to the end of its last block
     */
    public static long getBlockPaddingNeeded(final long numBytes)
    {
        return getBlocksNeededInBytes(numBytes) - numBytes;
    }

    /**
     * @return numBytes rounded up to a multiple of 8
     */
    public static long roundUp8(final long numBytes)
    {
        return (numBytes + 7) & ~7L;
    }

    /**
     * @return the zero bytes that follow numBytes up to the next multiple of 8, 0 to 7
     */
    public static int get8Padding(final long numBytes)
    {
        return (int) (roundUp8(numBytes) - numBytes);
    }
}
