/*
 * Reads a Data Pump dump file from a Hadoop input stream. The constructor parses the file header,
 * switching to the trailer copy when the header asks for it. It then parses the direct-path stream
 * header that the file header points to, and from it fixes the granule count and the granule range
 * to read. Granule directory lookups, metadata reads and row iteration all share the one stream,
 * and each moves its position. For that reason the row source remembers where it should be and
 * seeks back before every read. The static iterator overloads run the same row parsing over an
 * in-memory buffer.
 */
package oracle.hadoop.loader.lib;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Reader for a Data Pump dump file. Gives access to the table metadata,
 * the granule directory and the rows of a range of granules.
 */
public class FSDataPumpReader
{
	/**
	 * The single stream behind every read; the constructor, getGranuleOffset and the row source
	 * all move its position.
	 */
	private final FSDataInputStream inputStream;
	private final KupfHeader dataPumpHeader; 
	/**
	 * Byte length of the padded file header. The metadata, data stream and granule directory
	 * starts in directPathStreamHeader are relative to this point, so it is added to each of them.
	 */
	private final long directPathStreamOffset; 
	private final KupdcHeader directPathStreamHeader;
	private final int granuleCount;
	/**
	 * Inclusive 0-based range fixed by the constructor, always inside [0, granuleCount - 1]; only
	 * iterator() uses it.
	 */
	private final int firstGranuleToRead;
	private final int lastGranuleToRead;
	private final long fileLength;
	
	/**
	 * One-entry cache of the last directory lookup. The initial index 0 with offset 0 is valid
	 * because granule 0 always begins at offset 0 of the data stream.
	 */
	private int cachedGranuleIndex;
	private long cachedGranuleOffset;
	
	/**
	 * @param stream data pump file
	 * @param fileLength file size in bytes
	 * @throws IOException
	 */
	public FSDataPumpReader(FSDataInputStream stream, long fileLength)
			throws IOException 
	{
	    this(stream, fileLength, 0, null);
	}
	

    /**
     * @param stream data pump file
     * @param fileLength file size in bytes
	 * @param firstGranule first granule to read (0-based)
	 * @throws IOException
	 */	
	
	public FSDataPumpReader(FSDataInputStream stream, long fileLength, int firstGranule)
			throws IOException 
	{
	    this(stream, fileLength, firstGranule, null);
	}
	
	
	/**
	 * @param stream
	 * @param fileLength
	 * @param firstGranule
	 * @param numGranules
	 * @throws IllegalArgumentException if the firstGranule
	 * and numGranules combination is invalid.
	 */
    public FSDataPumpReader(FSDataInputStream stream, long fileLength,
            int firstGranule, int numGranules)
            throws IOException
    {
        this(stream, fileLength, firstGranule, new Integer(numGranules));
    }
    
    /**
     * A null numGranules means reading runs through the last granule; the public constructors pass
     * either null or a boxed count.
     */
    private FSDataPumpReader(FSDataInputStream stream, long fileLength,
            int firstGranule, Integer numGranules)
            throws IOException
    {

        if (firstGranule < 0)
            throw new IllegalArgumentException("invalid firstGranuleToRead");
        
        if (numGranules != null && numGranules.intValue() <= 0)
            throw new IllegalArgumentException("invalid numGranulesToRead");
        
        if (fileLength <= 0)
            throw new IllegalArgumentException("invalid fileLength");
        
        inputStream = stream;
        this.fileLength = fileLength;
        KupfHeader header = KupfHeader.getKupfHeader(inputStream);
        
        /* When the header asks for it, the header to use is the trailer
        at the end of the file.*/

        if (header.needsTrailer())
        {
        	// The trailer copy fills the last padded-header-length bytes of the file, so with
        	// fileLength 10000 and a padded length of 512 it is read from offset 9488.
        	long seekTo = fileLength - header.getPaddedHeaderLength();
        	inputStream.seek(seekTo);  
        	header = KupfHeader.getKupfHeader(inputStream);
        }
        
        dataPumpHeader = header;
        
        directPathStreamOffset = dataPumpHeader.getPaddedHeaderLength();
        // The direct-path header is found by an absolute offset taken from whichever file header
        // was kept.
        inputStream.seek(dataPumpHeader.getKupdcOffset());
        directPathStreamHeader = KupdcHeader.getKupdcHeader(inputStream);
        this.granuleCount = computeGranuleCount(directPathStreamHeader);
        
        // firstGranule can only be checked here, because the granule count comes from the file.
        if (firstGranule < granuleCount)
            firstGranuleToRead = firstGranule;
        else
            throw new IllegalArgumentException("Not enough granules");
        
        if (numGranules == null)
            lastGranuleToRead =  granuleCount - 1;
        else
        {
            // With 5 granules, firstGranule 3 and numGranules 2 give lastGranuleToRead 4 and pass;
            // numGranules 3 gives 5 and throws.
            lastGranuleToRead = firstGranuleToRead + numGranules.intValue() - 1;
            if (lastGranuleToRead >= granuleCount)
                throw new IllegalArgumentException("Not enough granules");
        }
        
        this.cachedGranuleIndex = 0;
        this.cachedGranuleOffset = 0; // granule 0 starts at offset 0
    }
        
