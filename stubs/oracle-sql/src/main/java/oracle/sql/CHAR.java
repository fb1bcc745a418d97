/*
 * Stand-in for the database vendor's JDBC class of the same name: a datum holding character
 * bytes encoded in the given character set.
 */
package oracle.sql;

public class CHAR extends Datum
{
  private final CharacterSet charset;

  public CHAR(byte[] bytes, CharacterSet charset)
  {
    super(bytes);
    this.charset = charset;
  }
}
