/*
 * Reads and builds the file header at the front of a dump file. getKupfHeader reads magic and
 * version, picks V1_1 or V5_1, and hands over the bytes already consumed so the constructor reads
 * only the rest; exactly getHeaderLength bytes leave the stream. Like KupdcHeader, a header keeps
 * its packed bytes in a ByteBuffer and static field descriptors chain their offsets. The file
 * header comes first, padded to whole blocks, and the direct-path stream header follows it; the
 * stream header's offsets count from the end of the padded file header. V5_1 adds a trailer flag
 * and a trailer offset: its writer puts completed copies of both headers at the end of the file,
 * stream header first, file header in the last block(s).
 */
package oracle.hadoop.loader.lib;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;

import oracle.sql.CharacterSet;

public abstract class KupfHeader
{
    private static final int V1_MAJOR_KUPFHDR = 1;
    private static final int V1_MINOR_KUPFHDR = 1;
    private static final int V5_MAJOR_KUPFHDR = 5;
    private static final int V5_MINOR_KUPFHDR = 1;

    /** Flag of V5_1: completed headers follow the payload as a trailer */
    private static final byte TRAILER_KUPFHDR = 0x01;

    private static final byte[] MAGIC_NUMBER_KUPFHDR =
        new byte[]{(byte) 0xD5, (byte) 0x7F, (byte) 0x46, (byte) 0x48};

    /**
     * Reads a header from the stream, choosing the class by its version
     * @param in
     * @return the header read
     * @throws IOException on a bad magic number or an unsupported version
     */
    public static KupfHeader getKupfHeader(DataInputStream in)
    throws IOException
    {
        // Magic and version sit at the same offsets in every version.
        byte[] bytes = new byte[V1_1.MINOR_KUPFHDR.getEnd()];
        in.readFully(bytes);
        ByteBuffer bb = ByteBuffer.wrap(bytes);

        if (!V1_1.MAGIC_KUPFHDR.equals(bb, MAGIC_NUMBER_KUPFHDR))
            throw new IOException("Invalid dump file");

        int major = V1_1.MAJOR_KUPFHDR.getUnsigned(bb);
        int minor = V1_1.MINOR_KUPFHDR.getUnsigned(bb);
        if (major == V1_MAJOR_KUPFHDR && minor == V1_MINOR_KUPFHDR)
            return new V1_1(bytes, in);
        if (major == V5_MAJOR_KUPFHDR && minor == V5_MINOR_KUPFHDR)
            return new V5_1(bytes, in);
        throw new IOException("Unsupported dump file version " + major + "." + minor);
    }

    /**
     * @return true if completed headers are stored as a trailer at the end of the file.
     */
    public boolean needsTrailer() {
        return false;
    }

    /**
     * No-op for headers that cannot carry a trailer.
     */
    public void disableTrailer() {
    }

    /**
     * @return file offset of the direct-path stream header this header goes with
     */
    public long getKupdcOffset() {
        // The stream header follows the padded file header.
        return getPaddedHeaderLength();
    }

    /**
     * Write the version-specific header to out stream
     * @param padTo8 pads the header to a full block if true
     */
    public abstract void write(DataOutputStream out, boolean padTo8)
    throws IOException;

    /**
     * @return packed size of the header, the bytes getKupfHeader consumes
     */
    public abstract int getHeaderLength();

    /**
     * @return size of the header padded to whole blocks
     */
    public long getPaddedHeaderLength() {
        return DataPumpUtils.getBlocksNeededInBytes(getHeaderLength());
    }

    public static class V1_1 extends KupfHeader
    {
        private static final ByteBufferField.ByteArray MAGIC_KUPFHDR =
            new ByteBufferField.ByteArray(0, 4);
        private static final ByteBufferField.Ub1 MAJOR_KUPFHDR =
            new ByteBufferField.Ub1(MAGIC_KUPFHDR.getEnd());
        private static final ByteBufferField.Ub1 MINOR_KUPFHDR =
            new ByteBufferField.Ub1(MAJOR_KUPFHDR.getEnd());
        private static final ByteBufferField.CharacterSetId CHARSET_KUPFHDR =
            new ByteBufferField.CharacterSetId(MINOR_KUPFHDR.getEnd());
        /** creation time in milliseconds since 1970-01-01 UTC */
        private static final ByteBufferField.Ub8 CREATED_KUPFHDR =
            new ByteBufferField.Ub8(CHARSET_KUPFHDR.getEnd());
        /** bytes from the stream header to the end of the granule directory */
        private static final ByteBufferField.Ub8 TABLEDATALEN_KUPFHDR =
            new ByteBufferField.Ub8(CREATED_KUPFHDR.getEnd());
        private static final ByteBufferField.Oratext PLATFORM_KUPFHDR =
            new ByteBufferField.Oratext(TABLEDATALEN_KUPFHDR.getEnd(), 64);
        private static final ByteBufferField.Oratext LANGUAGE_KUPFHDR =
            new ByteBufferField.Oratext(PLATFORM_KUPFHDR.getEnd(), 64);
        private static final ByteBufferField.Oratext JOBVERSION_KUPFHDR =
            new ByteBufferField.Oratext(LANGUAGE_KUPFHDR.getEnd(), 32);
        /** banner of the program that wrote the file */
        private static final ByteBufferField.Oratext GRIN_KUPFHDR =
            new ByteBufferField.Oratext(JOBVERSION_KUPFHDR.getEnd(), 128);

