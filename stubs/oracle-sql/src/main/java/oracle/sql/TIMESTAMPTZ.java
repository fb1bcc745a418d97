/*
 * Stand-in for the database vendor's JDBC class of the same name: a datum holding the bytes of
 * a database TIMESTAMPTZ value.
 */
package oracle.sql;

public class TIMESTAMPTZ extends Datum
{
  public TIMESTAMPTZ(byte[] bytes)
  {
    super(bytes);
  }
}
