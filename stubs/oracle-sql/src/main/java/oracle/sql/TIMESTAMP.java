/*
 * Stand-in for the database vendor's JDBC class of the same name: a datum holding the bytes of
 * a database TIMESTAMP value.
 */
package oracle.sql;

public class TIMESTAMP extends Datum
{
  public TIMESTAMP(byte[] bytes)
  {
    super(bytes);
  }
}
