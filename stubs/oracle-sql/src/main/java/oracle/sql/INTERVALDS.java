/*
 * Stand-in for the database vendor's JDBC class of the same name: a datum holding the bytes of
 * a database INTERVAL DAY TO SECOND value.
 */
package oracle.sql;

public class INTERVALDS extends Datum
{
  public INTERVALDS(byte[] bytes)
  {
    super(bytes);
  }
}
