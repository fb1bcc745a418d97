/*
 * Stand-in for the database vendor's JDBC class of the same name: a datum holding the bytes of
 * a database RAW value.
 */
package oracle.sql;

public class RAW extends Datum
{
  public RAW(byte[] bytes)
  {
    super(bytes);
  }
}
