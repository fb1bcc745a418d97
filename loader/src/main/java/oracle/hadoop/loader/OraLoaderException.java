/*
 * Checked exception of the loader: pairs a CODE category with message text looked up by
 * OraLoaderMessage from a message id and format arguments; the second constructor also keeps the
 * underlying cause.
 */
package oracle.hadoop.loader;

import oracle.hadoop.loader.messages.OraLoaderMessage;

public final class OraLoaderException extends Exception {

  private final CODE code;

  public enum CODE {
    PARSE_ERROR,
    PARSE_ERROR_CONSTRAINT,
    PARSE_ERROR_UNSUPPORTED_TYPE,
    INTERNAL
  };

  public OraLoaderException(CODE code, OraLoaderMessage.MSG msgid, Object ... args) {
    super(OraLoaderMessage.getString(msgid, args));
    this.code = code;
  }

  public OraLoaderException(CODE code, Throwable throwable,
      OraLoaderMessage.MSG msgid, Object ... args) {
    super(OraLoaderMessage.getString(msgid, args), throwable);
    this.code = code;
  }

  public CODE getCode() {
    return code;
  }
}
