/*
 * Stand-in for the database vendor's JDBC class of the same name. The bytes are the database's
 * sortable form of an IEEE double: big-endian, with the sign bit flipped when it is clear and
 * every bit inverted when it is set, so 1.0 is BF F0 00 00 00 00 00 00.
 */
package oracle.sql;

public class BINARY_DOUBLE extends Datum
{
  public BINARY_DOUBLE(double d)
  {
    super(encode(Double.doubleToLongBits(d)));
  }

  public BINARY_DOUBLE(byte[] bytes)
  {
    super(bytes);
  }

  public String stringValue()
  {
    byte[] b = shareBytes();
    long bits = 0;
    for (int i = 0; i < 8; i++)
      bits = (bits << 8) | (b[i] & 0xFF);
    bits = (bits < 0) ? (bits ^ Long.MIN_VALUE) : ~bits;
    return Double.toString(Double.longBitsToDouble(bits));
  }

  private static byte[] encode(long bits)
  {
    bits = (bits < 0) ? ~bits : (bits ^ Long.MIN_VALUE);
    byte[] b = new byte[8];
    for (int i = 7; i >= 0; i--, bits >>>= 8)
      b[i] = (byte)bits;
    return b;
  }
}