        private static final int V1_PACKED_LEN_KUPFHDR = GRIN_KUPFHDR.getEnd();

        protected final ByteBuffer bb;

        /**
         * Reads the rest of a header whose first temp.length bytes getKupfHeader has already read
         * and checked.
         */
        public V1_1(final byte[] temp, DataInputStream in)
        throws IOException
        {
            byte[] bytes = Arrays.copyOf(temp, getHeaderLength());
            in.readFully(bytes, temp.length, bytes.length - temp.length);
            bb = ByteBuffer.wrap(bytes);
        }

        /**
         * Builds a header for writing.
         * @param kupdcHdr stream header whose lengths give the table data length
         */
        public V1_1(final CharacterSet charset, final Calendar createDate,
                final KupdcHeader kupdcHdr, final String platform,
                final String langName, final String jobVer)
        {
            bb = ByteBuffer.allocate(getHeaderLength());
            MAGIC_KUPFHDR.set(bb, MAGIC_NUMBER_KUPFHDR);
            MAJOR_KUPFHDR.set(bb, (byte) getMajorVersion());
            MINOR_KUPFHDR.set(bb, (byte) getMinorVersion());
            int charsetId = charset.getOracleId();
            CHARSET_KUPFHDR.set(bb, charsetId);
            CREATED_KUPFHDR.set(bb, createDate.getTimeInMillis());
            setTableDataLen(kupdcHdr);
            PLATFORM_KUPFHDR.set(bb, charsetId, platform);
            LANGUAGE_KUPFHDR.set(bb, charsetId, langName);
            JOBVERSION_KUPFHDR.set(bb, charsetId, jobVer);
        }

        /**
         * Records the length of the table data, from the stream header to the end of its granule
         * directory.
         */
        public void setTableDataLen(final KupdcHeader kupdcHdr)
        {
            TABLEDATALEN_KUPFHDR.set(bb,
                kupdcHdr.getGranDirStart() + kupdcHdr.getGranDirLen());
        }

        /**
         * @param banner names the program that wrote the file
         */
        public void setGrinField(final String banner)
        {
            GRIN_KUPFHDR.set(bb, CHARSET_KUPFHDR.get(bb), banner);
        }

        @Override
        public void write(DataOutputStream out, boolean padTo8)
        throws IOException
        {
            out.write(bb.array());
            if (padTo8)
            {
                long headerPadding = DataPumpUtils.getBlockPaddingNeeded(getHeaderLength());
                for (long i = 0; i < headerPadding; i++)
                    out.writeByte(0);
            }
        }

        protected int getMajorVersion()
        {
            return V1_MAJOR_KUPFHDR;
        }

        protected int getMinorVersion()
        {
            return V1_MINOR_KUPFHDR;
        }

        @Override
        public int getHeaderLength()
        {
            return V1_PACKED_LEN_KUPFHDR;
        }
    }

    /**
     * Version 5.1 header, which may be followed by a trailer. Its fields follow those of V1_1.
     */
    public static class V5_1 extends V1_1
    {
        private static final ByteBufferField.Ub1 FLAGS_KUPFHDR =
            new ByteBufferField.Ub1(V1_1.V1_PACKED_LEN_KUPFHDR);
        /** offset of the trailer from the end of the padded file header; 0 if none is known */
        private static final ByteBufferField.Ub8 TRAILEROFFSET_KUPFHDR =
            new ByteBufferField.Ub8(FLAGS_KUPFHDR.getEnd());

        private static final int V5_PACKED_LEN_KUPFHDR = TRAILEROFFSET_KUPFHDR.getEnd();

        public V5_1(final byte[] temp, DataInputStream in)
        throws IOException
        {
            super(temp, in);
        }

        /**
         * Builds a header for writing, marked as followed by a trailer.
         */
        public V5_1(final CharacterSet charset, final Calendar createDate,
                final KupdcHeader kupdcHdr, final String platform,
                final String langName, final String jobVer)
        {
            super(charset, createDate, kupdcHdr, platform, langName, jobVer);
            FLAGS_KUPFHDR.set(bb, TRAILER_KUPFHDR);
        }

        /**
         * @param offset where the trailer starts, counted from the end of the padded file header
         */
        public void setTblTrailerOffset(final long offset)
        {
            TRAILEROFFSET_KUPFHDR.set(bb, offset);
        }

        @Override
        public boolean needsTrailer()
        {
            return (FLAGS_KUPFHDR.getByte(bb) & TRAILER_KUPFHDR) != 0;
        }

        /**
         * Makes this a header that is followed by its stream header, as in a headers-first file.
         */
        @Override
        public void disableTrailer()
        {
            FLAGS_KUPFHDR.set(bb, (byte) (FLAGS_KUPFHDR.getByte(bb) & ~TRAILER_KUPFHDR));
            TRAILEROFFSET_KUPFHDR.set(bb, 0);
        }

        /**
         * A trailer copy points at the trailing stream header; otherwise the stream header follows
         * the padded file header.
         */
        @Override
        public long getKupdcOffset()
        {
            return getPaddedHeaderLength() + TRAILEROFFSET_KUPFHDR.get(bb);
        }

        @Override
        protected int getMajorVersion()
        {
            return V5_MAJOR_KUPFHDR;
        }

        @Override
        protected int getMinorVersion()
        {
            return V5_MINOR_KUPFHDR;
        }

        @Override
        public int getHeaderLength()
        {
            return V5_PACKED_LEN_KUPFHDR;
        }
    }
}
