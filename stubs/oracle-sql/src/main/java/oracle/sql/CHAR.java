/*
 * Stand-in for the database vendor's JDBC class of the same name: a datum holding character
 * bytes. No caller asks for their character set, so it is not kept.
 */
package oracle.sql;

public class CHAR extends Datum
{
  public CHAR(byte[] bytes, CharacterSet charset)
  {
    super(bytes);
  }
}
