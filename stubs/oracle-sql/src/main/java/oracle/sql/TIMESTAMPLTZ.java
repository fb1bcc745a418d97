/*
 * Stand-in for the database vendor's JDBC class of the same name: a datum holding the bytes of
 * a database TIMESTAMPLTZ value.
 */
package oracle.sql;

public class TIMESTAMPLTZ extends Datum
{
  public TIMESTAMPLTZ(byte[] bytes)
  {
    super(bytes);
  }
}
