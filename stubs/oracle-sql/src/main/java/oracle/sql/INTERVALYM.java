/*
 * Stand-in for the database vendor's JDBC class of the same name: a datum holding the bytes of
 * a database INTERVAL YEAR TO MONTH value.
 */
package oracle.sql;

public class INTERVALYM extends Datum
{
  public INTERVALYM(byte[] bytes)
  {
    super(bytes);
  }
}
