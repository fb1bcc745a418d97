/*
 * Stand-in for the database vendor's JDBC class of the same name: a datum holding the bytes of
 * a database NUMBER value.
 */
package oracle.sql;

public class NUMBER extends Datum
{
  public NUMBER(byte[] bytes)
  {
    super(bytes);
  }
}
