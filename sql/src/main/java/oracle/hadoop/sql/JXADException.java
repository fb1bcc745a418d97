/*
 * Checked exception that pairs a CODE category with message text looked up by HSqlMessage from a
 * message id and format arguments; the second constructor also keeps the underlying cause.
 */
package oracle.hadoop.sql;

import oracle.hadoop.sql.messages.HSqlMessage;

public final class JXADException extends Exception {

  private final CODE code;

  public enum CODE {
    CONFIG,
    XADDOC,
    IO_ERROR,
    INTERNAL,
    WRAPPED
  };

  public JXADException(CODE code, HSqlMessage.MSG msgid, Object ... args) {
    super(HSqlMessage.getString(msgid, args));
    this.code = code;
  } 

  public JXADException(CODE code, Throwable throwable,
      HSqlMessage.MSG msgid, Object ... args) {
    super(HSqlMessage.getString(msgid, args), throwable);
    this.code = code;
  }

  public CODE getCode(){
	  return code;
  }
}
