/*
 * Checked exception of the XCat catalog classes. Its message is built once from the ErrorType's
 * code and text, an optional detail, and, when the ErrorType asks for it, the messages of the
 * causing exceptions. The constructors without an ErrorType report ERROR_INTERNAL_EXCEPTION with
 * the given text as the detail.
 */
package oracle.hadoop.sql.xcat.common;

public class XCatException extends Exception {

  private static final long serialVersionUID = 1L;

  public XCatException(ErrorType errorType) {
    this(errorType, null, null);
  }

  public XCatException(ErrorType errorType, Throwable cause) {
    this(errorType, null, cause);
  }

  public XCatException(ErrorType errorType, String detail) {
    this(errorType, detail, null);
  }

  public XCatException(String detail) {
    this(ErrorType.ERROR_INTERNAL_EXCEPTION, detail, null);
  }

  public XCatException(String detail, Throwable cause) {
    this(ErrorType.ERROR_INTERNAL_EXCEPTION, detail, cause);
  }

  private XCatException(ErrorType errorType, String detail, Throwable cause) {
    super(buildMessage(errorType, detail, cause), cause);
  }

  // For example, (ERROR_SYNTAX_FIELDS, "a int") gives "XCAT-2003: Error parsing fields: a int". The
  // cause's message follows after "; caused by: "; a wrapped XCatException already carries its own
  // causes in its message.
  private static String buildMessage(ErrorType errorType, String detail, Throwable cause) {
    StringBuilder msg = new StringBuilder(128);
    msg.append("XCAT-").append(errorType.getErrorCode())
       .append(": ").append(errorType.getErrorMessage().trim());
    if (detail != null) {
      msg.append(": ").append(detail);
    }
    if (errorType.appendCauseMessage() && cause != null && cause.getMessage() != null) {
      msg.append("; caused by: ").append(cause.getMessage());
    }
    return msg.toString();
  }
}
