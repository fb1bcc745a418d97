/*
 * Stand-in for the database vendor's JDBC class of the same name. The bytes are the database's
 * sortable form of an IEEE float: big-endian, with the sign bit flipped when it is clear and
 * every bit inverted when it is set, so 1.0f is BF 80 00 00.
 */
package oracle.sql;

public class BINARY_FLOAT extends Datum
{
  public BINARY_FLOAT(float f)
  {
    super(encode(Float.floatToIntBits(f)));
  }

  public BINARY_FLOAT(byte[] bytes)
  {
    super(bytes);
  }

  public String stringValue()
  {
    byte[] b = shareBytes();
    int bits = 0;
    for (int i = 0; i < 4; i++)
      bits = (bits << 8) | (b[i] & 0xFF);
    bits = (bits < 0) ? (bits ^ 0x80000000) : ~bits;
    return Float.toString(Float.intBitsToFloat(bits));
  }

  private static byte[] encode(int bits)
  {
    bits = (bits < 0) ? ~bits : (bits ^ 0x80000000);
    byte[] b = new byte[4];
    for (int i = 3; i >= 0; i--, bits >>>= 8)
      b[i] = (byte)bits;
    return b;
  }
}