	/** Returns the metadata from the dump file as a String 
	 * @throws IOException*/
	public String getTableMetadata()
	throws IOException
	{
		long pos = directPathStreamHeader.getMetaDataStart() + directPathStreamOffset;
		long metaLen = directPathStreamHeader.getMetaDataLen();
		// The bound is written as metaLen > fileLength - pos so that, with pos already within [0,
		// fileLength], no addition can overflow. metaLen must also fit in an int-sized array.
		if (metaLen < 0 || metaLen >= Integer.MAX_VALUE || pos < 0
				|| pos > fileLength || metaLen > fileLength - pos)
			throw new IOException("Invalid metadata length");
		int len = (int)metaLen;
		
		// one extra byte, left zero, as a terminator
		byte[] rawbytes = new byte[len + 1];  
		// The positional readFully reads at the absolute offset pos.
		inputStream.readFully(pos, rawbytes, 0, len);
		ByteBuffer buf = ByteBuffer.wrap(rawbytes);
		
		ByteBufferField.CharacterSetId charset = 
			new ByteBufferField.CharacterSetId(0);
		
		// The buffer begins with a character set id. The text runs from the end of that id up to
		// len, so the extra zero byte lies outside the decoded range.
		int charsetid = charset.get(buf);
		ByteBufferField.Oratext text = 
			new ByteBufferField.Oratext(charset.getEnd(), len - charset.getEnd());
		
		return text.get(buf, charsetid);
	}
	
	private static int computeGranuleCount(KupdcHeader header)
	{
		long granDirLen = header.getGranDirLen();
		// An empty granule directory means the whole data stream is a single granule.
		if (granDirLen == 0)
			return 1;

		// A plain 40-byte directory gives 5 granules.
		return (int)(granDirLen / granDirEntryLength(header));
	}

	/**
	 * Directory entries are 8 bytes each, or 16 when the stream is compressed or encrypted.
	 */
	private static long granDirEntryLength(KupdcHeader header)
	{
		if ((header.getFlags() & (KupdcHeader.CMPSTREAM_KUPDCHDR |
				KupdcHeader.ENCSTREAM_KUPDCHDR)) == 0)
			return 8;
		else
			return 16;
	}

	/**
	 * returns the granule count for the file. 
	 * @return granule count
	 */
	public int getGranuleCount()
	{
		return granuleCount;
	}
	
	public long getGranuleOffset(int granuleNum) 
	throws IOException
	{
		if (granuleNum >= granuleCount || granuleNum < 0)
			throw new IndexOutOfBoundsException("Bad granule index");
		if (granuleNum == cachedGranuleIndex)
			return cachedGranuleOffset;
		// Granule 0 needs no lookup, and the cache is left as it was.
		if (granuleNum == 0) 
			return 0;
		
		// Entry n sits n entry lengths into the directory, as computeGranuleCount counts them.
		// With a directory start of 2000 and a padded header of 512, granule 3 of a plain stream
		// is read at 2536.
		long off = directPathStreamOffset + 
				   directPathStreamHeader.getGranDirStart() + 
				   granDirEntryLength(directPathStreamHeader) * granuleNum;
		seek(inputStream, off);
		// The stored value is relative to the data stream start; getGranuleRawOffset turns it into
		// a file position. The seek above moves the shared stream.
		cachedGranuleOffset = inputStream.readLong();
		cachedGranuleIndex = granuleNum;
        // caching just the previous result
		return cachedGranuleOffset;
	}

