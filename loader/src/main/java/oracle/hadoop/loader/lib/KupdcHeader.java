/*
 * Reads and builds the direct-path stream header of a dump file. getKupdcHeader reads just far
 * enough to see the version byte, picks V10 or V11, and hands over the bytes already consumed so
 * the constructor reads only the rest. A header keeps its packed bytes in a ByteBuffer, and static
 * field descriptors read and write values at offsets chained from each previous field's end. The
 * second constructor builds a header for writing, laying out metadata, data stream and granule
 * directory one after another. V11 adds the trailer flag and lets it be read or cleared.
 */
package oracle.hadoop.loader.lib;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class KupdcHeader
{
    // CmpStream: the data stream is compressed
    // EncStream: the data stream is encrypted
    // HdPtl: the header is followed by a trailer

    private static final short V10_VERS_KUPDCHDR = 10;
    private static final short V11_VERS_KUPDCHDR = 11;
    private static final short V20_VERS_KUPDCHDR = 20;
    
    public static final byte HDRMETA_RD_KUPDCHDR     = 0x01;
    public static final byte SEQ_FILE_FLAGS_KUPDCHDR = 0x02;
    public static final byte CMPSTREAM_KUPDCHDR      = 0x04;
    public static final byte ENCSTREAM_KUPDCHDR      = 0x08;
    public static final byte HDPTL_KUPDCHDR          = 0x10;
      
    
    /**
     * Reads a header from the stream, choosing the class by its version
     * @param in
     * @return the header read
     * @throws IOException
     */
    public static KupdcHeader getKupdcHeader(DataInputStream in)
    throws IOException
    {
        // Only the bytes up to the end of V10's version field are read, so every version must keep
        // magic and version at the same offsets.
        byte[] bytes = new byte[V10.VERSION_KUPDCHDR.getEnd()];
        in.readFully(bytes);
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        
        switch (V10.VERSION_KUPDCHDR.getUnsigned(bb))
        {
        // The prefix bytes are passed on because they have already left the stream.
        case V10_VERS_KUPDCHDR: return new V10(bytes, in);
        case V11_VERS_KUPDCHDR: return new V11(bytes, in);
        // Version 20 is recognized but rejected with its own message.
        case V20_VERS_KUPDCHDR:
            throw new IOException("Unsupported dump file version");
        default:
            throw new IOException("Invalid dump file or unsupported version");
        }  
    }

    
    
    /**
     * @return Metadata Start Block Offset
     */
    public abstract long getMetaDataStart();
    /**
     * @return Metadata Length
     */
    public abstract long getMetaDataLen();
    /**
     * @return data stream start byte
     */
    public abstract long getDataStreamStart();
    /**
     * @return data stream length
     */
    public abstract long getDataStreamLen();
    
    /**
     * @return granule directory start byte 
     */
    public abstract long getGranDirStart();
    /**
     * @return granule directory length  
     */
    public abstract long getGranDirLen(); 
    
    /**
     * @return KupdcHeader flags 
     * */
    public abstract byte getFlags();
    
    /**
     * @return true if the header is followed by a trailer.
     */
    public boolean needsTrailer() {
        // Base and V10 headers never report a trailer; only V11 reads the flag.
        return false;
    }
    
    /**
     * No-op for headers that cannot carry a trailer.
     */
    public void disableTrailer() {
    }
    
    /**
     * Write the version-specific header to out stream
     * @param padTo8 pads the header to a full block if true
     */
    public abstract void write(DataOutputStream out, boolean padTo8)
    throws IOException;
    
    /**
     * Returns Original Size of Kupdc header
     * @return int size of header
     */
    public abstract int getHeaderLength();
    
    /**
     * Derived from getHeaderLength
     * @return Size of kupdc header
     */
    public long getPaddedHeaderLength() {
        // V10's writing constructor uses this same value as the metadata start.
        return DataPumpUtils.getBlocksNeededInBytes(getHeaderLength());
    }
    
    public static class V10 extends KupdcHeader
    {        
        /**
         * Descriptors are laid end to end, each starting at the getEnd of the one before.
         * Inserting or resizing a field therefore shifts every later offset and
         * V10_PACKED_LEN_KUPDCHDR with them.
         */
        private static final ByteBufferField.ByteArray MAGIC_KUPDCHDR = 
            new ByteBufferField.ByteArray(0, 4);
        private static final ByteBufferField.Ub1 VERSION_KUPDCHDR =
            new ByteBufferField.Ub1(MAGIC_KUPDCHDR.getEnd());
        private static final ByteBufferField.Ub1 FLAGS_KUPDCHDR = 
            new ByteBufferField.Ub1(VERSION_KUPDCHDR.getEnd());
        private static final ByteBufferField.Ub8 METADATALEN_KUPDCHDR = 
            new ByteBufferField.Ub8(FLAGS_KUPDCHDR.getEnd());
        private static final ByteBufferField.Ub8 METADATASTART_KUPDCHDR =
            new ByteBufferField.Ub8(METADATALEN_KUPDCHDR.getEnd());
        private static final ByteBufferField.Ub8 DATASTREAMLEN_KUPDCHDR =
            new ByteBufferField.Ub8(METADATASTART_KUPDCHDR.getEnd());
        private static final ByteBufferField.Ub8 DATASTREAMSTART_KUPDCHDR =
            new ByteBufferField.Ub8(DATASTREAMLEN_KUPDCHDR.getEnd());
        private static final ByteBufferField.Ub8 GRANDIRLEN_KUPDCHDR =
            new ByteBufferField.Ub8(DATASTREAMSTART_KUPDCHDR.getEnd());
        private static final ByteBufferField.Ub8 GRANDIRSTART_KUPDCHDR =
            new ByteBufferField.Ub8(GRANDIRLEN_KUPDCHDR.getEnd());
        
        /**
         * Ends at the last field's end. getHeaderLength returns it, and both constructors size the
         * buffer with it.
         */
        private static final int V10_PACKED_LEN_KUPDCHDR = 
            GRANDIRSTART_KUPDCHDR.getEnd();
        
        /**
         * Backing store for every field read and write; write emits its array as is.
         */
        private final ByteBuffer bb;

        private static final byte[] MAGIC_NUMBER_KUPDCHDR = 
            new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0x24, (byte) 0x24};
         
        public V10(final byte[] temp, DataInputStream in)
        throws IOException
        {
            byte[] bytes = new byte[getHeaderLength()];
            
            /* Bytes already read are copied from the input array */
            
            int temp_offset = 0;
            if (temp != null)
            {
                // At most the header length is copied from the prefix. A null prefix means the
                // whole header is read from in.
                temp_offset = Math.min(temp.length, bytes.length);
                System.arraycopy(temp, 0, bytes, 0, temp_offset);
            }
            
            if (temp_offset < bytes.length)
            {
                in.readFully(bytes, temp_offset, bytes.length - temp_offset);
            }
            
            bb = ByteBuffer.wrap(bytes);
            
            if (!MAGIC_KUPDCHDR.equals(bb, MAGIC_NUMBER_KUPDCHDR))
                throw new IOException("Invalid dump file");
    
            // getVersion is dispatched to the actual class, so a V11 object must hold version 11
            // and a V10 object version 10.
            if (VERSION_KUPDCHDR.getUnsigned(bb) != getVersion())
                throw new IOException("Invalid version");
    
            // Compressed or encrypted streams are rejected here with an unchecked exception, so a
            // header read from a stream never carries either flag.
            checkFlags();
        }
        
        public V10(final long metaDataLen, final long dataStreamLen, 
                final long granDirLen)
        {           
            /* Metadata starts after the block-padded header; data stream
             * and granule directory follow, each 8-byte aligned */
            
            long metaRawStart = getHeaderLength();
            metaRawStart = DataPumpUtils.getBlocksNeededInBytes(metaRawStart);
            // With metadata at 512 and metaDataLen 13, the metadata ends at 525 and the data
            // stream starts at 528. A 100-byte stream then ends at 628, and the directory starts
            // at 632.
            long datRawStart = DataPumpUtils.roundUp8(metaRawStart + metaDataLen);
            long granDirStart = DataPumpUtils.roundUp8(datRawStart + dataStreamLen);
            
            // allocate gives a zero-filled buffer, so flags start at 0 and a V10 built here
            // carries no flags.
            bb = ByteBuffer.allocate(getHeaderLength());
            MAGIC_KUPDCHDR.set(bb, MAGIC_NUMBER_KUPDCHDR);
            VERSION_KUPDCHDR.set(bb, (byte)getVersion()); 
            METADATALEN_KUPDCHDR.set(bb, metaDataLen);
            METADATASTART_KUPDCHDR.set(bb, metaRawStart);
            DATASTREAMLEN_KUPDCHDR.set(bb, dataStreamLen);
            DATASTREAMSTART_KUPDCHDR.set(bb, datRawStart);
            GRANDIRLEN_KUPDCHDR.set(bb, granDirLen);
            GRANDIRSTART_KUPDCHDR.set(bb, granDirStart);
            
        }
        
        @Override
        public void write(DataOutputStream out, boolean padTo8)
        throws IOException
        {
            // The whole packed header goes out first; when padTo8 is set, zero bytes follow up to
            // the length DataPumpUtils computes.
            out.write(bb.array()); 
            if (padTo8)
            {
                long headerPadding = DataPumpUtils.getBlockPaddingNeeded(getHeaderLength());
                for (long i = 0; i < headerPadding; i++)
                    out.writeByte(0);
            }
        }
        
        /**
         * Called by the reading constructor; the writing constructor does not check flags.
         */
        protected void checkFlags()
        {
            byte flags = getFlags();
            if ((flags & CMPSTREAM_KUPDCHDR) != 0)
                throw new UnsupportedOperationException("Compression not supported");
            if ((flags & ENCSTREAM_KUPDCHDR) != 0)
                throw new UnsupportedOperationException("Encryption not supported");
        }
        

        public byte getFlags() {
            return FLAGS_KUPDCHDR.getByte(bb);
        }
        
        /**
         * @param flags byte to overwrite the flag field
         */
        protected void setFlags(final byte flags) {
            FLAGS_KUPDCHDR.set(bb, flags);
        }
        
        /**
         * @param flag use the corresponding static constants
         */
        protected void setFlag(final byte flag) {
            // The OR runs in int and is cast back to a byte, leaving other bits as they were.
            this.setFlags((byte) (getFlags() | flag));
        }

        protected void clearFlag(final byte flag) {
            // ~flag widens to an int with every other bit set, so the AND clears only flag's bits;
            // flags 0x14 with clearFlag(0x10) give 0x04.
            this.setFlags((byte) (getFlags() & (~flag)));
        }

        public long getMetaDataStart() {
            return METADATASTART_KUPDCHDR.get(bb);
        }

        public long getMetaDataLen() {
            return METADATALEN_KUPDCHDR.get(bb);
        }

        /**
         * Changing the length does not move the data stream or directory starts already computed
         * by the constructor.
         */
        public void setMetaDataLen(final long metaDataLen) {
            METADATALEN_KUPDCHDR.set(bb, metaDataLen);
        }

        public long getDataStreamStart() {
            return DATASTREAMSTART_KUPDCHDR.get(bb);
        }

        public long getDataStreamLen() {
            return DATASTREAMLEN_KUPDCHDR.get(bb);
        }

        public long getGranDirStart() {
            return GRANDIRSTART_KUPDCHDR.get(bb);
        }

        public long getGranDirLen() {
            return GRANDIRLEN_KUPDCHDR.get(bb);
        }
        
        /**
         * Each of these three passes a section's end, start plus length, to
         * DataPumpUtils.get8Padding.
         */
        public int getMetaData8Padding() {
            return DataPumpUtils.get8Padding(getMetaDataStart() + getMetaDataLen()); 
        }

        public int getDataStream8Padding() {
            return DataPumpUtils.get8Padding(getDataStreamStart() + getDataStreamLen());
        }

        public int getGranDir8Padding() {
            return DataPumpUtils.get8Padding(getGranDirStart() + getGranDirLen());
        }
        
        /**
         * Get the version of this header.  One of {@code V10_VERS_KUPDCHDR} or
         * {@code V11_VERS_KUPDCHDR}.
         */
        public int getVersion()
        {
            // Used by the reading constructor to check the version byte and by the writing
            // constructor to store it.
            return V10_VERS_KUPDCHDR;
        }

        @Override
        public int getHeaderLength()
        {
            return V10_PACKED_LEN_KUPDCHDR;
        }
    }
    
    /**
     * Version 11 header, which may be followed by a trailer.
     */
    public static class V11 extends V10
    {
        /**
         * The version byte must be 11, and the trailer flag comes from the file bytes rather than
         * being set here.
         */
        public V11(final byte[] temp, DataInputStream in)
                throws IOException
        {
            super(temp, in);
        }

        public V11(final long metaDataLen, final long dataStreamLen,
                final long granDirLen)
        {
            super(metaDataLen, dataStreamLen, granDirLen);
            // marks the header as followed by a trailer
            setFlag(HDPTL_KUPDCHDR);
        }
        
        /**
         * With all lengths zero, the metadata, data stream and directory all start at the padded
         * header length rounded up to 8.
         */
        public V11()
        {
            super(0, 0, 0);
            // marks the header as followed by a trailer
            setFlag(HDPTL_KUPDCHDR);
        }

        public int getVersion()
        {
            return V11_VERS_KUPDCHDR;
        }
        
        public boolean needsTrailer() {
            // The flag byte decides, so this works both for headers read from a file and for
            // headers built here.
            return (getFlags() & HDPTL_KUPDCHDR) != 0;
        }
        
        public void disableTrailer() {
            // Only the trailer bit is cleared; the other flag bits keep their values.
            clearFlag(HDPTL_KUPDCHDR);
        }
    }

}
