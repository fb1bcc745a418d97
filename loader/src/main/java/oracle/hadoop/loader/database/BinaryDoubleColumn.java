/*
 * Converts one input field into the byte encoding of a BINARY_DOUBLE and turns those bytes back
 * into text or a BINARY_DOUBLE datum. parse widens numbers, booleans and BigDecimals to double and
 * parses trimmed text. Blank text and NULL both give a null value. Every failure, including a
 * malformed number, goes to handleException.
 */
package oracle.hadoop.loader.database;

import oracle.hadoop.loader.InputField;
import oracle.hadoop.loader.OraLoaderException;
import oracle.hadoop.loader.messages.OraLoaderMessage;
import oracle.sql.BINARY_DOUBLE;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BinaryDoubleColumn extends DBColumn
{
  private static final Log LOG = LogFactory.getLog(BinaryDoubleColumn.class);

  // 8 bytes for binary_double
  public static final int  SIZE_BINARY_DOUBLE = 8;

  protected BinaryDoubleColumn(DBContext context, IColumn column)
  {
    super(context, column);
  }

  @Override
  void parse(InputField field) throws OraLoaderException
  {
    try
    {
      switch (field.getType())
      {
        case TEXT:
          String textStr = field.getText().toString().trim();
          // Trimming comes before the emptiness test, so text made only of whitespace also loads
          // as null.
          if (textStr.length() == 0)
          {
            value = null;
            return;
          }

          // A malformed string such as "1,5" makes parseDouble throw NumberFormatException, which
          // the catch below routes to handleException.
          value = new BINARY_DOUBLE(Double.parseDouble(textStr)).shareBytes();
          return;

        case STRING:
          String strStr = field.getTrimmedString();
          if (strStr.length() == 0)
          {
            value = null;
            return;
          }

          value = new BINARY_DOUBLE(Double.parseDouble(strStr)).shareBytes();
          return;

        case FLOAT:
        case DOUBLE:
        case LONG:
        case INTEGER:
        case SHORT:
        case BYTE:
          // Widening through Number.doubleValue can lose precision for large LONG values:
          // 9007199254740993 (2^53 + 1) becomes 9007199254740992.
          value = new BINARY_DOUBLE(field.getNumber().doubleValue()).shareBytes();
          return;

        case BOOLEAN:
          value = new BINARY_DOUBLE(field.getBoolean() ? 1.0 : 0.0).shareBytes();
          return;

        case BIGDECIMAL:
          // BigDecimal.doubleValue rounds away digits a double cannot hold, and values past the
          // double range become infinity.
          value = new BINARY_DOUBLE(field.getBigDecimal().doubleValue()).shareBytes();
          return;

        case NULL:
           value = null;
           return;

        case ERROR:
          handleError(field);
          return;  // Error.

        default:
          String msg = (BinaryDoubleColumn.class.getSimpleName()
                                + "  unsupported input type "
                                + field.getValue().getClass());
          LOG.error(msg);
          throw( new OraLoaderException(OraLoaderException.CODE.PARSE_ERROR_UNSUPPORTED_TYPE,
                                        OraLoaderMessage.MSG.PARSE_ERROR_UNSUPPORTED_INPUT_TYPE_2,
                                        BinaryDoubleColumn.class.getSimpleName(),
                                        field.getValue().getClass()));
      }
    }
    catch (Exception ex)
    {
      handleException(field,ex);
    }
  }

  @Override
  String getStringValue()
  {
    if (isNull()) return("");
    // The text is decoded from the stored bytes through a new BINARY_DOUBLE, not taken from the
    // original input string, so "1.50" and "1.5" render alike.
    return (new BINARY_DOUBLE(value).stringValue());
  }

  @Override
  BINARY_DOUBLE getDatumValue()
  {
    if (isNull()) return(null);

    return (new BINARY_DOUBLE(copyBytes(value)));
  }

}
