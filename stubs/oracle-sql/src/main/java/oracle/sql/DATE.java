/*
 * Stand-in for the database vendor's JDBC class of the same name: a datum holding the bytes of
 * a database DATE value.
 */
package oracle.sql;

public class DATE extends Datum
{
  public DATE(byte[] bytes)
  {
    super(bytes);
  }
}
