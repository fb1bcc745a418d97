/*
 * Stand-in for the database vendor's JDBC class of the same name: the common base of the
 * datums, holding the value's bytes in the database's own encoding.
 */
package oracle.sql;

public abstract class Datum
{
  private final byte[] bytes;

  protected Datum(byte[] bytes)
  {
    this.bytes = bytes;
  }

  /**
   * The datum's bytes themselves, not a copy.
   */
  public byte[] shareBytes()
  {
    return bytes;
  }
}
