/*
 * Stand-in for the database vendor's JDBC class of the same name. Each supported database
 * character set ID is mapped to its java.nio Charset, which does the conversions: 1 US7ASCII,
 * 31 WE8ISO8859P1, 873 AL32UTF8 (UTF-8) and 2000 AL16UTF16 (UTF-16 big-endian). Any other ID
 * gives US7ASCII, whose getOracleId then differs from the ID asked for.
 */
package oracle.sql;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

public class CharacterSet
{
  private final int id;
  private final String name;
  private final Charset charset;

  private CharacterSet(int id, String name, Charset charset)
  {
    this.id = id;
    this.name = name;
    this.charset = charset;
  }

  public static CharacterSet make(int id)
  {
    switch (id)
    {
      case 31:   return new CharacterSet(id, "WE8ISO8859P1", StandardCharsets.ISO_8859_1);
      case 873:  return new CharacterSet(id, "AL32UTF8", StandardCharsets.UTF_8);
      case 2000: return new CharacterSet(id, "AL16UTF16", StandardCharsets.UTF_16BE);
      default:   return new CharacterSet(1, "US7ASCII", StandardCharsets.US_ASCII);
    }
  }

  public int getOracleId()
  {
    return id;
  }

  /**
   * Encodes str, failing on any character this set cannot hold.
   */
  public byte[] convert(String str) throws SQLException
  {
    try
    {
      ByteBuffer buf = charset.newEncoder().encode(CharBuffer.wrap(str));
      byte[] bytes = new byte[buf.remaining()];
      buf.get(bytes);
      return bytes;
    }
    catch (CharacterCodingException e)
    {
      throw new SQLException("Cannot convert to " + name + ": " + e, e);
    }
  }

  /**
   * Transcodes len bytes at off, encoded in from, into this set; fails on bytes that are not
   * valid in from and on characters this set cannot hold.
   */
  public byte[] convert(CharacterSet from, byte[] bytes, int off, int len) throws SQLException
  {
    try
    {
      return convert(from.charset.newDecoder().decode(ByteBuffer.wrap(bytes, off, len)).toString());
    }
    catch (CharacterCodingException e)
    {
      throw new SQLException("Invalid " + from.name + " bytes: " + e, e);
    }
  }

  /**
   * Encodes str, replacing characters this set cannot hold.
   */
  public byte[] convertWithReplacement(String str)
  {
    return str.getBytes(charset);
  }

  /**
   * Decodes len bytes at off, replacing bytes that are not valid in this set.
   */
  public String toStringWithReplacement(byte[] bytes, int off, int len)
  {
    return new String(bytes, off, len, charset);
  }

  @Override
  public String toString()
  {
    return name;
  }
}