	public long getGranuleSize(int granuleNum)
	throws IOException
	{
		// Size is the next granule's offset minus this one, and the last granule runs to the data
		// stream length. The second lookup leaves the cache on granuleNum+1, so walking granules
		// in ascending order hits the cache on the first lookup each time.
		final long offset = getGranuleOffset(granuleNum);
		final long nextOffset;
		if (granuleNum < granuleCount - 1)
			nextOffset = getGranuleOffset(granuleNum+1); 
		else 
			nextOffset = directPathStreamHeader.getDataStreamLen();
		return nextOffset - offset;
	}
	
	public long getGranuleRawOffset(int n)
	throws IOException
	{
		// File position of granule n: where the data stream starts in the file plus the granule's
		// relative offset.
		return getDataStreamRawOffset() + getGranuleOffset(n);
	}
	
	public long getDataStreamLength()
	{
		return directPathStreamHeader.getDataStreamLen();
	}
	
	
	public long getDataStreamRawOffset()
	{
		return directPathStreamHeader.getDataStreamStart() + directPathStreamOffset;
	}

	/** 
	 * Reads only the range of granules 
	 * supplied to the constructor
	 * @return iterator over the rows of the stream
	 * @throws IOException
	 */
	public Iterator<DataPumpRowReader> iterator()
	throws IOException
	{
	    final long startPos = getGranuleRawOffset(this.firstGranuleToRead);

	    /* The range ends where the last granule to read ends */
	    
	    final long endPos = getGranuleRawOffset(this.lastGranuleToRead) + 
	                        getGranuleSize(lastGranuleToRead);
		// This seek must come after startPos and endPos are computed, because those directory
		// lookups move the shared stream. It must also come before the source is built, since the
		// source records the current position as its starting point.
		inputStream.seek(startPos);
		// For granules 1 to 2 with raw offsets 1000 and 1300, and granule 2 of size 200, endPos is
		// 1500 and byteCount is 500.
		final long byteCount = endPos - startPos;
		final DataPumpRowPiece.ByteSource byteSource = 
					new PositionAwareInputStreamSource(inputStream);
		return iterator(byteSource, byteCount);
	}
	
	
    /**
     * Return an iterator of the rows in the byte array. Suitable for small inputs.
     * @param buf
     * @return iterator of the rows in the byte array
     */
    public static Iterator<DataPumpRowReader> iterator(byte[] buf)
    {
        return iterator(ByteBuffer.wrap(buf));
    }
	
	/**
	 * Return an iterator of the rows in the buffer. Suitable for small inputs.
	 * @param buf
	 * @return iterator of the rows in the buffer
	 */
	public static Iterator<DataPumpRowReader> iterator(ByteBuffer buf)
	{		
		final DataPumpRowPiece.ByteSource byteSource = 
				new DataPumpRowPiece.ByteBufferSource(buf);
		// Rows are read until the bytes they consume reach the buffer's limit.
		return iterator(byteSource, buf.limit());
	}

	/**
	 * Return an iterator of the rows read from the byte source. 
	 * Suitable for streams that are too large to fit in memory.
	 * @param byteSource
	 * @param byteCount
	 * @return iterator of the rows in the byte source
	 */
	static Iterator<DataPumpRowReader> iterator(
			DataPumpRowPiece.ByteSource byteSource, long byteCount)
	{
		return new RowIterator(byteSource, byteCount);
	}
	
	/**
	 * Parses rows lazily, one per next call, until the summed row lengths reach byteCount.
	 */
	static class RowIterator implements Iterator<DataPumpRowReader> {

		final DataPumpRowPiece.ByteSource bs;
		final long byteCount;
		private long bytesRead = 0;
		
		public RowIterator(DataPumpRowPiece.ByteSource byteSource, long byteCount) {
			this.bs = byteSource;
			this.byteCount = byteCount;
		}
		@Override
		public boolean hasNext() {
			// The byte count is checked only here; next reads a row without consulting it.
			return bytesRead < byteCount;
		}
		@Override
		public DataPumpRowReader next() {
			try {
				// The row reader consumes one row from the source, and getLength is what moves
				// bytesRead toward byteCount.
				DataPumpRowReader row = new DataPumpRowReader(bs);
				bytesRead += row.getLength();
				return row;
			} catch (IOException e) {
				// Iterator.next cannot throw checked exceptions, so read failures surface as a
				// RuntimeException that wraps the cause.
				throw new RuntimeException(e);
			}
		}
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
	
