/*
 * Descriptors of fixed-size fields in a packed header held in a ByteBuffer. A descriptor knows
 * only its offset and size; values are read and written at absolute positions, big-endian, so a
 * buffer's position is never moved. Each header chains its descriptors, starting each one at the
 * getEnd of the one before.
 */
package oracle.hadoop.loader.lib;

import java.nio.ByteBuffer;

import oracle.sql.CharacterSet;

public abstract class ByteBufferField
{
    protected final int offset;
    protected final int length;

    protected ByteBufferField(final int offset, final int length)
    {
        this.offset = offset;
        this.length = length;
    }

    /**
     * @return the offset just past this field, where the next field starts
     */
    public int getEnd()
    {
        return offset + length;
    }

    /**
     * A run of raw bytes, such as a magic number.
     */
    public static class ByteArray extends ByteBufferField
    {
        public ByteArray(final int offset, final int length)
        {
            super(offset, length);
        }

        /**
         * @return true if the field holds exactly the bytes of value
         */
        public boolean equals(final ByteBuffer bb, final byte[] value)
        {
            if (value.length != length)
                return false;
            for (int i = 0; i < length; i++)
                if (bb.get(offset + i) != value[i])
                    return false;
            return true;
        }

        public void set(final ByteBuffer bb, final byte[] value)
        {
            if (value.length != length)
                throw new IllegalArgumentException("expected " + length + " bytes");
            for (int i = 0; i < length; i++)
                bb.put(offset + i, value[i]);
        }
    }

    /**
     * One unsigned byte.
     */
    public static class Ub1 extends ByteBufferField
    {
        public Ub1(final int offset)
        {
            super(offset, 1);
        }

        public int getUnsigned(final ByteBuffer bb)
        {
            return bb.get(offset) & 0xFF;
        }

        public byte getByte(final ByteBuffer bb)
        {
            return bb.get(offset);
        }

        public void set(final ByteBuffer bb, final byte value)
        {
            bb.put(offset, value);
        }
    }

    /**
     * Eight bytes holding a long.
     */
    public static class Ub8 extends ByteBufferField
    {
        public Ub8(final int offset)
        {
            super(offset, 8);
        }

        public long get(final ByteBuffer bb)
        {
            return bb.getLong(offset);
        }

        public void set(final ByteBuffer bb, final long value)
        {
            bb.putLong(offset, value);
        }
    }

    /**
     * Two bytes holding an unsigned character set id.
     */
    public static class CharacterSetId extends ByteBufferField
    {
        public CharacterSetId(final int offset)
        {
            super(offset, 2);
        }

        public int get(final ByteBuffer bb)
        {
            return bb.getShort(offset) & 0xFFFF;
        }

        public void set(final ByteBuffer bb, final int charsetId)
        {
            bb.putShort(offset, (short) charsetId);
        }
    }

    /**
     * Text in a database character set, in a field of fixed size. Shorter text is followed by
     * zero bytes, and reading stops at the first zero byte.
     */
    public static class Oratext extends ByteBufferField
    {
        public Oratext(final int offset, final int length)
        {
            super(offset, length);
        }

        public String get(final ByteBuffer bb, final int charsetId)
        {
            byte[] bytes = new byte[length];
            int len = 0;
            while (len < length && bb.get(offset + len) != 0)
            {
                bytes[len] = bb.get(offset + len);
                len++;
            }
            return CharacterSet.make(charsetId).toStringWithReplacement(bytes, 0, len);
        }

        /**
         * Encodes text in the character set; bytes beyond the field's size are dropped, and the
         * rest of the field is zeroed.
         */
        public void set(final ByteBuffer bb, final int charsetId, final String text)
        {
            byte[] bytes = CharacterSet.make(charsetId).convertWithReplacement(text);
            for (int i = 0; i < length; i++)
                bb.put(offset + i, i < bytes.length ? bytes[i] : 0);
        }
    }
}