	/**
	 * Byte source over the shared stream that tracks its own next read position. It seeks there
	 * before each read, so seeks made on the stream between rows do not disturb row data.
	 */
	static class PositionAwareInputStreamSource extends DataPumpRowPiece.InputStreamSource
	{
		private final FSDataInputStream fsdis;
		private long expectedPosition;

		public PositionAwareInputStreamSource(FSDataInputStream fsdis) throws IOException {
			super(fsdis);
			this.fsdis = fsdis;
			// The start position is whatever the stream holds at construction, which is why
			// iterator() seeks first.
			expectedPosition = fsdis.getPos();
		}

		@Override
		public short getUb1() throws IOException
		{
			// Each read re-seeks if needed, then advances expectedPosition by the bytes consumed:
			// 1 for getUb1, 2 for getUb2 and len for slice.
			FSDataPumpReader.seek(fsdis, expectedPosition);
			short s = super.getUb1();
			expectedPosition++;
			return s;
		}

		@Override
		public int getUb2() throws IOException
		{
			FSDataPumpReader.seek(fsdis, expectedPosition);
			int i = super.getUb2();
			expectedPosition+=2;
			return i;
		}

		/*
		 * Allow reading large rows in multiple file blocks by 
		 * seeking to the new expected position before reading
		 * @see oracle.hadoop.loader.lib.DataPumpRowPiece.InputStreamSource#slice(int)
		 */
		@Override
		public ByteBuffer slice(int len) throws IOException
		{	
			FSDataPumpReader.seek(fsdis, expectedPosition);
			ByteBuffer position_aware_buffer = super.slice(len);
			expectedPosition += len;
			return position_aware_buffer;			
		}
	}

	private static void seek(FSDataInputStream fsdis, long position)
	throws IOException
	{
		// The seek is skipped when the stream already stands at the target, the common case when
		// nothing else moved it.
		if (fsdis.getPos() != position)
			fsdis.seek(position);
	}
	
	/**
	 * Diagnostic entry point that opens the given path through its FileSystem. It prints the
	 * granule count, the data length, each granule's raw offset and size, and then every row.
	 */
	public static final void main(String[] args)
	throws Exception
	{
		if (args.length != 1)
		{
			System.out.println("Need exactly 1 argument: datapump file uri");
			System.exit(-1);
		}

		Path p = new Path(args[0]);
		System.out.println(p);

		FileSystem fs = p.getFileSystem(new Configuration());
		long fileLength = fs.getFileStatus(p).getLen();
		FSDataInputStream inputStream = fs.open(p);
		
		FSDataPumpReader pump = new FSDataPumpReader(inputStream, fileLength);

		System.out.println("#granules\t" + pump.getGranuleCount());
		System.out.println("datalen\t" + pump.getDataStreamLength());
		
		System.out.println("Printing granule offset and size.....");
		for (int i=0;i<pump.getGranuleCount();i++)
			System.out.println("granule: "+i +" offset " + 
					pump.getGranuleRawOffset(i) + " size " + pump.getGranuleSize(i));
		
		System.out.println("Printing data...");
		Iterator<DataPumpRowReader> iter = pump.iterator();			
		
		// Starting at -1 makes the pre-increment number the first row 0, so metadata is reread at
		// rows 0, 100, 200 and so on, between row reads on the shared stream.
		int rows = -1;

		while (iter.hasNext())
		{
			if (++rows % 100 == 0)
				pump.getTableMetadata();

			// The position is printed before next() runs, so it shows where the stream stood after
			// the previous row.
			System.out.print(rows + "\t|" + inputStream.getPos() + "\t|");
			DataPumpRowReader dpr = iter.next();
			
			for (int col = 0; col < dpr.numCols; col++)
			{
				if (col > 0) System.out.print("\t|");
				ByteBuffer colBuf = dpr.getColumn(col);
				if (colBuf == null)
					System.out.print("NULL");
				else
					while(colBuf.hasRemaining()) 
					{
						// Each column byte is printed as a char, and anything that is not a letter
						// or digit becomes '?'.
						char c = (char)colBuf.get();
						if (!Character.isLetterOrDigit(c))
							c = '?';
						System.out.print(c);
					}
			}
			System.out.println();
		}
		
	}
}
